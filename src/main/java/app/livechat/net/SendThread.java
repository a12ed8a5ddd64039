package app.livechat.net;

import app.chat.ChatSdk;
import app.chat2.SendMessageTask;
import app.dialcode.ChatUtils;
import app.listeners.FormSubmitListener;
import app.model.ChatSession;
import app.model.StoredMessage;

import com.zoho.livechat.android.provider.ChatContract;

import java.util.Hashtable;

/**
 * Sends the visitor's answer in a chat (a form reply, a chosen department, a skipped card) on a
 * background thread. When the server holds the chat (it has a visitor id) and the connection is
 * up, the visitor's unsent message with that text, stored by the caller, is posted with the
 * params as its card data. Otherwise the listener gets the message back (onSubmit) on the main
 * thread, to send it once the chat is open or to start the chat with it.
 */
public class SendThread extends Thread {

    private final ChatSession chat;
    private final String visitorInfo;
    private final String message;
    private Hashtable<String, String> params;
    private FormSubmitListener listener;

    /** visitorInfo names the visitor side of the answer; it is kept for the caller's log. */
    public SendThread(ChatSession chat, String visitorInfo, String message) {
        this.chat = chat;
        this.visitorInfo = visitorInfo;
        this.message = message;
    }

    public void setListener(FormSubmitListener listener) {
        this.listener = listener;
    }

    public void setParams(Hashtable<String, String> params) {
        this.params = params;
    }

    @Override
    public void run() {
        StoredMessage unsent = chat == null ? null : ChatUtils.getLastMessage(chat.getChatId());
        boolean held = chat != null && chat.getVisitorId() != null
                && PexConnection.getState() == PexConnection.ConnectionState.CONNECTED;
        if (held && unsent != null && unsent.getStatus() == ChatContract.MessageStatus.NOTSENT.getValue()
                && message != null && message.equals(unsent.getText())) {
            new SendMessageTask(chat.getChatId(), unsent, params, chat.getConvId()).run();
            return;
        }
        ChatUtils.log("SendThread: chat not open for " + visitorInfo + ", handing back: " + message);
        if (listener != null) {
            ChatSdk.getInstance().getHandler().post(() -> listener.onSubmit(message, params));
        }
    }
}
