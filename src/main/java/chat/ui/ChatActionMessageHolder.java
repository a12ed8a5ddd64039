/*
 * Turns a chat action message, such as a join, transfer, forward, reopen, end or missed chat, into
 * one localized sentence. The mode in the message meta picks the string, and where the string
 * names people, their display names are unescaped and decoded before formatting.
 */
package chat.ui;

import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Hashtable;

import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.text.Encoder;
import app.common.AppUtils;

/*
 * Handles Action messages like join, forward, end chat etc.
 */

public class ChatActionMessageHolder extends RecyclerView.ViewHolder
{
	public TextView messageView;

	public ChatActionMessageHolder(View itemView)
	{
		super(itemView);

		messageView = itemView.findViewById(ViewIds.chatActionText);
		messageView.setTypeface(AppUtils.getBoldTypeface());
	}

	public void bindMessage(StoredMessage message)
	{
		// The text is cleared first, so a recycled holder shows nothing when meta is null or the
		// mode matches no branch.
		messageView.setText(null);

		MessageDetails meta = message.getMeta();
		if (meta != null)
		{
			String mode = meta.getMode();
			// Only this mode reads the name from the user list; the other name-bearing modes read
			// it from the operator user.
			if ("ADDSUPPORTREP".equalsIgnoreCase(mode)) //Join action.
			{
				String name = ChatUtils.asString(meta.getUserlist().get("dname"));
				// Each display name is unescaped, then decoded into a Spannable before it is put
				// into the localized string.
				Spannable nameText = Encoder.getInstance().decode(ChatUtils.unescapeText(name));
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_joined, nameText));
			}
			else if ("ACCEPT_TRANSFER".equalsIgnoreCase(mode)) //Accept transfer
			{
				String agentName = ChatUtils.asString(meta.getOpruser().get("dname"));
				Spannable nameText = Encoder.getInstance().decode(ChatUtils.unescapeText(agentName));
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_accepted_transfer, nameText));
			}
			else if ("ACCEPT_FORWARD".equals(mode)) //Accept forward.
			{
				String agentName = ChatUtils.asString(meta.getOpruser().get("dname"));
				Spannable nameText = Encoder.getInstance().decode(ChatUtils.unescapeText(agentName));
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_accepted_forward, nameText));
			}
			else if ("FORWARD_SUPPORT".equals(mode)) //ForwardSupport action.
			{
				String forwardName = ChatUtils.asString(meta.getOpruser().get("dname"));
				Spannable nameText = Encoder.getInstance().decode(ChatUtils.unescapeText(forwardName));
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_forwarded, nameText));
			}
			else if ("JOIN_SUPPORT".equalsIgnoreCase(mode)) //Join as supportUser.
			{
				String name = ChatUtils.asString(meta.getOpruser().get("dname"));
				Spannable nameText = Encoder.getInstance().decode(ChatUtils.unescapeText(name));
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_joined, nameText));
			}
			else if ("REOPEN".equalsIgnoreCase(mode)) //Reopen action.
			{
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_reopened));
			}
			else if ("END_CHAT".equalsIgnoreCase(mode)) //Chat end action.
			{
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_ended));
			}
			else if ("MISSED_CHAT".equalsIgnoreCase(mode)) //Missed chat.
			{
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_missed));
			}
			else if ("CHATMONITOR_JOIN".equalsIgnoreCase(mode)) //Monitor joined.
			{
				String name = ChatUtils.asString(meta.getOpruser().get("dname"));
				Spannable nameText = Encoder.getInstance().decode(ChatUtils.unescapeText(name));
				messageView.setText(messageView.getContext().getString(StringRes.chat_action_joined, nameText));
			}
			else if ("TRANSFER".equalsIgnoreCase(mode)) //Transfer action.
			{
				Hashtable transferDetails = meta.getTransferDetails();
				Hashtable from = meta.getOpruser();

				// Without a transfer name the transfer leaves the text empty; with one, the string
				// names both the agent who transferred the chat and the one it went to.
				if (transferDetails != null && transferDetails.containsKey("transfername"))
				{
					String fromName = ChatUtils.asString(from.get("dname"));
					Spannable fromNameText = Encoder.getInstance().decode(ChatUtils.unescapeText(fromName));
					String toUser = ChatUtils.asString(transferDetails.get("transfername"));
					Spannable toNameText = Encoder.getInstance().decode(ChatUtils.unescapeText(toUser));
					messageView.setText(messageView.getContext().getString(StringRes.chat_action_transferred, fromNameText, toNameText));
				}
			}
		}
	}
}
