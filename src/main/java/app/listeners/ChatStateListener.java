package app.listeners;

import app.model.Agent;
import app.model.ChatMessage;

/**
 * State changes of the chat screen's conversation.
 */
public interface ChatStateListener {
  void onChatRequested(Agent agent, String message);

  void resumeChat(String chatId);

  void requestChatTranscript();

  void startQueueTimer();

  void openChatDetail();

  /** A form question about the visitor: fill in what is already known. */
  void prefillVisitorField(ChatMessage formMessage);

  void showElapsedTime(long milliseconds);

  void formatDurationLabel(long milliseconds);

  /** A countdown ticked. */
  void onTick(int secondsRemaining);

  void hideLoader();
}
