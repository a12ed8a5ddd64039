package app.listeners;

/** The waiting timer of a conversation row. */
public interface ChatEventListener {
  void onTimerTick(long millis);

  void onTimerFinish(long millis);
}
