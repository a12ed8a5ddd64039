package app.chat4;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import app.broadcast.LocalBroadcaster;
import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat2.SendMessageTask;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DepartmentUtils;
import app.dialcode.MessageDeliveryTask;
import app.listeners.AttachmentListener;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatItemClickListener2;
import app.listeners.ChatStateListener;
import app.listeners.FormSubmitListener;
import app.livechat.net.PexConnection;
import app.livechat.net.SendThread;
import app.model.Agent;
import app.model.ChatMessage;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.FormRequest;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.ui.BlinkTimer;
import app.ui.ChatInputView;
import app.ui.CountdownTimer2;
import app.util.AppUtils;
import app.util.Clock;
import java.util.Hashtable;

/**
 * Chat screen fragment. It registers itself as the text watcher, click, timer and send listener,
 * so the callbacks below all route back into this instance. Most behaviour branches on the numeric
 * chat status, and a null chat means no conversation has been created yet.
 */
public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ChatItemClickListener2, ChatStateListener, View.OnTouchListener, FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener {
    private ChatInputView viewHolder;
    private ChatSession chat;
    private androidx.appcompat.app.a_2 actionBar;
    private BlinkTimer blinkTimer;
    private CountdownTimer2 countdownTimer;
    private String draftText = "";
    private boolean canVibrate = false;
    private int timeoutSeconds = 3600;
    private boolean stateChanged = false;
    private androidx.appcompat.app.c_2 dialog = null;

    /**
     * The banner is hidden for status 2 or 7, and also for status 4 when ended chats hide it. It
     * also needs the banner not hidden and status display enabled. With no chat the status test
     * passes.
     */
    private void updateStatusBanner() {
        boolean showStatusBar;
        if (ChatUtils.hidesBannerForEndedChats()) {
            showStatusBar = (!(chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7 || chat.getStatus() == 4)) && !ChatUtils.isBannerHidden() && CameraState.isStatusEnabled());
        } else {
            showStatusBar = !(chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7)) && !ChatUtils.isBannerHidden() && CameraState.isStatusEnabled();
        }

        TextView statusTextView = viewHolder.getStatusBanner();
        if (showStatusBar) {
            statusTextView.setVisibility(View.VISIBLE);
            viewHolder.getStatusBanner().setText(ChatUtils.getBannerText(G().getApplicationContext()));
        } else {
            statusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Statuses 4 and 3 hide the composer and may offer reopening. All other states show the
     * composer, enabled or disabled.
     */
    private void updateInputState() {
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            viewHolder.getInputArea().setVisibility(View.GONE);
            // The fragment stops listening for text changes while input is hidden or disabled, so
            // clearing or setting text there does not go through its watcher callbacks.
            viewHolder.getMessageInput().removeTextChangedListener(this);
            viewHolder.getAlternateLayout().setVisibility(View.GONE);
            ChatUtils.hideKeyboard(viewHolder.getInputArea());

            if (ChatUtils.isReopenEnabled() && !ChatUtils.isChatBlocked()) {
                viewHolder.getReopenLayout().setVisibility(View.VISIBLE);
                viewHolder.getReopenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reconnects only when not already connected, then restores the full
                        // composer as on an active chat.
                        if (PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
                            Clock.reconnect();
                        }
                        viewHolder.getReopenLayout().setVisibility(View.GONE);
                        actionBar.D(StringRes.chatTitle);
                        viewHolder.getInputArea().setVisibility(View.VISIBLE);
                        viewHolder.getComposeLayout().setVisibility(View.VISIBLE);
                        viewHolder.getComposeLayout().setAlpha(1);
                        viewHolder.getMessageInput().setEnabled(true);
                        viewHolder.getMessageInput().addTextChangedListener(ChatFragment.this);
                        viewHolder.getMessageInput().setHint(StringRes.messageInputHint);
                        toggleInputActions(true);
                        updateComposerActions();
                        viewHolder.getMessageInput().requestFocus();
                        ChatUtils.showKeyboard(viewHolder.getMessageInput().getContext());
                    }
                });
            } else {
                viewHolder.getReopenLayout().setVisibility(View.GONE);
            }
        } else {
            viewHolder.getReopenLayout().setVisibility(View.GONE);

            // When canVibrate is true, the visibility of the input and alternate layouts is left
            // as it is.
            if (!canVibrate) {
                viewHolder.getInputArea().setVisibility(View.VISIBLE);
                viewHolder.getAlternateLayout().setVisibility(View.GONE);
                viewHolder.getComposeLayout().setVisibility(View.VISIBLE);
            }

            if (isInputDisabled()) {
                ChatUtils.hideKeyboard(viewHolder.getInputArea());
                viewHolder.getComposeLayout().setAlpha(0.38f);
                viewHolder.getMessageInput().removeTextChangedListener(this);
                viewHolder.getMessageInput().setEnabled(false);
                toggleInputActions(true);

                StoredMessage chatForm = ChatUtils.getPendingFormMessage(chat.getChatId());

                // A completed form and a form whose meta status is "pending" (any case) each clear
                // the input and show their own hint. Any other form state keeps the disabled
                // composer unchanged.
                if (chatForm != null) {
                    if (chatForm.isFormCompleted()) {
                        resetComposer();
                        viewHolder.getMessageInput().setText("");
                        viewHolder.getMessageInput().setHint(StringRes.formHint);
                    } else if (chatForm.getMeta() != null && "pending".equalsIgnoreCase(chatForm.getMeta().getFormStatus())) {
                        resetComposer();
                        viewHolder.getMessageInput().setText("");
                        viewHolder.getMessageInput().setHint(StringRes.formPendingHint);
                    }
                }

            } else {
                viewHolder.getComposeLayout().setAlpha(1f);
                viewHolder.getMessageInput().setEnabled(true);
                viewHolder.getMessageInput().addTextChangedListener(this);
                // The saved draft is restored only when non-empty.
                if (chat != null && chat.getStatus() != 4 && chat.getDraft() != null && chat.getDraft().length() > 0) {
                    setDraftText(viewHolder.getMessageInput(), chat.getDraft());
                }
                viewHolder.getMessageInput().setHint(StringRes.messageInputHint);
                toggleInputActions(false);
            }
            updateComposerActions();
        }

        // The footer shows for statuses other than 4 and 3, or when no chat exists. A missing
        // message list only skips the final list call.
        if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.isPoweredByEnabled()) {
            viewHolder.getPoweredByLayout().setVisibility(View.VISIBLE);
            viewHolder.getPoweredByView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://mobilisten.io/";
                    ChatUtils.openUrl(url);
                }
            });

            if (viewHolder.getMessageList() == null) {
                return;
            }

            viewHolder.getMessageList().i1(0);
        } else {
            if (chat == null && ChatUtils.isPoweredByEnabled()) {
                viewHolder.getPoweredByLayout().setVisibility(View.VISIBLE);
                viewHolder.getPoweredByView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = "https://mobilisten.io/";
                        ChatUtils.openUrl(url);
                    }
                });

                if (viewHolder.getMessageList() == null) {
                    return;
                }

                viewHolder.getMessageList().i1(0);
            } else {
                viewHolder.getPoweredByLayout().setVisibility(View.GONE);
            }
        }
    }

    private void refreshChat() {
        // "temp_chid" stands in for the chat id until a chat exists.
        AppUtils.markChatOpened(true, chat != null ? chat.getChatId() : "temp_chid");

        updateInputState();
        refreshMessageList();
        updateComposerActions();
        refreshToolbar();
        updateStatusBanner();
    }

    /**
     * Starts only when time remains, and cancels any running timer first so only one is active.
     * For example, 30 s remaining gives 30000 ms with 1000 ms ticks.
     */
    private void startCooldownTimer(long time, int seconds) {

        if (ChatUtils.getRemainingSeconds(time, seconds) > 0) {
            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
            blinkTimer = new BlinkTimer(ChatUtils.getRemainingSeconds(time, seconds) * 1000, 1000);
            blinkTimer.setListener(this);
            blinkTimer.start();
        }
    }

    /**
     * Creates a local placeholder chat before any server id exists. It gets a random conversation
     * UUID, the fixed id "temp_chid" and status 1.
     */
    private void startNewChat(String message) {
        ContentResolver contentResolver = G().getContentResolver();
        String UUID = java.util.UUID.randomUUID().toString();

        ChatSession tempChat = new ChatSession(UUID, "temp_chid", null, Clock.now(), 1);

        tempChat.setQuestion(message);
        ChatMessage messageMeta = CameraState.getMessageForm();

        FormRequest formMeta = CameraState.getOfflineForm();
        String issue = null;

        if (messageMeta != null) {
            issue = messageMeta.getDepartment();

            if (issue == null || issue.trim().isEmpty()) {
                issue = t0(StringRes.defaultDepartmentName);
            }
        } else if (formMeta != null) {
            issue = formMeta.getDepartment();

            if (issue == null || issue.trim().isEmpty()) {
                issue = t0(StringRes.defaultDepartmentName);
            }
        }

        com.zoho.livechat.android.provider.a_2.INSTANCE.m(contentResolver, tempChat);

        // Reads the chat back from the store instead of using tempChat. If no "temp_chid" row is
        // found, it falls back to the "trigger_temp_chid" placeholder.
        chat = ChatUtils.getChat("temp_chid");
        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }

        // The first message's id is its creation time in milliseconds, matching the chat's created
        // time.
        StoredMessage tempMessage = new StoredMessageBuilder(tempChat.getConversationId(), "temp_chid", 1, ChatUtils.getSenderId(), tempChat.getCreatedTime(), tempChat.getCreatedTime(), com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.d())
                .setMessage(tempChat.getQuestion())
                .setSenderName(ChatUtils.getSenderName())
                .setMessageId(String.valueOf(tempChat.getCreatedTime()))
                .build();

        com.zoho.livechat.android.provider.a_2.INSTANCE.h(contentResolver, tempMessage);

        // The first department's agent is assigned, so this path needs a non-empty department
        // list. get(0) on an empty list throws IndexOutOfBoundsException.
        if (CameraState.isTriggerPending() || ChatUtils.hasMessageForm(messageMeta) || ChatUtils.hasOfflineForm(formMeta)) {

            CameraState.setTriggerPending(false);

            Agent _chatAgent = (Agent) DepartmentUtils.getDepartments(false, null).get(0);
            tempChat.setAgentId(_chatAgent.getId());
            tempChat.setAgentName(_chatAgent.getName());

            if (CameraState.isTriggerPending()) {
                tempChat.setDepartment(issue);
            }

            tempChat.setLastMessage(message);
            tempChat.setLastMessageTime(Clock.now());

            com.zoho.livechat.android.provider.a_2.INSTANCE.m(contentResolver, tempChat);

            chat = ChatUtils.getChat("temp_chid");
            StoredMessage offlineInChatForm = ChatUtils.getFormMessage(tempChat.getConversationId());
            queueChatMessage(tempChat, offlineInChatForm, false, false);

        } else {
            submitChatRequest(false);
        }
    }

    /**
     * Sends the form opener for a new chat. With isFolderSelect set, department, encryption and
     * sender name come from the current chat. Each blank value falls back, the department to the
     * form's department and then the default department name, the sender to "form_sender". chat
     * must be set, since its ids are read without a check.
     */
    private void submitChatRequest(boolean isFolderSelect) {
        viewHolder.getMessageInput().setText("");
        ChatMessage inChatForm = CameraState.getMessageForm();

        if (inChatForm != null) {

            String department_name = null;
            String name = null;
            boolean encryption = false;

            if (isFolderSelect) {
                if (chat != null) {
                    department_name = chat.getDepartment();
                    encryption = chat.isEncrypted();
                    name = chat.getFormSender();
                }
            }


            if (name == null || name.trim().isEmpty()) {
                name = "form_sender";
            }

            if (department_name == null || department_name.trim().isEmpty()) {
                department_name = inChatForm.getDepartment();
            }

            if (department_name == null || department_name.trim().isEmpty()) {
                department_name = t0(StringRes.defaultDepartmentName);
            }

            ChatUtils.prepareForm();

            // A form with neither content nor a comment in its meta sends nothing.
            if (inChatForm.getMessageMeta() != null && inChatForm.getMessageMeta().getContent() != null) {
                // The +1 ms stamps the form message after the visitor question stored at
                // Clock.now(), so it sorts after it.
                long time = Clock.now() + 1;

                PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(inChatForm.getText(), time, chat.getConversationId(), chat.getChatId(), department_name, ChatUtils.toMessageMeta(inChatForm.getMessageMeta()), 2, null, encryption, name));
            } else if (inChatForm.getMessageMeta() != null && inChatForm.getMessageMeta().getComment() != null) {
                long time = Clock.now() + 1;
                String metatype = inChatForm.getMessageMeta().getComment().getType();

                PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(inChatForm.getText(), time, chat.getConversationId(), chat.getChatId(), department_name, ChatUtils.toMessageMeta(inChatForm.getMessageMeta()), 2, metatype, encryption, name));

            }

        } else {

            ChatUtils.prepareForm();
            FormRequest offlineFormMeta = CameraState.getOfflineForm();
            String department_name = null;
            String name = null;
            boolean encryption = false;

            if (isFolderSelect) {
                if (chat != null) {
                    department_name = chat.getDepartment();
                    encryption = chat.isEncrypted();
                    name = chat.getFormSender();
                }
            }

            if (name == null || name.trim().isEmpty()) {
                name = "form_sender";
            }

            if ((department_name == null || department_name.trim().isEmpty()) && offlineFormMeta != null) {
                department_name = offlineFormMeta.getDepartment();
            }


            if (department_name == null || department_name.trim().isEmpty()) {
                department_name = t0(StringRes.defaultDepartmentName);
            }

            // The two offline-form messages go out at now+1 and now+2, e.g. 1000 and 1001 when now
            // is 999, which keeps their order. Both carry the hide_input meta.
            long currenttime = Clock.now() + 1;

            Hashtable<String, Object> chatButtons = new Hashtable<>();
            chatButtons.put("hide_input", true);
            ChatMessage2 offlineMetaMessage = new ChatMessage2(chatButtons);

            String formTitle;

            if (offlineFormMeta == null || offlineFormMeta.getTitle() == null || offlineFormMeta.getTitle().trim().isEmpty()) {
                formTitle = t0(StringRes.offlineFormTitle);
            } else {
                formTitle = offlineFormMeta.getTitle();
            }

            PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(formTitle, currenttime, chat.getConversationId(), chat.getChatId(), department_name, offlineMetaMessage, 2, null, encryption, name));

            PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(t0(StringRes.offlineFormHiddenMessage), currenttime + 1, chat.getConversationId(), chat.getChatId(), department_name, offlineMetaMessage, 31, null, encryption, name));

        }
    }

    /**
     * With the form flow on, a triggered chat hands over to the bot conversation and nothing is
     * stored here.
     */
    private void sendMessage(String text) {

        if (ChatUtils.isFormFlowEnabled() && ChatUtils.isTriggeredChat()) {
            startBotConversation();
            return;
        }

        if (ChatUtils.isTriggeredChat() && (chat == null || chat.getProactiveInfo() == null || !ChatUtils.isOfflineFormValid(CameraState.getOfflineForm()))) {
            ContentResolver contentResolver = G().getContentResolver();


            chat.setDraft("");
            chat.setStatus(1);
            chat.setQuestion(text);
            com.zoho.livechat.android.provider.a_2.INSTANCE.m(contentResolver, chat);

            long time = Clock.now();
            StoredMessage storedMessage = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSenderId(), time, time, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.d())
                    .setMessage(chat.getQuestion())
                    .setSenderName(ChatUtils.getSenderName())
                    .setMessageId(String.valueOf(time))
                    .build();

            // The proactive question time is the same millisecond value used as the stored message
            // id.
            String proactive_time = String.valueOf(time);
            SharedPreferences.Editor editor = AppUtils.getPreferences().edit();
            editor.putString("proactive_question_time", proactive_time);
            editor.apply();

            com.zoho.livechat.android.provider.a_2.INSTANCE.h(contentResolver, storedMessage);

            // A pending trigger is consumed once. That path assigns the first department's agent
            // and connects directly. Otherwise the trigger is reset and the form request path is
            // used.
            if (CameraState.isTriggerPending()) {
                CameraState.setTriggerPending(false);

                Agent _chatAgent = (Agent) DepartmentUtils.getDepartments(false, null).get(0);
                chat.setAgentId(_chatAgent.getId());
                chat.setAgentName(_chatAgent.getName());
                com.zoho.livechat.android.provider.a_2.INSTANCE.m(contentResolver, chat);
                connectProactiveChat(chat);

            } else {
                ChatUtils.resetTrigger();
                submitChatRequest(false);
            }
            return;
        }

        // Ordinary sends clear the draft and move the chat to status 1 before starting it in the
        // configured mode.
        chat.setDraft("");
        chat.setStatus(1);
        chat.setQuestion(text);
        startChat(chat, ChatUtils.getChatMode());
    }

    /**
     * Always starts a timer. If no time remains it falls back to a fixed 60000 ms, and 45 s
     * remaining gives 45000 ms. Any previous timer is cancelled first.
     */
    private void startRetryTimer(long time, int seconds) {

        int timeout = ChatUtils.getRemainingSeconds(time, seconds);

        if (timeout > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new CountdownTimer2(timeout * 1000, 1000);
            countdownTimer.setListener(this);
        } else {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new CountdownTimer2(60000L, 1000);
            countdownTimer.setListener(this);
        }

        countdownTimer.start();
    }

    /**
     * Routes submitted text by chat status. Only the status 7 and 6 paths and the no-chat path
     * reach the list and input refresh at the end. Every other branch returns early and refreshes
     * on its own, or not at all.
     */
    private void onMessageSubmit(final String text) {
        draftText = "";

        ContentResolver contentResolver = G().getContentResolver();
        com.zoho.livechat.android.provider.a_2 database = com.zoho.livechat.android.provider.a_2.INSTANCE;

        if (chat != null) {
            if (chat.getStatus() == 2) {

                boolean validation = true;
                String error_desc = null;

                // The dialog path returns at once, and the form value is then submitted from the
                // dialog buttons. Confirming sends the formatted text, and declining sends the
                // text exactly as typed. Neither choice runs the validator below.
                if (ChatUtils.isInputCheckEnabled() && ChatUtils.needsConfirmation(text)) {
                    androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(G());
                    builder.g(StringRes.confirmInputMessage);
                    builder.n(StringRes.confirmInputPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            viewHolder.getMessageInput().setText("");
                            submitFormValue(ChatUtils.formatInput(text));
                        }
                    });
                    builder.i(StringRes.confirmInputNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewHolder.getMessageInput().setText("");
                            submitFormValue(text);
                        }
                    });
                    final androidx.appcompat.app.c_2 alertDialog = builder.a();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            alertDialog.h(DialogInterface.BUTTON_NEGATIVE)
                                    .setTextColor(ColorUtils.getButtonColor(G()));
                            alertDialog.h(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(ColorUtils.getButtonColor(G()));
                        }
                    });
                    alertDialog.show();

                    return;
                }

                StoredMessage storedMessage = ChatUtils.getLastMessage(chat.getChatId());

                // For status 2 the validator is read only when the last message is a form message.
                // With no validator the text counts as valid.
                if (storedMessage != null && storedMessage.isFormMessage()) {
                    ChatMessage2 message2 = storedMessage.getMeta();

                    if (message2 != null) {
                        ChatMessage2.DisplayCard DisplayCard = message2.getDisplayCard();
                        if (DisplayCard != null) {
                            ChatMessage2.InputValidator DisplayCard2 = DisplayCard.getValidator();
                            if (DisplayCard2 != null) {
                                validation = DisplayCard2.isValid(text);
                                error_desc = DisplayCard2.getErrorMessage();
                            }
                        }
                    }
                }

                if (validation) {
                    chat.setDraft("");
                    database.m(contentResolver, chat);
                    viewHolder.getMessageInput().setText("");
                    submitFormValue(text);
                    return;
                }

                // On failed validation the typed text stays in the input so it can be corrected.
                Toast.makeText(O(), error_desc, Toast.LENGTH_SHORT).show();
                return;
            } else if (chat.getStatus() == 7) {
                viewHolder.getMessageInput().setText("");
                sendMessage(text);
            } else if (chat.getStatus() == 6) {
                viewHolder.getMessageInput().setText("");

                handleFeedbackInput(text);
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {

                if (!ChatUtils.isFormFlowEnabled()) {
                    chat.setDraft("");
                    chat.setQuestion(text);
                    database.m(contentResolver, chat);
                    viewHolder.getMessageInput().setText("");
                    long time = Clock.now();
                    StoredMessage storedMessage = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSenderId(), time, time, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.d())
                            .setMessage(text)
                            .setMessageId("" + time)
                            .setSenderName(ChatUtils.getSenderName())
                            .build();

                    // Sends directly only when connected and the chat already has a real id.
                    // Placeholder ids and offline states go to the queue, which also stores the
                    // message.
                    if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                        database.h(contentResolver, storedMessage);
                        refreshMessageList();
                        SendMessageTask sendMesage = new SendMessageTask(chat.getChatId(), storedMessage, null, chat.getSessionKey());

                        sendMesage.start();

                        return;
                    }

                    queueChatMessage(chat, storedMessage, false, true);

                    return;
                }

                // With the form flow on, the last message's validator applies whether or not that
                // message is a form message.
                StoredMessage storedMessage = ChatUtils.getLastMessage(chat.getChatId());
                boolean validation = true;
                String error_msg = null;

                if (storedMessage != null) {
                    ChatMessage2 message2 = storedMessage.getMeta();

                    if (message2 != null) {
                        ChatMessage2.DisplayCard DisplayCard = message2.getDisplayCard();
                        if (DisplayCard != null) {
                            ChatMessage2.InputValidator DisplayCard2 = DisplayCard.getValidator();
                            if (DisplayCard2 != null) {
                                validation = DisplayCard2.isValid(text);
                                error_msg = DisplayCard2.getErrorMessage();
                            }
                        }
                    }
                }

                if (validation) {

                    chat.setDraft("");
                    database.m(contentResolver, chat);
                    viewHolder.getMessageInput().setText("");
                    long time = Clock.now();
                    StoredMessage storedMessage2 = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSenderId(), time, time, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.d())
                            .setMessage(text)
                            .setMessageId("" + time)
                            .setSenderName(ChatUtils.getSenderName())
                            .build();

                    // The message is stored as NOTSENT before the send thread starts. Its id is
                    // the same millisecond time, e.g. 1700000000000 becomes "1700000000000".
                    database.h(contentResolver, storedMessage2);

                    ChatMessage updatedMessage = CameraState.getMessageForm();
                    // Answers to name, email and phone form questions are also saved as visitor
                    // details. The type comparison ignores case.
                    if (updatedMessage != null) {
                        String form = updatedMessage.getMessageMeta().getComment().getType();
                        if (form.equalsIgnoreCase("visitor_name")) {
                            ChatSdk.Visitor.setName(text);
                        } else if (form.equalsIgnoreCase("visitor_email")) {
                            ChatSdk.Visitor.setEmail(text);
                        } else if (form.equalsIgnoreCase("visitor_phone")) {
                            ChatSdk.Visitor.setPhone(text);
                        }
                    }

                    refreshMessageList();
                    String chatHistory = ChatUtils.getChatHistory();

                    SendThread send_message = new SendThread(chat, chatHistory, text);
                    send_message.setListener(this);

                    send_message.start();
                    return;
                }

                Toast.makeText(O(), error_msg, Toast.LENGTH_SHORT).show();
                return;
            } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                // Reopening clears the department and all attender fields so the reopened chat
                // does not carry over the previous agent.
                actionBar.D(StringRes.chatTitle);
                chat.setDraft("");
                chat.setDepartment("");
                chat.setAttenderName("");
                chat.setAttenderEmail("");
                chat.setAttenderId("");
                viewHolder.getMessageInput().setText("");

                ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();

                Hashtable<String, Object> map = new Hashtable<String, Object>();
                map.put("mode", "REOPEN");
                // A local marker row with mode REOPEN and a sent time of 0 is written before the
                // visitor's message, so the marker comes first in the stored history.
                StoredMessageBuilder reopenMessageBuilder = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), 5, "", Clock.now(), 0L, com.zoho.livechat.android.provider.b_2.e_2.DELIVERED.d());
                reopenMessageBuilder.setMeta(new MessageDetails(map));

                if (map.containsKey("msg")) {
                    reopenMessageBuilder.setMessage(ChatUtils.getMessageText(map.get("msg")));
                }

                database.o(cr, reopenMessageBuilder.build());

                long time2 = Clock.now();
                StoredMessage message3 = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSenderId(), time2, time2, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.d())
                        .setMessage(text)
                        .setSenderName(ChatUtils.getSenderName())
                        .setMessageId(String.valueOf(time2))
                        .build();

                database.h(contentResolver, message3);

                chat.setLastMessageTime(Clock.now());
                chat.setStatus(1);

                database.m(cr, chat);

                // The broadcast tells other listeners to reload this chat. The feedback row for
                // this chat id is then deleted so it is not shown again after reopening.
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());

                LocalBroadcaster.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                database.d(contentResolver, com.zoho.livechat.android.provider.b_2.d_2.a, "MSGID=? AND CHATID=?", new String[]{"feedback_message_id", chat.getChatId()});
                // The server request carries the same time string used as the stored message id,
                // so the two can be matched.
                reopenChat(chat.getChatId(), text, String.valueOf(time2));
                return;
            } else {
                return;
            }
        } else {
            startNewChat(text);
        }

        refreshMessageList();
        updateInputState();
    }
}
