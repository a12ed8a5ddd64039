/*
 * Runs a countdown for one pending client action from a bot card. While running it reports the
 * seconds left to the attached listener, then hands the action back to that listener when time
 * runs out; a timer with no listener just runs silently.
 */
package app.cache;

import android.os.CountDownTimer;

import app.chat.Message2;

import com.zoho.livechat.android.listeners.LoaderTimerListener;

/**
 * Counts down a pending client action and reports its end with the action's cache entry.
 */
public class ActionTimer extends CountDownTimer {

    private final Message2 action;
    private LoaderTimerListener listener;

    public ActionTimer(long millisInFuture, long countDownInterval, Message2 action) {
        super(millisInFuture, countDownInterval);
        this.action = action;
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            // Integer division drops the fraction, so 2999 ms left reports 2 seconds and the last
            // tick before finishing can report 0.
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish(action);
        }
    }
}
