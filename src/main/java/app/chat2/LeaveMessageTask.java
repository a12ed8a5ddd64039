/*
 * Sends a visitor's offline message to the server on a background thread and acts on the reply.
 * run builds the request URL from the server address and screen name, and builds a JSON body from
 * visitor details read from ChatUtils and ChatSdk plus the constructor arguments. A 200 reply is
 * parsed and passed to Clock with the conversation id. A 400 reply with error code 1420 moves the
 * conversation's chat and message rows to "temp_chid" and starts AddVisitCallback. Every other
 * outcome, including any exception, broadcasts "onInvalidOperation" and clears the CameraState
 * running flag.
 */
package app.chat2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import app.chat.ChatSdk;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.livechat.net.AddVisitCallback;
import app.model.ChatSession;

import tracking.PageTracker.PageTitleProvider;

import com.zoho.livechat.android.provider.ChatContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.Clock;

import config.ServerConfig;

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

import json.JsonParser;

import org.json.JSONObject;

/**
 * Callers start() it so the network I/O runs off their thread; responseBody collects text across a
 * run, so each instance carries one request.
 */
public class LeaveMessageTask extends Thread {
    private String userId;
    private String message;
    private String departmentId;
    private String conversationId;
    /**
     * Reply lines are appended here without separators, both for parsing and for the final log
     * line.
     */
    private String responseBody = "";

    /**
     * convId is used three ways: as ack_key in the request body, as the CONVID filter for database
     * updates, and as the argument to the Clock callback.
     */
    public LeaveMessageTask(String visitorId, String visitorMessage, String deptId, String convId) {
        userId = visitorId;
        message = visitorMessage;
        departmentId = deptId;
        conversationId = convId;
    }

    @Override
    public void run() {
        try {
            // The screen name becomes a path segment; for example, the screen name "demo" gives
            // "<server>/visitor/v2/demo/conversations/leavemessage".
            String url = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/leavemessage", ChatUtils.getScreenName());
            HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) new URL(url).openConnection());
            // The connect and read phases each fail after 30000 ms, and the resulting exception
            // lands in the catch block below.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Hashtable rejects null values, so optional fields are added only after a null check;
            // user_id is put unconditionally, so a null userId throws here and ends in the catch
            // branch.
            Hashtable<String, String> visitorHashTable = new Hashtable<>();
            visitorHashTable.put("user_id", userId);
            // The name is sent only when isDefaultVisitorName reports it is not the default name.
            if(ChatUtils.getVisitorName() != null && !ChatUtils.isDefaultVisitorName(ChatUtils.getVisitorName())){
                visitorHashTable.put("name",ChatUtils.getVisitorName());
            }
            if(ChatSdk.VisitorInfo.getEmail() != null){
                visitorHashTable.put("email", ChatSdk.VisitorInfo.getEmail());
            }
            if(ChatSdk.VisitorInfo.getPhone() != null){
                visitorHashTable.put("phone", ChatSdk.VisitorInfo.getPhone());
            }
            if (ChatUtils.getAvuid() != null) {
                visitorHashTable.put("avuid", ChatUtils.getAvuid());
            }
            if (ChatUtils.getCvuid() != null) {
                visitorHashTable.put("cvuid", ChatUtils.getCvuid());
            }
            String pageTitle = PageTitleProvider.getPageTitle(ChatSdk.getInstance().getCurrentActivity());
            if (pageTitle != null) {
                visitorHashTable.put("page_title", pageTitle);
            }
            visitorHashTable.put("platform", "Android");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("visitor", visitorHashTable);
            params.put("app_id", ChatUtils.getAppId());
            params.put("message", message);
            params.put("department_id", departmentId);
            params.put("ack_key", conversationId);

            // Closing the writer closes the request stream, which completes the body before
            // getResponseCode reads the reply.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(new JSONObject(params).toString());
            writer.flush();
            writer.close();

            int status = conn.getResponseCode();
            if (status == 200) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(inputStream));
                String temp = null;
                while ((temp = responseStream.readLine()) != null) {
                    responseBody = responseBody + temp;
                }
                responseStream.close();
                // The cast assumes the reply's top level is a JSON object that JsonParser maps to
                // a Hashtable.
                Hashtable<String, Object> successHashTable = (Hashtable<String, Object>) JsonParser.parse(responseBody);
                Clock.getInstance().onLeaveMessageSent(successHashTable,conversationId);
            } else if (status == 400) {
                // HttpURLConnection throws from getInputStream for error statuses, so the 400 body
                // is read from the error stream.
                InputStream inputStream = conn.getErrorStream();
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(inputStream));
                String temp = null;
                while ((temp = responseStream.readLine()) != null) {
                    responseBody = responseBody + temp;
                }
                responseStream.close();
                Hashtable<String, Object> error = (Hashtable<String, Object>) JsonParser.parse(responseBody);
                // The reply is expected to hold an "error" object; without a "code" key, errorCode
                // stays 0 and the broadcast branch runs.
                Hashtable<String, Object> errorHashTable = (Hashtable<String, Object>) error.get("error");
                int errorCode = 0;
                if (errorHashTable.containsKey("code")) {
                    errorCode = ChatUtils.asInt(errorHashTable.get("code"));
                }
                // Only code 1420 takes the recovery path; any other 400 code is reported the same
                // way as an unexpected status.
                if (errorCode == 1420) {
                    ContentValues values = new ContentValues();
                    ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                    // Both tables are updated with the same CONVID filter, so the chat row and its
                    // messages share the "temp_chid" id that getChat looks up below.
                    values.put("CHATID", "temp_chid");
                    cr.update(ChatContract.ChatsTable.CONTENT_URI, values, "CONVID=?", new String[]{conversationId});
                    // A fresh ContentValues is built for the messages update.
                    values = new ContentValues();
                    values.put("CHATID", "temp_chid");
                    cr.update(ChatContract.MessagesTable.CONTENT_URI, values, "CONVID=?", new String[]{conversationId});
                    ChatSession session = ChatUtils.getChat("temp_chid");
                    // The session's own conversation id is used to fetch the latest message, which
                    // is passed to AddVisitCallback along with two false flags.
                    new AddVisitCallback(session, ChatUtils.getLastMessageByConvId(session.getConvId()), false, false).execute();
                } else {
                    // LocalBroadcastManager delivers "receivelivechat" only to receivers inside
                    // this app.
                    Intent intent = new Intent("receivelivechat");
                    intent.putExtra("message", "onInvalidOperation");
                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
                    CameraState.setRunning(false);
                }
            } else {
                // For statuses other than 200 and 400, the error body is read only so it can
                // appear in the log line.
                InputStream inputStream = conn.getErrorStream();
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(inputStream));
                String temp = null;
                while ((temp = responseStream.readLine()) != null) {
                    responseBody = responseBody + temp;
                }
                responseStream.close();
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "onInvalidOperation");
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
                CameraState.setRunning(false);
            }
            // This line logs the status and the collected body after any of the three branches; it
            // is skipped when an exception is thrown.
            ChatUtils.log("Mobilisten LeaveMessage API - Code = " + status + "Response = " + responseBody);
        } catch (Exception e) {
            // Any failure here, whether a bad URL, an I/O error, a timeout, or a cast or parse
            // error, gets the same broadcast and flag reset as a failed status.
            ChatUtils.logException(e);
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            CameraState.setRunning(false);
        }
    }
}
