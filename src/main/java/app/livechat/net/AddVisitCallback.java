/*
 * Asks the server to start a chat for a ChatSession and reacts to the reply. execute gathers
 * visitor, session, device and location values into a parameter table. It posts that table over
 * the shared PexConnection, but only while the connection is CONNECTED, registers this object as
 * the callback, and then marks a chat request as in progress in CameraState. The callback methods
 * decide the outcome. A CU_ID reply is handed to Clock. A failure reply or a transport failure
 * marks the optional StoredMessage as failed (unless updateLocal is set) and broadcasts
 * onInvalidOperation. A timeout only marks the message and clears the flag. An offline reply turns
 * the question into a left message.
 */
package app.livechat.net;

import android.content.ContentResolver;
import android.content.Intent;

import app.dialcode.ChatUtils;
import app.dialcode.CameraState;

import app.chat.ChatSdk;
import sdk.LocationInfo;

import app.chat2.LeaveMessageTask;

import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import app.common.AppUtils;
import core.Clock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import json.JsonParser;
import api.RequestType;

import pex.PexCallback;
import pex.PexException;
import pex.PexFailure;
import pex.PexRequest;
import pex.PexMessage;
import pex.PexResponse;

import errors.NetworkException;

import java.util.ArrayList;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public class AddVisitCallback implements PexCallback {
    /**
     * Source of the department id, question, chat id, visitor id, attender and conversation id
     * used in the request and in the offline fallback.
     */
    private ChatSession session;
    /**
     * May be null; when present it supplies meta and msgid, and its stored status is rewritten
     * when the visit fails.
     */
    private StoredMessage message;
    /**
     * autoTrigger adds autotrigger=true to the request and is forwarded to Clock on success; when
     * updateLocal is true, every callback leaves the stored message's status alone.
     */
    private boolean autoTrigger, updateLocal;

    public AddVisitCallback(ChatSession session, StoredMessage message, boolean autoTrigger, boolean updateLocal) {
        this.session = session;
        this.message = message;
        this.autoTrigger = autoTrigger;
        this.updateLocal = updateLocal;
    }

    /**
     * Hashtable throws NullPointerException on a null value, so each optional field is put only
     * after a null check and an absent field is left out rather than sent empty. Nothing is sent,
     * and no callback fires, when the connection is not CONNECTED.
     */
    public void execute() {
        Hashtable<String, Object> data = new Hashtable<String, Object>();

        data.put("name", ChatUtils.getVisitorName());
        if (ChatSdk.VisitorInfo.getEmail() != null) {
            data.put("email", ChatSdk.VisitorInfo.getEmail());
        }

        if (ChatSdk.VisitorInfo.getPhone() != null) {
            data.put("phone", ChatSdk.VisitorInfo.getPhone());
        }

        data.put("deptid", session.getDeptId());
        data.put("ques", session.getQuestion());

        if (message != null) {
            MessageDetails meta = message.getMeta();
            if (meta != null) {
                data.put("meta", meta.toString());
            }
        }

        data.put("annonid", ChatUtils.getAnnonId());

        if (ChatUtils.getUvid() != null) {
            data.put("uvid", ChatUtils.getUvid());
        }
        if (ChatUtils.getEmbedUserName() != null) {
            data.put("embeduname", ChatUtils.getEmbedUserName());
        }
        if (ChatUtils.getLsid() != null) {
            data.put("lsid", ChatUtils.getLsid());
        }
        if (session.getVisitorId() != null) {
            data.put("visitorid", session.getVisitorId());
        }
        // cinfo is the visitor's custom info serialised to JSON, and it is left out when that map
        // is empty.
        if (!ChatSdk.VisitorInfo.getCustomInfo().isEmpty()) {
            data.put("cinfo", JsonParser.toJson(ChatSdk.VisitorInfo.getCustomInfo()));
        }

        // The session's attender email takes precedence; the theme-level one is only a fallback.
        if (session.getAttenderEmail() != null) {
            data.put("attenderemail", session.getAttenderEmail());
        } else if (ChatSdk.ThemeStyles.getAttenderEmail() != null) {
            data.put("attenderemail", ChatSdk.ThemeStyles.getAttenderEmail());
        }

        if (session.getAttender() != null) {
            data.put("attender", session.getAttender());
        }
        if (autoTrigger) {
            data.put("autotrigger", "true");
        }

        if (ChatUtils.getAvuid() != null) {
            data.put("avuid", ChatUtils.getAvuid());
        }

        if (ChatUtils.getCvuid() != null) {
            data.put("cvuid", ChatUtils.getCvuid());
        }

        if (ChatUtils.getZldp() != null) {
            data.put("_zldp", ChatUtils.getZldp());
        }

        // The pending subscription is consumed here: it is cleared right after being copied, so a
        // later execute sends it only if it was set again.
        if (CameraState.hasPendingSubscription()) {
            data.put("subscribe", String.valueOf(CameraState.getPendingSubscription()));
            CameraState.clearPendingSubscription();
        }
        data.put("includebots", "true");
        data.put("isbotchat", "true");

        if (message != null) {
            data.put("msgid", message.getMsgId());
        }

        data.put("questionasmessage", "true");

        data.put("ack_key", session.getChatId());

        // Visitor location is sent as the string form of a table
        if (ChatSdk.VisitorInfo.getLocation() != null) {
            LocationInfo loc = ChatSdk.VisitorInfo.getLocation();

            // latitude and longitude are always included, the other fields only when present; the
            // string is Hashtable's {key=value, ...} form, whose key order is not fixed.
            Hashtable<Object, Object> location = new Hashtable<Object, Object>();
            location.put("latitude", loc.getLatitude());
            location.put("longitude", loc.getLongitude());

            if (loc.getCountry() != null) {
                location.put("country", loc.getCountry());
            }
            if (loc.getCity() != null) {
                location.put("city", loc.getCity());
            }
            if (loc.getState() != null) {
                location.put("state", loc.getState());
            }
            if (loc.getCountryCode() != null) {
                location.put("country_code", loc.getCountryCode());
            }
            if (loc.getZip() != null) {
                location.put("zip", loc.getZip());
            }
            data.put("address", location.toString());
        }
        // Mirrors the CONNECTED check inside PexConnection.send, made before the request is built,
        // so in any other state the in-progress flag is left untouched.
        if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
            try {
                // The endpoint is relative to ChatUtils.getServerUrl(); the headers carry the app
                // key, access key, package name, version code, version name and platform.
                PexRequest request = new PexRequest(RequestType.API, ChatUtils.getServerUrl() + "/addvist.wms", data);
                request.addHeader("X-Pex-Agent", AppUtils.getPexAgent());
                request.addHeader("X-appkey", ChatUtils.getAppKey());
                request.addHeader("X-accesskey", ChatUtils.getAccessKey());
                request.addHeader("X-bundleid", ChatSdk.getInstance().getContext().getPackageName());
                request.addHeader("X-Mobilisten-Version", "" + ChatUtils.getVersionCode());
                request.addHeader("X-Mobilisten-Version-Name", ChatUtils.getVersionName());
                request.addHeader("X-Mobilisten-Platform", ChatUtils.getPlatform());
                request.setMethod("POST");
                request.setCallback(this);
                PexConnection.send(request);

                // The flag is cleared on the exception, EMBEDOFFLINE, timeout and failure paths.
                // It is not cleared on a CU_ID success.
                CameraState.setChatRequestInProgress(true);
            } catch (PexException exception) {
                // An exception while building or sending skips the in-progress flag, since that is
                // set only after send returns, and it is only logged.
                ChatUtils.log(exception.getMessage());
            } catch (NetworkException exception) {
                ChatUtils.log(exception.getMessage());
            }
        }
    }

    @Override
    public void onSuccess(PexResponse response, boolean isInstant) {
        if (response == null || !isInstant) {
            return;
        }

        ChatUtils.log("Mobilisten AddVisit API - " + isInstant + " Response = " + response);

        Hashtable<Object, Object> dataHashtable = (Hashtable<Object, Object>) response.getData();
        ArrayList<Hashtable<Object, Object>> dataList = (ArrayList<Hashtable<Object, Object>>) dataHashtable.get("d");

        Hashtable<Object, Object> first = dataList.get(0);
        Hashtable<Object, Object> result = (Hashtable<Object, Object>) first.get("objString");

        // CU_ID marks a created chat. "exception" and "ERROR" are the two failure forms, checked
        // in that order.
        // An ERROR other than the offline one fails the visit as an exception does.
        if (result.containsKey("CU_ID")) {
            // The whole first element, not just objString, goes to Clock together with the chat id
            // and autoTrigger.
            Clock.getInstance().handleAddVisitResponse(first, session.getChatId(), autoTrigger);
        }
        else if (result.containsKey("exception") || (result.containsKey("ERROR") && !"EMBEDOFFLINE".equalsIgnoreCase(ChatUtils.asString(result.get("ERROR"))))) {
            if (!updateLocal && message != null) {
                message.setStatus(ChatContract.MessageStatus.FAILURE.getValue());
                ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
                ChatDatabase.INSTANCE.updateMessage(cr, message);
            }

            // Sent through LocalBroadcastManager, so only receivers registered in this process see
            // it.
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);

            CameraState.setChatRequestInProgress(false);
        }
        else if (result.containsKey("ERROR")) {
            // Reached only when ERROR equals EMBEDOFFLINE ignoring case, so the inner test
            // matches.
            String error = ChatUtils.asString(result.get("ERROR"));

            if(error.equalsIgnoreCase("EMBEDOFFLINE")) {
                CameraState.setChatRequestInProgress(false);

                // With the visit refused as offline, the question is passed on as a left message
                // through LeaveMessageTask, together with the annonid, department id and
                // conversation id.
                new LeaveMessageTask(ChatUtils.getAnnonId(), session.getQuestion(), session.getDeptId(), session.getConvId()).start();
            }
        }
    }

    @Override
    public void onTimeout(PexMessage message) {
        ChatUtils.log("Mobilisten AddVisit API - onTimeOut");
        if (!updateLocal && this.message != null) {
            ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
            this.message.setStatus(ChatContract.MessageStatus.FAILURE.getValue());
            ChatDatabase.INSTANCE.updateMessage(cr, this.message);
        }
        CameraState.setChatRequestInProgress(false);
    }

    /**
     * onNext and onComplete are ignored; the outcome is handled only in onSuccess, onTimeout,
     * onNotSent and onFailure.
     */
    @Override
    public void onNext(PexResponse response) {
    }

    @Override
    public void onNotSent(PexMessage message) {
        if (!updateLocal && this.message != null) {
            ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
            this.message.setStatus(ChatContract.MessageStatus.NOTSENT.getValue());
            ChatDatabase.INSTANCE.updateMessage(cr, this.message);
        }
    }

    @Override
    public void onComplete(PexResponse response) {
    }

    @Override
    public void onFailure(PexFailure failure) {
        ChatUtils.log("Mobilisten AddVisit API - onFailure");
        if (!updateLocal && message != null) {
            ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
            message.setStatus(ChatContract.MessageStatus.FAILURE.getValue());
            ChatDatabase.INSTANCE.updateMessage(cr, message);
        }

        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "onInvalidOperation");
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);

        CameraState.setChatRequestInProgress(false);
    }
}
