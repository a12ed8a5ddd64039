package com.zoho.livechat.android.listeners;

import app.chat.Message2;

/**
 * Callbacks of the countdown of a pending client action (app.cache.ActionTimer).
 */
public interface LoaderTimerListener {

    void onTick(int secondsLeft);

    void onFinish(Message2 action);
}
