package app.listeners;

/** Actions on a conversation row of the home screen. */
public interface ChatActionListener {
  void onAudioClick();

  void onDelete();
}
