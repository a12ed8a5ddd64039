package app.listeners;

import java.util.Hashtable;

/**
 * Result of a picker or form dialog: the text to show and the fields to send.
 */
public interface ResultCallback {
  void onResult(String text, Hashtable data);
}
