/*
 * Holds the single process-wide push connection and its reconnect policy in static state. connect
 * opens a session to the wss address stored in preferences. The PexListener inner class receives
 * connect, disconnect and message events from the client, updates state, and forwards server
 * messages to the shared MessageHandler. After a drop that was not requested, onDisconnect starts
 * a timer loop that calls client.reconnect with the sid and xa token saved from the registration
 * message. That loop backs off through retryDelays until the connection returns. stopRequested and
 * connectPending gate the loop: disconnect, hold and resetReconnect turn it off, while connect and
 * resume clear stopRequested again.
 */
package app.livechat.net;

import android.content.SharedPreferences;
import android.util.Log;

import app.dialcode.ChatUtils;

import app.chat.ChatSdk;

import app.common.AppUtils;

import pex.PexClient;
import pex.PexEventListener;
import pex.PexMessage;

import params.PexConnectParams;

import json.JsonParser;

import config.ServerConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PexConnection {
    /**
     * Created lazily by the first connect together with its listener, then reused for the rest of
     * the process.
     */
    private static PexClient client;

    private static MessageHandler messageHandler = new MessageHandler();

    /**
     * Written by connect, disconnect and the listener; send and the request callbacks in this
     * package act only when it is CONNECTED.
     */
    private static ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * While true, onDisconnect neither moves to RECONNECT nor schedules a retry.
     */
    private static boolean stopRequested = false;

    /**
     * Index into retryDelays for the next scheduled attempt; it is capped at 4 and reset to 0
     * whenever the link is back or retries are cancelled.
     */
    private static int retryIndex = 0;
    /**
     * Session id and token from the type 0 registration message; reconnect uses them, and
     * clearSession empties them.
     */
    private static String sid = null, xaToken = null;
    private static Timer reconnectTimer;
    /**
     * True while a retry loop is scheduled, so repeated disconnect events do not start a second
     * timer.
     */
    private static boolean connectPending = false;
    // Delays between reconnect attempts in milliseconds; the last one is reused once reached
    private static List<Long> retryDelays = Arrays.asList(
            5000L,
            15000L,
            30000L,
            60000L,
            15 * 60000L
    );
    // Sent to the server in the "x-pex-bw" header
    private static final Long bandwidthLimit = 2097152L;

    public enum ConnectionState {
        CONNECTING, DISCONNECTED, RECONNECT, CONNECTED
    }

    /**
     * Can be called repeatedly: it returns at once when the client reports a live connection. From
     * RECONNECT it stops the retry loop and starts over as a fresh connect. From CONNECTING it
     * only clears stopRequested and, because the state is not DISCONNECTED, opens nothing new. A
     * fresh connect also needs an annonid in preferences; otherwise nothing happens.
     */
    public static void connect() {
        if (client == null) {
            client = PexClient.getInstance();
            client.setEventListener(new PexListener());
        }
        // The timer created here only serves the cancel calls; scheduleReconnect always replaces
        // it with a fresh Timer, because a cancelled Timer rejects new tasks.
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
        }
        if (isConnectionActive()) {
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            stopRequested = false;
        }
        if (state == ConnectionState.RECONNECT) {
            connectPending = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            retryIndex = 0;
            state = ConnectionState.DISCONNECTED;
        }

        SharedPreferences prefs = AppUtils.getPreferences();

        System.setProperty("enablelog", "false");

        // state becomes CONNECTING before the client call, so a second connect during the
        // handshake does not open another connection.
        if (state == ConnectionState.DISCONNECTED && prefs.contains("annonid")) {
            state = ConnectionState.CONNECTING;
            connectPending = false;
            stopRequested = false;

            String deviceId = prefs.getString("annonid", null);
            System.setProperty("pex.prd", "LD");
            System.setProperty("pex.config", "15");

            HashMap<String, String> headers = new HashMap<>();

            headers.put("X-Pex-Agent", AppUtils.getPexAgent());
            headers.put("x-pex-bw", String.valueOf(bandwidthLimit));
            headers.put("x-appkey", ChatUtils.getAppKey());

            // insid and pnskey are copied into system properties only when stored; clearSession
            // removes them.
            if (prefs.contains("insid")) {
                System.setProperty("insid", prefs.getString("insid", null));
            }

            if (prefs.contains("pnskey")) {
                System.setProperty("pnskey", prefs.getString("pnskey", null));
            }

            PexConnectParams params = new PexConnectParams(ChatUtils.getAccessKey());
            params.setBundleId(ChatSdk.getInstance().getContext().getPackageName());
            params.setClientInfo(AppUtils.getClientInfo());
            params.setAnnonId(deviceId);
            params.setVisitorName(ChatUtils.getVisitorName());

            client.setTimeout(60);
            try {
                if (getWmsServerUrl() != null && !getWmsServerUrl().equalsIgnoreCase("wss://")) {
                    client.connect(getWmsServerUrl() + "/pconnect", params, headers);
                    ChatUtils.log("PEX | PCONNECT INIT");
                } else {
                    state = ConnectionState.DISCONNECTED;
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
                state = ConnectionState.DISCONNECTED;
            }
        }
    }

    /**
     * cancelReconnectTimer runs first, so stopRequested is already true if the client then reports
     * onDisconnect, and no retry loop starts.
     */
    public static void disconnect() {
        cancelReconnectTimer();
        try {
            if (client != null) {
                state = ConnectionState.DISCONNECTED;
                client.disconnect();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public static MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Receives the client's events and writes the static state of the outer class.
     */
    static class PexListener implements PexEventListener {

        @Override
        public void onConnect() {
            // A successful connect ends any retry loop and resets the backoff to its first delay.
            state = ConnectionState.CONNECTED;
            connectPending = false;

            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            retryIndex = 0;

            ChatUtils.log("PEX | CONNECT");
        }

        @Override
        public void onReconnect() {
        }

        @Override
        public void onMessage(Hashtable data) {

            // Dispatch on the message type sent by the server
            int type = Integer.parseInt(data.get("mtype").toString());

            // Registration reply: it keeps sid and the xa token for later reconnects and persists
            // session values in preferences before notifying the handler.
            if (type == 0) {
                Hashtable resp = (Hashtable) data.get("msg");
                setXaToken((String) resp.get("xa"));
                sid = (String) resp.get("sid");

                SharedPreferences prefs = AppUtils.getPreferences();
                SharedPreferences.Editor editor = prefs.edit();

                if (prefs.contains("sid")) {
                    editor.remove("sid");
                }

                String time = null;
                if (resp.containsKey("t")) {
                    time = (String) resp.get("t");
                }

                // stime is the local clock minus the server time t; for example, a local 1000500
                // and a t of 1000000 give 500.
                if (time != null && time.trim().length() > 0) {
                    editor.putString("stime", String.valueOf(System.currentTimeMillis() - Long.valueOf(time)));
                }

                editor.putString("sid", sid);
                editor.putString("wmsid", resp.get("zuid").toString());
                // The portal settings (departments and flags) the rest of the library reads
                if (resp.get("settings") instanceof Hashtable) {
                    editor.putString("android_channel", JsonParser.toJson(resp.get("settings")));
                }
                editor.apply();

                String embedUserName = (String) resp.get("accesskey");
                String screenName = (String) resp.get("screenname");

                // A second editor stores screenname and embeduname; apply writes both batches
                // asynchronously.
                editor = prefs.edit();
                editor.putString("screenname", screenName);
                editor.putString("embeduname", embedUserName);
                editor.apply();
                messageHandler.onRegistered();
            }
            else if (type == -3) {
                // Types -3 and -4 both mark the link CONNECTED and end the retry loop; they differ
                // only in the handler method called.
                state = ConnectionState.CONNECTED;
                connectPending = false;

                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                retryIndex = 0;
                messageHandler.onReconnected();
            }
            else if (type == -4) {
                state = ConnectionState.CONNECTED;
                connectPending = false;

                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                retryIndex = 0;
                messageHandler.onResumed();
            }
            else if (type == -5) {
                // stopRequested is set before the handler is notified, so any later onDisconnect
                // does not start retries.
                stopRequested = true;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                retryIndex = 0;
                messageHandler.onDisconnected();
            }
            else if (type == 2) {
                Hashtable resp = (Hashtable) data.get("msg");
                messageHandler.onMessageType2(resp);
            }
            else if (type == 12) {
                Hashtable resp = (Hashtable) data.get("msg");
                messageHandler.onMessageType12(resp);
            }
            else if (type == 20) {
                Hashtable resp = (Hashtable) data.get("msg");
                messageHandler.onMessageType20(resp);
            }
            else if (type == 104) {
                Hashtable resp = (Hashtable) data.get("msg");
                messageHandler.onMessageType104(resp);
            }
            else if (type == 105) {
                Hashtable resp = (Hashtable) data.get("msg");
                messageHandler.onMessageType105(resp);
            }
            else {

                // Type 110 is cast and passed on whatever msg holds; any other unlisted type is
                // forwarded only when msg is a Hashtable and is otherwise dropped.
                Object msg = data.get("msg");
                if (type == 110) {
                    Hashtable resp = (Hashtable) msg;
                    messageHandler.onMessageType110(resp);
                }
                else if (msg instanceof Hashtable) {
                    messageHandler.onOtherMessage(type, (Hashtable) msg);
                }
            }
        }

        /**
         * Schedules one attempt after retryDelays at retryIndex. The task reconnects, advances the
         * index up to 4, and reschedules itself while the state is not CONNECTED. Traced, the
         * attempts follow after 5, 15, 30 and 60 seconds, then every 15 minutes, until onConnect
         * or a -3/-4 message resets the index. Cancelling the old Timer from inside its own task
         * is allowed; the running task still finishes.
         */
        private void scheduleReconnect() {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reconnect();

                    if (retryIndex < 4) {
                        retryIndex++;
                    }

                    if (state != ConnectionState.CONNECTED) {
                        scheduleReconnect();
                    }
                }
            }, retryDelays.get(retryIndex));
        }

        @Override
        public void onDisconnect() {
            // The handler is notified before retries are decided. Unless stopped, the state
            // becomes RECONNECT, and the first attempt is scheduled only if no loop is pending and
            // the client reports it is not connected.
            state = ConnectionState.DISCONNECTED;
            ChatUtils.log("PEX | DISCONNECTED");

            messageHandler.onDisconnected();
            try {
                if (!stopRequested) {
                    state = ConnectionState.RECONNECT;
                }

                if (!connectPending && !stopRequested) {
                    if (!client.isConnected()) {
                        connectPending = true;
                        scheduleReconnect();
                    }
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

    public static ConnectionState getState() {
        return state;
    }

    private static String getWmsServerUrl() {
        if (AppUtils.getPreferences() != null) {
            // Without a stored address the push server is the one the host set in ChatSdk.init
            return "wss://" + AppUtils.getPreferences().getString("wms_server_url", ServerConfig.getHost());
        }
        return null;
    }

    /**
     * Acts only when the state is not DISCONNECTED; clearing stopRequested lets a later drop start
     * retries again.
     */
    public static void resume() {
        try {
            if (state != ConnectionState.DISCONNECTED) {
                stopRequested = false;
                client.resume();
                ChatUtils.log("PEX | RESUME");
            }
        } catch (Exception e) {
            Log.e(AppUtils.getLogTag(), e.toString());
        }
    }

    /**
     * Retries are switched off in every state, but the client is held only when CONNECTED.
     */
    public static void hold() {
        cancelReconnectTimer();
        if (state == ConnectionState.CONNECTED) {
            try {
                client.hold();
                ChatUtils.log("PEX | HOLD");
            } catch (Exception e) {
                Log.e(AppUtils.getLogTag(), e.toString());
            }
        }
    }

    /**
     * A message sent while not CONNECTED is dropped silently, and a client error is only logged,
     * so callers get no signal either way.
     */
    public static void send(PexMessage message) {
        if (state == ConnectionState.CONNECTED) {
            try {
                client.send(message);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

    /**
     * Reflects the client's own view rather than the state field.
     */
    public static boolean isConnectionActive() {
        boolean active = false;
        try {
            if ((client != null) && (client.isConnected())) {
                active = true;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return active;
    }

    static String setXaToken(String xa) {
        xaToken = xa;
        return xa;
    }

    /**
     * Also sets stopRequested, so retries stay off until connect() or resume().
     * The retry loop is over, so the next drop after them starts a new one.
     */
    private static void cancelReconnectTimer() {
        stopRequested = true;
        connectPending = false;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
        retryIndex = 0;
    }

    /**
     * Reuses sid and xaToken from the last registration; after clearSession both are null.
     */
    private static void reconnect() {
        try {
            client.reconnect(sid, xaToken);
            ChatUtils.log("PEX | RECONNECT");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public static void resetReconnect() {
        cancelReconnectTimer();
    }

    /**
     * Clears both the in-memory session and the system properties; connect sets insid and pnskey
     * again from preferences when they are present.
     */
    public static void clearSession() {
        sid = null;
        xaToken = null;

        System.clearProperty("sid");
        System.clearProperty("xa");
        System.clearProperty("insid");
        System.clearProperty("pnskey");
    }
}
