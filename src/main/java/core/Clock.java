package core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatSdk;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.UploadManager;
import app.livechat.net.AddVisitCallback;
import app.livechat.net.ChannelSubscribeCallback;
import app.livechat.net.PexConnection;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The chat message controller. It turns the server's answers (add visit, left message,
 * transcript) and the messages the push connection delivers into stored conversations and
 * messages, and tells the screens through "receivelivechat" broadcasts. Its statics hold the work
 * that waits for the push connection: visits, a proactive task and attachments of a chat that
 * is still being created. It is also the time source, through app.util.Clock.
 */
@SuppressWarnings("unchecked")
public class Clock extends app.util.Clock {
    private static Clock instance;
    private static final ArrayList<AddVisitCallback> pendingVisits = new ArrayList<>();
    private static final ArrayList<MessageDetails> pendingAttachments = new ArrayList<>();
    private static Thread pendingTask;

    public static synchronized Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }

    public static void connect() {
        PexConnection.connect();
    }

    /** A fresh connect; one during the retry loop drops the backoff and connects at once. */
    public static void reconnect() {
        PexConnection.connect();
    }

    /** The visit goes out once the connection is registered (MessageHandler). */
    public static synchronized void enqueue(AddVisitCallback visit) {
        pendingVisits.add(visit);
    }

    /** The visit still waiting for the connection, null when none waits. */
    public static synchronized AddVisitCallback getPendingChat() {
        return pendingVisits.isEmpty() ? null : pendingVisits.get(0);
    }

    /** The proactive chat task waiting for the connection, null when none waits. */
    public static synchronized Thread getProactiveChat() {
        return pendingTask;
    }

    public static synchronized void setPendingTask(Thread task) {
        pendingTask = task;
    }

    public static synchronized void clearPendingTask() {
        pendingTask = null;
    }

    /** An attachment sent before its chat exists; it is uploaded once the visit is added. */
    public static synchronized void setPendingAttachment(MessageDetails attachment) {
        pendingAttachments.add(attachment);
    }

    public static void queueAttachment(MessageDetails attachment) {
        setPendingAttachment(attachment);
    }

    /** Starts what waited for the connection; called when it is registered, reconnected or resumed. */
    public static void runPending() {
        ArrayList<AddVisitCallback> visits;
        Thread task;
        synchronized (Clock.class) {
            visits = new ArrayList<>(pendingVisits);
            pendingVisits.clear();
            task = pendingTask;
            pendingTask = null;
        }
        for (AddVisitCallback visit : visits) {
            visit.execute();
        }
        if (task != null) {
            task.start();
        }
    }

    /**
     * The server created the chat for the visit sent under chatId (a placeholder id): the chat
     * and its messages move to the server's ids, the message sent with the visit is SENT, and a
     * parked attachment is uploaded.
     */
    public void handleAddVisitResponse(Hashtable response, String chatId, boolean autoTrigger) {
        Hashtable visit = (Hashtable) response.get("objString");
        String newChatId = ChatUtils.asString(visit.get("CU_ID"));
        String convId = ChatUtils.asString(visit.get("CONVID"));
        ContentResolver cr = resolver();

        ContentValues chat = new ContentValues();
        chat.put("CHATID", newChatId);
        chat.put("CONVID", convId);
        chat.put("VISITORID", ChatUtils.asString(visit.get("VISITORID")));
        chat.put("STATUS", ChatUtils.asInt(visit.get("STATUS")));
        chat.put("QUEUEPOSITION", ChatUtils.asInt(visit.get("QUEUEPOSITION")));
        chat.put("QUEUE_START_TIME", now());
        chat.put("WAITING_TIMER_START_TIME", now());
        if (visit.containsKey("DEPTID")) {
            chat.put("DEPTID", ChatUtils.asString(visit.get("DEPTID")));
            chat.put("DEPTNAME", ChatUtils.asString(visit.get("DEPTNAME")));
        }
        cr.update(ChatContract.ChatsTable.CONTENT_URI, chat, "CHATID=?", new String[]{chatId});

        ContentValues messages = new ContentValues();
        messages.put("CHATID", newChatId);
        messages.put("CONVID", convId);
        cr.update(ChatContract.MessagesTable.CONTENT_URI, messages, "CHATID=?", new String[]{chatId});
        if (visit.containsKey("MSGID")) {
            ContentValues sent = new ContentValues();
            sent.put("STATUS", ChatContract.MessageStatus.SENT.getValue());
            cr.update(ChatContract.MessagesTable.CONTENT_URI, sent, "MSGID=? AND CHATID=?",
                    new String[]{ChatUtils.asString(visit.get("MSGID")), newChatId});
        }
        CameraState.setChatRequestInProgress(false);
        ChatUtils.log("Visit added: chat " + chatId + " is now " + newChatId + (autoTrigger ? " (triggered)" : ""));

        ChatSession queued = ChatUtils.getChat(newChatId);
        if (queued != null && visit.containsKey("SHOWQUEUE")) {
            queued.setShowQueue(ChatUtils.asBoolean(visit.get("SHOWQUEUE")));
            queued.setAverageResponseTime(ChatUtils.asLong(visit.get("AVGRESPONSETIME")));
            ChatDatabase.INSTANCE.saveChat(cr, queued);
        }
        uploadPendingAttachments(ChatUtils.getChat(newChatId));
        new ChannelSubscribeCallback().subscribeChannels(newChatId);
        // A chat waiting in the queue shows its waiting timer
        broadcastRefresh(newChatId, ChatUtils.asInt(visit.get("STATUS")) == 1 ? "StartWaitingTimer" : null);
    }

    private void uploadPendingAttachments(ChatSession chat) {
        ArrayList<MessageDetails> files;
        synchronized (Clock.class) {
            files = new ArrayList<>(pendingAttachments);
            pendingAttachments.clear();
        }
        if (chat == null) {
            return;
        }
        for (MessageDetails file : files) {
            long time = now();
            StoredMessage message = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), fileType(file.getContent()),
                    ChatUtils.getSenderId(), time, time, ChatContract.MessageStatus.SENDING.getValue())
                    .withMsgId(String.valueOf(time)).withDname(ChatUtils.getVisitorName()).withMeta(file).build();
            ChatDatabase.INSTANCE.insertMessage(resolver(), message);
            UploadManager.getInstance().startUpload(chat, file.getUrl(), message, false);
        }
    }

    /** An operator or bot message pushed by the server. */
    public void processMessage(Hashtable data) {
        store(data, false);
    }

    /** An info row (operation message) pushed by the server. */
    public void processOperationMessage(Hashtable data) {
        store(data, true);
    }

    /**
     * The chat was picked up (status 2, with the attender: the waiting timer stops), went back to
     * the queue (1) or ended (3, 4). With "endtimer" (seconds, from "endtimerstart") the operator
     * started the end-chat countdown; 0 stops it.
     */
    public void processStatusMessage(Hashtable data) {
        String chatId = ChatUtils.normalizeChatId(ChatUtils.asString(data.get("chid")));
        ChatSession chat = ChatUtils.getChat(chatId);
        if (chat == null) {
            return;
        }
        int status = ChatUtils.asInt(data.get("status"));
        chat.setStatus(status);
        if (data.containsKey("attender")) {
            chat.setAttender(ChatUtils.asString(data.get("attender")));
        }
        if (data.containsKey("attender_id")) {
            chat.setAttenderId(ChatUtils.asString(data.get("attender_id")));
        }
        if (data.containsKey("endtimer")) {
            chat.setTimerStartTime(ChatUtils.asLong(data.get("endtimerstart")));
            chat.setTimerEndTime(ChatUtils.asInt(data.get("endtimer")));
        }
        ChatDatabase.INSTANCE.saveChat(resolver(), chat);
        if (data.containsKey("endtimer")) {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", chat.getTimerEndTime() > 0 ? "chattimerstart" : "endchattimer");
            intent.putExtra("chid", chatId);
            intent.putExtra("endtimerstart", String.valueOf(chat.getTimerStartTime()));
            intent.putExtra("endtimertime", String.valueOf(chat.getTimerEndTime()));
            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
            return;
        }
        broadcastRefresh(chatId, status == 4 || status == 3 ? "endchat" : status == 2 ? "EndWaitingTimer" : null);
    }

    /**
     * The server kept the message left while no operator was online: the local conversation
     * (convId) takes the server's ids, and its messages are SENT.
     */
    public void onLeaveMessageSent(Hashtable response, String convId) {
        Hashtable data = (Hashtable) response.get("data");
        String chatId = ChatUtils.asString(data.get("chat_id"));
        String newConvId = ChatUtils.asString(data.get("id"));
        ContentResolver cr = resolver();

        ContentValues chat = new ContentValues();
        chat.put("CHATID", chatId);
        chat.put("CONVID", newConvId);
        chat.put("VISITORID", ChatUtils.asString(data.get("visitor_id")));
        chat.put("STATUS", ChatUtils.asInt(data.get("status")));
        cr.update(ChatContract.ChatsTable.CONTENT_URI, chat, "CONVID=?", new String[]{convId});

        ContentValues messages = new ContentValues();
        messages.put("CHATID", chatId);
        messages.put("CONVID", newConvId);
        messages.put("STATUS", ChatContract.MessageStatus.SENT.getValue());
        cr.update(ChatContract.MessagesTable.CONTENT_URI, messages, "CONVID=?", new String[]{convId});

        CameraState.setChatRequestInProgress(false);
        CameraState.setRunning(false);
        broadcastRefresh(chatId, "offlinecase");
    }

    /**
     * Merges a transcript into the chat: each message is stored (or updated, matched by its id),
     * the visitor's own as SENT, the others as DELIVERED. Both callers pass notify false; with
     * true, the operator messages also count as unread.
     */
    public void syncMessages(String chatId, String convId, ArrayList<? extends Hashtable> list, boolean notify) {
        ChatSession chat = ChatUtils.getChat(chatId);
        if (chat == null) {
            return;
        }
        ContentResolver cr = resolver();
        StoredMessage last = null;
        int unread = 0;
        for (Hashtable data : list) {
            StoredMessage message = toMessage(chat.getConvId() != null ? chat.getConvId() : convId, chatId, data,
                    data.get("meta") instanceof Hashtable && ((Hashtable) data.get("meta")).containsKey("operation_user"));
            ChatDatabase.INSTANCE.updateMessage(cr, message);
            if (last == null || message.getSendTime() >= last.getSendTime()) {
                last = message;
            }
            if (!isVisitor(message.getSender())) {
                unread++;
            }
        }
        if (last != null) {
            chat.setLastMsg(last.getText());
            chat.setLmTime(last.getSendTime());
            if (notify) {
                chat.setUnreadCount(chat.getUnreadCount() + unread);
            }
            ChatDatabase.INSTANCE.saveChat(cr, chat);
        }
        broadcastRefresh(chatId, null);
    }

    private void store(Hashtable data, boolean operation) {
        String chatId = ChatUtils.normalizeChatId(ChatUtils.asString(data.get("chid")));
        ChatSession chat = ChatUtils.getChat(chatId);
        if (chat == null) {
            return;
        }
        StoredMessage message = toMessage(chat.getConvId(), chat.getChatId(), data, operation);
        ContentResolver cr = resolver();
        ChatDatabase.INSTANCE.updateMessage(cr, message);
        chat.setLastMsg(message.getText());
        chat.setLmTime(message.getSendTime());
        if (!CameraState.isActiveFor(chatId)) {
            chat.setUnreadCount(chat.getUnreadCount() + 1);
        }
        ChatDatabase.INSTANCE.saveChat(cr, chat);
        broadcastRefresh(chatId, null, data);
    }

    /**
     * One message table of the server ({chid, msgid, sender, dname, time, msg, [meta], [file],
     * [is_bot]}) as a stored row. Info rows are type 5, files 3 (image), 7 (audio) or 4, a bot
     * card takes its card's type, plain text is 2.
     */
    private static StoredMessage toMessage(String convId, String chatId, Hashtable data, boolean operation) {
        String sender = ChatUtils.asString(data.get("sender"));
        long time = ChatUtils.asLong(data.get("time"));
        Hashtable meta = data.get("meta") instanceof Hashtable ? (Hashtable) data.get("meta") : null;
        ChatMessage2 card = meta != null && !meta.isEmpty() ? new ChatMessage2(meta) : null;
        MessageDetails file = null;
        int type = 2;
        if (operation) {
            type = 5;
            if (meta != null && meta.get("operation_user") instanceof Hashtable) {
                // The row's META: what happened (mode, transfer details) and who did it.
                Hashtable details = new Hashtable(meta);
                details.put("opruser", meta.get("operation_user"));
                details.put("userlist", meta.get("operation_user"));
                file = new MessageDetails(details);
            }
        } else if (data.get("file") instanceof Hashtable) {
            Hashtable fileData = (Hashtable) data.get("file");
            String mime = ChatUtils.asString(fileData.get("type"));
            file = new MessageDetails(mime, null, null, ChatUtils.asLong(fileData.get("size")), ChatUtils.asString(fileData.get("name")),
                    ChatUtils.asString(fileData.get("url")), time);
            type = fileType(mime);
        } else if (card != null) {
            type = card.getViewType(2);
        }
        int status = isVisitor(sender) ? ChatContract.MessageStatus.SENT.getValue() : ChatContract.MessageStatus.DELIVERED.getValue();
        return new StoredMessageBuilder(convId, chatId, type, sender, time, time, status)
                .withText(ChatUtils.asString(data.get("msg")))
                .withMsgId(ChatUtils.asString(data.get("msgid")))
                .withDname(ChatUtils.asString(data.get("dname")))
                .withBot(ChatUtils.asBoolean(data.get("is_bot")))
                .withMsgMeta(card)
                .withMeta(file)
                .build();
    }

    private static int fileType(String mime) {
        if (mime != null && mime.startsWith("image/")) {
            return 3;
        }
        return mime != null && mime.startsWith("audio/") ? 7 : 4;
    }

    private static boolean isVisitor(String sender) {
        return sender != null && sender.startsWith("$");
    }

    private static ContentResolver resolver() {
        return ChatSdk.getInstance().getContext().getContentResolver();
    }

    private static void broadcastRefresh(String chatId, String extra) {
        broadcastRefresh(chatId, extra, new Hashtable());
    }

    /** A pushed message marked as translated ("istranslated", from "lang") lets the screen ask the visitor about translation. */
    private static void broadcastRefresh(String chatId, String extra, Hashtable data) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        if (ChatUtils.asBoolean(data.get("istranslated"))) {
            intent.putExtra("istranslated", true);
            intent.putExtra("lang", ChatUtils.asString(data.get("lang")));
        }
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }
}
