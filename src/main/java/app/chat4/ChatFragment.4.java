package app.chat4;

import app.listeners.AttachmentListener;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatStateListener;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat2.ChatRequest;
import app.chat2.SendMessageTask;
import app.chat3.ConversationAdapter;
import app.chat3.OptionAdapter;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DepartmentUtils;
import app.json.JsonParser;
import app.livechat.net.AddVisitCallback;
import app.livechat.net.PexConnection;
import app.model.Agent;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.ui.ChatInputView;
import app.ui.CountdownTimer2;
import app.util.AppUtils;
import app.util.Clock;
import com.zoho.livechat.android.provider.a_2;
import com.zoho.livechat.android.provider.b_2;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

public class ChatFragment extends ArticlesBaseFragment
		implements View.OnClickListener, TextWatcher, ItemClickListener2, ChatStateListener, View.OnTouchListener,
				FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener {

	private ChatSession chat;

	private ChatInputView viewHolder;

	private LinearLayoutManager layoutManager;
	private ConversationAdapter messageAdapter;
	private PollHandler pollHandler;
	private Handler backgroundHandler;
	private CountdownTimer2 countdownTimer;
	private int mode = 0;
	private boolean actionPending = false;
	private String lastConversationId = null;

	/**
	 * Refreshes every chat-dependent part of the screen from the current session: message list,
	 * handoff card, offline banner, queue timer and the options menu. It is safe to call with no
	 * session, and the list is then cleared.
	 */
	private void updateChatView() {
		if (messageAdapter != null) {
			if (chat != null) {
				messageAdapter.updateCursor(ChatUtils.getMessagesCursor(chat.getChatId(), chat.getConversationId()), chat,
						layoutManager.o2());
			} else {
				messageAdapter.updateCursor(null, null, layoutManager.o2());
			}
			// The empty view is only hidden here and never shown again, so a list that empties
			// later keeps the messages container visible.
			if (messageAdapter.getItemCount() > 0) {
				viewHolder.getEmptyView().setVisibility(View.GONE);
				viewHolder.getMessagesContainer().setVisibility(View.VISIBLE);
			}
		}
		boolean showHandoffCard = false;
		String handoffTitle = null, handoffConnectingText = null;
		// The handoff card is offered only for a bot chat in status 2 whose last bot message
		// enables handoff, and not while the camera state is active for this chat.
		if (chat != null && chat.getStatus() == 2 && chat.isBotChat()) {
			StoredMessage storedMessage = ChatUtils.getLastBotMessage(chat.getChatId());
			if (storedMessage != null && storedMessage.isFromBot()) {
				if (!CameraState.isActiveFor(chat.getChatId())) {
					ChatMessage2 chatMessage2 = storedMessage.getChatMessage();
					if (chatMessage2 != null) {
						if (chatMessage2.isHandoffEnabled()) {
							ChatMessage2.HandoffConfig config = chatMessage2.getHandoffConfig();
							if (config != null) {
								handoffTitle = config.getTitle();
								handoffConnectingText = config.getMessage();
							}
							// The card is shown even without a config; the layout's default title
							// and text stay in place.
							showHandoffCard = true;
						}
					}
				}
			}
		}
		if (!AppUtils.isNetworkAvailable()) {
			viewHolder.getNoNetworkView().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getNoNetworkView().setVisibility(View.GONE);
		}
		// Network availability is checked again, so the handoff card never appears together with
		// the offline banner.
		if (showHandoffCard && AppUtils.isNetworkAvailable()) {
			viewHolder.getHandoffCard().setVisibility(View.VISIBLE);
			if (handoffTitle != null && handoffTitle.length() > 0) {
				viewHolder.getHandoffTitle().setText(handoffTitle);
			}
			if (handoffConnectingText != null && handoffConnectingText.length() > 0) {
				viewHolder.getHandoffMessage().setText(handoffConnectingText);
			}
			viewHolder.getHandoffButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// When not connected the tap does nothing and the card stays visible, so the
					// user can tap again once connected.
					if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
						new ChatRequest(chat.getVisitorId(), chat.getDepartmentId(), chat.getChatId()).send();
						viewHolder.getHandoffCard().setVisibility(View.GONE);
					}
				}
			});
		} else {
			viewHolder.getHandoffCard().setVisibility(View.GONE);
		}
		if (chat != null && chat.isQueueTimerEnabled()
				&& (chat.getStatus() == 1 || chat.getStatus() == 5)) {
			viewHolder.getWaitTimerLayout().setVisibility(View.VISIBLE);
			DecimalFormat formatter = new DecimalFormat("00");
			// Two-digit padding, e.g. queue position 7 is shown as "07".
			String seconds = formatter.format(ChatUtils.toInteger(Integer.valueOf(chat.getQueuePosition())));
			viewHolder.getWaitTimerText().setText(seconds);
			// The countdown needs all three values to be positive. Otherwise the timer row is
			// hidden and any running countdown is cancelled, so it does not keep ticking on an old
			// estimate.
			if (chat.getQueueStartTime() > 0 && chat.getAverageResponseTime() > 0 && chat.getQueuePosition() > 0) {
				// Estimated wait is position times average response time, e.g. position 3 and
				// average 40 gives 120.
				int localRemaining = ChatUtils.longToInt(chat.getQueuePosition() * chat.getAverageResponseTime());
				startRetryTimer(chat.getQueueStartTime(), localRemaining);
			} else {
				viewHolder.getWaitTimerLayout().setVisibility(View.GONE);
				if (countdownTimer != null)
					countdownTimer.cancel();
			}
		} else {
			viewHolder.getWaitTimerLayout().setVisibility(View.GONE);
			if (countdownTimer != null)
				countdownTimer.cancel();
		}
		// Lets menu items follow the new chat state.
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	private long lastSendTime = 0;
	private int elapsedSeconds = 0;

	/**
	 * Clears the recording timing state together with its on-screen duration.
	 */
	private void resetInput() {
		lastSendTime = 0;
		elapsedSeconds = 0;
		viewHolder.getRecordDurationText().setText("");
	}

	private void resetSendAnimation() {
		updateSendButton(false);
		viewHolder.getSlideToCancelView().setX(0);
		viewHolder.getSlideToCancelView().setAlpha(1);
		viewHolder.getRecordingLayout().setVisibility(View.GONE);
		viewHolder.getInputLayout().setVisibility(View.VISIBLE);
		// A zero duration snaps the record button back to full size at once instead of animating.
		viewHolder.getRecordButtonBackground().animate().scaleX(1f).setDuration(0).start();
		viewHolder.getRecordButtonBackground().animate().scaleY(1f).setDuration(0).start();
	}

	private void acceptConsent(ChatSession chat) {
		saveConsent();
		showProactiveQuestion(chat);
	}

	private void saveDraft() {
		// A draft is kept only for non-blank text, never for a status 4 chat, and never in
		// local-only mode.
		if (chat != null && chat.getStatus() != 4 && !ChatUtils.isLocalOnly()) {
			String message = viewHolder.getMessageInput().getText().toString();
			if (message.trim().length() > 0) {
				chat.setDraft(message);
				if (getContext() != null) {
					a_2.INSTANCE.m(getContext().getContentResolver(), chat);
				}
			}
		}
	}

	private void sendMessage3(String message) {
		sendMessageWithData(message, null);
	}

	private void sendMessageWithData(String message, Hashtable dataMap) {
		// Nothing is stored unless there is a message and a live connection.
		if (message == null || PexConnection.getState() != PexConnection.ConnectionState.CONNECTED)
			return;
		if (viewHolder.getMessageList() != null)
			viewHolder.getMessageList().i1(0);
		long d = Clock.currentTime();
		ChatMessage2 chatMessage = null;
		// Plain messages use type 2. A card payload may change it through the parsed message.
		int type = 2;
		try {
			if (dataMap != null) {
				Hashtable carddata = new Hashtable();
				Hashtable card_data = new Hashtable();
				if (dataMap.containsKey("type")) {
					card_data.put("type", dataMap.get("type"));
				}
				if (dataMap.containsKey("value")) {
					card_data.put("value",
							JsonParser.parse(ChatUtils.toStringValue(dataMap.get("value"))));
				}
				carddata.put("card_data", card_data);
				chatMessage = new ChatMessage2(carddata);
				type = chatMessage.getType(type);
			}
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
		// Send time doubles as creation time, modification time and message id. The row starts as
		// NOTSENT and is written locally before the send task starts.
		StoredMessageBuilder builder = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), type,
				ChatUtils.getSenderId(), d, d, b_2.e_2.NOTSENT.d());
		StoredMessage storedMessage = builder.withText(message)
				.withMsgId(String.valueOf(d))
				.withDname(ChatUtils.getDisplayName())
				.build();
		if (chatMessage != null) {
			storedMessage.setChatMessage(chatMessage);
		}
		chat.setLastMessage(message);
		chat.setLastMessageTime(d);
		ContentResolver cr = getActivity().getContentResolver();
		a_2.INSTANCE.h(cr, storedMessage);
		if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED)
			new SendMessageTask(chat.getChatId(), storedMessage, dataMap, chat.getVisitorId()).start();
	}

	private void updateAttachButton() {
		if (isChatAvailable()) {
			// With no chat available the button is collapsed to zero width rather than removed
			// from the layout.
			viewHolder.getAttachButton().getLayoutParams().width = AppUtils.dpToPx(50);
			if (isInputEnabled()) {
				viewHolder.getAttachButton().setOnClickListener(this);
				ChatUtils.applyRipple(viewHolder.getAttachButton());
				viewHolder.getAttachIcon().setAlpha(0.6f);
			} else {
				viewHolder.getAttachButton().setOnClickListener(null);
				viewHolder.getAttachButton().setClickable(false);
				viewHolder.getAttachButton().setBackgroundResource(0);
				viewHolder.getAttachIcon().setAlpha(0.38f);
			}
		} else {
			viewHolder.getAttachButton().getLayoutParams().width = AppUtils.dpToPx(0);
			viewHolder.getAttachButton().setOnClickListener(null);
			viewHolder.getAttachButton().setClickable(false);
			viewHolder.getAttachButton().setBackgroundResource(0);
		}
	}

	private void saveConsent() {
		SharedPreferences prefs = AppUtils.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Consent is saved for the whole app, not for this chat only.
		editor.putBoolean("chat_gdpr_consent", true);
		editor.apply();
		if (chat != null) {
			a_2.INSTANCE.m(getActivity().getContentResolver(), chat);
		}
	}

	private void restoreText(EditText edittext, String text) {
		edittext.setText(text);
		// Puts the caret after the restored text.
		edittext.setSelection(edittext.length());
	}

	private void updateSendButton(boolean force_disable) {
		if (isReadyToSend()) {
			viewHolder.getSendIcon().setImageResource(DrawableIds.icMic);
			if (getContext() != null) {
				viewHolder.getSendIcon().getDrawable().setColorFilter(
						ColorUtils.getAttrColor(getContext(), AttrIds.sendIconColor),
						PorterDuff.Mode.SRC_ATOP);
			}
		} else {
			viewHolder.getSendIcon().setImageResource(DrawableIds.icSend);
		}
		// When ready to send, the icon is a microphone and the button takes touches so it can be
		// held. Otherwise it takes plain clicks. force_disable overrides both and disables the
		// button.
		if (isReadyToSend() && isSendAllowed() && !force_disable) {
			viewHolder.getSendButton().setOnTouchListener(this);
			ChatUtils.applyRipple(viewHolder.getSendButton());
			viewHolder.getSendIcon().setAlpha(0.6f);
		} else if (isSendEnabled() && !force_disable) {
			viewHolder.getSendButton().setOnClickListener(this);
			ChatUtils.applyRipple(viewHolder.getSendButton());
			viewHolder.getSendIcon().setAlpha(1f);
		} else {
			viewHolder.getSendButton().setOnClickListener(null);
			viewHolder.getSendButton().setOnTouchListener(null);
			viewHolder.getSendButton().setBackgroundResource(0);
			viewHolder.getSendIcon().setAlpha(0.38f);
		}
	}

	private void startChat(ChatSession session, StoredMessage message, boolean autoStart, boolean saveMessage) {
		// Clears the input and typing status before anything is sent.
		viewHolder.getMessageInput().setText("");
		ChatUtils.resetTypingStatus();
		if (saveMessage) {
			ContentResolver cr = getActivity().getContentResolver();
			a_2.INSTANCE.h(cr, message);
			updateChatView();
		}
		// the visit is started only once per conversation
		if (!Objects.equals(lastConversationId, chat.getConversationId()) && session.getDepartmentId() != null) {
			AddVisitCallback visitCallback = new AddVisitCallback(session, message, chat.getStatus() == 5, autoStart);
			if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
				visitCallback.execute();
			} else {
				// Offline, the visit is queued behind a reconnect rather than dropped.
				Clock.connect();
				Clock.enqueue(visitCallback);
			}
			// Recorded after the visit is executed or queued, so later calls for the same
			// conversation skip it. The check uses the field's conversation id, not the session
			// argument's.
			lastConversationId = chat.getConversationId();
		}
	}

	/**
	 * Decides from the message at the cursor's first position whether the user must wait before
	 * typing. Status 3 or 4 chats never wait.
	 */
	private boolean isAwaitingReply() {
		boolean awaiting_reply = false;
		if (chat != null && layoutManager != null) {
			Cursor cursor = ChatUtils.getMessagesCursor(chat.getChatId(), chat.getConversationId());
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					StoredMessage storedMessage = new StoredMessage(cursor);
					if (!chat.isBotChat()) {
						awaiting_reply = false;
						if (storedMessage.blocksInput()) {
							awaiting_reply = true;
						} else if ((storedMessage.getChatMessage() != null
								&& storedMessage.getChatMessage().hasPendingAction())) {
							awaiting_reply = true;
						} else if (storedMessage.getChatMessage() != null
								&& storedMessage.getChatMessage().getNextAction() != null
								&& storedMessage.getChatMessage().getNextAction().equalsIgnoreCase("wait_for_user_input")
								&& !storedMessage.getChatMessage().isResponded()) {
							awaiting_reply = true;
						}
					} else {
						awaiting_reply = false;
						// In bot chats a type 5 message never blocks input.
						if (storedMessage.getMessageType() == 5)
							awaiting_reply = false;
						else {
							if (storedMessage.isPendingResponse()) {
								awaiting_reply = true;
							} else {
								if (storedMessage.getChatMessage() != null) {
									String chatMode = storedMessage.getChatMessage().getMode();
									if (chatMode != null && chatMode.equalsIgnoreCase("pending")) {
										// a pending message keeps the input blocked for up to three minutes
										long d = (Clock.currentTime() - storedMessage.getTime());
										// A pending message blocks input for up to 180000 ms after
										// its time. A message 60000 ms old schedules a recheck in
										// 120000 ms. Any earlier recheck is removed first, so only
										// one is ever queued.
										if (d < 180000L) {
											awaiting_reply = true;
											backgroundHandler.removeMessages(0);
											backgroundHandler.sendEmptyMessageDelayed(0, 180000L - d);
										} else {
											awaiting_reply = false;
										}
									} else if (storedMessage.getChatMessage().hasPendingAction()) {
										awaiting_reply = true;
									}
								}
							}
							// These checks run after the pending-mode check and can only turn
							// waiting on, never off.
							if (storedMessage.blocksInput()) {
								awaiting_reply = true;
							} else if ((storedMessage.getChatMessage() != null
									&& storedMessage.getChatMessage().getNextAction() != null
									&& storedMessage.getChatMessage().getNextAction().equalsIgnoreCase("wait_for_user_input")
									&& !storedMessage.getChatMessage().isResponded())) {
								awaiting_reply = true;
							}
						}
					}
				}
			}
		}
		if (awaiting_reply
				&& (chat == null || !(chat.getStatus() == 4 || chat.getStatus() == 3))) {
			return true;
		}
		return false;
	}

	private void showTermsDialog(final String draft_message, DialogInterface.OnClickListener action) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
				getActivity());
		final View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.dialogMessage, null);
		builder.setView(dialogView);
		builder.setTitle(getString(StringRes.termsTitle));
		TextView messageBody = (TextView) dialogView.findViewById(ViewIds.dialogMessageText);
		messageBody.setTypeface(AppUtils.getTypeface());
		messageBody.setMovementMethod(LinkMovementMethod.getInstance());
		String init_str = getString(StringRes.termsMessage);
		String link_str = getString(StringRes.privacyPolicy);
		final String privacyLink = ChatUtils.getPrivacyUrl();
		if (TextUtils.isEmpty(privacyLink)) {
			messageBody.setText(init_str);
		} else {
			SpannableString spanTxt = new SpannableString(init_str + " " + link_str);
			spanTxt.setSpan(new ClickableSpan() {
				public void onClick(View view) {
					ChatUtils.openUrl(privacyLink);
				}

				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(Color.BLACK);
					ds.setUnderlineText(true);
				}
			}, init_str.length() + 1, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanTxt.setSpan(
					new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())),
					init_str.length() + 1, spanTxt.length(),
					Spannable.SPAN_POINT_MARK);
			messageBody.setText(spanTxt);
		}
		// Cancel and decline both put the draft back into the input. Only agree runs the caller's
		// action.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				restoreText(viewHolder.getMessageInput(), draft_message);
			}
		});
		builder.setPositiveButton(StringRes.agree, action);
		builder.setNegativeButton(StringRes.decline, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				restoreText(viewHolder.getMessageInput(), draft_message);
				dialog.dismiss();
			}
		});
		final androidx.appcompat.app.AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextColor(ColorUtils.getAttrColor(ChatFragment.this.getContext(),
								AttrIds.dialogButtonColor));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextColor(ColorUtils.getAttrColor(ChatFragment.this.getContext(),
								AttrIds.dialogButtonColor));
			}
		});
		dialog.show();
	}

	private void showAlertDialog(String message, String button, android.content.DialogInterface.OnClickListener action,
			android.content.DialogInterface.OnDismissListener dismiss_listener) {
		final Context context = new androidx.appcompat.view.ContextThemeWrapper(getContext(),
				ChatSdk.ThemeStyles.getDialogTheme());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View dialogView = getLayoutInflater().inflate(LayoutRes.dialogMessage, null);
		builder.setView(dialogView);
		TextView messageBody = (TextView) dialogView.findViewById(ViewIds.dialogMessageText);
		messageBody.setMovementMethod(LinkMovementMethod.getInstance());
		messageBody.setTypeface(AppUtils.getTypeface());
		messageBody.setText(message);
		builder.setPositiveButton(button, action);
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
						ColorUtils.getAttrColor(context, AttrIds.alertButtonColor));
				Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setTextColor(ColorUtils.getAttrColor(context, AttrIds.alertButtonColor));
				okButton.setAllCaps(false);
			}
		});
		dialog.setOnDismissListener(dismiss_listener);
		dialog.show();
	}

	/**
	 * Input needs network, and either an active camera state or a chat outside statuses 3, 4, 6
	 * and 7. It is then blocked while a reply is awaited, while input is globally blocked, while
	 * the chat still has the temporary id, or when the last message is type 23.
	 */
	private boolean isInputEnabled() {
		if (!AppUtils.isNetworkAvailable())
			return false;
		// An active camera state enables input whatever the chat status, but the waiting rules
		// below still apply.
		boolean input_enabled = CameraState.isActive()
				|| (chat != null && !(chat.getStatus() == 7
						|| chat.getStatus() == 6
						|| chat.getStatus() == 3 || chat.getStatus() == 4));
		if (input_enabled && isAwaitingReply())
			input_enabled = false;
		if (input_enabled) {
			if (ChatUtils.isInputBlocked()
					|| chat != null && "temp_chid".equalsIgnoreCase(chat.getChatId()))
				input_enabled = false;
			if (chat != null) {
				StoredMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
				if (lastMessage != null && lastMessage.getMessageType() == 23)
					return false;
			}
		}
		return input_enabled;
	}

	private void openChat(ChatSession chatSession, String message, Hashtable dataMap) {
		ContentResolver cr = getActivity().getContentResolver();
		// With no session given, the temporary chat is used, and then the trigger temporary chat.
		this.chat = chatSession == null ? ChatUtils.getChat("temp_chid") : chatSession;
		if (this.chat == null)
			this.chat = ChatUtils.getChat("trigger_temp_chid");
		if (this.chat != null) {
			this.chat.setQuestion(message);
			final boolean localOnly = ChatUtils.isLocalOnly();
			if (!localOnly)
				a_2.INSTANCE.m(cr, this.chat);
			// Departments are filtered differently for status 5 and 6 chats.
			ArrayList<Agent> deptList = DepartmentUtils.filterDepartments(
					this.chat.getStatus() == 6
							|| this.chat.getStatus() == 5,
					null);
			String deptId = null;
			if (this.chat.getDepartmentId() != null && this.chat.getDepartmentId().length() > 0) {
				deptId = this.chat.getDepartmentId();
			} else if (deptList.size() == 1) {
				this.chat.setDepartmentId(deptList.get(0).getId());
				this.chat.setDepartmentName(deptList.get(0).getName());
				if (!localOnly)
					a_2.INSTANCE.m(getActivity().getContentResolver(), this.chat);
				deptId = deptList.get(0).getId();
			} else if (deptList.size() > 1) {
				final OptionAdapter adapter = new OptionAdapter(getActivity(), deptList);
				final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
						getActivity());
				RelativeLayout dialogView = new RelativeLayout(getActivity());
				dialogView.setPadding(0, 0, 0, AppUtils.dpToPx(10f));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				final ListView listView = new ListView(getActivity());
				listView.setLayoutParams(params);
				listView.setAdapter(adapter);
				listView.setDivider(null);
				dialogView.addView(listView);
				TextView title = new TextView(getActivity());
				title.setText(StringRes.selectDepartment);
				title.setPadding(AppUtils.dpToPx(10), AppUtils.dpToPx(20),
						AppUtils.dpToPx(10), 0);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(20f);
				builder.setCustomTitle(title);
				builder.setView(dialogView);
				final androidx.appcompat.app.AlertDialog dialog = builder.create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
						Agent dept = (Agent) listView.getItemAtPosition(pos);
						String chid = dept.getId();
						chat.setDepartmentId(chid);
						chat.setDepartmentName(dept.getName());
						if (!localOnly)
							a_2.INSTANCE.m(getActivity().getContentResolver(), chat);
						sendNewMessage(chat, chat.getQuestion(), ChatUtils.getChatOrigin(), false, dept.isOnline(),
								dataMap);
						dialog.dismiss();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling a status 6 chat only drops the question. Any other chat gets
						// its text back in the input, and its chat row is deleted before the
						// session is dropped.
						if (chat.getStatus() == 6) {
							chat.setQuestion("");
						} else {
							restoreText(viewHolder.getMessageInput(), chat.getQuestion());
							updateSendButton(false);
							a_2.INSTANCE.d(
									getActivity().getContentResolver(),
									b_2.c_2.a, "CHATID=?", new String[] { chat.getChatId() });
							chat = null;
						}
					}
				});
				dialog.show();
				return;
			} else {
				// With no department, a status 5 chat moves to status 6 with its question cleared
				// and its type 1 messages deleted. Any other chat is reset and its chat and
				// message rows deleted.
				if (chat.getStatus() == 5) {
					chat.setQuestion("");
					chat.setStatus(6);
					a_2 cdb = a_2.INSTANCE;
					cdb.m(getActivity().getContentResolver(), chat);
					cdb.d(getActivity().getContentResolver(), b_2.d_2.a,
							"CHATID=? AND TYPE =? ",
							new String[] { chat.getChatId(), "1" });
				} else {
					String chatId = chat.getChatId();
					this.chat = null;
					ChatUtils.resetChatState();
					a_2 cdb = a_2.INSTANCE;
					cdb.d(getActivity().getContentResolver(), b_2.c_2.a, "CHATID=?",
							new String[] { chatId });
					cdb.d(getActivity().getContentResolver(), b_2.d_2.a, "CHATID=?",
							new String[] { chatId });
				}
				refreshChat();
				return;
			}
			Agent dept = DepartmentUtils.getDepartmentById(deptId);
			sendNewMessage(this.chat, this.chat.getQuestion(), ChatUtils.getChatOrigin(), false, dept.isOnline(), dataMap);
		}
	}
}
