package app.chat2;

import java.util.Hashtable;

/**
 * Takes a chat that no operator has picked up out of the queue: as missed when its wait timed
 * out, else as ended by the visitor. The stored chat becomes status 3 (missed) or 4 (ended).
 */
public class ChatRemoveTask extends Thread {
    private final String visitorChatId;
    private final boolean missed;

    public ChatRemoveTask(String visitorChatId, boolean missed) {
        this.visitorChatId = visitorChatId;
        this.missed = missed;
    }

    public void execute() {
        start();
    }

    @Override
    public void run() {
        Hashtable<String, Object> body = new Hashtable<>();
        body.put("missed", missed);
        if (ConversationCall.succeeded(ConversationCall.post(visitorChatId, "end", body))) {
            ConversationCall.markEnded(visitorChatId, missed ? 3 : 4);
        }
    }
}
