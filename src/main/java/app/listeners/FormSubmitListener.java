package app.listeners;

import java.util.Hashtable;

import app.model.Agent;

/**
 * The visitor's answers to bot cards; the chat screen implements it and sends them.
 */
public interface FormSubmitListener {
  /** Send {@code message} as the answer, with the card's result in {@code data} (may be null). */
  void onSubmit(String message, Hashtable data);

  /** A choice that answers the form: sent as text, with a loader while it goes out. */
  void onFormSubmit(String formId, boolean showLoader);

  void onContinueChat();

  /** A department chip was chosen. */
  void onAgentClick(Agent agent);
}
