package app.livechat.net;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatSdk;
import app.chat.trigger.TempChatTrigger;
import app.chat2.DepartmentStatusFetcher;
import app.dialcode.ChatPushTask;
import app.dialcode.ChatUtils;
import app.model.ChatSession;

import core.Clock;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles what the push connection delivers. Connection events become "receivelivechat"
 * broadcasts and start the work that waited for the connection; chat messages run one after the
 * other on the worker executor, since a bot reply sleeps through its typing delay.
 */
public class MessageHandler {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "chat-messages");
        thread.setDaemon(true);
        return thread;
    });

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * The server registered this connection: queued visits and tasks go out, and the current
     * chat's channel is subscribed again.
     */
    public void onRegistered() {
        broadcast("wmsconnect");
        new app.dialcode.ChatsFetchTask().start();
        ChatSession chat = ChatUtils.getCurrentChatSession();
        if (chat != null && chat.getVisitorId() != null) {
            new ChannelSubscribeCallback().subscribeChannels(chat.getChatId());
        }
        Clock.runPending();
    }

    public void onReconnected() {
        broadcast("wmsconnect");
        Clock.runPending();
    }

    public void onResumed() {
        broadcast("wmsconnect");
        Clock.runPending();
    }

    public void onDisconnected() {
        broadcast("networkstatus");
    }

    /** A conversation's status changed: picked up by an operator (2) or ended (4). */
    public void onMessageType2(Hashtable msg) {
        executor.execute(() -> Clock.getInstance().processStatusMessage(msg));
    }

    /** An info row (operation message). */
    public void onMessageType12(Hashtable msg) {
        executor.execute(new ChatPushTask(withType(msg, 12)));
    }

    /**
     * An operator or bot chat message. A trigger (proactive) bot message comes before any chat:
     * it is shown in the placeholder chat under the conversation id the server gives it.
     */
    public void onMessageType20(Hashtable msg) {
        if (ChatUtils.asBoolean(msg.get("trigger"))) {
            executor.execute(new TempChatTrigger(msg, ChatUtils.asString(msg.get("convid"))));
            return;
        }
        executor.execute(new ChatPushTask(withType(msg, 20)));
    }

    /** The operator is typing (or stopped) in a chat. */
    public void onMessageType104(Hashtable msg) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "ontyping");
        intent.putExtra("chid", ChatUtils.asString(msg.get("visitorid")));
        intent.putExtra("typing", ChatUtils.asBoolean(msg.get("typing")));
        send(intent);
    }

    /** A department's presence changed: the presence is fetched again and announced. */
    public void onMessageType105(Hashtable msg) {
        new DepartmentStatusFetcher(ChatUtils.getAppId()).start();
    }

    public void onMessageType110(Hashtable msg) {
        onOtherMessage(110, msg);
    }

    public void onOtherMessage(int type, Hashtable msg) {
        ChatUtils.log("PEX | unhandled message type " + type + ": " + msg);
    }

    /** ChatPushTask reads the type from the message itself. */
    private static Hashtable withType(Hashtable msg, int type) {
        if (!msg.containsKey("mtype")) {
            msg.put("mtype", type);
        }
        return msg;
    }

    private static void broadcast(String message) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", message);
        send(intent);
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }
}
