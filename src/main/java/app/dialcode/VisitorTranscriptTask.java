/*
 * Fetches a visitor's chat transcript on a background thread and merges the returned messages into
 * local storage through Clock.syncMessages. run builds the query from the device time zone offset,
 * the stored "annonid" preference and optional visitor, uvid and start-time filters. On HTTP 200
 * it parses the body as a JSON array of message tables. conversationOnly switches between a mobile
 * transcript request and a conversation-only JSON request. The ResultCallback is the only way a
 * caller learns the outcome, and failures are just logged.
 */
package app.dialcode;

import app.chat2.ResultCallback;
import config.ServerConfig;
import json.JsonParser;
import app.model.ChatSession;
import core.Clock;
import app.common.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

public class VisitorTranscriptTask extends Thread {
    private String conversationId;
    private String chatId;
    private String visitorId;
    private String uvid;
    private long fromTime;
    private ResultCallback callback;
    /**
     * When true the query carries "conversation=true" and the request asks for application/json;
     * otherwise it carries "type=mobile".
     */
    private boolean conversationOnly;

    public VisitorTranscriptTask(String conversationId, String chatId, String visitorId, String uvid, long fromTime, boolean conversationOnly, ResultCallback callback) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.uvid = uvid;
        this.fromTime = fromTime;
        this.callback = callback;
        this.conversationOnly = conversationOnly;
    }

    @Override
    public void run() {
        InputStream is = null;
        try {

            // A missing preference is concatenated as the literal text "null" in the uid
            // parameter.
            String annonId = AppUtils.getPreferences().getString("annonid", null);
            // the device's timezone offset, in minutes east of UTC (+05:30 gives 330)
            String urlString = ServerConfig.getServerUrl() + "/" + ChatUtils.getScreenName() + "/getvisitortranscript.ls?tzoffset=" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 + "&uid=" + annonId;
            urlString = !conversationOnly ? urlString + "&type=mobile" : urlString + "&conversation=true";

            if (visitorId != null) urlString += "&visitorid=" + visitorId;
            if (this.uvid != null) urlString += "&uvid=" + this.uvid;
            // A zero fromTime sends no ftime, so no start time is given to the server.
            if (fromTime != 0) {
                urlString += "&ftime=" + fromTime;
            }

            URL url = new URL(urlString);
            // This connection does not go through ChatUtils.prepareConnection, so only the
            // settings set here apply.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if(conversationOnly)
                conn.setRequestProperty("Accept","application/json");
            int statusCode = conn.getResponseCode();
            ChatUtils.log("Visitor Transcript | code : " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String response = "";
                String temp;

                while ((temp = r.readLine()) != null)
                    response += temp;
                ChatUtils.log("Visitor Transcript | response : " + response);
                // The cast expects a top-level array; an object body throws ClassCastException,
                // which is caught below, and the callback is not called.
                ArrayList<Hashtable> msgs = (ArrayList<Hashtable>) JsonParser.parse(response);
                // The callback gets chatId with 200 once the messages are stored, or with 0 when
                // the body parses to null. Error responses do not call it.
                if (msgs != null) {
                    if (conversationId != null)
                        Clock.getInstance().syncMessages(chatId, conversationId, msgs, false);
                    else {
                        // Without a conversationId, the conversation id is taken from the locally
                        // stored chat for chatId.
                        ChatSession chatSession = ChatUtils.getChat(chatId);
                        Clock.getInstance().syncMessages(chatId, chatSession.getConvId(), msgs, false);

                    }
                    if (callback != null) {
                        callback.onResult(chatId, statusCode);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(chatId, 0);
                    }
                }
            } else {
                // The error body is read only for the log line.
                InputStream errorStream = conn.getErrorStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(errorStream));
                String response = "";
                String temp;

                while ((temp = r.readLine()) != null)
                    response += temp;
                r.close();
                ChatUtils.log("Visitor Transcript | response " + response);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            // is is set only on the success path; the error stream is closed through r.close()
            // instead.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
