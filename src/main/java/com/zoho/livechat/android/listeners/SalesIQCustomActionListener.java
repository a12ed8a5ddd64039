package com.zoho.livechat.android.listeners;

/**
 * Given to the host's client-action handler; the host reports the action's outcome through it,
 * with an optional message shown on the card.
 */
public interface SalesIQCustomActionListener {
  void onSuccess();

  void onSuccess(String message);

  void onFailure();

  void onFailure(String message);
}
