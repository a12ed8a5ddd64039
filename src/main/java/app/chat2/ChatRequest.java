/*
 * Runs on its own thread once send starts it. It posts a "handoff" request for the conversation
 * through ConversationCall. The server's status is not read, so the caller learns nothing of the
 * outcome.
 */
package app.chat2;

import java.util.Hashtable;

/**
 * Asks the server to hand a bot chat over to an operator of the department.
 */
public class ChatRequest extends Thread {
    private final String visitorChatId;
    private final String departmentId;
    private final String chatId;

    public ChatRequest(String visitorChatId, String departmentId, String chatId) {
        this.visitorChatId = visitorChatId;
        this.departmentId = departmentId;
        this.chatId = chatId;
    }

    public void send() {
        start();
    }

    @Override
    public void run() {
        Hashtable<String, Object> body = new Hashtable<>();
        // Without a department id the body goes out as an empty JSON object.
        if (departmentId != null) {
            body.put("department_id", departmentId);
        }
        // The visitor chat id names the conversation; the plain chat id is used only when that is
        // null.
        ConversationCall.post(visitorChatId != null ? visitorChatId : chatId, "handoff", body);
    }
}
