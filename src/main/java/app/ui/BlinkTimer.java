package app.ui;

import android.os.CountDownTimer;

import app.listeners.ChatStateListener;

/**
 * Runs the cool-down before the next message may be sent, reporting the milliseconds left to the
 * listener's duration label on every tick.
 */
public class BlinkTimer extends CountDownTimer {
  private ChatStateListener listener;

  public BlinkTimer(long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
  }

  public void setListener(ChatStateListener listener) {
    this.listener = listener;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (listener != null) {
      listener.formatDurationLabel(millisUntilFinished);
    }
  }

  @Override
  public void onFinish() {
    if (listener != null) {
      listener.formatDurationLabel(0);
    }
  }
}
