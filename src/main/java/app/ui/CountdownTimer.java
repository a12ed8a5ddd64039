package app.ui;

import android.os.CountDownTimer;

import app.listeners.ChatStateListener;

/**
 * Counts down the time left in the chat, reporting whole seconds remaining to the listener on
 * every tick and 0 when it runs out.
 */
public class CountdownTimer extends CountDownTimer {
  private ChatStateListener listener;

  public CountdownTimer(long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
  }

  public void setListener(ChatStateListener listener) {
    this.listener = listener;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (listener != null) {
      listener.onTick((int) (millisUntilFinished / 1000));
    }
  }

  @Override
  public void onFinish() {
    if (listener != null) {
      listener.onTick(0);
    }
  }
}
