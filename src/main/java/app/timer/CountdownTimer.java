package app.timer;

import android.os.CountDownTimer;

import app.listeners.ChatEventListener;

/**
 * Counts down a conversation row's waiting time, reporting the milliseconds left to the listener.
 */
public class CountdownTimer extends CountDownTimer {
  private ChatEventListener listener;

  public CountdownTimer(long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
  }

  public void setListener(ChatEventListener listener) {
    this.listener = listener;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (listener != null) {
      listener.onTimerTick(millisUntilFinished);
    }
  }

  @Override
  public void onFinish() {
    if (listener != null) {
      listener.onTimerFinish(0);
    }
  }
}
