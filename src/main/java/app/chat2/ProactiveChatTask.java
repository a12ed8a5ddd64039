package app.chat2;

import java.util.Hashtable;

/**
 * Tells the server that the visitor answered the proactive (triggered) question asked at the given
 * time, so the conversation goes on as a chat with an operator.
 */
public class ProactiveChatTask extends Thread {
    private final String visitorChatId;
    private final String questionTime;
    private final String chatId;
    private final String conversationId;

    public ProactiveChatTask(String visitorChatId, String questionTime, String chatId, String conversationId) {
        this.visitorChatId = visitorChatId;
        this.questionTime = questionTime;
        this.chatId = chatId;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        Hashtable<String, Object> body = new Hashtable<>();
        if (questionTime != null) {
            body.put("question_time", questionTime);
        }
        if (chatId != null) {
            body.put("chid", chatId);
        }
        ConversationCall.post(conversationId != null ? conversationId : visitorChatId, "proactive", body);
    }
}
