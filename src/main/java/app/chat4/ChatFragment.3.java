package app.chat4;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.broadcast.LocalBroadcaster;
import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat2.ChatRemoveTask;
import app.chat2.DepartmentStatusFetcher;
import app.chat2.ResultCallback;
import app.chat2.SendMessageTask;
import app.chat2.TypingNotifier;
import app.chat3.ConversationAdapter;
import app.debug.DebugFlags;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DepartmentUtils;
import app.dialcode.VisitorTranscriptTask;
import app.listeners.AttachmentListener;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatStateListener;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener;
import app.livechat.net.PexConnection;
import app.livechat.net.TranscriptCallback;
import app.model.Agent;
import app.model.ChatMessage;
import app.model.ChatSession;
import app.model.FormRequest;
import app.model.MessageDetails;
import app.model.MessageMeta;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.session.Clock;
import app.views.ChatInputView;
import app.views.CountdownTimer;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Chat conversation screen: opening or resuming a chat, sending and queuing
 * messages and showing the transcript.
 */
public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ItemClickListener, ChatStateListener, View.OnTouchListener, FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener {
    public Handler handler;

    private ChatInputView viewHolder;
    private ChatSession chat;
    private ConversationAdapter messageAdapter;
    private LinearLayoutManager layoutManager;
    private String draftText = "";
    private PollHandler pollHandler;
    /**
     * 60 * 60 = 3600 seconds.
     */
    private int timeoutSeconds = 60 * 60;
    private CountdownTimer chatTimer;
    private ActionBar actionBar;
    private AlertDialog dialog = null;
    private android.os.Handler backgroundHandler;

    /**
     * Refreshes the input state when a message is received.
     */
    private class RefreshHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
            updateInputState();
        }
    }

    /**
     * Every three seconds, sends the typed text to the server when it has changed.
     */
    private class DraftHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // With no chat yet, the loop keeps rescheduling without sending, so typing is picked
            // up once a chat exists.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000L);
                return;
            }
            String text = viewHolder.getInputText().getText().toString().trim();
            // The text is trimmed and compared ignoring case, so edits that only change whitespace
            // at the ends or letter case are not sent.
            if (!draftText.equalsIgnoreCase(text)) {
                new TypingNotifier(chat.getVisitorId(), text, ChatUtils.getTypingInfo(), chat.getChatId()).send();
                draftText = text;
            }
            // Reschedules itself, so once a message is posted the check repeats every 3000 ms.
            sendEmptyMessageDelayed(0, 3000L);
        }
    }

    /**
     * Handles send logic for a regular chat message: opens a new chat when needed,
     * applies bot input validation, queues or sends via {@link SendMessageTask}, and
     * reopens a finished chat.
     *
     * @param message the trimmed message text to send
     */
    private void handleSendMessage(final String message){
        // Cleared so that the emptied input matches draftText on the next DraftHandler tick and no
        // empty typing notice is sent.
        draftText = "";

        ContentResolver cr = getActivity().getContentResolver();

        if (chat == null) {
            String tempChatId = UUID.randomUUID().toString();
            ChatSession newChat = new ChatSession(tempChatId, "temp_chid", null, Clock.now(), 1);
            newChat.setText(message);
            newChat.setLmTime(Clock.now());
            // Without required consent the new chat is written to the database at once. With
            // consent required it is only kept in the field and not stored here.
            if (!ChatUtils.isTermsConsentRequired()) {
                ChatDatabase.INSTANCE.saveChat(cr, newChat);
            } else {
                chat = newChat;
            }

            // Called with the new session whichever way it was kept above.
            openChat(newChat, message, null);
        } else if(chat.getStatus()==2){
            // Both dialog buttons clear the input. Accept sends the converted text and decline
            // sends the original text.
            if (ChatUtils.isMessageConversionEnabled() && ChatUtils.canConvertMessage(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.g(StringRes.sendConfirmMessage);

                builder.n(StringRes.sendConfirmAccept, (dialog, which) -> {
                    viewHolder.getInputText().setText("");
                    sendBotReply(ChatUtils.convertMessage(message));
                });

                builder.i(StringRes.sendConfirmDecline, (dialog, which) -> {
                    viewHolder.getInputText().setText("");
                    sendBotReply(message);
                });

                AlertDialog alertDialog = builder.a();
                // Button colors are set in the show listener because getButton has no buttons to
                // return until the dialog is shown.
                alertDialog.setOnShowListener(dialog -> {
                    Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negative.setTextColor(ColorUtils.getAccentColor(getActivity()));

                    Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setTextColor(ColorUtils.getAccentColor(getActivity()));
                });
                alertDialog.show();
                return;
            } else {
                boolean isValid = true;
                String errorMessage = null;
                StoredMessage msg = ChatUtils.getLastMessage(chat.getChatId());
                // Validation applies only when the last stored message is from a bot and carries a
                // validator. Otherwise the message passes.
                if (msg != null && msg.isBot()) {
                    MessageMeta cm = msg.getMsgMeta();
                    if (cm != null) {
                        MessageMeta.DisplayCard dc = cm.getDisplayCard();
                        if (dc != null) {
                            MessageMeta.InputValidator validator = dc.getValidate();
                            if (validator != null) {
                                isValid = validator.isValid(message);
                                errorMessage = validator.getError();
                            }
                        }
                    }
                }
                if (isValid) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.saveChat(cr, chat);

                    viewHolder.getInputText().setText("");
                    sendBotReply(message);
                    return;
                } else {
                    // The input is left as typed so the visitor can correct it.
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else if(chat.getStatus()==7) {
            viewHolder.getInputText().setText("");
            sendMessage(message);
        } else if(chat.getStatus()==6) {
            viewHolder.getInputText().setText("");
            sendQueuedMessage(message);
        } else if(chat.getStatus()==1 || chat.getStatus()==5) {
            chat.setDraft("");
            if(!ChatUtils.isTermsConsentRequired()) ChatDatabase.INSTANCE.saveChat(cr, chat);

            // One clock value serves as both timestamps and, as a decimal string, as the message
            // id. For example, 1234 becomes "1234".
            long msgId = Clock.now();

            StoredMessage storedMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 2, ChatUtils.getSender(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withMsgId(msgId + "")
                    .withDname(ChatUtils.getDisplayName())
                    .build();

            chat.setText(storedMessage.getText());

            // Goes through runAfterConsent when the connection is down or the chat still has a
            // placeholder id. Otherwise the message is sent directly.
            if(PexConnection.getState()!= PexConnection.ConnectionState.CONNECTED || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")){
                runAfterConsent(chat, storedMessage, false, true);
            } else {
                // Stored as NOTSENT and shown before the send task starts.
                ChatDatabase.INSTANCE.insertMessage(cr, storedMessage);
                updateChatView();

                viewHolder.getInputText().setText("");
                new SendMessageTask(chat.getChatId(), storedMessage, null, chat.getVisitorId()).start();
            }
            // Every branch except the new-chat one returns, so only a new chat reaches the view
            // refresh at the end.
            return;
        } else if (chat.getStatus()==4 || chat.getStatus()==3) {
            actionBar.D(StringRes.reopenSubtitle);

            chat.setDraft("");
            // Attender fields are blanked so the reopened chat shows no previous agent.
            chat.setAttender("");
            chat.setAttenderEmail("");
            chat.setAttenderId("");
            chat.setAttenderImgKey("");
            viewHolder.getInputText().setText("");

            ChatUtils.hideKeyboard(viewHolder.getInputText());

            ContentResolver cresolver = ChatSdk.getInstance().getApplication().getContentResolver();
            Hashtable<String, String> details = new Hashtable<>();
            details.put("mode", "REOPEN");

            // Reopen marker row of type 5 with mode REOPEN. Its second timestamp is 0.
            StoredMessageBuilder msgBuilder = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 5, "", Clock.now(), 0L, ChatContract.MessageStatus.DELIVERED.getValue())
                    .withDetails(new MessageDetails(details));
            if (details.containsKey("msg")) msgBuilder = msgBuilder.withText(ChatUtils.toText(details.get("msg")));

            ChatDatabase.INSTANCE.saveMessage(cresolver, msgBuilder.build());

            long msgId2 = Clock.now();

            ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSender(), msgId2, msgId2, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withDname(ChatUtils.getDisplayName())
                    .withMsgId(msgId2 + "")
                    .build());

            chat.setLmTime(Clock.now());
            // Status 1 is saved before the broadcast so receivers that read the database see the
            // reopened chat.
            chat.setStatus(1);
            ChatDatabase.INSTANCE.saveChat(cresolver, chat);

            Intent intent2 = new Intent("receivelivechat");
            intent2.putExtra("message", "refreshchat");
            intent2.putExtra("chid", chat.getChatId());
            LocalBroadcaster.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent2);

            // Removes the stored row with MSGID "feedback_message_id" for this chat.
            ChatDatabase.INSTANCE.deleteMessages(cr, ChatContract.MessagesTable.uri, "MSGID=? AND CHATID=?", new String[]{"feedback_message_id", chat.getChatId()});

            // Receives the message text and the same id as the row inserted above.
            submitRating(chat.getChatId(), message, msgId2+"");
            return;
        } else {
            return;
        }

        updateChatView();
        updateInputState();
    }

    /**
     * Handles sending a message for a chat that has not started yet: opens the chat
     * directly, starts it with the first department, or stores the message and
     * submits the chat request.
     *
     * @param message the message text to queue and send
     */
    private void sendQueuedMessage(String message) {

        // Blocked or over-limit visitors are stopped only when the queue is enabled. Then the
        // screen exits and nothing is stored.
        if ((ChatUtils.isQueueEnabled() && (ChatUtils.isChatBlocked() || ChatUtils.isChatLimitReached()))) {
            showErrorAndExit();
            return;
        }

        ContentResolver cr = getActivity().getContentResolver();

        if (!ChatUtils.isQueueEnabled()) {
            // With the queue disabled, status 5 is saved and openChat is called with no session.
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(cr, chat);

            openChat(null, message, null);
        } else {

            if(CameraState.isDepartmentSelectionPending()) {
                // The pending flag is cleared before use, so this branch runs once per pending
                // selection.
                CameraState.setDepartmentSelectionPending(false);

                // Takes the first department. An empty list throws IndexOutOfBoundsException and
                // the cast requires an Agent.
                Agent agent = (Agent) DepartmentUtils.getDepartments(true, null).get(0);
                chat.setDeptId(agent.getId());
                chat.setDeptName(agent.getName());

                chat.setText(message);
                chat.setStatus(5);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                //prepare new message
                long msgId = Clock.now();

                StoredMessage tempMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSender(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getDisplayName())
                        .withMsgId(msgId + "")
                        .build();

                ChatDatabase.INSTANCE.insertMessage(cr, tempMessage);

                // Reads back the latest stored message for this conversation after the insert
                // above.
                runAfterConsent(chat, ChatUtils.getLastMessageByConvId(chat.getConvId()), false, false);
            } else {
                chat.setDraft("");
                chat.setStatus(5);
                chat.setText(message);
                chat.setLastMsg(message);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                long msgId = Clock.now();
                ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSender(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getDisplayName())
                        .withMsgId(msgId + "")
                        .build());

                // The message is stored as NOTSENT before the chat request is submitted.
                submitChatRequest(true);
            }
        }
    }

    /**
     * Same as {@link #sendQueuedMessage(String)}, attaching previously responded
     * field values to the message.
     *
     * @param message       the message text to queue and send
     * @param respondedvals hash table of field responses to attach to the message
     */
    private void sendMessageWithParams(String message, Hashtable respondedvals) {
        // Same guard as in sendQueuedMessage.
        if ((ChatUtils.isQueueEnabled() && (ChatUtils.isChatBlocked() || ChatUtils.isChatLimitReached()))) {
            showErrorAndExit();
            return;
        }

        ContentResolver cr = getActivity().getContentResolver();

        if (!ChatUtils.isQueueEnabled()) {
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(cr, chat);

            openChat(null, message, respondedvals);
        } else {

            if(CameraState.isDepartmentSelectionPending()) {
                CameraState.setDepartmentSelectionPending(false);

                Agent agent = (Agent) DepartmentUtils.getDepartments(true, null).get(0);
                chat.setDeptId(agent.getId());
                chat.setDeptName(agent.getName());

                chat.setText(message);
                chat.setStatus(5);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                //prepare new message
                long msgId = Clock.now();

                // Unlike sendQueuedMessage, the responded values travel on the stored message, and
                // that object itself is handed to runAfterConsent.
                StoredMessage tempMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSender(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getDisplayName())
                        .withMsgId(msgId + "")
                        .withRespondedValue(respondedvals)
                        .build();

                ChatDatabase.INSTANCE.insertMessage(cr, tempMessage);

                runAfterConsent(chat, tempMessage, false, false);
            } else {
                chat.setDraft("");
                chat.setStatus(5);
                chat.setText(message);
                chat.setLastMsg(message);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                long msgId = Clock.now();
                ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSender(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getDisplayName())
                        .withMsgId(msgId + "")
                        .withRespondedValue(respondedvals)
                        .build());

                submitChatRequest(true);
            }
        }
    }


    /**
     * Handles scheduling of the chat expiry countdown; when no time is left the
     * chat is ended right away.
     *
     * @param lastMsgTime  timestamp the remaining time is measured from
     * @param departmentId value used to look up the chat duration
     */
    private void startCountdown(long lastMsgTime, long departmentId) {
        long timelimit = ChatUtils.getChatTimeout(departmentId);
        // The remaining time is measured from lastMsgTime against the department's timeout.
        int timeLimitSeconds = ChatUtils.getRemainingSeconds(lastMsgTime, timelimit);
        if (timeLimitSeconds>0) {
            // Any running timer is cancelled first so that two countdowns never fire for this
            // fragment.
            if (chatTimer != null) chatTimer.cancel();

            // Ticks every second. For example, 90 seconds left gives a 90000 ms countdown.
            chatTimer = new CountdownTimer(timeLimitSeconds*1000, 1000L);
            chatTimer.setListener(ChatFragment.this);
            chatTimer.start();
        } else {
            // With no time left, the chat is removed at once. If there is no chat, nothing
            // happens.
            if (chat != null) {
                if (chatTimer != null) chatTimer.cancel();
                new ChatRemoveTask(chat.getVisitorId(), true).execute();
            }
        }
    }

    /**
     * Handles reading the chat arguments passed to the fragment and ensuring a
     * chat id is present before setup continues.
     */
    private void readArguments() throws Exception {
        String chid = null;
        String convId = null;
        if(getArguments()!=null){
            chid = getArguments().getString("chid", null);
            convId = getArguments().getString("convID", null);
        }

        // A missing chid aborts setup with an exception, so setupChat never runs without one.
        if(chid==null)
            throw new Exception("Chat id is empty");

        // Falls back to the stored chat's convId. If no chat is found, convId stays null and
        // setupChat looks up by chid.
        if(convId==null) {
            chat = ChatUtils.getChatById(chid);
            if(chat!=null) convId = chat.getConvId();
        }

        setupChat(chid, convId);
    }

    /**
     * Handles setting up the chat view: resolving the session, wiring up the
     * adapter and handlers, then opening or fetching the existing conversation
     * (if a {@link ChatSession} exists) or preparing a new chat otherwise.
     *
     * @param chid   chat session id to open
     * @param convId conversation id used to load the transcript
     */
    private void setupChat(String chid, String convId){
        // A conversation id takes precedence over the chat id for lookup.
        if(convId != null) {
            chat = ChatUtils.getChatByConvId(convId);
        } else {
            chat = ChatUtils.getChatById(chid);
        }

        // reverseLayout is true, so items are laid out from the end of the list.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        // With no session, messages are requested with null ids.
        messageAdapter = new ConversationAdapter(ChatUtils.getMessages(chat != null ? chat.getChatId() : null, chat != null ? chat.getConvId() : null), chat, layoutManager.o2(), this);
        messageAdapter.setActionListener(this);

        viewHolder.getRecyclerView().setAdapter(messageAdapter);
        viewHolder.getRecyclerView().setLayoutManager(layoutManager);

        // The handlers are created here. The draft loop only starts once a message is posted to
        // handler.
        handler = new DraftHandler();
        pollHandler = new PollHandler();
        backgroundHandler = new RefreshHandler();

        if(!DebugFlags.enabled) DebugFlags.tag = null;

        sendPendingImage();

        if(viewHolder.getContainer()!=null){
            if(ColorUtils.getThemeName(viewHolder.getContainer().getContext()).equalsIgnoreCase("DARK")){
                viewHolder.getBackgroundView().setVisibility(View.GONE);
            } else {
                viewHolder.getBackgroundView().setVisibility(View.VISIBLE);
            }
        }

        if(chat!=null){
            // Loading is shown only for a chat with a real id and no cached messages.
            if("temp_chid".equals(chid) || messageAdapter.getItemCount()!=0){
                viewHolder.getLoadingView().setVisibility(View.GONE);
                viewHolder.getInputLayout().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getLoadingView().setVisibility(View.VISIBLE);
                viewHolder.getInputLayout().setVisibility(View.GONE);
            }

            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                viewHolder.getRecyclerView().setLayoutManager(layoutManager);

                // The transcript is fetched only when nothing is cached.
                if (messageAdapter.getItemCount() == 0) {
                    new VisitorTranscriptTask(chat.getConvId(), chat.getChatId(), chat.getVisitorId(), null, 0L, true, new ResultCallback() {
                        @Override
                        public void onResult(String chatId, int statusCode) {
                            // Whenever the callback reports this chat, the loading view is hidden
                            // and the failure toast shown, whatever the status code. Both run on
                            // the UI thread.
                            if (chat.getChatId().equals(chatId)) {
                                getActivity().runOnUiThread(() -> {
                                    viewHolder.getLoadingView().setVisibility(View.GONE);
                                    Toast.makeText(getContext(), getString(StringRes.transcriptLoadFailed), Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }).start();
                }
            } else {
                TranscriptCallback transcriptFetcher;
                if (chat.getStatus() != 1 && chat.getStatus() != 5) {
                    // Statuses other than 1 and 5 load only when shouldLoadChat allows it.
                    if (!ChatUtils.shouldLoadChat(chat.getChatId())) {
                        return;
                    }
                    // A status 2 chat reconnects before fetching if the connection is down.
                    if (chat.getStatus() == 2 && PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
                        Clock.reconnect();
                    }
                    transcriptFetcher = new TranscriptCallback(chat.getConvId(), chat.getChatId(), chat.getVisitorId(), ChatUtils.getMessageLimit(), 0L);
                } else {
                    StoredMessage unsentMessage = ChatUtils.getLastMessageByConvId(chat.getConvId());
                    // A null visitor id with a last message still NOTSENT or FAILURE takes the
                    // resend path instead of a transcript fetch.
                    if (chat.getVisitorId() == null && unsentMessage != null && (unsentMessage.getStatus() == ChatContract.MessageStatus.NOTSENT.getValue() || unsentMessage.getStatus() == ChatContract.MessageStatus.FAILURE.getValue())) {

                        if(ChatUtils.isChatBlocked())
                            return;

                        // When the department is unavailable and a wait time is set, the
                        // placeholder row "temp_chid" gets a new UUID. Every message of this
                        // conversation moves to that id before the chat starts under it.
                        if(!DepartmentUtils.getDepartment(chat.getDeptId()).isAvailable() && ChatUtils.getChatWaitTime()>0L){
                            String newChatId = UUID.randomUUID().toString();
                            ContentValues v = new ContentValues();
                            ContentResolver c = ChatSdk.getInstance().getApplication().getContentResolver();
                            v.put("CHATID", newChatId);
                            v.put("LASTMSG", unsentMessage.getText());
                            c.update(ChatContract.ChatsTable.uri, v, "CHATID=?", new String[]{"temp_chid"});

                            ContentValues v2 = new ContentValues();
                            v2.put("CHATID", newChatId);
                            c.update(ChatContract.MessagesTable.uri, v2, "CONVID=?", new String[]{convId});
                            startChatWithId(newChatId);
                            return;
                        }
                        if (chat.getChatId() == null || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) {
                            // Gives up while another chat is pending or starting, or when no
                            // department is chosen.
                            if (Clock.getPendingChat() != null || (CameraState.isChatStarting() && !"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) || chat.getDeptId() == null) {
                                return;
                            }

                            chat.setLastMsg(unsentMessage.getText());

                            ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                            ChatDatabase.INSTANCE.saveChat(cr, chat);

                            runAfterConsent(chat, unsentMessage, false, false);
                        } else {
                            // For a real id, the proactive question is shown only when none is
                            // active and it has not been shown.
                            if (Clock.getProactiveChat() == null && !CameraState.isProactiveShown()) {
                                showProactiveQuestion(chat);
                            }
                        }
                        return;
                    }

                    // getArguments() is non-null here when reached from readArguments, which
                    // throws without a chid.
                    if(getArguments().getString("question")!=null){
                        StoredMessage tempMessage = createMessage(chat, Clock.now());
                        runAfterConsent(chat, tempMessage, false, true);
                        return;
                    }
                    transcriptFetcher = new TranscriptCallback(chat.getConvId(), chat.getChatId(), chat.getVisitorId(), ChatUtils.getMessageLimit(), 0L);
                }
                transcriptFetcher.fetchTranscript();
            }
        } else { // new chat
            viewHolder.getLoadingView().setVisibility(View.GONE);
            viewHolder.getInputLayout().setVisibility(View.VISIBLE);
            final String text2 = getArguments().getString("question", null);
            // The question argument overrides the visitor's preset question.
            String text = text2!=null?text2:ChatSdk.VisitorInfo.getQuestion();
            if(text!=null){
                restoreText(viewHolder.getInputText(), text);
            }
            saveConsent();

            if (chat == null || chat.getStatus() != 2 && chat.getStatus() != 7) {
                // Department status is fetched only when fetching is enabled, departments are
                // shown and status is not yet loaded.
                if(CameraState.isDepartmentFetchEnabled() && !ChatUtils.isDepartmentHidden() && !ChatUtils.isDepartmentStatusLoaded())
                    new DepartmentStatusFetcher(ChatUtils.getDepartmentKey()).start();
            }


            FormRequest formuser = CameraState.getFormRequest();
            ChatMessage messageUser = CameraState.getPendingMessage();

            // false while a form or message is still waiting to be answered
            boolean noPendingForm = !((messageUser != null || formuser != null) && !ChatUtils.isMessageAnswered(messageUser) && !ChatUtils.isFormCompleted(formuser));

            if (getArguments().getString("question", null) != null) {
                // With consent required, sending waits for the dialog, and terms are accepted
                // before the send.
                if (ChatUtils.isTermsConsentRequired()) {
                    showTermsDialog(text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            acceptTerms();
                            // With the queue enabled and a form or message still unanswered, the
                            // chat starts through the queue. Otherwise the question is sent as a
                            // normal message.
                            if (ChatUtils.isQueueEnabled() && !noPendingForm) {
                                startQueuedChat(text);
                            } else
                                handleSendMessage(text);
                        }
                    });
                } else {
                    if (ChatUtils.isQueueEnabled() && !noPendingForm) {
                        startQueuedChat(text);
                    } else
                        handleSendMessage(text);
                }
            }
        }
    }

    private boolean isInputEmpty() {
        // Whitespace-only input counts as empty. Before the view holder exists, the input is not
        // treated as empty.
        return viewHolder != null && viewHolder.getInputText().getText().toString().trim().length() == 0;
    }

}
