package com.zoho.livechat.android.listeners;

/** Outcome of opening an article. */
public interface OpenArticleListener {
  void onSuccess();

  void onFailure(int code, String message);
}
