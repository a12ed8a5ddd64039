package app.chat2;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatSdk;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Asks the server to mail the chat's transcript to the given addresses. The chat screen is told
 * the outcome through the "sentmail" extra, and the callback gets the chat id and the status.
 */
public class ChatEmailTask extends Thread {
    private final String chatId;
    private final String visitorChatId;
    private final ArrayList<String> emails;
    private final ResultCallback callback;

    public ChatEmailTask(String chatId, String visitorChatId, ArrayList<String> emails, ResultCallback callback) {
        this.chatId = chatId;
        this.visitorChatId = visitorChatId;
        this.emails = emails;
        this.callback = callback;
    }

    @Override
    public void run() {
        ArrayList<String> addresses = new ArrayList<>();
        for (String email : emails) {
            addresses.add(email.trim());
        }
        Hashtable<String, Object> body = new Hashtable<>();
        body.put("emails", addresses);
        int status = ConversationCall.post(visitorChatId != null ? visitorChatId : chatId, "transcript", body);
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        intent.putExtra("sentmail", ConversationCall.succeeded(status));
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
        if (callback != null) {
            callback.onResult(chatId, status);
        }
    }
}
