/*
 * On its own thread, posts "rating" with the rating and optional feedback for the conversation. It
 * then passes the chat id and the status from ConversationCall.post to the callback, whatever that
 * status is.
 */
package app.chat2;

import java.util.Hashtable;

/**
 * Sends the visitor's rating of a chat; the callback gets the chat id and the status.
 */
public class RatingTask extends Thread {
    private final String rating;
    private final String visitorChatId;
    private final String feedback;
    private final String chatId;
    private final String conversationId;
    private final ResultCallback callback;

    public RatingTask(String rating, String visitorChatId, String feedback, String chatId, String conversationId, ResultCallback callback) {
        this.rating = rating;
        this.visitorChatId = visitorChatId;
        this.feedback = feedback;
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.callback = callback;
    }

    public void execute() {
        start();
    }

    @Override
    public void run() {
        Hashtable<String, Object> body = new Hashtable<>();
        // Null rating or feedback is left out of the JSON body rather than sent as null.
        if (rating != null) {
            body.put("rating", rating);
        }
        if (feedback != null) {
            body.put("feedback", feedback);
        }
        // The status is the 2xx code, the server's error code, or -1 when unreachable. The
        // callback runs on this worker thread, not the main thread.
        int status = ConversationCall.post(conversationId != null ? conversationId : visitorChatId, "rating", body);
        if (callback != null) {
            callback.onResult(chatId, status);
        }
    }
}
