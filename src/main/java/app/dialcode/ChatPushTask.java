/*
 * Handles one pushed chat message, given as a Hashtable with keys such as chid, sender, dname,
 * time, mtype and meta. Nothing happens unless the chat is known locally and meta is present. When
 * the message carries a typing delay, a typing indicator is shown and the chat list is refreshed.
 * After the delay the message is passed to Clock, and the thread then sleeps for half the delay
 * again. Without a delay, the message is dispatched at once.
 */
package app.dialcode;

import android.content.Intent;

import app.chat.ChatSdk;
import app.model.ChatMessage2;
import app.model.ChatSession;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import core.Clock;

import java.util.Hashtable;

public class ChatPushTask implements Runnable {

	private Hashtable data;

	public ChatPushTask(Hashtable data) {
		this.data = data;
	}

	@Override
	public void run() {

		String chid = ChatUtils.normalizeChatId(ChatUtils.asString(data.get("chid")));

		ChatSession session = ChatUtils.getChat(chid);
		if(session!=null) {
			String sender = ChatUtils.asString(data.get("sender"));
			String dname = ChatUtils.asString(data.get("dname"));
			long time = ChatUtils.asLong(data.get("time"));
			if (data.containsKey("meta")) {
				Hashtable meta = (Hashtable) data.get("meta");
				if (meta != null) {
					ChatMessage2 message = new ChatMessage2(meta);
					// The delay is given in seconds, so 3 becomes a 3000 ms wait.
					int wait = message.getTypingDelay() * 1000;

					if (wait > 0) {
						// Show the typing message for the given delay before handling the actual message.
						ChatUtils.addTypingMessage(session.getConvId(), session.getChatId(), time, sender, dname, message, true);

						Intent intent = new Intent("receivelivechat");
						intent.putExtra("message", "refreshchatlist");
						intent.putExtra("chid", session.getChatId());
						LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);

						try {
							// Blocks whatever thread runs this task for the whole delay.
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							ChatUtils.logException(e);
						}

						ChatUtils.removeTypingMessage(session.getChatId());

						int mtype = ChatUtils.asInt(data.get("mtype"));
						// Operation messages, marked by mtype 12 or an operation_user entry in
						// meta, go to processOperationMessage, and mtype 20 goes to
						// processMessage; other types are dropped.
						if (mtype == 12 || meta.containsKey("operation_user")) {
							Clock.getInstance().processOperationMessage(data);
						} else if (mtype == 20) {
							Clock.getInstance().processMessage(data);
						}

						try {
							// Holds the thread for a further half delay, for example 1500 ms after
							// a 3000 ms wait, before the task ends.
							Thread.sleep(wait / 2);
						} catch (InterruptedException e) {
							ChatUtils.logException(e);
						}
					} else {
						int mtype = ChatUtils.asInt(data.get("mtype"));
						if (mtype == 12 || meta.containsKey("operation_user")) {
							Clock.getInstance().processOperationMessage(data);
						} else if (mtype == 20) {
							Clock.getInstance().processMessage(data);
						}
					}
				}
			}
		}
	}

}
