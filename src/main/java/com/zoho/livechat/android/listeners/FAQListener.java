package com.zoho.livechat.android.listeners;

import java.util.ArrayList;

import app.model.Article;

/** The host's request for FAQ articles. */
public interface FAQListener {
  void onSuccess(ArrayList<Article> articles);

  void onFailure(int code, String message);
}
