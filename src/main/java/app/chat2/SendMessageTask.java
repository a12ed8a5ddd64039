/*
 * Posts one stored chat message to the visitor conversation endpoint on its own thread and tracks
 * its delivery state in the local messages table. run marks the message in progress, writes a JSON
 * body built from the message and the optional session id and meta, then reads the status code. A
 * 204 reply marks the message sent, while any other code or any exception marks it failed. Each
 * status change updates the row and sends a refresh broadcast for this chat id.
 */
package app.chat2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import app.dialcode.ChatUtils;

import app.chat.ChatSdk;

import com.zoho.livechat.android.provider.ChatContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import config.ServerConfig;

import json.JsonParser;

import app.model.StoredMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class SendMessageTask extends Thread {
    private String chatId;
    private StoredMessage message;
    private Hashtable meta;
    private String conversationId;
    /**
     * Collects the error body of a non-204 reply, with its lines joined and no line breaks kept.
     */
    private String responseBody = "";

    public SendMessageTask(String chatId, StoredMessage message, Hashtable meta, String conversationId) {
        this.chatId = chatId;
        this.message = message;
        this.meta = meta;
        this.conversationId = conversationId;
    }

    /**
     * Sets the STATUS column on the rows whose MSGID matches, then broadcasts a "refreshchat"
     * event tagged with this task's chat id so that local listeners can reload that chat.
     */
    private void updateMessageStatus(String msgId, ChatContract.MessageStatus status){
        ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("STATUS", status.getValue());
        contentResolver.update(ChatContract.MessagesTable.CONTENT_URI, values, "MSGID=?", new String[]{msgId});
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    @Override
    public void run() {
        try {
            // With a null conversation id, nothing is sent and the message status is left
            // unchanged.
            if (conversationId != null) {
                // For example, server URL plus "/visitor/v2/<screen
                // name>/conversations/<conversationId>/messages".
                String url = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/messages", ChatUtils.getScreenName(), conversationId);
                ChatUtils.log("Conversation SendMessage | API call");

                URL sendMessageUrl = new URL(url);
                HttpURLConnection sendMessageConnection = (HttpURLConnection) sendMessageUrl.openConnection();
                sendMessageConnection.setRequestMethod("POST");
                sendMessageConnection.setDoOutput(true);
                sendMessageConnection.addRequestProperty("X-SIQ-Channel", "android");
                sendMessageConnection.addRequestProperty("Content-Type", "application/json");
                sendMessageConnection.addRequestProperty("X-Mobilisten-Version", (ChatUtils.getVersionCode() + ""));
                sendMessageConnection.setRequestProperty("X-Mobilisten-Version-Name", ChatUtils.getVersionName());
                sendMessageConnection.setRequestProperty("X-Mobilisten-Platform", ChatUtils.getPlatform());

                // The message is marked in progress before any body is written, so a later
                // exception overwrites this status with FAILURE in the catch block.
                updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.ONPROGRESS);
                HashMap<String, Object> payload = new HashMap<>();
                payload.put("text", message.getText());
                // Sends the same local id that is used to update the row, so both sides refer to
                // one message.
                payload.put("client_message_id", message.getMsgId());
                if(ChatUtils.getSessionId() != null) {
                    payload.put("session_id", ChatUtils.getSessionId());
                }
                if (this.meta != null) {
                    // Meta is converted to JSON and nested under the "meta" key.
                    payload.put("meta", JsonParser.toJson(meta));
                }

                OutputStream os = sendMessageConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(new JSONObject(payload).toString());
                writer.flush();
                writer.close();

                // Blocks until the server answers; a connection error here is handled by the catch
                // block.
                int responseCode = sendMessageConnection.getResponseCode();
                ChatUtils.log("Conversation SendMessage | status code: " + responseCode);

                // Anything other than 204 No Content counts as a failed send
                if (responseCode != 204) {
                    updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.FAILURE);

                    InputStream errorResponseStream = sendMessageConnection.getErrorStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(errorResponseStream));
                    String line;
                    while ((line = in.readLine()) != null) {
                        responseBody += line;
                    }
                    in.close();
                    return;
                }
                updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.SENT);
            }
        } catch (Exception e) {
            // Any exception, whether from building the URL, writing the body or reading the error
            // stream, ends with the message marked as failed.
            updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.FAILURE);
            ChatUtils.logException(e);
        }
    }
}
