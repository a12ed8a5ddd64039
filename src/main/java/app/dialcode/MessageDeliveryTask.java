/*
 * Plays out the arrival of one bot or visitor message in a chat. A typing row is shown and the
 * chat list refreshed, then after a pause the typing row is replaced by the real message, stored
 * as DELIVERED, and the chat is refreshed. When draftField names the visitor's name, email or
 * phone, the value stored in preferences is also saved as the chat's draft. run blocks whichever
 * thread executes it for two 1.5 s sleeps, about 3 s in all.
 */
package app.dialcode;

import android.content.ContentResolver;
import android.content.Intent;

import app.chat.ChatSdk;
import app.model.ChatSession;
import app.model.ChatMessage2;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import app.common.AppUtils;

public class MessageDeliveryTask implements Runnable {

    private String text;
    private long messageTime;
    private String convId;
    private String chatId;
    private String dname;
    private ChatMessage2 metaData;
    private boolean isVisitor;
    /**
     * May be replaced in run by the row type that metaData reports for it.
     */
    private int messageType;
    private String sender;
    /**
     * Selects which stored visitor detail becomes the chat draft; null skips the draft step.
     */
    private String draftField;

    public MessageDeliveryTask(String text, long messageTime, String convId, String chatId, String dname, ChatMessage2 metaData, int messageType, String draftField, boolean isVisitor, String sender) {
        this.text = text;
        this.messageTime = messageTime;
        this.convId = convId;
        this.chatId = chatId;
        this.dname = dname;
        this.metaData = metaData;
        this.messageType = messageType;
        this.draftField = draftField;
        this.isVisitor = isVisitor;
        this.sender = sender;
    }

    @Override
    public void run() {
        // A card (e.g. a form question's input card) is stored under its card's row type, as pushed cards are.
        messageType = metaData != null ? metaData.getViewType(messageType) : messageType;
        // The bot's typing row stands in for the message until it is stored below.
        ChatUtils.addTypingMessage(convId, chatId, messageTime, sender, dname, metaData, true);
        Intent i = new Intent("receivelivechat");
        i.putExtra("message", "refreshchatlist");
        i.putExtra("chid", chatId);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(i);


        try {
            // Waits 1.5 s between the chat-list refresh and the stored message. An interrupt is only
            // logged, and the task continues with the flag cleared.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            ChatUtils.logException(e);
        }

        // Removed before the insert, and the next refresh broadcast comes only after the insert.
        ChatUtils.removeTypingMessage(chatId);

        // messageTime is passed twice and also becomes the message id, so messageTime 1500 gives
        // msgId "1500". A visitor message is flagged as not from a bot.
        StoredMessage storedMessage = new StoredMessageBuilder(convId, chatId, messageType, sender, messageTime, messageTime, ChatContract.MessageStatus.DELIVERED.getValue())
                .withText(text)
                .withDname(dname)
                .withBot(!isVisitor)
                .withMsgId(String.valueOf(messageTime))
                .withMsgMeta(metaData)
                .build();
        ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
        ChatDatabase chatDatabase = ChatDatabase.INSTANCE;
        // Inserted before the draft update and the refresh broadcast, so the refreshed chat
        // includes it.
        chatDatabase.insertMessage(contentResolver, storedMessage);

        // draftField is matched ignoring case. A value other than the three names leaves
        // draftFieldValue null, and no draft is saved.
        if (draftField != null) {
            String draftFieldValue = null;
            if (draftField.equalsIgnoreCase("visitor_name")) {
                String name = AppUtils.getPreferences().getString("livechatname", null);
                // The name is used only if ChatUtils.isEmpty rejects it as empty. Email and phone
                // are used whenever they are stored at all.
                if (!ChatUtils.isEmpty(name)) {
                    draftFieldValue = name;
                }
            } else if (draftField.equalsIgnoreCase("visitor_email")) {
                draftFieldValue = AppUtils.getPreferences().getString("livechatemail", null);
            } else if (draftField.equalsIgnoreCase("visitor_phone")) {
                draftFieldValue = AppUtils.getPreferences().getString("livechatphone", null);
            }

            if (draftFieldValue != null) {

                ChatSession chatSession = ChatUtils.getChat(chatId);
                // A chat that ChatUtils.getChat cannot find is skipped without error.
                if (chatSession != null) {
                    chatSession.setDraft(draftFieldValue);
                    chatDatabase.saveChat(contentResolver, chatSession);
                    ChatUtils.log("Form Draft | Updated draft in Runnable");
                }
            }
        }

        Intent refreshIntent = new Intent("receivelivechat");
        refreshIntent.putExtra("message", "refreshchat");
        refreshIntent.putExtra("chid", chatId);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(refreshIntent);


        // The thread stays occupied for 1.5 s after the refresh; an interrupt is logged as with
        // the first sleep.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            ChatUtils.logException(e);
        }
    }
}
