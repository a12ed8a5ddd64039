package app.chat2;

import java.util.Hashtable;

/**
 * Answers the server's translation prompt for a conversation: whether messages in the given
 * language may be translated.
 */
public class SendTranslationTask extends Thread {
    private final String conversation;
    private final String language;
    private final boolean allow;

    public SendTranslationTask(String conversation, String language, boolean allow) {
        this.conversation = conversation;
        this.language = language;
        this.allow = allow;
    }

    public void request() {
        start();
    }

    @Override
    public void run() {
        Hashtable<String, Object> body = new Hashtable<>();
        if (language != null) {
            body.put("language", language);
        }
        body.put("allow", allow);
        ConversationCall.post(conversation, "translation", body);
    }
}
