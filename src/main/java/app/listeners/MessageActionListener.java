package app.listeners;

import java.util.Hashtable;

/**
 * A visitor's answer that could not go out as it was: the chat screen sends it the way the chat's
 * state allows.
 */
public interface MessageActionListener {
  void onSendError(String message, Hashtable params);
}
