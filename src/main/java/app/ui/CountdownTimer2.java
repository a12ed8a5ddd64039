package app.ui;

import android.os.CountDownTimer;

import app.listeners.ChatStateListener;

/**
 * Counts down the expected waiting time in the queue, reporting the milliseconds still to wait to
 * the listener on every tick.
 */
public class CountdownTimer2 extends CountDownTimer {
  private ChatStateListener listener;

  public CountdownTimer2(long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
  }

  public void setListener(ChatStateListener listener) {
    this.listener = listener;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (listener != null) {
      listener.showElapsedTime(millisUntilFinished);
    }
  }

  @Override
  public void onFinish() {
    if (listener != null) {
      listener.showElapsedTime(0);
    }
  }
}
