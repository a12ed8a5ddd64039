/*
 * Turns a trigger payload held in a Hashtable into a bot message in a chat with the fixed id
 * "trigger_temp_chid". run() acts only when the payload has a non-null "meta" entry. It stores the
 * chat through saveChat, then either stores the message at once or first shows a typing
 * placeholder for the meta's typing delay. saveMessage writes the message, raises the unread
 * counts, queues a notification step on the SDK handler and broadcasts a chat refresh. The sleeps
 * block whichever thread calls run().
 */
package app.chat.trigger;

import android.content.ContentResolver;
import android.content.Intent;

import app.dialcode.CameraState;
import app.dialcode.ChatUtils;

import app.chat.ChatSdk;
import app.chat.NotificationHelper;

import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessageBuilder;

import app.util.Clock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.util.Hashtable;

public class TempChatTrigger implements Runnable {

    /**
     * Both run() and saveMessage() read this; the keys used are "sender", "dname", "meta", "msg"
     * and "msgid".
     */
    private Hashtable params;
    private String ownerId;

    public TempChatTrigger(Hashtable params, String ownerId) {
        this.params = params;
        this.ownerId = ownerId;
    }

    /**
     * The triggerId argument receives the owner id passed from run(). Without a message, the view
     * type falls back to 2.
     */
    private void saveMessage(ChatMessage2 chatMessage, String chid, String triggerId, String sender, long time) {
        ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
        String msg = ChatUtils.asString(params.get("msg"));
        String dname = ChatUtils.asString(params.get("dname"));
        String msgId = ChatUtils.asString(params.get("msgid"));
        int viewType = chatMessage != null ? chatMessage.getViewType(2) : 2;
        // The same clock value serves as both the send and the create time, matching the
        // placeholder saved in run().
        StoredMessageBuilder builder = new StoredMessageBuilder(triggerId, chid, viewType, sender, time, time, ChatContract.MessageStatus.DELIVERED.getValue());
        builder.withDname(dname);
        builder.withText(msg);
        builder.withMsgId(msgId);
        builder.withBot(true);
        if(chatMessage != null) {
            builder.withMsgMeta(chatMessage);
        }
        ChatDatabase db = ChatDatabase.INSTANCE;
        db.insertMessage(contentResolver, builder.build());
        ChatSession chatSession = ChatUtils.getChat(chid);
        // The session's own count and the stored global counter each go up by one, but only when
        // the chat session already exists. The session's last message and time take the payload
        // text and the clock value.
        if (chatSession != null) {
            chatSession.setUnreadCount(chatSession.getUnreadCount() + 1);
            chatSession.setLastMsg(msg);
            chatSession.setLmTime(time);
            ChatUtils.saveUnreadCount(ChatSdk.getInstance().getPreferences(), ChatSdk.UnreadCounter.get() + 1);
            db.saveChat(contentResolver, chatSession);
        }
        // Posted to the SDK handler, so this runs after the broadcast below has been sent. It runs
        // only while no chat is open, as the open chat shows the message itself.
        ChatSdk.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!ChatUtils.isChatOpen()) {
                    ChatDatabase.INSTANCE.insertReceivedMessage(ChatSdk.getInstance().getContext().getContentResolver(), chid, sender, ChatUtils.emptyToNull(dname), ChatContract.MessageType.WMS, null, null, ChatUtils.emptyToNull(msg), null, null, time);
                    NotificationHelper.showNotification(ChatSdk.getInstance().getContext(), chid, triggerId, ChatUtils.emptyToNull(dname), ChatUtils.emptyToNull(msg), String.valueOf(ChatSdk.UnreadCounter.get()));
                }
            }
        });
        Intent broadcastIntent = new Intent("receivelivechat");
        broadcastIntent.putExtra("message", "refreshchat");
        broadcastIntent.putExtra("chid", chid);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the trigger chat (status 7) that the chats list and the chat screen open, and marks it
     * as the proactive chat that the visitor's reply starts.
     */
    private void saveChat(String chid, String dname, long time) {
        ChatSession chat = ChatUtils.getChat(chid);
        if (chat == null) {
            // A new session with status 7 is created only when none exists; an existing one keeps
            // its fields and only gets the department name.
            chat = new ChatSession(ownerId, chid, null, time, 7);
        }
        chat.setDeptName(dname);
        ChatDatabase.INSTANCE.saveChat(ChatSdk.getInstance().getContext().getContentResolver(), chat);
        ChatSdk.getInstance().getPreferences().edit().putString("proactive_chid", chid).apply();
        CameraState.setTriggerPending(true);
    }

    @Override
    public void run() {
        String sender = ChatUtils.asString(params.get("sender"));
        String dname = ChatUtils.asString(params.get("dname"));
        long time = Clock.now();
        if (params.containsKey("meta")) {
            Hashtable meta = (Hashtable) params.get("meta");
            if (meta != null) {
                ChatMessage2 chatMessage = new ChatMessage2(meta);
                saveChat("trigger_temp_chid", dname, time);
                // The typing delay is in seconds, so a delay of 3 gives 3000 ms here. Zero or less
                // stores the message with no placeholder.
                int delay = chatMessage.getTypingDelay() * 1000;
                if(delay > 0) {
                    // Show a temporary chat for the typing delay, then replace it with the stored message
                    ChatUtils.addTypingMessage(ownerId, "trigger_temp_chid", time, sender, dname, chatMessage, true);
                    // Refreshes the chats list so the placeholder shows. saveMessage later sends a
                    // "refreshchat" broadcast for the stored message.
                    Intent broadcastIntent = new Intent("receivelivechat");
                    broadcastIntent.putExtra("message", "refreshchatlist");
                    broadcastIntent.putExtra("chid", "trigger_temp_chid");
                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(broadcastIntent);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        ChatUtils.logException(e);
                    }
                    // The placeholder is removed before the message is stored, so the chat does
                    // not hold both at once.
                    ChatUtils.removeTypingMessage("trigger_temp_chid");
                    saveMessage(chatMessage, "trigger_temp_chid", ownerId, sender, time);
                    try {
                        // Keeps this thread busy for half the delay again after the message is
                        // stored: 1500 ms for a delay of 3000.
                        Thread.sleep(delay / 2);
                    } catch (InterruptedException e) {
                        ChatUtils.logException(e);
                    }
                }else{
                    saveMessage(chatMessage, "trigger_temp_chid", ownerId, sender, time);
                }
            }
        }
    }

}
