package app.chat4;

import app.listeners.AttachmentListener;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatStateListener;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat2.SendMessageTask;
import app.chat2.SendTranslationTask;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.FileStorage;
import app.dialcode.UploadManager;
import app.dialcode.VoiceRecorder;
import app.livechat.net.SendThread;
import app.model.Agent;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.ui.ChatInputView;
import app.ui.CountdownTimer;
import app.ui.EndChatTimer;
import app.ui.WaitingTimer;

import app.broadcast.LocalBroadcaster;
import app.common.AppUtils;
import app.common.Clock;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ChatStateListener, ItemClickListener2, View.OnTouchListener, FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener {

    public Handler handler;
    // Reacts to the live chat events broadcast inside the app
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            updateTitle();
            if (message != null && message.equalsIgnoreCase("refreshchat")) {
                String chatId = intent.getStringExtra("chid");
                if (chatId != null) {
                    // The bound chat is replaced by the broadcast's chat only when none is bound
                    // or it still carries a placeholder id ("temp_chid" or "trigger_temp_chid")
                    // and multi-chat is off. A mail-result broadcast never rebinds the chat.
                    if ((chat == null || chat.getChatId() == null || (chat.getChatId()
                            .equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid"))
                            && !ChatUtils.isMultiChatEnabled()) && !intent.hasExtra("sentmail")) {
                        chat = ChatUtils.getChat(chatId);
                        ChatUtils.setActiveChatId(chatId);
                    }
                    // Only broadcasts for the bound chat go further. The chat is read again from
                    // storage so its status and timer fields are current.
                    if (chat != null && chatId.equalsIgnoreCase(chat.getChatId())) {
                        chat = ChatUtils.getChat(chatId);
                        // The branches are exclusive and checked in this order: endchat, sentmail,
                        // StartWaitingTimer, then any other refresh. The translation prompt below
                        // runs after whichever branch matched.
                        if (intent.hasExtra("endchat")) {
                            viewHolder.getEndTimerLayout().setVisibility(View.GONE);
                            if (waitingTimer != null) {
                                waitingTimer.cancel();
                            }
                            if (endChatTimer != null) {
                                endChatTimer.cancel();
                            }
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                            }
                            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                            // A new layout manager with reverseLayout set to true replaces the old
                            // one, so adapter position 0 sits at the bottom edge.
                            layoutManager = new LinearLayoutManager(G(), LinearLayoutManager.VERTICAL, true);
                            viewHolder.getMessageList().setLayoutManager(layoutManager);
                            reloadMessages();
                            if (messageAdapter != null) {
                                layoutManager.x1(0);
                            }
                        } else if (intent.hasExtra("sentmail")) {
                            Context toastContext;
                            int textId;
                            if (intent.getBooleanExtra("sentmail", false)) {
                                toastContext = O();
                                textId = StringRes.mail_sent;
                            } else {
                                toastContext = O();
                                textId = StringRes.mail_failed;
                            }
                            Toast.makeText(toastContext, textId, Toast.LENGTH_SHORT).show();
                            updateChatView();
                        } else if (intent.hasExtra("StartWaitingTimer")) {
                            // The waiting timer starts only when both the chat's waiting start and
                            // the queue wait time are positive. Otherwise this broadcast does
                            // nothing, and the list is not reloaded.
                            if (chat.getWaitingStartTime() > 0L && ChatUtils.getQueueWaitTime() > 0L) {
                                startWaitingTimer(chat.getWaitingStartTime(), ChatUtils.getQueueWaitTime());
                                reloadMessages();
                            }
                        } else {
                            if (intent.hasExtra("EndWaitingTimer") && waitingTimer != null) {
                                waitingTimer.cancel();
                            }
                            reloadMessages();
                        }
                        // The "lang" extra is passed unchanged to the translation request.
                        if (intent.getBooleanExtra("istranslated", false)) {
                            final String language = intent.getStringExtra("lang");
                            AlertDialog.Builder builder = new AlertDialog.Builder(G());
                            View view = G().getLayoutInflater().inflate(LayoutRes.dialog_message, null);
                            builder.s(view);
                            builder.r(t0(StringRes.translation_title));
                            TextView messageText = view.findViewById(ViewIds.dialog_message_text);
                            messageText.setTypeface(AppUtils.getRegularTypeface());
                            messageText.setMovementMethod(LinkMovementMethod.getInstance());
                            String description = t0(StringRes.translation_message);
                            String linkLabel = t0(StringRes.policy_link);
                            final String infoUrl = ChatUtils.getTranslationInfoUrl();
                            if (TextUtils.isEmpty(infoUrl)) {
                                messageText.setText(description);
                            } else {
                                // The link label is appended after one space, and both spans run
                                // from description.length() + 1 to the end, so only the label is
                                // styled and clickable. For example, description "Hi" and label
                                // "Policy" give "Hi Policy", with spans covering 3 to 9.
                                Spannable text = new SpannableString(description + " " + linkLabel);
                                text.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View widget) {
                                        ChatUtils.openUrl(infoUrl);
                                    }

                                    @Override
                                    public void updateDrawState(@NonNull TextPaint ds) {
                                        super.updateDrawState(ds);
                                        ds.setColor(ColorUtils.getAccentColor(G()));
                                        ds.setUnderlineText(true);
                                    }
                                }, description.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The accent colour is also set by a plain span. The ClickableSpan
                                // below sets the same colour in its draw state.
                                text.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(G())), description.length() + 1,
                                        text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                messageText.setText(text);
                            }
                            builder.n(StringRes.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Allow sends the request only in translation mode 2. In other
                                    // modes it just closes the dialog.
                                    if (ChatUtils.getTranslationMode() == 2) {
                                        new SendTranslationTask(chat.getRemoteChatId(), language, true).request();
                                    }
                                }
                            });
                            // A Deny button exists only in translation mode 2.
                            if (ChatUtils.getTranslationMode() == 2) {
                                builder.i(StringRes.deny, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new SendTranslationTask(chat.getRemoteChatId(), language, false).request();
                                    }
                                });
                            }
                            final AlertDialog translationDialog = builder.a();
                            translationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    translationDialog.h(-1).setTextColor(ColorUtils.getAccentColor(G()));
                                }
                            });
                            // Tapping outside the dialog does not dismiss it.
                            translationDialog.setCanceledOnTouchOutside(false);
                            translationDialog.show();
                        }
                    } else if (intent.hasExtra("offlinecase")) {
                        chat = ChatUtils.getChat(chatId);
                        reloadMessages();
                    }
                }
            } else {
                // Every non-refreshchat message lands here. "refreshchatlist" updates the view and
                // then refreshes the connection status. Each other named message returns early,
                // and only "networkstatus" falls through to the connection refresh.
                if (message == null || !message.equalsIgnoreCase("refreshchatlist")) {
                    // While the bound chat has status 4, these messages are ignored.
                    if (chat != null && (chat == null || chat.getStatus() == 4)) {
                        return;
                    }
                    if (message.equalsIgnoreCase("closeui")) {
                        try {
                            if (G() != null) {
                                G().finish();
                            }
                            return;
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                            return;
                        }
                    }
                    if (message.equalsIgnoreCase("checkandshareScreenshot")) {
                        checkAndShareScreenshot();
                        return;
                    }
                    if (message.equalsIgnoreCase("setTitle")) {
                        updateTitle();
                        return;
                    }
                    if (message.equalsIgnoreCase("chattimerstart")) {
                        // The timer values arrive as string extras and are converted before use.
                        long startTime = ChatUtils.toLong(intent.getStringExtra("endtimerstart"));
                        int duration = ChatUtils.toInt(intent.getStringExtra("endtimertime"));
                        String chatId = intent.getStringExtra("chid");
                        startEndChatTimer(startTime, duration);
                        // Re-broadcasting "refreshchat" for the same chat id makes this receiver
                        // run its refresh branch after the timer starts.
                        Intent refresh = new Intent("receivelivechat");
                        refresh.putExtra("message", "refreshchat");
                        refresh.putExtra("chid", chatId);
                        LocalBroadcaster.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(refresh);
                        return;
                    }
                    if (message.equalsIgnoreCase("endchattimer")) {
                        viewHolder.getEndTimerLayout().setVisibility(View.GONE);
                        if (endChatTimer != null) {
                            endChatTimer.cancel();
                        }
                        updateChatView();
                        return;
                    }
                    if (message.equalsIgnoreCase("ontyping")) {
                        String chatId = intent.getStringExtra("chid");
                        boolean typing = intent.getBooleanExtra("typing", false);
                        // The typing text is shown only for the bound chat, matched on its visitor
                        // chat id rather than its chat id. Typing must also be true and the status
                        // must be neither 3 nor 4.
                        if (chatId != null && chat != null
                                && chatId.equalsIgnoreCase(chat.getVisitorChatId()) && typing
                                && chat.getStatus() != 4 && chat.getStatus() != 3) {
                            actionBar.B(StringRes.typing);
                            return;
                        }
                        actionBar.C(null);
                        return;
                    }
                    if (message.equalsIgnoreCase("onInvalidOperation")) {
                        Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.invalid_operation, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The connecting state is cleared before reconnect handling and the view
                    // update.
                    if (message.equalsIgnoreCase("wmsconnect")) {
                        showConnecting(false);
                        onReconnected();
                        actionBar.C(null);
                        updateChatView();
                        return;
                    }
                    // Unknown messages end here without a connection refresh.
                    if (!message.equalsIgnoreCase("networkstatus")) {
                        return;
                    }
                } else {
                    updateChatView();
                }
                refreshConnectionStatus();
            }
        }
    };
    private LinearLayoutManager layoutManager;
    private ConversationAdapter messageAdapter;
    private Handler backgroundHandler;
    private ChatSession chat;
    private ChatInputView viewHolder;
    private WaitingTimer waitingTimer;
    private String draftText = "";
    private Uri pendingFileUri = null;
    private boolean canVibrate = false;
    private VoiceRecorder voiceRecorder;
    private int retryCount = 0;
    private EndChatTimer endChatTimer;
    private CountdownTimer countdownTimer;
    private int attempts = 0;
    private long lastSendTime = 0;
    private int elapsedSeconds = 0;
    /**
     * 3600 seconds is one hour.
     */
    private int timeoutSeconds = 3600;
    private boolean chatEnabled = false;
    private PollHandler pollHandler;
    private AlertDialog dialog = null;
    private ActionBar actionBar;
    private String lastChatId=null;

    // Check if chat is available
    private boolean isChatAvailable() {
        return ChatUtils.isChatEnabled();
    }

    // Chat is available, isInputEmpty() holds and sending is allowed
    private boolean isReadyToSend() {
        return isChatAvailable() &&
                isInputEmpty() &&
                ChatUtils.isSendingAllowed();
    }

    /**
     * Builds the retry, copy and delete sheet for one message. Types 1 and 2 get copy and a plain
     * resend. Every other type is retried as a file upload.
     */
    private void showMessageOptions(StoredMessage message) {
        BottomSheetDialog sheet = new BottomSheetDialog(G());
        View view = G().getLayoutInflater().inflate(LayoutRes.message_options_sheet, null);

        LinearLayout actionRetry = view.findViewById(ViewIds.resend_layout);
        LinearLayout actionCopy = view.findViewById(ViewIds.copy_layout);
        LinearLayout actionDelete = view.findViewById(ViewIds.delete_layout);

        ImageView iconRetry = view.findViewById(ViewIds.resend_icon);
        ImageView iconCopy = view.findViewById(ViewIds.copy_icon);
        ImageView iconDelete = view.findViewById(ViewIds.delete_icon);

        // Only the dark theme tints the retry and copy icons. Delete is always red.
        if (ColorUtils.getThemeName(iconRetry.getContext()).equalsIgnoreCase("DARK")) {
            iconRetry.setColorFilter(ColorUtils.resolveColor(iconRetry.getContext(), AttrIds.dark_icon_tint));
            iconCopy.setColorFilter(ColorUtils.resolveColor(iconCopy.getContext(), AttrIds.dark_icon_tint));
        }
        iconDelete.setColorFilter(Color.RED);

        TextView text1 = view.findViewById(ViewIds.resend_text);
        TextView text2 = view.findViewById(ViewIds.copy_text);
        TextView text3 = view.findViewById(ViewIds.delete_text);

        text1.setTypeface(AppUtils.getRegularTypeface());
        text2.setTypeface(AppUtils.getRegularTypeface());
        text3.setTypeface(AppUtils.getRegularTypeface());

        // No retry while the chat is in status 3 or 4
        if (this.chat != null && (this.chat.getStatus() == 4 || this.chat.getStatus() == 3)) {
            actionRetry.setVisibility(View.GONE);
        }

        if (message.getType() == 1 || message.getType() == 2) {
            actionCopy.setVisibility(View.VISIBLE);

            actionRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status and create time are reset and written to storage before the send task
                    // starts, so the list shows the message as sending.
                    message.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                    message.setCreateTime(Clock.currentTime());
                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                    new SendMessageTask(chat.getChatId(), message, null, chat.getRemoteChatId()).start();
                    sheet.dismiss();
                    layoutManager.x1(0);
                }
            });

            actionCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (G() != null) {
                        ClipboardManager clipboard =
                                (ClipboardManager) G().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The message text serves as both the clip label and its content.
                        ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    Toast.makeText(O(), StringRes.copied, Toast.LENGTH_SHORT)
                            .show();
                    sheet.dismiss();
                }
            });
        } else {
            actionCopy.setVisibility(View.GONE);
            actionRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable()) {
                        MessageDetails details = message.getMeta();
                        // A file is re-sent when the message has failed or its url is not
                        // uploading now. Any earlier upload entry for that url is removed first.
                        if (message.getStatus() == ChatContract.MessageStatus.FAILURE.getValue() || !UploadManager.getInstance().isUploading(details.getUrl())) {
                            UploadManager.getInstance().remove(details.getUrl());

                            // Nothing is re-sent while the chat has status 4. The sheet still
                            // closes.
                            if (chat != null && chat.getStatus() != 4) {
                                long now = Clock.currentTime();
                                message.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                                message.setCreateTime(now);
                                try {
                                    FileStorage storage = FileStorage.INSTANCE;
                                    // Stored file names are built from the message time. The file
                                    // is renamed to a name built from the new time, and the url is
                                    // updated to match before the message is saved and uploaded.
                                    File sourceFile = storage.getFile(storage.buildFileName(details.getFileName(), message.getSendTime()));
                                    File destinationFile = new File(sourceFile.getParent(), storage.buildFileName(details.getFileName(), now));
                                    sourceFile.renameTo(destinationFile);
                                    details.setUrl(destinationFile.getAbsolutePath());
                                    message.setMeta(details);
                                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                                    // The last argument is true only for file names starting with
                                    // "log_".
                                    UploadManager.getInstance().upload(chat, details.getUrl(), message, details.getFileName().startsWith("log_"));
                                    Intent broadcast = new Intent("receivelivechat");
                                    broadcast.putExtra("message", "refreshchat");
                                    broadcast.putExtra("chid", message.getChatId());
                                    LocalBroadcaster.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(broadcast);
                                    layoutManager.x1(0);
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(actionRetry.getContext(), StringRes.offline_message, Toast.LENGTH_SHORT).show();
                    }
                    sheet.dismiss();
                }
            });
        }

        actionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
                // Rows are deleted by MSGID, then a refresh broadcast for the bound chat redraws
                // the list.
                ChatDatabase.INSTANCE.delete(resolver, ChatContract.MessagesTable.CONTENT_URI, "MSGID =? ", new String[]{message.getMsgId()});
                Intent broadcast = new Intent("receivelivechat");
                broadcast.putExtra("message", "refreshchat");
                broadcast.putExtra("chid", chat.getChatId());
                LocalBroadcaster.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(broadcast);
                sheet.dismiss();
            }
        });

        sheet.setContentView(view);
        sheet.show();
    }

    /**
     * Without a network connection only a toast is shown. Otherwise the chat's department is set
     * from the agent and saved, a type 2 message with the agent's name is stored as NOTSENT, and a
     * SendThread reporting back to this fragment is started.
     */
    private void sendAttachment(Agent agent) {
        if (AppUtils.isNetworkAvailable()) {
            if (this.viewHolder!=null && this.viewHolder.getMessageInput()!= null) {
                ChatUtils.hideKeyboard(this.viewHolder.getMessageInput());
            }
            this.chat.setDeptId(agent.getId());
            this.chat.setDeptName(agent.getName());

            if (this.G() != null) {
                ChatDatabase.INSTANCE.updateChat(this.G().getContentResolver(), this.chat);
            }
            ContentResolver resolver = this.G().getContentResolver();
            long now = Clock.currentTime();
            // One timestamp fills both time fields and the message id. For example, now = 1234
            // gives msgId "1234".
            StoredMessage message = new StoredMessageBuilder(this.chat.getConversationId(), this.chat.getChatId(), 2, ChatUtils.getSender(), now, now, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(agent.getName()).withMsgId(now+"").withDname(ChatUtils.getDisplayName())
                    .build();
            ChatDatabase.INSTANCE.insertMessage(resolver, message);
            this.updateChatView();
            SendThread thread = new SendThread(this.chat, ChatUtils.getVisitorId(), agent.getName());
            thread.setListener(this);
            thread.start();
        } else {
            Toast.makeText(this.O(), StringRes.offline_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The start time and elapsed count are reset before polling begins. The poll uses message code
     * 0, which stopWaitingCountdown removes, so both must keep the same code.
     */
    private void startWaitingCountdown() {
        this.lastSendTime = System.currentTimeMillis();
        this.elapsedSeconds = 0;
        this.chatEnabled = true;
        this.viewHolder.getRecordingTimeView().setText("");
        this.pollHandler.sendEmptyMessage(0);
    }

    /**
     * The dialog appears only when rule is 1 and the "chat_gdpr_consent" preference is not set. In
     * every other case consent is accepted at once.
     */
    private void showConsentDialog(final ChatSession session, int rule) {
        boolean consentGiven = AppUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
        if (rule == 1 && !consentGiven) {
            AlertDialog.Builder builder = new AlertDialog.Builder(G());
            View view = G().getLayoutInflater().inflate(LayoutRes.dialog_message, null);
            builder.s(view);
            builder.r(t0(StringRes.consent_title));

            TextView linkText = view.findViewById(ViewIds.dialog_message_text);
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
            final String mainDescription = t0(StringRes.consent_message);
            String linkTextStr = t0(StringRes.policy_link);
            final String termsLink = ChatUtils.getConsentPolicyUrl();
            if (TextUtils.isEmpty(termsLink)) {
                linkText.setText(mainDescription);
            } else {
                Spannable word = new SpannableString(mainDescription + " " + linkTextStr);
                word.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ChatUtils.openUrl(termsLink);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK);
                        ds.setUnderlineText(true);
                    }
                }, mainDescription.length() + 1, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                word.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(G())), mainDescription.length() + 1, word.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                linkText.setText(word);
            }

            builder.n(StringRes.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptConsent(session);
                }
            });
            builder.i(StringRes.deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Denying sets status 7 and clears the pending question.
                    session.setStatus(7);
                    session.setQuestion("");
                    ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
                    ChatDatabase.INSTANCE.updateChat(resolver, chat);
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.a();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    alertDialog.h(-2).setTextColor(ColorUtils.getAccentColor(O()));
                    alertDialog.h(-1).setTextColor(ColorUtils.getAccentColor(O()));
                }
            });
            alertDialog.show();
        } else {
            acceptConsent(session);
        }
    }

    /**
     * Starts the waiting countdown, creates the output file, then prepares and starts the recorder
     * on it.
     */
    private void startVoiceRecording() {
        this.canVibrate = true;
        startWaitingCountdown();
        long now = Clock.currentTime();
        // The default name is "<now>.mp3". When the chat has an attender, a formatted name is used
        // instead.
        String fileName = now + ".mp3";
        ChatSession chat = this.chat;
        if (chat != null && chat.getAttenderId() != null) {
            // "hh" is a 12-hour clock, so the "aaa" AM/PM marker keeps morning and evening names
            // apart. Its text follows the default locale. The quoted '.mp3' is emitted as-is.
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            fileName = "Voice_message-" + simpledateformat.format(calendar.getTime());
        }

        File outputFile = new File(FileStorage.INSTANCE.voiceFolder.getDirectory(), fileName);
        // A failure to create the file is only logged, and recording still goes on with the same
        // path.
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }

        // The pending uri is set before recording starts and points at the file being written.
        this.pendingFileUri = Uri.fromFile(outputFile);

        this.voiceRecorder = VoiceRecorder.create(this.viewHolder.getRecordingView(), this.G());
        // The output path is set before prepare and start.
        this.voiceRecorder.setOutputPath(outputFile.getAbsolutePath());
        this.voiceRecorder.prepare();
        this.voiceRecorder.setActive(true);
        this.voiceRecorder.start();
    }

    /**
     * When terms consent is required, the message is submitted only after the user accepts the
     * terms dialog, and consent is saved before submitting. Otherwise it is submitted immediately.
     */
    private void runAfterConsent(final ChatSession session, final StoredMessage message, final boolean isRetry, boolean scroll) {
        if (ChatUtils.isTermsConsentRequired()) {
            showTermsDialog(message.getText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveConsent();
                    submitPendingMessage(session, message, isRetry, scroll);
                }
            });
        } else {
            submitPendingMessage(session, message, isRetry, scroll);
        }
    }

    /**
     * Removes any pending poll with code 0 so the countdown stops updating.
     */
    private void stopWaitingCountdown() {
        this.lastSendTime = 0;
        this.chatEnabled = false;
        this.pollHandler.removeMessages(0);
    }

    /**
     * The countdown stops first. The recorder is nulled after release, so a second call skips the
     * recorder block.
     */
    private void stopVoiceRecording() {
        this.stopWaitingCountdown();
        this.canVibrate = false;
        if (this.voiceRecorder != null) {
            this.voiceRecorder.stop();
            this.voiceRecorder.release();
            this.voiceRecorder = null;
        }
    }

    /**
     * Builds a type 1 NOTSENT message from the session's question, using one timestamp for both
     * time fields and the message id.
     */
    private StoredMessage createMessage(ChatSession session, long now) {
        return new StoredMessageBuilder(session.getConversationId(), session.getChatId(), 1, ChatUtils.getSender(), now, now, ChatContract.MessageStatus.NOTSENT.getValue())
                .withText(session.getQuestion()).withDname(ChatUtils.getDisplayName()).withMsgId(String.valueOf(now)).build();
    }
}
