package app.chat2;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import app.chat.ChatSdk;
import app.dialcode.ChatUtils;
import app.model.ChatSession;
import config.ServerConfig;
import json.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * The requests the chat tasks make on one conversation: a JSON POST to
 * {@code /visitor/v2/<screen name>/conversations/<conversation>/<action>}, where the conversation
 * may be given by its conversation id, chat id or visitor chat id.
 */
final class ConversationCall {

    private ConversationCall() {
    }

    /**
     * Answers the HTTP status of a successful request, else the error code of the server's answer
     * (the HTTP status when it has none), or -1 when the server cannot be reached.
     */
    static int post(String conversation, String action, Hashtable<String, Object> body) {
        try {
            String url = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/%3$s",
                    ChatUtils.getScreenName(), conversation, action);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", "application/json");
            OutputStream os = connection.getOutputStream();
            os.write(JsonParser.toJson(body).getBytes("UTF-8"));
            os.close();
            int code = connection.getResponseCode();
            ChatUtils.log("Conversation " + action + " | status code: " + code);
            if (code / 100 == 2) {
                return code;
            }
            InputStream error = connection.getErrorStream();
            if (error != null) {
                StringBuilder response = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(error));
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();
                Object answer = JsonParser.parse(response.toString());
                if (answer instanceof Hashtable && ((Hashtable) answer).get("error") instanceof Hashtable) {
                    Object errorCode = ((Hashtable) ((Hashtable) answer).get("error")).get("code");
                    if (errorCode != null) {
                        return Integer.parseInt(errorCode.toString());
                    }
                }
            }
            return code;
        } catch (Exception e) {
            ChatUtils.logException(e);
            return -1;
        }
    }

    static boolean succeeded(int code) {
        return code / 100 == 2;
    }

    /**
     * Stores the new status of the chat with this chat id or visitor chat id, then tells the
     * chat screen that the chat ended.
     */
    static void markEnded(String chatOrVisitorId, int status) {
        ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
        ChatSession chat = ChatUtils.getChat(chatOrVisitorId);
        if (chat == null) {
            Cursor cursor = cr.query(ChatContract.ChatsTable.CONTENT_URI, null, "VISITORID=?", new String[]{chatOrVisitorId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    chat = new ChatSession(cursor);
                }
                cursor.close();
            }
        }
        if (chat == null) {
            return;
        }
        chat.setStatus(status);
        ChatDatabase.INSTANCE.saveChat(cr, chat);
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chat.getChatId());
        intent.putExtra("endchat", true);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }
}
