/*
 * On its own thread, posts "end" for the conversation with the visitor and session ids as body.
 * Only when the status is 2xx does ConversationCall.markEnded store status 4 and broadcast the
 * ended chat; on failure nothing local changes.
 */
package app.chat2;

import java.util.Hashtable;

/**
 * Ends an open chat on the server for the visitor; once the server agrees the stored chat becomes
 * status 4 (ended).
 */
public class EndChatTask extends Thread {
    private final String visitorId;
    private final String visitorChatId;
    private final String sessionId;
    private final String conversationId;

    public EndChatTask(String visitorId, String visitorChatId, String sessionId, String conversationId) {
        this.visitorId = visitorId;
        this.visitorChatId = visitorChatId;
        this.sessionId = sessionId;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        Hashtable<String, Object> body = new Hashtable<>();
        if (visitorId != null) {
            body.put("visitor_id", visitorId);
        }
        if (sessionId != null) {
            body.put("session_id", sessionId);
        }
        // The conversation id is preferred in the URL; the visitor chat id stands in when it is
        // null.
        String conversation = conversationId != null ? conversationId : visitorChatId;
        if (ConversationCall.succeeded(ConversationCall.post(conversation, "end", body))) {
            // markEnded finds the stored chat by chat id or visitor chat id, so the visitor chat
            // id is tried first. If no stored chat matches, nothing is saved or broadcast.
            ConversationCall.markEnded(visitorChatId != null ? visitorChatId : conversation, 4);
        }
    }
}
