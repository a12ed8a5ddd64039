package app.chat2;

/** Outcome of a chat request: the chat id (or the server's answer) and a status code. */
public interface ResultCallback {
  void onResult(String chatId, int status);
}
