package app.listeners;

import java.io.File;

import app.model.StoredMessage;

/**
 * Taps on the rows of the conversation list; the chat screen implements it.
 */
public interface ItemClickListener2 {
  /** An image or attachment thumbnail was tapped. */
  void onImageClick(StoredMessage message);

  void onBotCardImageClick(StoredMessage message, int position);

  /** A downloaded file was tapped. */
  void openFile(File file);

  /** A message was long-pressed: show its options (retry, copy, delete). */
  void onMessageAction(StoredMessage message, int position);

  /** Send a failed message again. */
  void onRetry(StoredMessage message, int position);

  /** The footer card's action (skip the pending question). */
  void sendSkipped();

  /** An attachment could not be downloaded. */
  void onDownloadFailure();
}
