/*
 * Fetches the visitor's chat transcript from the server and merges it into local messages.
 * fetchTranscript issues a GET carrying the visitor ids, the annonid and the device time zone,
 * only while PexConnection is CONNECTED, and registers this object as the callback. onSuccess
 * hands the returned message list to Clock.syncMessages for the chat. The other callbacks are
 * empty, so timeouts and failures go unreported.
 */
package app.livechat.net;

import android.content.SharedPreferences;
import android.util.Log;

import app.dialcode.ChatUtils;

import app.chat.ChatSdk;

import app.model.ChatSession;

import app.common.AppUtils;
import core.Clock;

import json.JsonParser;
import api.RequestType;

import errors.NetworkException;

import pex.PexCallback;
import pex.PexException;
import pex.PexFailure;
import pex.PexMessage;
import pex.PexRequest;
import pex.PexResponse;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class TranscriptCallback implements PexCallback {

    /**
     * visitorId and uvid are optional query values; convId names the conversation and, when chatId
     * is null, is used to find the chat.
     */
    private String chatId, convId, visitorId, uvid;
    /**
     * Lower time bound for the fetch; zero or a negative value fetches without ftime.
     */
    private long fromTime;

    public TranscriptCallback(String chatId, String convId, String visitorId, String uvid, long fromTime) {
        this.chatId = chatId;
        this.convId = convId;
        this.visitorId = visitorId;
        this.uvid = uvid;
        this.fromTime = fromTime;
    }

    public void fetchTranscript() {
        SharedPreferences prefs = AppUtils.getPreferences();
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();

        if (visitorId != null) {
            data.put("visitorid", visitorId);
        }

        if (uvid != null) {
            data.put("uvid", uvid);
        }

        data.put("uid", prefs.getString("annonid", null));
        // tzoffset is the current offset from UTC in minutes, including daylight saving, truncated
        // by integer division: UTC+5:30 gives 19800000 / 60000 = 330, and UTC-8 gives -480.
        data.put("tzoffset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));
        data.put("type", "mobile");

        // Only fetch messages after this time when one is given
        if (fromTime > 0) {
            data.put("ftime", String.valueOf(fromTime));
        }

        if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
            PexRequest request = new PexRequest(RequestType.API, ChatUtils.getServerUrl() + "/getvisitortranscript.mls", data);
            request.setMethod("GET");
            request.setCallback(this);
            try {
                request.addHeader("X-Pex-Agent", AppUtils.getPexAgent());
                request.addHeader("X-Mobilisten-Version-Name", ChatUtils.getVersionName());
                request.addHeader("X-Mobilisten-Platform", ChatUtils.getPlatform());
                request.addHeader("X-appkey", ChatUtils.getAppKey());
                request.addHeader("X-accesskey", ChatUtils.getAccessKey());
                request.addHeader("X-bundleid", ChatSdk.getInstance().getContext().getPackageName());

                PexConnection.send(request);
            } catch (PexException exception) {
                Log.e(AppUtils.getLogTag(), exception.getMessage());
            } catch (NetworkException exception) {
                Log.e(AppUtils.getLogTag(), exception.getMessage());
            }
        }
    }

    @Override
    public void onSuccess(PexResponse response, boolean isInstant) {
        if (!isInstant || response == null) {
            return;
        }

        // The data is converted to JSON and parsed back, and the result is read as a Hashtable
        // whose d entry is a list of message tables.
        String json = JsonParser.toJson(response.getData());

        Hashtable<Object, Object> dataHashtable = (Hashtable<Object, Object>)JsonParser.fromJson(json);
        ArrayList<Hashtable<Object, Object>> dataList = (ArrayList<Hashtable<Object, Object>>)dataHashtable.get("d");

        // An absent or empty list leaves local data untouched; without a chat id, the lookup by
        // convId must find a session.
        if (dataList != null && !dataList.isEmpty()) {
            if (chatId != null) {
                Clock.getInstance().syncMessages(chatId, convId, dataList, false);
            } else {
                ChatSession session = ChatUtils.getChatByConvId(convId);
                Clock.getInstance().syncMessages(session.getChatId(), convId, dataList, false);
            }
        }
    }

    @Override
    public void onTimeout(PexMessage message) {

    }

    @Override
    public void onNext(PexResponse response) {

    }

    @Override
    public void onNotSent(PexMessage message) {

    }

    @Override
    public void onComplete(PexResponse response) {

    }

    @Override
    public void onFailure(PexFailure failure) {

    }
}
