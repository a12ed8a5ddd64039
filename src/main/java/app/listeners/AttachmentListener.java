package app.listeners;

import app.model.StoredMessage;

/**
 * Actions on a message from its options: preview, copy, the options sheet itself.
 */
public interface AttachmentListener {
  void openImagePreview(StoredMessage message);

  void copyMessage(StoredMessage message);

  void showMessageOptions();

  /** A client action of a card finished. */
  void onActionCompleted();
}
