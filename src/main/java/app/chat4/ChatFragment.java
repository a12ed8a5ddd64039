/*
 * Runs a visitor's chat screen around one ChatSession held in the field chat. The chat's numeric
 * status decides nearly every branch, and its placeholder ids "temp_chid" and "trigger_temp_chid"
 * are treated apart from real ids in many checks. Typed text goes from onClick on the send button
 * through handleSendMessage, which hands form-flow and input-check cases to onMessageSubmit. Both
 * store a StoredMessage row in ChatDatabase, then send it at once or hold it behind
 * runAfterConsent, startChat and the add-visit request. Files return through onActivityResult into
 * showAttachmentPreview, saveAndSendImage or uploadFile, and voice notes go through onTouch and
 * uploadFile. updateChatView, updateInputState and updateTitle redraw the screen from the
 * database; the receiver registered in onResume calls them for each "receivelivechat" event until
 * onPause unregisters it.
 */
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.AppUtils;
import core.Clock;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.content.SharedPreferences;
import app.dialcode.CameraState;
import app.dialcode.DepartmentUtils;
import app.dialcode.MessageDeliveryTask;
import app.livechat.net.PexConnection;
import app.model.ChatMessage;
import app.model.ChatMessage2;
import app.model.FormRequest;
import app.ui.BlinkTimer;
import app.ui.CountdownTimer2;
import java.util.Hashtable;
import android.content.ContentValues;
import android.os.Message;
import android.widget.Button;
import app.chat2.ChatRemoveTask;
import app.chat2.DepartmentStatusFetcher;
import app.chat2.ResultCallback;
import app.chat2.TypingNotifier;
import app.chat2.VisitorFormFetcher;
import app.debug.DebugFlags;
import app.dialcode.VisitorTranscriptTask;
import app.livechat.net.TranscriptCallback;
import java.util.UUID;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import app.chat.DrawableIds;
import app.chat2.ChatRequest;
import app.chat3.OptionAdapter;
import json.JsonParser;
import app.livechat.net.AddVisitCallback;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.webkit.MimeTypeMap;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import app.constants.ConversationStatus;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import app.chat2.ChatEmailTask;
import app.chat2.EndChatTask;
import app.chat2.ProactiveChatTask;
import app.chat2.RatingTask;
import app.dialcode.DownloadManager;
import app.dialcode.PermissionHelper;
import app.dialcode.StyledTypefaceSpan;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.dialcode.SwipeHandler;
import app.dialcode.AudioPlayer;
import app.chat3.OptionsAdapter;
import app.model.OptionItem;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;
import app.image.ImageLoader;
import app.text.Encoder;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import app.listeners.MessageActionListener;
import app.chat.NotificationHelper;
import app.dialcode.SelectionStore;
import app.ui.OptionsDialog;
import java.util.Date;
import java.util.TimeZone;

/**
 * Chat screen fragment. It registers itself as the text watcher, click, timer and send listener,
 * so the callbacks below all route back into this instance. Most behaviour branches on the numeric
 * chat status, and a null chat means no conversation has been created yet. Chat status codes are
 * compared as raw ints throughout, so any change to them must be made everywhere they are tested.
 *
 * It opens or resumes a chat, sends and queues messages and shows the transcript. It handles the
 * options menu, the attachment menu, attachments from picker and camera, the attachment preview
 * overlay and file uploads, sending typed text and skip responses, hold-to-record audio, form
 * submission, the email transcript prompt and the queue wait display. It also handles permission
 * results, consent prompts and send callbacks, and drives the draft and timer handlers.
 */
public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ChatStateListener, ItemClickListener2, View.OnTouchListener, FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener, MessageActionListener {
    /**
     * Drives the typing-draft loop (DraftHandler). It is created in setupChat and kicked from
     * onTextChanged. Every post, removal and delayed resend on it uses message code 0, so any new
     * message posted here must use another code or it will be swallowed by those removals.
     */
    public Handler draftHandler;
    // Reacts to the live chat events broadcast inside the app
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        // Every broadcast carries a "message" extra. "refreshchat" is about one chat named by
        // "chid" and is handled in the first branch. All other values are single-word commands
        // handled in the else branch.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // The title is redrawn for every broadcast before the message is inspected, so it
            // reflects the chat as bound before this event. The branches that rebind chat call
            // refreshChat, which redraws it again.
            updateTitle();
            if (message != null && message.equalsIgnoreCase("refreshchat")) {
                String chatId = intent.getStringExtra("chid");
                if (chatId != null) {
                    // A screen with no chat, or with a chat still under a placeholder id, adopts
                    // the chat named in the broadcast and makes it the active chat. This happens
                    // only when multi-chat is off and the intent is not a mail result, so a mail
                    // result never rebinds the screen.
                    if ((chat == null || chat.getChatId() == null || (chat.getChatId()
                            .equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid"))
                            && !ChatUtils.isMultiChatEnabled()) && !intent.hasExtra("sentmail")) {
                        chat = ChatUtils.getChat(chatId);
                        ChatUtils.setActiveChatId(chatId);
                        // The composer and title follow the chat now bound, which may have left
                        // its placeholder id.
                        refreshChat();
                    }
                    // From here on, only broadcasts for the bound chat are handled. The chat is
                    // reloaded from the database first, so each branch below sees the stored
                    // status and timers rather than the in-memory copy.
                    if (chat != null && chatId.equalsIgnoreCase(chat.getChatId())) {
                        chat = ChatUtils.getChat(chatId);
                        // An "endchat" event hides the end timer row and cancels all three timers.
                        // It also hides the keyboard and rebuilds the list with a fresh reversed
                        // layout manager. It then refreshes and scrolls to position 0, which a
                        // reversed layout draws at the bottom.
                        if (intent.hasExtra("endchat")) {
                            viewHolder.getEndTimerLayout().setVisibility(View.GONE);
                            if (chatTimer != null) {
                                chatTimer.cancel();
                            }
                            if (blinkTimer != null) {
                                blinkTimer.cancel();
                            }
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                            }
                            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                            // The field is replaced as well as the list's manager, so later
                            // scrollToPosition calls in this class act on the manager that is
                            // actually attached.
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                            viewHolder.getMessageList().setLayoutManager(layoutManager);
                            refreshChat();
                            if (messageAdapter != null) {
                                layoutManager.scrollToPosition(0);
                            }
                        } else if (intent.hasExtra("sentmail")) {
                            // The boolean value of "sentmail" picks the toast: true shows the
                            // mail-sent text, false the failure text. The rows are then reread,
                            // but no refreshChat runs for this event.
                            Context toastContext;
                            int textId;
                            if (intent.getBooleanExtra("sentmail", false)) {
                                toastContext = getContext();
                                textId = StringRes.mail_sent;
                            } else {
                                toastContext = getContext();
                                textId = StringRes.mail_failed;
                            }
                            Toast.makeText(toastContext, textId, Toast.LENGTH_SHORT).show();
                            updateChatView();
                        } else if (intent.hasExtra("StartWaitingTimer")) {
                            // The queue countdown starts only when both the stored waiting start
                            // time and the configured queue timeout are positive. If either is
                            // zero the event is ignored, with no refresh.
                            if (chat.getWaitingTimerStartTime() > 0L && ChatUtils.getQueueTimeout() > 0L) {
                                startCountdown(chat.getWaitingTimerStartTime(), ChatUtils.getQueueTimeout());
                                refreshChat();
                            }
                        } else {
                            // Any other event for this chat refreshes the screen. An
                            // "EndWaitingTimer" event cancels the chat expiry countdown first.
                            if (intent.hasExtra("EndWaitingTimer") && chatTimer != null) {
                                chatTimer.cancel();
                            }
                            refreshChat();
                        }
                        // The translation notice is shown after whichever branch ran above. The
                        // "lang" extra is captured for the buttons, which pass it to
                        // SendTranslationTask together with the chat's visitor id.
                        if (intent.getBooleanExtra("istranslated", false)) {
                            final String language = intent.getStringExtra("lang");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_message, null);
                            builder.setView(view);
                            builder.setTitle(getString(StringRes.translation_title));
                            TextView messageText = view.findViewById(ViewIds.dialog_message_text);
                            messageText.setTypeface(AppUtils.getRegularTypeface());
                            messageText.setMovementMethod(LinkMovementMethod.getInstance());
                            String description = getString(StringRes.translation_message);
                            String linkLabel = getString(StringRes.policy_link);
                            final String infoUrl = ChatUtils.getTranslationInfoUrl();
                            // Without a configured info link, only the plain description is shown.
                            // With one, the link label is appended after a single space and made
                            // clickable and accent coloured.
                            if (TextUtils.isEmpty(infoUrl)) {
                                messageText.setText(description);
                            } else {
                                Spannable text = new SpannableString(description + " " + linkLabel);
                                // The clickable span runs from description.length()+1 to the end.
                                // For example, a 20-character description and a 6-character label
                                // give a 27-character text, so the span covers 21 to 27, which is
                                // the label alone.
                                text.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View widget) {
                                        ChatUtils.openUrl(infoUrl);
                                    }

                                    @Override
                                    public void updateDrawState(@NonNull TextPaint ds) {
                                        super.updateDrawState(ds);
                                        ds.setColor(ColorUtils.getAccentColor(getActivity()));
                                        ds.setUnderlineText(true);
                                    }
                                }, description.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                text.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), description.length() + 1,
                                        text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                messageText.setText(text);
                            }
                            builder.setPositiveButton(StringRes.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Allow sends an accepting translation request only in
                                    // translation mode 2. In any other mode the button just closes
                                    // the dialog and nothing is sent.
                                    if (ChatUtils.getTranslationMode() == 2) {
                                        new SendTranslationTask(chat.getVisitorId(), language, true).request();
                                    }
                                }
                            });
                            // Deny is added only in mode 2, so every other mode shows a single
                            // Allow button.
                            if (ChatUtils.getTranslationMode() == 2) {
                                builder.setNegativeButton(StringRes.deny, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new SendTranslationTask(chat.getVisitorId(), language, false).request();
                                    }
                                });
                            }
                            final AlertDialog translationDialog = builder.create();
                            // Button colours are set in the show listener because AlertDialog
                            // creates its buttons only when it is shown; getButton returns no
                            // button before that.
                            translationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    translationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAccentColor(getActivity()));
                                }
                            });
                            // Touching outside does not close the notice. It can still be closed
                            // by the back key, which sends no request.
                            translationDialog.setCanceledOnTouchOutside(false);
                            translationDialog.show();
                        }
                    } else if (intent.hasExtra("offlinecase")) {
                        // An "offlinecase" broadcast for a chat other than the bound one, or
                        // arriving while none is bound, rebinds the screen to that chat and
                        // refreshes it.
                        chat = ChatUtils.getChat(chatId);
                        refreshChat();
                    }
                }
            } else {
                // Every message other than "refreshchat" and "refreshchatlist" is handled here.
                // While the bound chat has status 4, all of them are dropped, including "closeui".
                if (message == null || !message.equalsIgnoreCase("refreshchatlist")) {
                    if (chat != null && chat.getStatus() == 4) {
                        return;
                    }
                    // "closeui" finishes the hosting activity. A failure while finishing is logged
                    // and the broadcast is consumed either way.
                    if (message.equalsIgnoreCase("closeui")) {
                        try {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                            return;
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                            return;
                        }
                    }
                    if (message.equalsIgnoreCase("checkandshareScreenshot")) {
                        // A pending image stored in CameraState is sent now. sendPendingImage
                        // clears its flag first, so a repeated broadcast does not send it twice.
                        sendPendingImage();
                        return;
                    }
                    if (message.equalsIgnoreCase("setTitle")) {
                        updateTitle();
                        return;
                    }
                    if (message.equalsIgnoreCase("chattimerstart")) {
                        // The end timer start and duration arrive as strings and are parsed before
                        // the cooldown starts. A "refreshchat" broadcast for the same chat id is
                        // then sent, so the first branch above reloads and redraws that chat.
                        long startTime = ChatUtils.asLong(intent.getStringExtra("endtimerstart"));
                        int duration = ChatUtils.asInt(intent.getStringExtra("endtimertime"));
                        String chatId = intent.getStringExtra("chid");
                        startCooldownTimer(startTime, duration);
                        Intent refresh = new Intent("receivelivechat");
                        refresh.putExtra("message", "refreshchat");
                        refresh.putExtra("chid", chatId);
                        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(refresh);
                        return;
                    }
                    if (message.equalsIgnoreCase("endchattimer")) {
                        viewHolder.getEndTimerLayout().setVisibility(View.GONE);
                        if (blinkTimer != null) {
                            blinkTimer.cancel();
                        }
                        updateChatView();
                        return;
                    }
                    if (message.equalsIgnoreCase("ontyping")) {
                        // The typing subtitle is matched against the chat's visitor id, not its
                        // chat id. It shows only while "typing" is true and the status is neither
                        // 4 nor 3. Every other typing event clears the subtitle.
                        String chatId = intent.getStringExtra("chid");
                        boolean typing = intent.getBooleanExtra("typing", false);
                        if (chatId != null && chat != null
                                && chatId.equalsIgnoreCase(chat.getVisitorId()) && typing
                                && chat.getStatus() != 4 && chat.getStatus() != 3) {
                            actionBar.setSubtitle(StringRes.typing);
                            return;
                        }
                        actionBar.setSubtitle(null);
                        return;
                    }
                    if (message.equalsIgnoreCase("onInvalidOperation")) {
                        Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.invalid_operation, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (message.equalsIgnoreCase("wmsconnect")) {
                        // On reconnect, the connecting banner gives way to the normal banner.
                        // onReconnected reloads the visitor form and the composer, and the typing
                        // subtitle and rows are refreshed.
                        showConnecting(false);
                        onReconnected();
                        actionBar.setSubtitle(null);
                        updateChatView();
                        return;
                    }
                    // Only "networkstatus" falls through to refreshConnectionStatus below. Any
                    // message not listed above ends here with no effect.
                    if (!message.equalsIgnoreCase("networkstatus")) {
                        return;
                    }
                } else {
                    // A chat list refresh rereads the rows, then also rechecks the connection
                    // below.
                    updateChatView();
                }
                refreshConnectionStatus();
            }
        }
    };
    /**
     * A reversed vertical manager, so item 0 is drawn at the bottom. It is replaced in several
     * places, and scrollToPosition(0) is how the code shows that end of the list.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Created once in setupChat. updateChatView swaps its cursor instead of creating a new
     * adapter, so the adapter's listeners stay attached.
     */
    private ConversationAdapter messageAdapter;
    /**
     * A RefreshHandler that isAwaitingReply arms with code 0. It re-runs updateInputState when a
     * pending bot message's three-minute hold runs out.
     */
    private Handler inputRefreshHandler;
    /**
     * Null until a chat is found or started. onCreateOptionsMenu, onOptionsItemSelected and the camera result path
     * check for that.
     */
    private ChatSession chat;
    /**
     * Set in onCreateView. Most methods use it without a null check, so they must run only while
     * the view exists.
     */
    private ChatInputView viewHolder;
    /**
     * The last text DraftHandler sent as typing. An empty value means nothing has been sent since
     * the last submit, which is what onTextChanged checks before it starts the draft loop again.
     */
    private String draftText = "";
    /**
     * The file the current voice note is recorded into. It is set in startVoiceRecording and read
     * by the release branch of onTouch to upload the take.
     */
    private Uri pendingFileUri = null;
    /**
     * True from startVoiceRecording until stopVoiceRecording. onTouch reads it before stopping,
     * and ACTION_MOVE reads it, to tell a live take from one already ended.
     */
    private boolean isRecording = false;
    private VoiceRecorder voiceRecorder;
    private int pressStartX = 0;
    /**
     * The queue wait countdown. startRetryTimer replaces it, and it is cancelled whenever the wait
     * row is hidden or the screen pauses.
     */
    private CountdownTimer2 countdownTimer;
    private int cancelDistance = 0;
    /**
     * The starting point for the elapsed time that RecordingTimerHandler displays.
     */
    private long recordingStartTime = 0;
    /**
     * Incremented once per RecordingTimerHandler tick (every 100 ms) and compared against maxTicks.
     */
    private int elapsedTicks = 0;
    /**
     * Counted in RecordingTimerHandler ticks of 100 ms, not in seconds, so 3600 ticks stop the timer after
     * about 360 seconds.
     */
    private int maxTicks = 3600;
    /**
     * Gates RecordingTimerHandler's loop. startRecordingTimer sets it and stopRecordingTimer
     * clears it, so the next tick neither repaints nor reschedules.
     */
    private boolean recordingTimerRunning = false;
    /**
     * Created in setupChat. cleanUp uses its presence to decide whether a recording may need
     * stopping.
     */
    private RecordingTimerHandler recordingTimerHandler;
    /**
     * The attachment menu now on screen. The option click listener dismisses it through this field
     * after acting on the choice.
     */
    private AlertDialog attachmentDialog = null;
    /**
     * The hosting activity's support action bar. It is read in onCreate and again in
     * onViewCreated, and the title, subtitle and menu code use it without a null check.
     */
    private ActionBar actionBar;
    private String lastChatId=null;

    // Check if chat is available
    private boolean isChatAvailable() {
        return ChatUtils.isChatEnabled();
    }

    // The send button shows the microphone: chat is available, the input is empty and sending is allowed
    private boolean isMicrophoneMode() {
        return isChatAvailable() &&
                isInputEmpty() &&
                ChatUtils.isSendingAllowed();
    }

    private void showMessageOptions(StoredMessage message) {
        // Builds a bottom sheet with retry, copy and delete for one message row. Which actions
        // show, and what retry does, depend on the row's type and the chat's status.
        BottomSheetDialog sheet = new BottomSheetDialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(LayoutRes.message_options_sheet, null);

        LinearLayout actionRetry = view.findViewById(ViewIds.resend_layout);
        LinearLayout actionCopy = view.findViewById(ViewIds.copy_layout);
        LinearLayout actionDelete = view.findViewById(ViewIds.delete_layout);

        ImageView iconRetry = view.findViewById(ViewIds.resend_icon);
        ImageView iconCopy = view.findViewById(ViewIds.copy_icon);
        ImageView iconDelete = view.findViewById(ViewIds.delete_icon);

        // Only the dark theme retints the retry and copy icons. The delete icon is always red.
        if (ColorUtils.getThemeName(iconRetry.getContext()).equalsIgnoreCase("DARK")) {
            iconRetry.setColorFilter(ColorUtils.getColor(iconRetry.getContext(), AttrIds.dark_icon_tint));
            iconCopy.setColorFilter(ColorUtils.getColor(iconCopy.getContext(), AttrIds.dark_icon_tint));
        }
        iconDelete.setColorFilter(Color.RED);

        TextView retryText = view.findViewById(ViewIds.resend_text);
        TextView copyText = view.findViewById(ViewIds.copy_text);
        TextView deleteText = view.findViewById(ViewIds.delete_text);

        retryText.setTypeface(AppUtils.getRegularTypeface());
        copyText.setTypeface(AppUtils.getRegularTypeface());
        deleteText.setTypeface(AppUtils.getRegularTypeface());

        // No retry while the chat is in status 3 or 4
        if (this.chat != null && (this.chat.getStatus() == 4 || this.chat.getStatus() == 3)) {
            // Retry is hidden in statuses 4 and 3, but its listener is still set below. Copy and
            // delete stay available.
            actionRetry.setVisibility(View.GONE);
        }

        // Types 1 and 2 are treated as text. Retry marks the row SENDING with a fresh create time,
        // saves it and hands it to SendMessageTask. Every other type is treated as an uploaded
        // file.
        if (message.getType() == 1 || message.getType() == 2) {
            actionCopy.setVisibility(View.VISIBLE);

            actionRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    message.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                    message.setCreateTime(Clock.now());
                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                    new SendMessageTask(chat.getChatId(), message, null, chat.getVisitorId()).start();
                    sheet.dismiss();
                    // Scrolling to position 0 brings the bottom of the reversed list, where the
                    // resent row is drawn, into view.
                    layoutManager.scrollToPosition(0);
                }
            });

            actionCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ClipboardManager clipboard =
                                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The message text serves as both the clip label and the clip content.
                        ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    Toast.makeText(getContext(), StringRes.copied, Toast.LENGTH_SHORT)
                            .show();
                    sheet.dismiss();
                }
            });
        } else {
            // Non-text rows hide copy, and their retry uploads the file again instead of resending
            // text.
            actionCopy.setVisibility(View.GONE);
            actionRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, the retry only shows a toast, but the sheet is still dismissed
                    // below.
                    if (AppUtils.isNetworkAvailable()) {
                        MessageDetails details = message.getMeta();
                        // A retry goes ahead when the row has failed or no upload is running for
                        // its path. Any upload entry for the path is removed first, so the new
                        // upload starts from a clean entry.
                        if (message.getStatus() == ChatContract.MessageStatus.FAILURE.getValue() || !UploadManager.getInstance().isUploading(details.getUrl())) {
                            UploadManager.getInstance().removeUpload(details.getUrl());

                            // Without a bound chat, or when the chat has status 4, the file is not
                            // sent again and the sheet simply closes.
                            if (chat != null && chat.getStatus() != 4) {
                                long now = Clock.now();
                                message.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                                message.setCreateTime(now);
                                try {
                                    FileStorage storage = FileStorage.INSTANCE;
                                    // The stored file name is built from the message's send time.
                                    // The file saved under that name is renamed to the name built
                                    // for now, and the meta URL is pointed at the new path before
                                    // the row is saved and the upload starts.
                                    File sourceFile = storage.getFile(storage.buildFileName(details.getFileName(), message.getSendTime()));
                                    File destinationFile = new File(sourceFile.getParent(), storage.buildFileName(details.getFileName(), now));
                                    sourceFile.renameTo(destinationFile);
                                    details.setUrl(destinationFile.getAbsolutePath());
                                    message.setMeta(details);
                                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                                    // File names starting with "log_" start the upload with its
                                    // last flag set to true; all others pass false.
                                    UploadManager.getInstance().startUpload(chat, details.getUrl(), message, details.getFileName().startsWith("log_"));
                                    // The refresh goes out as a broadcast, so the receiver's
                                    // "refreshchat" branch reloads the chat and its rows.
                                    Intent broadcast = new Intent("receivelivechat");
                                    broadcast.putExtra("message", "refreshchat");
                                    broadcast.putExtra("chid", message.getChatId());
                                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(broadcast);
                                    layoutManager.scrollToPosition(0);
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

        // Delete removes the row by its MSGID and broadcasts a refresh for the bound chat, so the
        // receiver rereads the rows. It does not check network state.
        actionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
                ChatDatabase.INSTANCE.delete(resolver, ChatContract.MessagesTable.CONTENT_URI, "MSGID =? ", new String[]{message.getMsgId()});
                Intent broadcast = new Intent("receivelivechat");
                broadcast.putExtra("message", "refreshchat");
                broadcast.putExtra("chid", chat.getChatId());
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(broadcast);
                sheet.dismiss();
            }
        });

        sheet.setContentView(view);
        // The sheet is shown with whichever actions the checks above left visible.
        sheet.show();
    }

    private void sendAgentChoice(Agent agent) {
        // Sends a picked agent. It needs network, otherwise only a toast shows. The chat field
        // must be set, since its department is written without a check.
        if (AppUtils.isNetworkAvailable()) {
            if (this.viewHolder!=null && this.viewHolder.getMessageInput()!= null) {
                ChatUtils.hideKeyboard(this.viewHolder.getMessageInput());
            }
            // The agent's id and name become the chat's department, and the chat is saved before
            // the visitor row is inserted, so the stored chat carries the choice.
            this.chat.setDeptId(agent.getId());
            this.chat.setDeptName(agent.getName());

            if (this.getActivity() != null) {
                ChatDatabase.INSTANCE.saveChat(this.getActivity().getContentResolver(), this.chat);
            }
            ContentResolver resolver = this.getActivity().getContentResolver();
            long now = Clock.now();
            // A type 2 visitor row showing the agent's name, NOTSENT. The current time serves as
            // send time, create time and message id. For example, a now of 5000 gives the id
            // "5000".
            StoredMessage message = new StoredMessageBuilder(this.chat.getConvId(), this.chat.getChatId(), 2, ChatUtils.getSenderId(), now, now, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(agent.getName()).withMsgId(now+"").withDname(ChatUtils.getVisitorName())
                    .build();
            ChatDatabase.INSTANCE.insertMessage(resolver, message);
            this.updateChatView();
            // SendThread reports back to this fragment through its listener, for example through
            // onSendError.
            SendThread thread = new SendThread(this.chat, ChatUtils.getVisitorId(), agent.getName());
            thread.setListener(this);
            thread.start();
        } else {
            Toast.makeText(this.getContext(), StringRes.offline_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The start time and elapsed count are reset before polling begins. The poll uses message code
     * 0, which stopRecordingTimer removes, so both must keep the same code.
     */
    private void startRecordingTimer() {
        // The start time is taken from the wall clock, which RecordingTimerHandler subtracts from
        // the current time on each tick.
        this.recordingStartTime = System.currentTimeMillis();
        this.elapsedTicks = 0;
        this.recordingTimerRunning = true;
        // The label is cleared so no stale time from an earlier take shows before the first tick.
        this.viewHolder.getRecordingTimeView().setText("");
        this.recordingTimerHandler.sendEmptyMessage(0);
    }

    private void showConsentDialog(final ChatSession session, int rule) {
        // Consent is asked only when rule is 1 and no consent has been stored. Any other rule, or
        // stored consent, goes straight to acceptConsent. Note that setupChat stores consent for
        // every new chat screen.
        boolean consentGiven = AppUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
        if (rule == 1 && !consentGiven) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_message, null);
            builder.setView(view);
            builder.setTitle(getString(StringRes.consent_title));

            TextView messageText = view.findViewById(ViewIds.dialog_message_text);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            final String mainDescription = getString(StringRes.consent_message);
            String linkLabel = getString(StringRes.policy_link);
            final String termsLink = ChatUtils.getPrivacyPolicyUrl();
            // Without a privacy link the plain message shows. With one, the link label follows
            // after one space and opens the link.
            if (TextUtils.isEmpty(termsLink)) {
                messageText.setText(mainDescription);
            } else {
                Spannable text = new SpannableString(mainDescription + " " + linkLabel);
                // The span starts at mainDescription.length()+1. For example, a 30-character
                // message and a 6-character label give a span from 31 to 37.
                text.setSpan(new ClickableSpan() {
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
                }, mainDescription.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                text.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), mainDescription.length() + 1, text.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                messageText.setText(text);
            }

            builder.setPositiveButton(StringRes.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Allow stores consent and sends the proactive question for the session.
                    acceptConsent(session);
                }
            });
            builder.setNegativeButton(StringRes.deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deny sets status 7, clears the question and saves the chat. The visitor can
                    // then type again, and status 7 routes the text through sendMessage.
                    session.setStatus(7);
                    session.setQuestion("");
                    ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
                    ChatDatabase.INSTANCE.saveChat(resolver, session);
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            // Both buttons are tinted with the accent colour once they exist, which is after show.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAccentColor(getContext()));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAccentColor(getContext()));
                }
            });
            alertDialog.show();
        } else {
            acceptConsent(session);
        }
    }

    /**
     * Starts the recording timer, creates the output file, then prepares and starts the recorder
     * on it.
     */
    private void startVoiceRecording() {
        // The flag is set before the timer starts, so a release during setup still sees a live
        // take.
        this.isRecording = true;
        startRecordingTimer();
        long now = Clock.now();
        // The default name is the current time with ".mp3", for example "5000.mp3". Once the chat
        // has an attender id, a readable timestamp name replaces it.
        String fileName = now + ".mp3";
        ChatSession chat = this.chat;
        if (chat != null && chat.getAttenderId() != null) {
            // The quoted '.mp3' is literal, hh is the 12-hour hour and aaa the AM/PM marker. For
            // example, 2:05:09 PM gives "Voice_message-<date digits>-02_05_09PM.mp3".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            fileName = "Voice_message-" + dateFormat.format(calendar.getTime());
        }

        File outputFile = new File(FileStorage.INSTANCE.getDirectory(), fileName);
        // An existing file with the same name is reused. A creation failure is only logged, and
        // the recorder still gets the path.
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }

        // The take's URI is kept so the release branch of onTouch can find, scan and upload the
        // file.
        this.pendingFileUri = Uri.fromFile(outputFile);

        // A new recorder is made for every take and bound to the recording view. It is given the
        // output path, then prepared, activated and started in that order.
        this.voiceRecorder = VoiceRecorder.create(this.viewHolder.getRecordingView(), this.getActivity());
        this.voiceRecorder.setOutputPath(outputFile.getAbsolutePath());
        this.voiceRecorder.prepare();
        this.voiceRecorder.setActive(true);
        this.voiceRecorder.start();
    }

    private void runAfterConsent(final ChatSession session, final StoredMessage message, final boolean isRetry, boolean saveMessage) {
        // When terms consent is required, the chat starts only after Agree, which also saves
        // consent. Decline or cancel starts nothing and puts message's text back in the composer.
        // Without the requirement, startChat runs at once.
        if (ChatUtils.isTermsConsentRequired()) {
            showTermsDialog(message.getText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveConsent();
                    startChat(session, message, isRetry, saveMessage);
                }
            });
        } else {
            startChat(session, message, isRetry, saveMessage);
        }
    }

    /**
     * Removes any pending poll with code 0 so the recording timer stops updating.
     */
    private void stopRecordingTimer() {
        // Zeroing the start time keeps a late tick from showing a real elapsed time.
        this.recordingStartTime = 0;
        this.recordingTimerRunning = false;
        this.recordingTimerHandler.removeMessages(0);
    }

    /**
     * The recording timer stops first. The recorder is nulled after release, so a second call skips the
     * recorder block.
     */
    private void stopVoiceRecording() {
        // The timer is stopped first, so its loop cannot repaint after the recorder is gone.
        this.stopRecordingTimer();
        this.isRecording = false;
        if (this.voiceRecorder != null) {
            this.voiceRecorder.stop();
            this.voiceRecorder.release();
            this.voiceRecorder = null;
        }
    }

    /**
     * Builds a type 1 visitor row, NOTSENT, holding the session's question. The given time is used
     * as send time, create time and message id, so a now of 5000 gives the id "5000".
     */
    private StoredMessage createMessage(ChatSession session, long now) {
        return new StoredMessageBuilder(session.getConvId(), session.getChatId(), 1, ChatUtils.getSenderId(), now, now, ChatContract.MessageStatus.NOTSENT.getValue())
                .withText(session.getQuestion()).withDname(ChatUtils.getVisitorName()).withMsgId(String.valueOf(now)).build();
    }
    /**
     * The cooldown timer from startCooldownTimer. Its ticks and finish call back into this
     * fragment through onTick and the timer callbacks.
     */
    private BlinkTimer blinkTimer;
    private boolean stateChanged = false;

    private void updateStatusBanner() {
        // The banner shows unless the chat has status 2 or 7, the setting hides banners, or status
        // display is off. Status 4 is also hidden when hidesBannerForEndedChats() is true. With no
        // chat, only the last two checks apply.
        boolean showStatusBar;
        if (ChatUtils.hidesBannerForEndedChats()) {
            showStatusBar = (!(chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7 || chat.getStatus() == 4)) && !ChatUtils.isBannerHidden() && CameraState.isStatusEnabled());
        } else {
            showStatusBar = !(chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7)) && !ChatUtils.isBannerHidden() && CameraState.isStatusEnabled();
        }

        TextView statusTextView = viewHolder.getStatusBanner();
        if (showStatusBar) {
            statusTextView.setVisibility(View.VISIBLE);
            // The text comes from ChatUtils through the application context, not from a string
            // resource.
            viewHolder.getStatusBanner().setText(ChatUtils.getBannerText(getActivity().getApplicationContext()));
        } else {
            statusTextView.setVisibility(View.GONE);
        }
    }

    private void updateInputState() {
        // Statuses 4 and 3 replace the composer with an optional reopen row. Every other status
        // enables or dims the composer through isInputEnabled. The powered-by footer is handled
        // last for all cases.
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            viewHolder.getInputArea().setVisibility(View.GONE);
            // The text watcher is removed while the composer is hidden, so afterTextChanged and
            // onTextChanged stop firing for this fragment until reopen adds it back.
            viewHolder.getMessageInput().removeTextChangedListener(this);
            viewHolder.getAlternateLayout().setVisibility(View.GONE);
            ChatUtils.hideKeyboard(viewHolder.getInputArea());

            // Reopen is offered only when the setting allows it and the chat is not blocked.
            if (ChatUtils.isReopenEnabled() && !ChatUtils.isChatBlocked()) {
                viewHolder.getReopenLayout().setVisibility(View.VISIBLE);
                viewHolder.getReopenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reopen only prepares the composer: it reconnects if needed, restores the
                        // input and buttons and shows the keyboard. The chat itself reopens when
                        // the next text is sent through the status 4 and 3 branch of the send
                        // handlers.
                        if (PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
                            Clock.reconnect();
                        }
                        viewHolder.getReopenLayout().setVisibility(View.GONE);
                        actionBar.setTitle(StringRes.chatTitle);
                        viewHolder.getInputArea().setVisibility(View.VISIBLE);
                        viewHolder.getComposeLayout().setVisibility(View.VISIBLE);
                        viewHolder.getComposeLayout().setAlpha(1);
                        viewHolder.getMessageInput().setEnabled(true);
                        viewHolder.getMessageInput().addTextChangedListener(ChatFragment.this);
                        viewHolder.getMessageInput().setHint(StringRes.messageInputHint);
                        updateSendButton(true);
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

            // When isRecording is true, the visibility of the input and alternate layouts is left
            // as it is.
            if (!isRecording) {
                // The input row and compose layout are shown and the alternate row hidden.
                viewHolder.getInputArea().setVisibility(View.VISIBLE);
                viewHolder.getAlternateLayout().setVisibility(View.GONE);
                viewHolder.getComposeLayout().setVisibility(View.VISIBLE);
            }

            if (!isInputEnabled()) {
                // A disabled composer is dimmed to 38% alpha, loses its watcher and is disabled.
                // The send button is redrawn with forceDisable set, so it takes neither clicks nor
                // touches.
                ChatUtils.hideKeyboard(viewHolder.getInputArea());
                viewHolder.getComposeLayout().setAlpha(0.38f);
                viewHolder.getMessageInput().removeTextChangedListener(this);
                viewHolder.getMessageInput().setEnabled(false);
                updateSendButton(true);

                // A pending form message changes the hint and clears the text. An answered form
                // shows the form hint, and a form whose meta mode is "pending" shows the pending
                // hint.
                StoredMessage chatForm = chat != null ? ChatUtils.getPendingFormMessage(chat.getChatId()) : null;

                if (chatForm != null) {
                    if (chatForm.getRespondedValue() != null) {
                        resetSendAnimation();
                        viewHolder.getMessageInput().setText("");
                        viewHolder.getMessageInput().setHint(StringRes.formHint);
                    } else if (chatForm.getMeta() != null && "pending".equalsIgnoreCase(chatForm.getMeta().getMode())) {
                        resetSendAnimation();
                        viewHolder.getMessageInput().setText("");
                        viewHolder.getMessageInput().setHint(StringRes.formPendingHint);
                    }
                }

            } else {
                // An enabled composer gets full alpha and the watcher back. The stored draft is
                // restored unless the chat has status 4.
                viewHolder.getComposeLayout().setAlpha(1f);
                viewHolder.getMessageInput().setEnabled(true);
                viewHolder.getMessageInput().addTextChangedListener(this);
                if (chat != null && chat.getStatus() != 4 && chat.getDraft() != null && chat.getDraft().length() > 0) {
                    restoreText(viewHolder.getMessageInput(), chat.getDraft());
                }
                viewHolder.getMessageInput().setHint(StringRes.messageInputHint);
                updateSendButton(false);
            }
            updateComposerActions();
        }

        // The footer shows for a chat whose status is neither 4 nor 3, or for no chat, when the
        // setting is on. The list is then scrolled to position 0, unless the list view is missing,
        // in which case the method returns early.
        if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.isPoweredByEnabled()) {
            viewHolder.getPoweredByLayout().setVisibility(View.VISIBLE);
            viewHolder.getPoweredByView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatUtils.openUrl("https://mobilisten.io/");
                }
            });

            if (viewHolder.getMessageList() == null) {
                return;
            }

            viewHolder.getMessageList().scrollToPosition(0);
        } else {
            if (chat == null && ChatUtils.isPoweredByEnabled()) {
                viewHolder.getPoweredByLayout().setVisibility(View.VISIBLE);
                viewHolder.getPoweredByView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatUtils.openUrl("https://mobilisten.io/");
                    }
                });

                if (viewHolder.getMessageList() == null) {
                    return;
                }

                viewHolder.getMessageList().scrollToPosition(0);
            } else {
                // An unset footer setting, or a chat in status 4 or 3, hides the footer.
                viewHolder.getPoweredByLayout().setVisibility(View.GONE);
            }
        }
    }

    private void refreshChat() {
        // Marks the chat open in CameraState, under "temp_chid" when there is none, then redraws
        // composer, rows, buttons, title and banner.
        CameraState.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");

        updateInputState();
        updateChatView();
        updateComposerActions();
        updateTitle();
        updateStatusBanner();
    }

    private void startCooldownTimer(long time, int seconds) {

        // Starts the blink timer for the seconds left of a window that began at time and lasts
        // seconds. For example, 90 seconds left gives a 90,000 ms timer ticking each second. With
        // nothing left, no timer starts and an old one is left running.
        if (ChatUtils.getRemainingSeconds(time, seconds) > 0) {
            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
            blinkTimer = new BlinkTimer(ChatUtils.getRemainingSeconds(time, seconds) * 1000, 1000);
            blinkTimer.setListener(this);
            blinkTimer.start();
        }
    }

    private void startNewChat(String message) {
        // Creates a placeholder chat and its first visitor row locally. It then takes either the
        // form path, when a trigger, message form or offline form applies, or sends the form
        // opener through submitChatRequest.
        ContentResolver contentResolver = getActivity().getContentResolver();
        // A fresh random conversation id, while the chat id is the placeholder "temp_chid" and the
        // status 1.
        String convId = UUID.randomUUID().toString();

        ChatSession tempChat = new ChatSession(convId, "temp_chid", null, Clock.now(), 1);

        tempChat.setQuestion(message);
        ChatMessage messageMeta = CameraState.getMessageForm();

        FormRequest formMeta = CameraState.getFormRequest();
        String departmentName = null;

        // A message form supplies the department display name, and otherwise the offline form
        // does. A blank name falls back to the default department name, while no form leaves it
        // null.
        if (messageMeta != null) {
            departmentName = messageMeta.getDisplayName();

            if (departmentName == null || departmentName.trim().isEmpty()) {
                departmentName = getString(StringRes.defaultDepartmentName);
            }
        } else if (formMeta != null) {
            departmentName = formMeta.getDname();

            if (departmentName == null || departmentName.trim().isEmpty()) {
                departmentName = getString(StringRes.defaultDepartmentName);
            }
        }

        // The chat is saved, then read back under its placeholder id so the field holds the stored
        // copy. If no row is found under "temp_chid", the trigger placeholder is tried.
        ChatDatabase.INSTANCE.saveChat(contentResolver, tempChat);

        chat = ChatUtils.getChat("temp_chid");
        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }

        // The first row uses the chat's creation time for both time fields and as its message id.
        StoredMessage tempMessage = new StoredMessageBuilder(tempChat.getConvId(), "temp_chid", 1, ChatUtils.getSenderId(), tempChat.getTime(), tempChat.getTime(), ChatContract.MessageStatus.NOTSENT.getValue())
                .withText(tempChat.getQuestion())
                .withDname(ChatUtils.getVisitorName())
                .withMsgId(String.valueOf(tempChat.getTime()))
                .build();

        ChatDatabase.INSTANCE.insertMessage(contentResolver, tempMessage);

        if (CameraState.isTriggerPending() || ChatUtils.hasMessageForm(messageMeta) || ChatUtils.hasOfflineForm(formMeta)) {

            // The first department of the filtered list is taken, so at least one department must
            // exist on this path.
            Agent agent = DepartmentUtils.filterDepartments(false, null).get(0);
            tempChat.setDeptId(agent.getId());
            tempChat.setDeptName(agent.getName());

            // A pending trigger with a form-supplied name shows that name instead of the
            // department's own.
            if (CameraState.isTriggerPending() && departmentName != null) {
                tempChat.setDeptName(departmentName);
            }
            // The trigger flag is cleared on this path, so a later send does not take the trigger
            // branch in startNewChat or sendMessage again.
            CameraState.setTriggerPending(false);

            tempChat.setLastMsg(message);
            tempChat.setLmTime(Clock.now());

            ChatDatabase.INSTANCE.saveChat(contentResolver, tempChat);

            chat = ChatUtils.getChat("temp_chid");
            // With the reply prompt, the in-chat form's question is asked first, as the form's bot
            // message (its card); the card's answer (onSubmit) then starts the chat.
            if (ChatUtils.isReplyPromptEnabled() && ChatUtils.hasMessageForm(messageMeta)) {
                askedForm = messageMeta;
                submitChatRequest(true);
                return;
            }
            // Otherwise, the stored form message for the conversation is sent through the consent
            // gate, without being stored again.
            StoredMessage offlineInChatForm = ChatUtils.getFormMessage(tempChat.getConvId());
            runAfterConsent(tempChat, offlineInChatForm, false, false);

        } else {
            // Without a trigger or form, only the form opener is sent. The row inserted above
            // stays NOTSENT for now.
            submitChatRequest(false);
        }
    }

    /**
     * Sends the form opener for a new chat. With useChatDepartment set, department, encryption and
     * sender name come from the current chat. Each blank value falls back, the department to the
     * form's department and then the default department name, the sender to "form_sender". chat
     * must be set, since its ids are read without a check.
     */
    private void submitChatRequest(boolean useChatDepartment) {
        // The composer is cleared before any opener is sent.
        viewHolder.getMessageInput().setText("");
        ChatMessage inChatForm = CameraState.getMessageForm();

        if (inChatForm != null) {

            String departmentName = null;
            String name = null;
            boolean encryption = false;

            if (useChatDepartment) {
                if (chat != null) {
                    departmentName = chat.getDeptName();
                    name = chat.getAttender();
                }
            }


            if (name == null || name.trim().isEmpty()) {
                name = "form_sender";
            }

            if (departmentName == null || departmentName.trim().isEmpty()) {
                departmentName = inChatForm.getDisplayName();
            }

            if (departmentName == null || departmentName.trim().isEmpty()) {
                departmentName = getString(StringRes.defaultDepartmentName);
            }

            // prepareForm runs on both the in-chat and the offline path before any delivery is
            // queued.
            ChatUtils.prepareForm();

            // A form with an input card is delivered with no field name, and a form with a field
            // name passes it along. A form with neither sends nothing, although prepareForm has
            // already run.
            if (inChatForm.getMessageMeta() != null && inChatForm.getMessageMeta().getInputCard() != null) {
                // The opener is timed one millisecond after now. For example, a now of 5000 gives
                // 5001, just after a visitor row stored at 5000.
                long time = Clock.now() + 1;

                PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(inChatForm.getText(), time, chat.getConvId(), chat.getChatId(), departmentName, ChatUtils.toMessageMeta(inChatForm.getMessageMeta()), 2, null, encryption, name));
            } else if (inChatForm.getMessageMeta() != null && inChatForm.getMessageMeta().getFieldName() != null) {
                long time = Clock.now() + 1;
                String fieldName = inChatForm.getMessageMeta().getFieldName();

                PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(inChatForm.getText(), time, chat.getConvId(), chat.getChatId(), departmentName, ChatUtils.toMessageMeta(inChatForm.getMessageMeta()), 2, fieldName, encryption, name));

            }

        } else {

            ChatUtils.prepareForm();
            FormRequest offlineFormMeta = CameraState.getFormRequest();
            String departmentName = null;
            String name = null;
            boolean encryption = false;

            if (useChatDepartment) {
                if (chat != null) {
                    departmentName = chat.getDeptName();
                    name = chat.getAttender();
                }
            }

            if (name == null || name.trim().isEmpty()) {
                name = "form_sender";
            }

            if ((departmentName == null || departmentName.trim().isEmpty()) && offlineFormMeta != null) {
                departmentName = offlineFormMeta.getDname();
            }


            if (departmentName == null || departmentName.trim().isEmpty()) {
                departmentName = getString(StringRes.defaultDepartmentName);
            }

            long firstTime = Clock.now() + 1;

            // Both offline messages carry meta with hide_input set to true. isAwaitingReply blocks
            // the composer whenever the first row's meta says so.
            Hashtable<String, Object> hideInputMeta = new Hashtable<>();
            hideInputMeta.put("hide_input", true);
            ChatMessage2 offlineMetaMessage = new ChatMessage2(hideInputMeta);

            String formTitle;

            // A blank or missing form title falls back to the offline form title resource.
            if (offlineFormMeta == null || offlineFormMeta.getTitle() == null || offlineFormMeta.getTitle().trim().isEmpty()) {
                formTitle = getString(StringRes.offlineFormTitle);
            } else {
                formTitle = offlineFormMeta.getTitle();
            }

            PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(formTitle, firstTime, chat.getConvId(), chat.getChatId(), departmentName, offlineMetaMessage, 2, null, encryption, name));

            // The second message has type 31 and a resource text, timed at firstTime+1. For
            // example, with now 5000 the title goes at 5001 and this message at 5002, keeping that
            // order.
            PexConnection.getMessageHandler().getExecutor().execute(new MessageDeliveryTask(getString(StringRes.offlineFormHiddenMessage), firstTime + 1, chat.getConvId(), chat.getChatId(), departmentName, offlineMetaMessage, 31, null, encryption, name));

        }
    }

    private void sendMessage(String text) {

        // A triggered chat with the form flow on sends only the form opener, and the text is not
        // stored here.
        if (ChatUtils.isFormFlowEnabled() && ChatUtils.isTriggeredChat()) {
            startBotConversation();
            return;
        }

        // A triggered chat lacking a visitor id, or lacking a valid offline form, stores the text
        // as its question and first row before connecting.
        if (ChatUtils.isTriggeredChat() && (chat == null || chat.getVisitorId() == null || !ChatUtils.isOfflineFormValid(CameraState.getFormRequest()))) {
            ContentResolver contentResolver = getActivity().getContentResolver();


            // The draft is cleared and the status set to 1 before the chat is saved, so the stored
            // chat no longer holds the text as a draft.
            chat.setDraft("");
            chat.setStatus(1);
            chat.setQuestion(text);
            ChatDatabase.INSTANCE.saveChat(contentResolver, chat);

            long time = Clock.now();
            StoredMessage storedMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), time, time, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(chat.getQuestion())
                    .withDname(ChatUtils.getVisitorName())
                    .withMsgId(String.valueOf(time))
                    .build();

            SharedPreferences.Editor editor = AppUtils.getPreferences().edit();
            // The question's time is kept under "proactive_question_time". sendProactiveQuestion
            // later sends it with ProactiveChatTask.
            editor.putString("proactive_question_time", String.valueOf(time));
            editor.apply();

            ChatDatabase.INSTANCE.insertMessage(contentResolver, storedMessage);

            if (CameraState.isTriggerPending()) {
                // A pending trigger takes the first department and connects straight away.
                // Otherwise the trigger is reset and the form opener is sent.
                CameraState.setTriggerPending(false);

                Agent agent = DepartmentUtils.filterDepartments(false, null).get(0);
                chat.setDeptId(agent.getId());
                chat.setDeptName(agent.getName());
                ChatDatabase.INSTANCE.saveChat(contentResolver, chat);
                connectProactiveChat(chat);

            } else {
                ChatUtils.resetTrigger();
                submitChatRequest(false);
            }
            return;
        }

        // A non-triggered chat in status 7 becomes status 1 with the text as its question, and is
        // then started through openChat.
        chat.setDraft("");
        chat.setStatus(1);
        chat.setQuestion(text);
        startChat(chat, ChatUtils.getChatMode());
    }

    private void startRetryTimer(long time, int seconds) {

        // Starts the queue countdown for what remains of seconds since time, or a full 60 seconds
        // when nothing remains. For example, 120 seconds from a start 30 seconds ago gives 90,000
        // ms. The old timer is cancelled either way.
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

    private void onMessageSubmit(final String text) {
        // Handles the form-flow and input-check cases that handleSendMessage passes here, and also
        // runs as a full router of its own. It branches on status: 2 validates and sends, 7 and 6
        // delegate, 1 and 5 store a reply, 4 and 3 reopen, and no chat starts a new one.
        draftText = "";

        ContentResolver contentResolver = getActivity().getContentResolver();
        ChatDatabase database = ChatDatabase.INSTANCE;

        if (chat != null) {
            if (chat.getStatus() == 2) {

                boolean validation = true;
                String errorMessage = null;

                // With the input check on and the text flagged, the visitor picks between the
                // formatted text and the raw text. Either button clears the composer and sends,
                // and the validation below is skipped.
                if (ChatUtils.isInputCheckEnabled() && ChatUtils.needsConfirmation(text)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(StringRes.confirmInputMessage);
                    builder.setPositiveButton(StringRes.confirmInputPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            viewHolder.getMessageInput().setText("");
                            sendTextMessage(ChatUtils.formatInput(text));
                        }
                    });
                    builder.setNegativeButton(StringRes.confirmInputNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewHolder.getMessageInput().setText("");
                            sendTextMessage(text);
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                    .setTextColor(ColorUtils.getAccentColor(getActivity()));
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(ColorUtils.getAccentColor(getActivity()));
                        }
                    });
                    alertDialog.show();

                    return;
                }

                // The last row, when it comes from a bot, may carry a validator on its display
                // card. Text that fails it shows the validator's error as a toast and is not sent.
                StoredMessage storedMessage = ChatUtils.getLastMessage(chat.getChatId());

                if (storedMessage != null && storedMessage.isBot()) {
                    ChatMessage2 messageMeta = storedMessage.getMsgMeta();

                    if (messageMeta != null) {
                        ChatMessage2.DisplayCard displayCard = messageMeta.getDisplayCard();
                        if (displayCard != null) {
                            ChatMessage2.InputValidator validator = displayCard.getValidate();
                            if (validator != null) {
                                validation = validator.isValid(text);
                                errorMessage = validator.getError();
                            }
                        }
                    }
                }

                // Valid text clears and saves the draft, empties the composer and sends the text
                // as a live message.
                if (validation) {
                    chat.setDraft("");
                    database.saveChat(contentResolver, chat);
                    viewHolder.getMessageInput().setText("");
                    sendTextMessage(text);
                    return;
                }

                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            } else if (chat.getStatus() == 7) {
                // Status 7 delegates to sendMessage, status 6 to sendQueuedMessage. Both then
                // reach the redraw at the end of this method.
                viewHolder.getMessageInput().setText("");
                sendMessage(text);
            } else if (chat.getStatus() == 6) {
                viewHolder.getMessageInput().setText("");

                sendQueuedMessage(text);
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {

                // Without the form flow, the reply is a type 2 visitor row. It is sent at once
                // when connected and under a real chat id; otherwise it goes through the consent
                // gate, which stores it.
                if (!ChatUtils.isFormFlowEnabled()) {
                    chat.setDraft("");
                    chat.setQuestion(text);
                    database.saveChat(contentResolver, chat);
                    viewHolder.getMessageInput().setText("");
                    long time = Clock.now();
                    StoredMessage storedMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 2, ChatUtils.getSenderId(), time, time, ChatContract.MessageStatus.NOTSENT.getValue())
                            .withText(text)
                            .withMsgId("" + time)
                            .withDname(ChatUtils.getVisitorName())
                            .build();

                    if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                        database.insertMessage(contentResolver, storedMessage);
                        updateChatView();
                        new SendMessageTask(chat.getChatId(), storedMessage, null, chat.getVisitorId()).start();

                        return;
                    }

                    runAfterConsent(chat, storedMessage, false, true);

                    return;
                }

                // With the form flow on, the last row supplies a validator whether or not it came
                // from a bot.
                StoredMessage storedMessage = ChatUtils.getLastMessage(chat.getChatId());
                boolean validation = true;
                String errorMessage = null;

                if (storedMessage != null) {
                    ChatMessage2 messageMeta = storedMessage.getMsgMeta();

                    if (messageMeta != null) {
                        ChatMessage2.DisplayCard displayCard = messageMeta.getDisplayCard();
                        if (displayCard != null) {
                            ChatMessage2.InputValidator validator = displayCard.getValidate();
                            if (validator != null) {
                                validation = validator.isValid(text);
                                errorMessage = validator.getError();
                            }
                        }
                    }
                }

                if (validation) {

                    chat.setDraft("");
                    database.saveChat(contentResolver, chat);
                    viewHolder.getMessageInput().setText("");
                    long time = Clock.now();
                    StoredMessage reply = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 2, ChatUtils.getSenderId(), time, time, ChatContract.MessageStatus.NOTSENT.getValue())
                            .withText(text)
                            .withMsgId("" + time)
                            .withDname(ChatUtils.getVisitorName())
                            .build();

                    database.insertMessage(contentResolver, reply);

                    // When the active message form asks for a visitor field, the answer also
                    // updates the visitor's name, email or phone, matched case-insensitively.
                    ChatMessage messageForm = CameraState.getMessageForm();
                    if (ChatUtils.hasMessageForm(messageForm) && messageForm.getMessageMeta().getFieldName() != null) {
                        String fieldName = messageForm.getMessageMeta().getFieldName();
                        if (fieldName.equalsIgnoreCase("visitor_name")) {
                            ChatSdk.VisitorInfo.setName(text);
                        } else if (fieldName.equalsIgnoreCase("visitor_email")) {
                            ChatSdk.VisitorInfo.setEmail(text);
                        } else if (fieldName.equalsIgnoreCase("visitor_phone")) {
                            ChatSdk.VisitorInfo.setPhone(text);
                        }
                    }

                    updateChatView();
                    String chatHistory = ChatUtils.getChatHistory();

                    // The reply goes out through SendThread together with the chat history,
                    // reporting back to this fragment.
                    SendThread sendThread = new SendThread(chat, chatHistory, text);
                    sendThread.setListener(this);

                    sendThread.start();
                    return;
                }

                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                // Reopening clears the draft and the attender details, writes a REOPEN info row
                // and stores the text as a new visitor row. It then sets status 1, saves,
                // broadcasts a refresh and sends the text.
                actionBar.setTitle(StringRes.chatTitle);
                chat.setDraft("");
                chat.setDeptName("");
                chat.setAttender("");
                chat.setAttenderEmail("");
                chat.setAttenderId("");
                viewHolder.getMessageInput().setText("");

                ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();

                Hashtable<String, Object> map = new Hashtable<String, Object>();
                map.put("mode", "REOPEN");
                // The REOPEN row has type 5, an empty sender, a create time of 0 and DELIVERED
                // status. It is written with updateMessage, not insertMessage.
                StoredMessageBuilder reopenMessageBuilder = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 5, "", Clock.now(), 0L, ChatContract.MessageStatus.DELIVERED.getValue());
                reopenMessageBuilder.withMeta(new MessageDetails(map));

                if (map.containsKey("msg")) {
                    reopenMessageBuilder.withText(ChatUtils.getMessageText(map.get("msg")));
                }

                database.updateMessage(cr, reopenMessageBuilder.build());

                long messageTime = Clock.now();
                StoredMessage visitorMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), messageTime, messageTime, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(text)
                        .withDname(ChatUtils.getVisitorName())
                        .withMsgId(String.valueOf(messageTime))
                        .build();

                database.insertMessage(contentResolver, visitorMessage);

                chat.setLmTime(Clock.now());
                chat.setStatus(1);

                database.saveChat(cr, chat);

                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());

                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                // The rating summary row written by submitRating under "feedback_message_id" is
                // deleted, so the reopened chat no longer shows the old rating.
                database.delete(contentResolver, ChatContract.MessagesTable.CONTENT_URI, "MSGID=? AND CHATID=?", new String[]{"feedback_message_id", chat.getChatId()});
                // reopenChat sends the visitor row only while it is still the chat's latest row
                // with this id.
                reopenChat(chat.getChatId(), text, String.valueOf(messageTime));
                return;
            } else {
                return;
            }
        } else {
            // With no chat, a placeholder chat is created and started from the text.
            startNewChat(text);
        }

        // Only the status 7, status 6 and no-chat paths reach this redraw; every other path
        // returns earlier.
        updateChatView();
        updateInputState();
    }
    /**
     * The chat expiry countdown from startCountdown. It is cancelled by end events,
     * "EndWaitingTimer" and onPause.
     */
    private CountdownTimer chatTimer;

    /**
     * Refreshes the input state when a message is received.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Posted by isAwaitingReply, delayed until a pending bot message's three-minute hold
            // runs out, so the composer unlocks without a new event.
            updateInputState();
        }
    }

    private void updateComposerActions() {
        // Redraws the send and attach buttons without forcing the send button off.
        updateSendButton(false);
        updateAttachButton();
    }

    /**
     * Starts a chat that the visitor opened by typing into a triggered chat: the department
     * choice, consent and the add-visit request run as for a new chat.
     */
    private void startChat(ChatSession session, int mode) {
        // The mode argument is not read; the chat's stored question is sent through openChat, with
        // no responded values.
        openChat(session, session.getQuestion(), null);
    }

    // Starts the chat whose rows were just moved under chatId: its last message goes out with the
    // add-visit request.
    private void startChatWithId(String chatId) {
        chat = ChatUtils.getChat(chatId);
        runAfterConsent(chat, ChatUtils.getLastMessage(chatId), false, false);
    }

    // A triggered chat with the form flow on starts with the form's opening messages.
    private void startBotConversation() {
        submitChatRequest(false);
    }

    // Sends the question just stored for the triggered chat once consent allows it.
    private void connectProactiveChat(ChatSession session) {
        runAfterConsent(session, ChatUtils.getLastMessage(session.getChatId()), false, false);
    }

    /**
     * Reopens an ended chat by sending the visitor's new message, stored under msgId, to its
     * conversation.
     */
    private void reopenChat(String chatId, String text, String msgId) {
        // The message is sent only while it is still the chat's latest row with the given id. If
        // another row arrived in between, nothing is sent.
        StoredMessage message = ChatUtils.getLastMessage(chatId);
        if (message != null && msgId.equals(message.getMsgId())) {
            new SendMessageTask(chatId, message, null, chat.getVisitorId()).start();
        }
    }

    private void openCamera() {
        // With CAMERA granted the camera opens at once. Otherwise request 302 is used, and its
        // result launches the camera from onRequestPermissionsResult or onActivityResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            requestCameraPermission();
        }
    }

    // The send button records audio only while it shows the microphone.
    private boolean isAudioRecordingEnabled() {
        // Both checks also require network and an enabled composer through isInputEnabled.
        return isMicrophoneMode() && isSendAllowed();
    }

    // Leaving the screen keeps the typed draft and stops a recording in progress.
    private void cleanUp() {
        saveDraft();
        if (recordingTimerHandler != null) {
            stopVoiceRecording();
        }
    }

    // While the push connection is being set up the status banner says so.
    private void showConnecting(boolean connecting) {
        if (connecting) {
            viewHolder.getStatusBanner().setVisibility(View.VISIBLE);
            viewHolder.getStatusBanner().setText(StringRes.not_connected);
        } else {
            updateStatusBanner();
        }
    }

    // Back online: the composer follows the connection again.
    private void onReconnected() {
        fetchVisitorForm();
        updateInputState();
    }

    // A new chat loads the visitor form (its questions, into CameraState); the fetcher starts only
    // once the connection has registered the visitor (session id).
    private void fetchVisitorForm() {
        if (chat == null) {
            VisitorFormFetcher formFetcher = new VisitorFormFetcher(ChatUtils.getAvuid(), ChatUtils.getLsid());
            formFetcher.setFormListener(() -> {
                if (isAdded()) updateInputState();
                // A question about the visitor arrives filled with what the host already gave
                if (isAdded() && ChatUtils.hasMessageForm(CameraState.getMessageForm())) prefillVisitorField(CameraState.getMessageForm());
            });
            formFetcher.startFetch();
        }
    }

    private void refreshConnectionStatus() {
        // "Not connected" shows only when the network is up but the connection is not. With no
        // network the normal banner shows, and the offline row comes from updateChatView.
        boolean connected = PexConnection.getState() == PexConnection.ConnectionState.CONNECTED;
        showConnecting(AppUtils.isNetworkAvailable() && !connected);
        if (connected) {
            onReconnected();
        }
        updateChatView();
    }

    // The retry mark on a failed row opens the same options sheet as a long press.
    @Override
    public void onRetry(StoredMessage message, int position) {
        showMessageOptions(message);
    }

    // A failed download redraws the rows, so the file offers its download action again.
    @Override
    public void onDownloadFailure() {
        updateChatView();
    }

    // The form question asked in a new chat (startNewChat), until its card is answered.
    private ChatMessage askedForm;

    // The answer to that question: kept as the visitor's detail under the question's field, as
    // onMessageSubmit keeps form answers, then the chat goes to the server with its first message.
    private void answerAskedForm(String text) {
        // The field is cleared first, so a second card answer takes the normal path in onSubmit.
        String field = askedForm.getMessageMeta().getFieldName();
        askedForm = null;
        if ("visitor_name".equalsIgnoreCase(field)) {
            ChatSdk.VisitorInfo.setName(text);
        } else if ("visitor_email".equalsIgnoreCase(field)) {
            ChatSdk.VisitorInfo.setEmail(text);
        } else if ("visitor_phone".equalsIgnoreCase(field)) {
            ChatSdk.VisitorInfo.setPhone(text);
        }
        // The answered card no longer holds the composer back (isAwaitingReply).
        StoredMessage card = ChatUtils.getLastMessage(chat.getChatId());
        if (card != null && card.getMsgMeta() != null && card.getMsgMeta().getInputCard() != null) {
            // The answer is stored on the card as a table with "value", so isAwaitingReply no
            // longer counts it as unanswered.
            Hashtable answer = new Hashtable();
            answer.put("value", text);
            card.setRespondedValue(answer);
            ChatDatabase.INSTANCE.updateMessage(getActivity().getContentResolver(), card);
        }
        // The chat's stored form message then goes out through the consent gate.
        runAfterConsent(chat, ChatUtils.getFormMessage(chat.getConvId()), false, false);
    }

    // Answers from the bot cards go the way a form answer goes; in an ended chat they rate it.
    @Override
    public void onSubmit(String message, Hashtable data) {
        // The asked-form path applies only while the chat is still the "temp_chid" placeholder.
        if (askedForm != null && chat != null && "temp_chid".equalsIgnoreCase(chat.getChatId())) {
            answerAskedForm(message);
            return;
        }
        // In status 4 with data, message is the feedback text and data's "value" is the rating;
        // all other answers go to sendCardAnswer.
        if (chat != null && chat.getStatus() == 4 && data != null) {
            submitRating(message, ChatUtils.asString(data.get("value")), chat.getChatId());
        } else {
            sendCardAnswer(message, data);
        }
    }

    // "Continue" on a dismissible card skips it.
    @Override
    public void onContinueChat() {
        sendSkipped();
    }

    // The chat-list row's callbacks, under the names this screen gives the same actions.
    @Override
    public void onAudioClick() {
        requestChatTranscript();
    }

    @Override
    public void onDelete() {
        startQueueTimer();
    }

    @Override
    public void onTimerTick(long millis) {
        showElapsedTime(millis);
    }

    @Override
    public void onTimerFinish(long millis) {
        formatDurationLabel(millis);
    }

    /**
     * Every three seconds, sends the typed text to the server when it has changed.
     */
    private class DraftHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // With no chat, the loop keeps polling every three seconds without sending anything.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000L);
                return;
            }
            String text = viewHolder.getInputText().getText().toString().trim();
            // The comparison ignores case, so a change only in letter case is not sent as typing.
            if (!draftText.equalsIgnoreCase(text)) {
                new TypingNotifier(chat.getVisitorId(), text, ChatUtils.getVisitorId(), chat.getChatId()).send();
                draftText = text;
            }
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
        // One router with onMessageSubmit, which alone holds the form flow (the last bot message's
        // validator, the visitor's details, SendThread) and the input check: a chat they apply to
        // is sent there, the rest (a first message opens the chat) goes on here.
        if (chat != null && ((chat.getStatus() == 1 || chat.getStatus() == 5) && ChatUtils.isFormFlowEnabled()
                || chat.getStatus() == 2 && ChatUtils.isInputCheckEnabled() && ChatUtils.needsConfirmation(message))) {
            // onMessageSubmit finishes these cases, so nothing below runs for them.
            onMessageSubmit(message);
            return;
        }
        // The last sent typing text is cleared, so the next keystroke can start the draft loop
        // again.
        draftText = "";

        ContentResolver cr = getActivity().getContentResolver();

        // A first message creates a placeholder chat. It is stored now unless terms consent is
        // required, in which case it only sits in the field until consent is given.
        if (chat == null) {
            String tempChatId = UUID.randomUUID().toString();
            ChatSession newChat = new ChatSession(tempChatId, "temp_chid", null, Clock.now(), 1);
            newChat.setQuestion(message);
            newChat.setLmTime(Clock.now());
            if (!ChatUtils.isTermsConsentRequired()) {
                ChatDatabase.INSTANCE.saveChat(cr, newChat);
            } else {
                chat = newChat;
            }

            // openChat picks a department and sends the message.
            openChat(newChat, message, null);
        } else if(chat.getStatus()==2){
            // When conversion applies, the visitor chooses between the converted text and the
            // original. Either choice clears the composer and sends.
            if (ChatUtils.isMessageConversionEnabled() && ChatUtils.canConvertMessage(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(StringRes.sendConfirmMessage);

                builder.setPositiveButton(StringRes.sendConfirmAccept, (dialog, which) -> {
                    viewHolder.getInputText().setText("");
                    sendTextMessage(ChatUtils.convertMessage(message));
                });

                builder.setNegativeButton(StringRes.sendConfirmDecline, (dialog, which) -> {
                    viewHolder.getInputText().setText("");
                    sendTextMessage(message);
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(dialog -> {
                    Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negative.setTextColor(ColorUtils.getAccentColor(getActivity()));

                    Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setTextColor(ColorUtils.getAccentColor(getActivity()));
                });
                alertDialog.show();
                return;
            } else {
                // Otherwise a bot's last row may validate the text, with the validator's error
                // shown as a toast on failure.
                boolean isValid = true;
                String errorMessage = null;
                StoredMessage msg = ChatUtils.getLastMessage(chat.getChatId());
                if (msg != null && msg.isBot()) {
                    ChatMessage2 cm = msg.getMsgMeta();
                    if (cm != null) {
                        ChatMessage2.DisplayCard dc = cm.getDisplayCard();
                        if (dc != null) {
                            ChatMessage2.InputValidator validator = dc.getValidate();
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
                    sendTextMessage(message);
                    return;
                } else {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else if(chat.getStatus()==7) {
            // Statuses 7 and 6 delegate and then reach the redraw at the end of this method.
            viewHolder.getInputText().setText("");
            sendMessage(message);
        } else if(chat.getStatus()==6) {
            viewHolder.getInputText().setText("");
            sendQueuedMessage(message);
        } else if(chat.getStatus()==1 || chat.getStatus()==5) {
            // Status 1 and 5 build a type 1 visitor row. It goes through the consent gate, which
            // stores it, when offline or under a placeholder id; otherwise it is stored and sent
            // at once.
            chat.setDraft("");
            // With terms consent required, the chat is not saved here; saveConsent saves it once
            // Agree is pressed.
            if(!ChatUtils.isTermsConsentRequired()) ChatDatabase.INSTANCE.saveChat(cr, chat);

            long msgId = Clock.now();

            StoredMessage storedMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withMsgId(msgId + "")
                    .withDname(ChatUtils.getVisitorName())
                    .build();

            chat.setQuestion(storedMessage.getText());

            if(PexConnection.getState()!= PexConnection.ConnectionState.CONNECTED || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")){
                runAfterConsent(chat, storedMessage, false, true);
            } else {
                ChatDatabase.INSTANCE.insertMessage(cr, storedMessage);
                updateChatView();

                viewHolder.getInputText().setText("");
                new SendMessageTask(chat.getChatId(), storedMessage, null, chat.getVisitorId()).start();
            }
            return;
        } else if (chat.getStatus()==4 || chat.getStatus()==3) {
            // Like the reopen in onMessageSubmit, but the title shows the reopen subtitle, the
            // attender image key is also cleared and the keyboard is hidden.
            actionBar.setTitle(StringRes.reopenSubtitle);

            chat.setDraft("");
            chat.setAttender("");
            chat.setAttenderEmail("");
            chat.setAttenderId("");
            chat.setAttenderImgKey("");
            viewHolder.getInputText().setText("");

            ChatUtils.hideKeyboard(viewHolder.getInputText());

            ContentResolver cresolver = ChatSdk.getInstance().getApplication().getContentResolver();
            Hashtable<String, String> details = new Hashtable<>();
            details.put("mode", "REOPEN");

            StoredMessageBuilder msgBuilder = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 5, "", Clock.now(), 0L, ChatContract.MessageStatus.DELIVERED.getValue())
                    .withMeta(new MessageDetails(details));
            // The map holds only "mode", so the "msg" check adds no text here.
            if (details.containsKey("msg")) msgBuilder = msgBuilder.withText(ChatUtils.asString(details.get("msg")));

            ChatDatabase.INSTANCE.updateMessage(cresolver, msgBuilder.build());

            long msgId = Clock.now();

            ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withDname(ChatUtils.getVisitorName())
                    .withMsgId(msgId + "")
                    .build());

            chat.setLmTime(Clock.now());
            chat.setStatus(1);
            ChatDatabase.INSTANCE.saveChat(cresolver, chat);

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);

            // The rating summary row is removed so the reopened chat no longer shows it.
            ChatDatabase.INSTANCE.delete(cr, ChatContract.MessagesTable.CONTENT_URI, "MSGID=? AND CHATID=?", new String[]{"feedback_message_id", chat.getChatId()});

            reopenChat(chat.getChatId(), message, msgId+"");
            return;
        } else {
            return;
        }

        // Reached only by the no-chat, status 7 and status 6 paths.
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

        // A blocked chat or a full queue, with queueing on, shows the error dialog, whose OK
        // leaves the screen.
        if ((ChatUtils.isQueueEnabled() && (ChatUtils.isChatBlocked() || ChatUtils.isChatLimitReached()))) {
            showErrorAndExit();
            return;
        }

        ContentResolver cr = getActivity().getContentResolver();

        if (!ChatUtils.isQueueEnabled()) {
            // Without a queue, the chat goes to status 5 and openChat binds the placeholder chat,
            // since chatSession is null, to pick a department.
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(cr, chat);

            openChat(null, message, null);
        } else {

            if(CameraState.isDepartmentSelectionPending()) {
                // A pending department choice takes the first department from the filter run with
                // true, stores the row and sends the conversation's latest row through the consent
                // gate.
                CameraState.setDepartmentSelectionPending(false);

                Agent agent = DepartmentUtils.filterDepartments(true, null).get(0);
                chat.setDeptId(agent.getId());
                chat.setDeptName(agent.getName());

                chat.setQuestion(message);
                chat.setStatus(5);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                //prepare new message
                long msgId = Clock.now();

                StoredMessage tempMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getVisitorName())
                        .withMsgId(msgId + "")
                        .build();

                ChatDatabase.INSTANCE.insertMessage(cr, tempMessage);

                runAfterConsent(chat, ChatUtils.getLastMessageByConvId(chat.getConvId()), false, false);
            } else {
                // Otherwise the question is stored, the visitor row inserted and the form opener
                // sent with the chat's own department and attender.
                chat.setDraft("");
                chat.setStatus(5);
                chat.setQuestion(message);
                chat.setLastMsg(message);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                long msgId = Clock.now();
                ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getVisitorName())
                        .withMsgId(msgId + "")
                        .build());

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
        // Same gate as sendQueuedMessage: a blocked or full queue shows the error and nothing is
        // stored.
        if ((ChatUtils.isQueueEnabled() && (ChatUtils.isChatBlocked() || ChatUtils.isChatLimitReached()))) {
            showErrorAndExit();
            return;
        }

        ContentResolver cr = getActivity().getContentResolver();

        if (!ChatUtils.isQueueEnabled()) {
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(cr, chat);

            // The responded values ride along into openChat and on to sendNewMessage.
            openChat(null, message, respondedvals);
        } else {

            if(CameraState.isDepartmentSelectionPending()) {
                CameraState.setDepartmentSelectionPending(false);

                Agent agent = DepartmentUtils.filterDepartments(true, null).get(0);
                chat.setDeptId(agent.getId());
                chat.setDeptName(agent.getName());

                chat.setQuestion(message);
                chat.setStatus(5);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                //prepare new message
                long msgId = Clock.now();

                StoredMessage tempMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getVisitorName())
                        .withMsgId(msgId + "")
                        .withRespondedValue(respondedvals)
                        .build();

                ChatDatabase.INSTANCE.insertMessage(cr, tempMessage);

                // Unlike sendQueuedMessage, the row just built is passed to the consent gate
                // directly, instead of being read back by conversation id.
                runAfterConsent(chat, tempMessage, false, false);
            } else {
                chat.setDraft("");
                chat.setStatus(5);
                chat.setQuestion(message);
                chat.setLastMsg(message);
                ChatDatabase.INSTANCE.saveChat(cr, chat);

                long msgId = Clock.now();
                ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1, ChatUtils.getSenderId(), msgId, msgId, ChatContract.MessageStatus.NOTSENT.getValue())
                        .withText(message)
                        .withDname(ChatUtils.getVisitorName())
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
     * @param startTime      timestamp the remaining time is measured from
     * @param timeoutSeconds seconds the countdown runs from startTime
     */
    private void startCountdown(long startTime, long timeoutSeconds) {
        // The timeout goes through getChatTimeout in string form before the remaining seconds are
        // measured from startTime.
        long timelimit = ChatUtils.getChatTimeout(String.valueOf(timeoutSeconds));
        // The remaining time is measured from startTime against the timeout.
        int timeLimitSeconds = ChatUtils.getRemainingSeconds(startTime, timelimit);
        // A positive remainder replaces any running countdown with one of that many seconds. Zero
        // or less cancels the timer and runs ChatRemoveTask at once, when a chat is bound.
        if (timeLimitSeconds>0) {
            if (chatTimer != null) chatTimer.cancel();

            chatTimer = new CountdownTimer(timeLimitSeconds*1000, 1000L);
            chatTimer.setListener(ChatFragment.this);
            chatTimer.start();
        } else {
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
        // Reads "chid" and "convID" from the arguments.
        String chid = null;
        String convId = null;
        if(getArguments()!=null){
            chid = getArguments().getString("chid", null);
            convId = getArguments().getString("convID", null);
        }

        // A missing "chid" throws. onViewCreated catches this and runs handleBackPressed.
        if(chid==null)
            throw new Exception("Chat id is empty");

        // Without "convID", the conversation id comes from the stored chat, when there is one.
        if(convId==null) {
            chat = ChatUtils.getChat(chid);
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
        // The conversation id takes precedence over the chat id when finding the chat.
        if(convId != null) {
            chat = ChatUtils.getChatByConvId(convId);
        } else {
            chat = ChatUtils.getChat(chid);
        }

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        // The adapter starts from the chat's stored rows, or from none for a new chat. It shares
        // the layout manager's reverse flag and reports actions back to this fragment.
        messageAdapter = new ConversationAdapter(ChatUtils.getMessages(chat != null ? chat.getChatId() : null, chat != null ? chat.getConvId() : null), chat, layoutManager.getReverseLayout(), this);
        messageAdapter.setActionListener(this);

        viewHolder.getRecyclerView().setAdapter(messageAdapter);
        viewHolder.getRecyclerView().setLayoutManager(layoutManager);

        // The handlers are created here. The draft loop only starts once a message is posted to
        // draftHandler.
        draftHandler = new DraftHandler();
        recordingTimerHandler = new RecordingTimerHandler();
        inputRefreshHandler = new RefreshHandler();

        // The debug tag is dropped whenever debugging is off.
        if(!DebugFlags.enabled) DebugFlags.tag = null;

        // An image queued in CameraState is sent as soon as the list exists.
        sendPendingImage();

        if(viewHolder.getContainer()!=null){
            // The dark theme hides the background view and any other theme shows it.
            if(ColorUtils.getThemeName(viewHolder.getContainer().getContext()).equalsIgnoreCase("DARK")){
                viewHolder.getBackgroundView().setVisibility(View.GONE);
            } else {
                viewHolder.getBackgroundView().setVisibility(View.VISIBLE);
            }
        }

        if(chat!=null){
            // The loader hides for the "temp_chid" argument or when rows already exist. Otherwise
            // it stays until a transcript arrives, and the composer stays hidden meanwhile.
            if("temp_chid".equals(chid) || messageAdapter.getItemCount()!=0){
                viewHolder.getLoadingView().setVisibility(View.GONE);
                viewHolder.getInputLayout().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getLoadingView().setVisibility(View.VISIBLE);
                viewHolder.getInputLayout().setVisibility(View.GONE);
            }

            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                // For status 4 or 3, a fresh reversed manager is attached, and the transcript is
                // fetched only when no local rows exist.
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                viewHolder.getRecyclerView().setLayoutManager(layoutManager);

                if (messageAdapter.getItemCount() == 0) {
                    new VisitorTranscriptTask(chat.getConvId(), chat.getChatId(), chat.getVisitorId(), null, 0L, true, new ResultCallback() {
                        @Override
                        public void onResult(String chatId, int statusCode) {
                            // Whenever the callback reports this chat, the loading view is hidden;
                            // the failure toast shows for any status but 200. Both run on the UI
                            // thread, while the screen is still there.
                            Activity activity = getActivity();
                            if (chat.getChatId().equals(chatId) && activity != null) {
                                activity.runOnUiThread(() -> {
                                    viewHolder.getLoadingView().setVisibility(View.GONE);
                                    if (statusCode != 200)
                                        Toast.makeText(getContext(), getString(StringRes.transcriptLoadFailed), Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }).start();
                }
            } else {
                TranscriptCallback transcriptFetcher;
                // Statuses other than 1 and 5 fetch the transcript, unless shouldLoadChat says no.
                // Status 2 reconnects first when disconnected.
                if (chat.getStatus() != 1 && chat.getStatus() != 5) {
                    if (!ChatUtils.shouldLoadChat(chat.getChatId())) {
                        return;
                    }
                    if (chat.getStatus() == 2 && PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
                        Clock.reconnect();
                    }
                    transcriptFetcher = new TranscriptCallback(chat.getChatId(), chat.getConvId(), chat.getVisitorId(), null, 0L);
                } else {
                    // For status 1 or 5 with no visitor id, and a latest row that is unsent or
                    // failed, the chat is restarted here instead of fetched.
                    StoredMessage unsentMessage = ChatUtils.getLastMessageByConvId(chat.getConvId());
                    if (chat.getVisitorId() == null && unsentMessage != null && (unsentMessage.getStatus() == ChatContract.MessageStatus.NOTSENT.getValue() || unsentMessage.getStatus() == ChatContract.MessageStatus.FAILURE.getValue())) {

                        if(ChatUtils.isChatBlocked())
                            return;

                        // When the department is not ready and a queue timeout is set, the
                        // placeholder chat row and every row of the conversation move to a fresh
                        // random id before startChatWithId reads them.
                        if(!DepartmentUtils.getDepartmentById(chat.getDeptId()).isReady() && ChatUtils.getQueueTimeout()>0L){
                            String newChatId = UUID.randomUUID().toString();
                            ContentValues chatValues = new ContentValues();
                            ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                            chatValues.put("CHATID", newChatId);
                            chatValues.put("LASTMSG", unsentMessage.getText());
                            resolver.update(ChatContract.ChatsTable.CONTENT_URI, chatValues, "CHATID=?", new String[]{"temp_chid"});

                            ContentValues messageValues = new ContentValues();
                            messageValues.put("CHATID", newChatId);
                            resolver.update(ChatContract.MessagesTable.CONTENT_URI, messageValues, "CONVID=?", new String[]{convId});
                            startChatWithId(newChatId);
                            return;
                        }
                        // A placeholder chat restarts unless a pending chat exists, a chat is
                        // starting while the id is null, or no department is set. It saves the
                        // last text first.
                        if (chat.getChatId() == null || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) {
                            if (Clock.getPendingChat() != null || (CameraState.isChatStarting() && !"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) || chat.getDeptId() == null) {
                                return;
                            }

                            chat.setLastMsg(unsentMessage.getText());

                            ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                            ChatDatabase.INSTANCE.saveChat(cr, chat);

                            runAfterConsent(chat, unsentMessage, false, false);
                        } else {
                            // A chat with a real id sends the proactive question unless a
                            // proactive chat exists or one has been shown.
                            if (Clock.getProactiveChat() == null && !CameraState.isProactiveShown()) {
                                sendProactiveQuestion(chat);
                            }
                        }
                        return;
                    }

                    // A "question" argument is sent as a new row through the consent gate, which
                    // stores it.
                    if(getArguments().getString("question")!=null){
                        StoredMessage tempMessage = createMessage(chat, Clock.now());
                        runAfterConsent(chat, tempMessage, false, true);
                        return;
                    }
                    transcriptFetcher = new TranscriptCallback(chat.getChatId(), chat.getConvId(), chat.getVisitorId(), null, 0L);
                }
                transcriptFetcher.fetchTranscript();
            }
        } else { // new chat
            // A new chat shows the composer straight away.
            viewHolder.getLoadingView().setVisibility(View.GONE);
            viewHolder.getInputLayout().setVisibility(View.VISIBLE);
            final String question = getArguments().getString("question", null);
            // The "question" argument wins over the visitor's preset question. Either one is put
            // in the composer with the cursor at the end.
            String text = question!=null?question:ChatSdk.VisitorInfo.getQuestion();
            if(text!=null){
                restoreText(viewHolder.getInputText(), text);
            }
            // Consent is stored as given for every new chat screen, so the dialogs keyed on
            // "chat_gdpr_consent" in showConsentDialog and sendNewMessage do not appear for chats
            // started here.
            saveConsent();

            if (chat == null || chat.getStatus() != 2 && chat.getStatus() != 7) {
                // Department status is fetched when fetching is enabled, departments are shown and
                // their status is not loaded yet.
                if(CameraState.isDepartmentFetchEnabled() && !ChatUtils.isDepartmentHidden() && !ChatUtils.isDepartmentStatusLoaded())
                    new DepartmentStatusFetcher(ChatUtils.getAppId()).start();
            }
            fetchVisitorForm();


            FormRequest formRequest = CameraState.getFormRequest();
            ChatMessage messageForm = CameraState.getMessageForm();

            // false while a form or message is still waiting to be answered
            boolean noPendingForm = !((messageForm != null || formRequest != null) && !ChatUtils.isMessageAnswered(messageForm) && !ChatUtils.isFormCompleted(formRequest));

            // A "question" argument starts the chat at once, after terms consent when required.
            // With queueing on and a form waiting it goes through startNewChat, otherwise through
            // handleSendMessage.
            if (getArguments().getString("question", null) != null) {
                if (ChatUtils.isTermsConsentRequired()) {
                    showTermsDialog(text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveConsent();
                            if (ChatUtils.isQueueEnabled() && !noPendingForm) {
                                startNewChat(text);
                            } else
                                handleSendMessage(text);
                        }
                    });
                } else {
                    if (ChatUtils.isQueueEnabled() && !noPendingForm) {
                        startNewChat(text);
                    } else
                        handleSendMessage(text);
                }
            }
        }
    }

    private boolean isInputEmpty() {
        // False without a view holder, so microphone mode needs the view to exist.
        return viewHolder != null && viewHolder.getInputText().getText().toString().trim().length() == 0;
    }
    private int mode = 0;
    private boolean actionPending = false;
    /**
     * The conversation startChat last started a visit for. A second call for the same conversation
     * starts no further visit.
     */
    private String lastConversationId = null;

    private void updateChatView() {
        // Rereads the chat's rows into the adapter, then updates the handoff card, the offline row
        // and the queue wait row, and asks for the options menu to be rebuilt.
        if (messageAdapter != null) {
            if (chat != null) {
                messageAdapter.updateCursor(ChatUtils.getMessages(chat.getChatId(), chat.getConvId()), chat,
                        layoutManager.getReverseLayout());
            } else {
                messageAdapter.updateCursor(null, null, layoutManager.getReverseLayout());
            }
            // The empty view is hidden once rows exist. Nothing here shows it again.
            if (messageAdapter.getItemCount() > 0) {
                viewHolder.getEmptyView().setVisibility(View.GONE);
                viewHolder.getMessagesContainer().setVisibility(View.VISIBLE);
            }
        }
        boolean showHandoffCard = false;
        String handoffTitle = null, handoffConnectingText = null;
        // A handoff card shows for status 2 with a bot attender, when the latest bot row asks for
        // a handoff and CameraState does not mark the chat active. The config's non-empty text and
        // ack replace the card's title and message.
        if (chat != null && chat.getStatus() == 2 && chat.isBotAttender()) {
            StoredMessage storedMessage = ChatUtils.getLastBotMessage(chat.getChatId());
            if (storedMessage != null && storedMessage.isBot()) {
                if (!CameraState.isActiveFor(chat.getChatId())) {
                    ChatMessage2 chatMessage2 = storedMessage.getMsgMeta();
                    if (chatMessage2 != null) {
                        if (chatMessage2.isHandOff()) {
                            ChatMessage2.HandoffConfig config = chatMessage2.getHandoffConfig();
                            if (config != null) {
                                handoffTitle = config.getText();
                                handoffConnectingText = config.getAck();
                            }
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
                public void onClick(View v) {
                    // The handoff request is sent only when connected. Otherwise a tap does
                    // nothing and the card stays.
                    if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
                        new ChatRequest(chat.getVisitorId(), chat.getDeptId(), chat.getChatId()).send();
                        viewHolder.getHandoffCard().setVisibility(View.GONE);
                    }
                }
            });
        } else {
            viewHolder.getHandoffCard().setVisibility(View.GONE);
        }
        // For status 1 or 5 with the queue shown, the row shows the queue position in two digits,
        // so position 3 shows "03".
        if (chat != null && chat.isShowQueue()
                && (chat.getStatus() == 1 || chat.getStatus() == 5)) {
            viewHolder.getWaitTimerLayout().setVisibility(View.VISIBLE);
            DecimalFormat formatter = new DecimalFormat("00");
            String seconds = formatter.format(ChatUtils.asInt(Integer.valueOf(chat.getQueuePosition())));
            viewHolder.getWaitTimerText().setText(seconds);
            // The countdown runs for position times average response time, in seconds, from the
            // queue start. For example, position 3 and 40 seconds give 120 seconds. A missing
            // value hides the row and cancels it.
            if (chat.getQueueStartTime() > 0 && chat.getAverageResponseTime() > 0 && chat.getQueuePosition() > 0) {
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
        // The menu is rebuilt so onCreateOptionsMenu checks the end-chat and email items against
        // the current status.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    private void resetInput() {
        // Clears the recording start time, tick count and duration label after a take ends or is
        // dropped.
        recordingStartTime = 0;
        elapsedTicks = 0;
        viewHolder.getRecordDurationText().setText("");
    }

    private void resetSendAnimation() {
        // Restores the composer after recording: the send button, the slide-to-cancel position and
        // alpha, the recording row and the record button's scale, using zero-length animations.
        updateSendButton(false);
        viewHolder.getSlideToCancelView().setX(0);
        viewHolder.getSlideToCancelView().setAlpha(1);
        viewHolder.getRecordingLayout().setVisibility(View.GONE);
        viewHolder.getInputLayout().setVisibility(View.VISIBLE);
        viewHolder.getRecordButtonBackground().animate().scaleX(1f).setDuration(0).start();
        viewHolder.getRecordButtonBackground().animate().scaleY(1f).setDuration(0).start();
    }

    private void acceptConsent(ChatSession chat) {
        // Stores consent, then sends the proactive question for the given chat.
        saveConsent();
        sendProactiveQuestion(chat);
    }

    private void saveDraft() {
        // Stores the composer text as the draft, except for status 4 and local-only mode. Nothing
        // is written when both the text and the old draft are blank.
        if (chat != null && chat.getStatus() != 4 && !ChatUtils.isLocalOnly()) {
            String message = viewHolder.getMessageInput().getText().toString();
            // Blank text clears a draft kept before.
            if (message.trim().length() > 0 || !TextUtils.isEmpty(chat.getDraft())) {
                chat.setDraft(message.trim().length() > 0 ? message : "");
                if (getContext() != null) {
                    ChatDatabase.INSTANCE.saveChat(getContext().getContentResolver(), chat);
                }
            }
        }
    }

    private void sendTextMessage(String message) {
        // Plain text carries no card data.
        sendMessageWithData(message, null);
    }

    private void sendMessageWithData(String message, Hashtable dataMap) {
        // Without text or a connection it does nothing, and no row is stored.
        if (message == null || PexConnection.getState() != PexConnection.ConnectionState.CONNECTED)
            return;
        if (viewHolder.getMessageList() != null)
            viewHolder.getMessageList().scrollToPosition(0);
        long time = Clock.now();
        ChatMessage2 chatMessage = null;
        int type = 2;
        try {
            // Card data copies "type" and parses "value" from JSON into "card_data", and the
            // resulting meta picks the row type through getViewType, starting from 2. A failure is
            // logged, and the row keeps type 2.
            if (dataMap != null) {
                Hashtable cardMessage = new Hashtable();
                Hashtable cardData = new Hashtable();
                if (dataMap.containsKey("type")) {
                    cardData.put("type", dataMap.get("type"));
                }
                if (dataMap.containsKey("value")) {
                    cardData.put("value",
                            JsonParser.parse(ChatUtils.asString(dataMap.get("value"))));
                }
                cardMessage.put("card_data", cardData);
                chatMessage = new ChatMessage2(cardMessage);
                type = chatMessage.getViewType(type);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        StoredMessageBuilder builder = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), type,
                ChatUtils.getSenderId(), time, time, ChatContract.MessageStatus.NOTSENT.getValue());
        StoredMessage storedMessage = builder.withText(message)
                .withMsgId(String.valueOf(time))
                .withDname(ChatUtils.getVisitorName())
                .build();
        if (chatMessage != null) {
            storedMessage.setMsgMeta(chatMessage);
        }
        // The last message and its time are set on the in-memory chat only; the chat is not saved
        // here.
        chat.setLastMsg(message);
        chat.setLmTime(time);
        ContentResolver cr = getActivity().getContentResolver();
        ChatDatabase.INSTANCE.insertMessage(cr, storedMessage);
        // The connection is checked again just before the send task starts.
        if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED)
            new SendMessageTask(chat.getChatId(), storedMessage, dataMap, chat.getVisitorId()).start();
    }

    private void updateAttachButton() {
        // Without chat availability the button collapses to zero width. Otherwise it is 50 dp wide
        // and clickable only while the composer is enabled.
        if (isChatAvailable()) {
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
        // Stores consent as true and saves the bound chat, if any.
        SharedPreferences prefs = AppUtils.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("chat_gdpr_consent", true);
        editor.apply();
        if (chat != null) {
            ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
        }
    }

    private void restoreText(EditText edittext, String text) {
        // The cursor moves to the end of the restored text.
        edittext.setText(text);
        edittext.setSelection(edittext.length());
    }

    private void updateSendButton(boolean forceDisable) {
        // The icon is chosen first: the microphone when the input is empty and sending is allowed,
        // otherwise the send arrow. The microphone is tinted only when a context exists.
        if (isMicrophoneMode()) {
            viewHolder.getSendIcon().setImageResource(DrawableIds.icMic);
            if (getContext() != null) {
                viewHolder.getSendIcon().getDrawable().setColorFilter(
                        ColorUtils.getColor(getContext(), AttrIds.sendIconColor),
                        PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            viewHolder.getSendIcon().setImageResource(DrawableIds.icSend);
        }
        // In microphone mode (empty input), the icon is a microphone and the button takes touches so it can be
        // held. Otherwise it takes plain clicks. forceDisable overrides both and disables the
        // button.
        if (isMicrophoneMode() && isSendAllowed() && !forceDisable) {
            viewHolder.getSendButton().setOnTouchListener(this);
            ChatUtils.applyRipple(viewHolder.getSendButton());
            viewHolder.getSendIcon().setAlpha(0.6f);
        } else if (isSendEnabled() && !forceDisable) {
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
        // The composer is cleared and the typing state reset before anything is sent.
        viewHolder.getMessageInput().setText("");
        ChatUtils.resetTypingStatus();
        // With saveMessage set, the row is stored here and shown; callers that stored it already
        // pass false.
        if (saveMessage) {
            ContentResolver cr = getActivity().getContentResolver();
            ChatDatabase.INSTANCE.insertMessage(cr, message);
            updateChatView();
        }
        // the visit is started only once per conversation
        if (!Objects.equals(lastConversationId, chat.getConvId()) && session.getDeptId() != null) {
            AddVisitCallback visitCallback = new AddVisitCallback(session, message, chat.getStatus() == 5, autoStart);
            // When connected, the add-visit request runs now. Otherwise a connection is started
            // and the request queued behind it.
            if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
                visitCallback.execute();
            } else {
                Clock.connect();
                Clock.enqueue(visitCallback);
            }
            // The conversation is recorded only after a request has started or been queued.
            lastConversationId = chat.getConvId();
        }
    }

    private boolean isAwaitingReply() {
        // Judges from the first row of the chat's cursor whether the composer must wait. Non-bot
        // chats wait on hide_input, an unanswered input card or an unanswered
        // "wait_for_user_input" action. Bot chats ignore type 5 and add two more cases below.
        boolean awaitingReply = false;
        if (chat != null && layoutManager != null) {
            Cursor cursor = ChatUtils.getMessages(chat.getChatId(), chat.getConvId());
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    StoredMessage storedMessage = new StoredMessage(cursor);
                    if (!chat.isBotAttender()) {
                        awaitingReply = false;
                        if ((storedMessage.getMsgMeta() != null && storedMessage.getMsgMeta().isHideInput())) {
                            awaitingReply = true;
                        } else if ((storedMessage.getMsgMeta() != null
                                && storedMessage.getMsgMeta().getInputCard() != null && storedMessage.getRespondedValue() == null)) {
                            awaitingReply = true;
                        } else if (storedMessage.getMsgMeta() != null
                                && storedMessage.getMsgMeta().getAction() != null
                                && storedMessage.getMsgMeta().getAction().equalsIgnoreCase("wait_for_user_input")
                                && storedMessage.getRespondedValue() == null) {
                            awaitingReply = true;
                        }
                    } else {
                        awaitingReply = false;
                        // For bot chats, a type 5 row never waits.
                        if (storedMessage.getType() == 5)
                            awaitingReply = false;
                        else {
                            // A row that forbids typing and has no answer waits.
                            if (storedMessage.getMsgMeta() != null && !storedMessage.getMsgMeta().isAllowTyping() && storedMessage.getRespondedValue() == null) {
                                awaitingReply = true;
                            } else {
                                if (storedMessage.getMsgMeta() != null) {
                                    String chatMode = storedMessage.getMeta() != null ? storedMessage.getMeta().getMode() : null;
                                    if (chatMode != null && chatMode.equalsIgnoreCase("pending")) {
                                        // a pending message keeps the input blocked for up to three minutes
                                        long age = (Clock.now() - storedMessage.getSendTime());
                                        // For example, a pending row sent 60 seconds ago blocks
                                        // input and arms a refresh in 120,000 ms. One sent 200
                                        // seconds ago no longer blocks.
                                        if (age < 180000L) {
                                            awaitingReply = true;
                                            inputRefreshHandler.removeMessages(0);
                                            inputRefreshHandler.sendEmptyMessageDelayed(0, 180000L - age);
                                        } else {
                                            awaitingReply = false;
                                        }
                                    } else if (storedMessage.getMsgMeta().getInputCard() != null && storedMessage.getRespondedValue() == null) {
                                        awaitingReply = true;
                                    }
                                }
                            }
                            // hide_input and an unanswered wait action override the pending check
                            // above and block.
                            if ((storedMessage.getMsgMeta() != null && storedMessage.getMsgMeta().isHideInput())) {
                                awaitingReply = true;
                            } else if ((storedMessage.getMsgMeta() != null
                                    && storedMessage.getMsgMeta().getAction() != null
                                    && storedMessage.getMsgMeta().getAction().equalsIgnoreCase("wait_for_user_input")
                                    && storedMessage.getRespondedValue() == null)) {
                                awaitingReply = true;
                            }
                        }
                    }
                }
                // The cursor is closed whether or not it held a row.
                cursor.close();
            }
        }
        // Statuses 4 and 3 never wait, whatever the first row says.
        if (awaitingReply
                && (chat == null || !(chat.getStatus() == 4 || chat.getStatus() == 3))) {
            return true;
        }
        return false;
    }

    private void showTermsDialog(final String draft, DialogInterface.OnClickListener action) {
        // Shows the terms with an optional policy link. Decline or cancel restores draft in the
        // composer, and Agree runs action.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.dialogMessage, null);
        builder.setView(dialogView);
        builder.setTitle(getString(StringRes.termsTitle));
        TextView messageBody = dialogView.findViewById(ViewIds.dialogMessageText);
        messageBody.setTypeface(AppUtils.getRegularTypeface());
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        String description = getString(StringRes.termsMessage);
        String linkLabel = getString(StringRes.privacyPolicy);
        final String privacyLink = ChatUtils.getPrivacyPolicyUrl();
        if (TextUtils.isEmpty(privacyLink)) {
            messageBody.setText(description);
        } else {
            SpannableString spanTxt = new SpannableString(description + " " + linkLabel);
            spanTxt.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    ChatUtils.openUrl(privacyLink);
                }

                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLACK);
                    ds.setUnderlineText(true);
                }
            }, description.length() + 1, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // SPAN_POINT_MARK colours the link text itself and not text inserted after it.
            spanTxt.setSpan(
                    new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())),
                    description.length() + 1, spanTxt.length(),
                    Spannable.SPAN_POINT_MARK);
            messageBody.setText(spanTxt);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                restoreText(viewHolder.getMessageInput(), draft);
            }
        });
        // Agreeing records the terms as accepted before the caller's action runs.
        final DialogInterface.OnClickListener agreed = action;
        action = (d, which) -> {
            ChatUtils.acceptTerms();
            agreed.onClick(d, which);
        };
        builder.setPositiveButton(StringRes.agree, action);
        builder.setNegativeButton(StringRes.decline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreText(viewHolder.getMessageInput(), draft);
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ColorUtils.getColor(ChatFragment.this.getContext(),
                                AttrIds.dialogButtonColor));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ColorUtils.getColor(ChatFragment.this.getContext(),
                                AttrIds.dialogButtonColor));
            }
        });
        dialog.show();
    }

    private void showAlertDialog(String message, String button, DialogInterface.OnClickListener action,
            DialogInterface.OnDismissListener dismissListener) {
        // A one-button dialog in the SDK's dialog theme. The dismiss listener runs on every close,
        // whether by the button or otherwise.
        final Context context = new androidx.appcompat.view.ContextThemeWrapper(getContext(),
                ChatSdk.ThemeStyles.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = getLayoutInflater().inflate(LayoutRes.dialogMessage, null);
        builder.setView(dialogView);
        TextView messageBody = dialogView.findViewById(ViewIds.dialogMessageText);
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        messageBody.setTypeface(AppUtils.getRegularTypeface());
        messageBody.setText(message);
        builder.setPositiveButton(button, action);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        ColorUtils.getColor(context, AttrIds.alertButtonColor));
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setTextColor(ColorUtils.getColor(context, AttrIds.alertButtonColor));
                okButton.setAllCaps(false);
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private boolean isInputEnabled() {
        // Offline, input is always off.
        if (!AppUtils.isNetworkAvailable())
            return false;
        // Otherwise it is on for an active CameraState, or for a chat in any status but 7, 6, 3 or
        // 4. It is then turned off while a reply is awaited, input is blocked, the chat is still
        // "temp_chid", or the latest row has type 23.
        boolean inputEnabled = CameraState.isActive()
                || (chat != null && !(chat.getStatus() == 7
                        || chat.getStatus() == 6
                        || chat.getStatus() == 3 || chat.getStatus() == 4));
        if (inputEnabled && isAwaitingReply())
            inputEnabled = false;
        if (inputEnabled) {
            if (ChatUtils.isInputBlocked()
                    || chat != null && "temp_chid".equalsIgnoreCase(chat.getChatId()))
                inputEnabled = false;
            if (chat != null) {
                StoredMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMessage != null && lastMessage.getType() == 23)
                    return false;
            }
        }
        return inputEnabled;
    }

    private void openChat(ChatSession chatSession, String message, Hashtable dataMap) {
        // Binds the given chat, or a stored placeholder, and stores the question. It then picks a
        // department before sendNewMessage: the chat's own, the only available one, or one chosen
        // in a dialog.
        ContentResolver cr = getActivity().getContentResolver();
        this.chat = chatSession == null ? ChatUtils.getChat("temp_chid") : chatSession;
        if (this.chat == null)
            this.chat = ChatUtils.getChat("trigger_temp_chid");
        if (this.chat != null) {
            this.chat.setQuestion(message);
            final boolean localOnly = ChatUtils.isLocalOnly();
            if (!localOnly)
                ChatDatabase.INSTANCE.saveChat(cr, this.chat);
            // Statuses 6 and 5 filter departments with true, all others with false.
            ArrayList<Agent> deptList = DepartmentUtils.filterDepartments(
                    this.chat.getStatus() == 6
                            || this.chat.getStatus() == 5,
                    null);
            String deptId = null;
            if (this.chat.getDeptId() != null && this.chat.getDeptId().length() > 0) {
                deptId = this.chat.getDeptId();
            } else if (deptList.size() == 1) {
                this.chat.setDeptId(deptList.get(0).getId());
                this.chat.setDeptName(deptList.get(0).getName());
                if (!localOnly)
                    ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), this.chat);
                deptId = deptList.get(0).getId();
            } else if (deptList.size() > 1) {
                // Several departments are listed in a dialog, and tapping one stores it and sends
                // the question.
                final OptionAdapter adapter = new OptionAdapter(getActivity(), deptList);
                final AlertDialog.Builder builder = new AlertDialog.Builder(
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
                final AlertDialog dialog = builder.create();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                        Agent dept = (Agent) listView.getItemAtPosition(pos);
                        String selectedDeptId = dept.getId();
                        chat.setDeptId(selectedDeptId);
                        chat.setDeptName(dept.getName());
                        if (!localOnly)
                            ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
                        sendNewMessage(chat, chat.getQuestion(), ChatUtils.getChatMode(), false, dept.isReady(),
                                dataMap);
                        dialog.dismiss();
                    }
                });
                // Cancelling in status 6 only drops the question. Otherwise the text goes back to
                // the composer, the chat row is deleted and the field cleared, so the next send
                // starts over.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (chat.getStatus() == 6) {
                            chat.setQuestion("");
                        } else {
                            restoreText(viewHolder.getMessageInput(), chat.getQuestion());
                            updateSendButton(false);
                            ChatDatabase.INSTANCE.delete(
                                    getActivity().getContentResolver(),
                                    ChatContract.ChatsTable.CONTENT_URI, "CHATID=?", new String[] { chat.getChatId() });
                            chat = null;
                        }
                    }
                });
                dialog.show();
                return;
            } else {
                // With no department at all, status 5 becomes 6 and its type 1 rows are deleted.
                // Any other status deletes the chat and its rows and resets the chat state.
                if (chat.getStatus() == 5) {
                    chat.setQuestion("");
                    chat.setStatus(6);
                    ChatDatabase cdb = ChatDatabase.INSTANCE;
                    cdb.saveChat(getActivity().getContentResolver(), chat);
                    cdb.delete(getActivity().getContentResolver(), ChatContract.MessagesTable.CONTENT_URI,
                            "CHATID=? AND TYPE =? ",
                            new String[] { chat.getChatId(), "1" });
                } else {
                    String chatId = chat.getChatId();
                    this.chat = null;
                    ChatUtils.resetChatState();
                    ChatDatabase cdb = ChatDatabase.INSTANCE;
                    cdb.delete(getActivity().getContentResolver(), ChatContract.ChatsTable.CONTENT_URI, "CHATID=?",
                            new String[] { chatId });
                    cdb.delete(getActivity().getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, "CHATID=?",
                            new String[] { chatId });
                }
                refreshChat();
                return;
            }
            // A stored department is looked up so its readiness can steer sendNewMessage.
            Agent dept = DepartmentUtils.getDepartmentById(deptId);
            sendNewMessage(this.chat, this.chat.getQuestion(), ChatUtils.getChatMode(), false, dept.isReady(), dataMap);
        }
    }
    private CountdownTimer2 countdownTimer2;
    private boolean pendingNextChat = false;

    private boolean isSendAllowed(){
        // Sending follows the composer's enabled state.
        return isInputEnabled();
    }

    private void handleConversationStatus(String chatId, int status) {

        // Only results for the bound chat are handled.
        if (chat == null || !Objects.equals(chat.getChatId(),chatId))
            return;
        // An invalid conversation is marked in the database first, off the UI thread.
        if (status == ConversationStatus.INVALID_CONVERSATION_ID.code) {
            // Mark chat as invalid and save to DB
            ChatDatabase.INSTANCE.setConversationInvalid(
                    ChatSdk.getInstance().getApplication().getContentResolver(),
                    chat.getVisitorId(),
                    chatId,
                    true
            );
        }

        // The status change and alert run on the UI thread, since callers include task result
        // callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String alertMessage = "";
                String alertTitle = "";

                if (status == ConversationStatus.INVALID_CONVERSATION_ID.code){
                    alertTitle = getString(StringRes.invalidConversationTitle);
                    alertMessage =  getString(StringRes.invalidConversationMessage);
                    // Status 4 is set on the in-memory chat only.
                    chat.setStatus(4);
                }


                // An empty title or message means no alert, so every other code ends quietly.
                if (!alertTitle.isEmpty() && !alertMessage.isEmpty()) {
                    if (getView() != null) {
                        ChatUtils.hideKeyboard(getView());
                    }
                    // OK and dismissal both finish the activity.
                    showAlertDialog(alertMessage, getString(StringRes.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            getActivity().finish();
                        }
                    });
                }
            }
        });

    }

    private boolean isSendEnabled() {
        // Sending needs network and text.
        if (!AppUtils.isNetworkAvailable())
            return false;
        if (chat != null) {
            boolean isSendEnabled;

            // For a chat in messaging mode or status 6, text alone is enough. Otherwise a
            // connection is also needed.
            if(ChatUtils.isMessagingMode() || chat.getStatus() == 6)
                isSendEnabled=viewHolder.getInputField().getText().toString().trim().length() > 0;

            else
                isSendEnabled=PexConnection.getState() == PexConnection.ConnectionState.CONNECTED &&
                    viewHolder.getInputField().getText().toString().trim().length() > 0;


            // Apply additional checks if isSendEnabled is still true
            if (isSendEnabled)
                isSendEnabled = !isAwaitingReply();

            if (isSendEnabled) {
                // Check conditions related to the last message
                StoredMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMsg != null) {
                    // In messaging mode the visitor cannot send twice in a row: a latest row from
                    // this sender turns the button off. A latest row of type 23 also does.
                    if ((ChatUtils.isMessagingMode() && ChatUtils.getSenderId().equalsIgnoreCase(lastMsg.getSender())) ||
                            lastMsg.getType() == 23) {
                        isSendEnabled = false;
                    }
                }
                return isSendEnabled;
            }

            // When those checks fail, status 1 still allows sending with text and a sender id.
            if (chat.getStatus() != 1)
                return false;
            return ChatUtils.getSenderId() != null && viewHolder.getInputField().getText().toString().trim().length() > 0;

        } else {
            // With no chat, a sender id and text are enough.
            return ChatUtils.getSenderId() != null && viewHolder.getInputField().getText().toString().trim().length() > 0;
        }
    }

    @Override
    public boolean handleBackPressed(){
        try {
            // Clears the active chat and reports "CHATVIEW_CLOSE".
            ChatUtils.clearActiveChat();

            if(chat != null)
                ChatUtils.triggerListener("CHATVIEW_CLOSE", chat, null);

            // Outside status 4, the unread count is reset, saved unless skipped, and synced.
            if (chat != null  && chat.getStatus() != 4) {
                chat.setUnreadCount(0);
                if(!ChatUtils.shouldSkipChatUpdate())
                    ChatDatabase.INSTANCE.saveChat(ChatSdk.getInstance().getApplication().getContentResolver(), chat);
                ChatUtils.syncSession(ChatSdk.getInstance().getContext(), chat);
            }

            try {
                ChatUtils.hideKeyboard(getView());
            }catch (Exception e){
                ChatUtils.logException(e);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        // An SDK refresh is posted for after the back press. The method always returns false.
        ChatSdk.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChatSdk.getInstance().refresh();
            }
        });
        return false;

    }

    private void showErrorAndExit(){
        // OK dismisses the dialog and triggers the activity's back press.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(StringRes.chatLoadError));
        builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTypeface(AppUtils.getRegularTypeface());
            }
        });
        alert.show();


        // The message view exists only after show, so its typeface is set afterwards.
        TextView messageText = alert.findViewById(android.R.id.message);
        if(messageText != null)
            messageText.setTypeface(AppUtils.getRegularTypeface());

    }

    public void sendNewMessage(final ChatSession chat, final String message,
                               final int chatMode, final boolean isRetry, final boolean departmentReady, final Hashtable respondedValue) {
        // Consent is read once, before the row is built.
        boolean consentAnswered = AppUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
            // A non-null respondedValue goes on the message; otherwise the two builds are identical. The
            // message id is the current time in string form.
            final StoredMessage sendMsg =
                    (respondedValue!=null)?
                    new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1,
                    ChatUtils.getSenderId(),
                    Clock.now(),Clock.now(), ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withDname(ChatUtils.getVisitorName()).
                            withMsgId(String.valueOf(Clock.now())).
                            withRespondedValue(respondedValue).
                    build()
                    : new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1,
                    ChatUtils.getSenderId(),
                    Clock.now(),Clock.now(), ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withDname(ChatUtils.getVisitorName()).
                    withMsgId(String.valueOf(Clock.now())).
                    build();


            // Only chat mode 1 (an operator chat) waits for the consent dialog, and only until consent has been
            // answered once. Every other case goes straight to the direct path below.
            if (chatMode == 1 && !consentAnswered) {


                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View alertView = getActivity().getLayoutInflater().inflate(LayoutRes.gdprConsentDialog, null);
                builder.setView(alertView);
                builder.setTitle(getString(StringRes.gdprTitle));
                TextView messageText = alertView.findViewById(ViewIds.gdprMessage);
                messageText.setTypeface(AppUtils.getRegularTypeface());

                messageText.setMovementMethod(LinkMovementMethod.getInstance());
                String gdprStatement = ChatUtils.getGdprStatement();
                if (gdprStatement == null || gdprStatement.length() <= 0) {
                    gdprStatement = getString(StringRes.gdprDefaultStatement);
                }
                String gdprLinkText = getString(StringRes.gdprLinkText);
                final String gdprUrl = ChatUtils.getPrivacyPolicyUrl();
                String textToDisplay = "";
                if (TextUtils.isEmpty(gdprUrl)) {

                    messageText.setText(gdprStatement);
                }else {
                    textToDisplay = gdprStatement + " " + gdprLinkText;

                    SpannableString ss = new SpannableString(textToDisplay);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            ChatUtils.openUrl(gdprUrl);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            if (getContext() != null) {
                                ds.setColor(ColorUtils.getAccentColor(getContext()));
                            } else {
                                ds.setColor(Color.BLACK);
                            }
                            ds.setUnderlineText(true);
                        }
                    };
                    // The link span starts after gdprStatement and the one separating space. For
                    // example, with gdprStatement "Terms" (5 chars) and link text "Read", the text is
                    // "Terms Read" and the span covers 6..10, which is just "Read".
                    ss.setSpan(clickableSpan, gdprStatement.length() + 1, textToDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity()));
                    ss.setSpan(foregroundColorSpan, gdprStatement.length() + 1, textToDisplay.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    messageText.setText(ss);
                }

                String acceptText = ChatUtils.getConsentAcceptText();
                String declineText = ChatUtils.getConsentDeclineText();
                if (acceptText == null || acceptText.length() <= 0) {
                    acceptText = getActivity().getString(StringRes.gdprAccept);
                }
                if (declineText == null || declineText.length() <= 0) {
                    declineText = getActivity().getString(StringRes.gdprDecline);
                }

                builder.setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveConsent();
                        ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                        // The row is stored only on Accept. Decline or cancel store nothing and
                        // put the text back.
                        ChatDatabase.INSTANCE.insertMessage(cr, sendMsg);
                        ChatDatabase.INSTANCE.saveChat(cr, ChatFragment.this.chat);
                        // When the department is not ready and a queue timeout is set, the
                        // conversation and all its messages are moved to a fresh random chat id
                        // before a chat is started with that id. Both updates must run first so
                        // the new chat finds its rows.
                        if (departmentReady || ChatUtils.getQueueTimeout() <= 0) {
                            runAfterConsent(chat, sendMsg, isRetry, false);
                        } else {
                            String newChatId = UUID.randomUUID().toString();
                            ContentValues values = new ContentValues();
                            values.put("CHATID", newChatId);
                            values.put("LASTMSG", sendMsg.getText());
                            cr.update(ChatContract.ChatsTable.CONTENT_URI,
                                    values, "CONVID=?", new String[]{chat.getConvId()});

                            ContentValues cv = new ContentValues();
                            cv.put("CHATID", newChatId);
                            cr.update(ChatContract.MessagesTable.CONTENT_URI,
                                    cv, "CONVID=?", new String[]{chat.getConvId()});
                            startChatWithId(newChatId);
                        }
                        updateChatView();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    String draft = sendMsg.getText();

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        restoreText(viewHolder.getInputField(), draft);
                    }
                });
                builder.setNegativeButton(declineText, new DialogInterface.OnClickListener() {
                    String draft = sendMsg.getText();

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restoreText(viewHolder.getInputField(), draft);
                    }
                });
                final AlertDialog alert = builder.create();

                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                    }
                });
                alert.show();
            }else {
                // Without the dialog, the row is stored and shown at once. It then takes the same
                // readiness choice as Accept.
                ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                ChatDatabase.INSTANCE.insertMessage(cr, sendMsg);
                updateChatView();

                if (departmentReady || ChatUtils.getQueueTimeout() <= 0) {
                    runAfterConsent(chat, sendMsg, isRetry, false);
                } else {
                    String newChatId = UUID.randomUUID().toString();
                    ContentValues values = new ContentValues();
                    values.put("CHATID", newChatId);
                    values.put("LASTMSG", sendMsg.getText());
                    cr.update(ChatContract.ChatsTable.CONTENT_URI,
                            values, "CONVID=?", new String[]{chat.getConvId()});

                    ContentValues cv = new ContentValues();
                    cv.put("CHATID", newChatId);
                    cr.update(ChatContract.MessagesTable.CONTENT_URI,
                            cv, "CONVID=?", new String[]{chat.getConvId()});
                    startChatWithId(newChatId);
                }
            }


    }

    public void showEndChatDialog() {
        // The message is tinted with the theme's primary text colour.
        String chatText = getString(StringRes.endChatMessage);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ColorUtils.getColor(getContext(), android.R.attr.textColorPrimary));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(chatText);
        ssbuilder.setSpan(foregroundSpan, 0, chatText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(ssbuilder);
        builder.setPositiveButton(StringRes.endChat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Ending needs network; offline, a toast shows instead.
                if(AppUtils.isNetworkAvailable()){
                    if (chat != null) {
                        if (DebugFlags.enabled)
                            ChatSdk.getInstance().logDebugState();
                        PexConnection.getMessageHandler().getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                // The status is read when the task runs on the executor, not when
                                // End is tapped. Status 2 sends EndChatTask, and any other status
                                // sends ChatRemoveTask.
                                if (chat.getStatus() == 2) {
                                    new EndChatTask(ChatUtils.getVisitorId(), chat.getVisitorId(), chat.getVisitId(), chat.getConvId()).start();
                                } else {
                                    new ChatRemoveTask(
                                            chat.getVisitorId()
                                            , false).execute();
                                }

                            }
                        });

                    }
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                    dialog.dismiss();
                }else{
                    Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.noNetwork, Toast.LENGTH_SHORT).show();
                }


            }
        });
        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTypeface(AppUtils.getRegularTypeface());
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTypeface(AppUtils.getRegularTypeface());
            }
        });
        alert.show();

        TextView messageText = alert.findViewById(android.R.id.message);
        if(messageText != null)
            messageText.setTypeface(AppUtils.getRegularTypeface());

    }

    public void launchCamera() {
        // Creates an empty photo_<time>.jpg in chat storage and starts request 1 with it as
        // output. onActivityResult reads the file back through CameraState.captureUri.
        try {
            Intent cameraIntent =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String fileName = "photo_" + Clock.now() + ".jpg";
            FileStorage storage = FileStorage.INSTANCE;
            File file = storage.getFile(fileName);
            if (file.exists())
                file.delete();
            file.createNewFile();
            Uri photoUri;
            // From Android N on, file URIs may not be shared with other apps, so a FileProvider
            // URI with read and write grants is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider
                        .getUriForFile(
                                getContext(),
                                getContext().getPackageName() + ".siqfileprovider",
                                file);
            } else {
                photoUri = Uri.fromFile(file);
            }
            CameraState.captureUri = photoUri;
            cameraIntent.putExtra("output", photoUri);
            startActivityForResult(cameraIntent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    getActivity(),
                    StringRes.noCameraApp,
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (SecurityException e) {
            // A SecurityException leads to a permission request only on Marshmallow or later while
            // CAMERA is not granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                    getActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public String queryMimeType(Uri uri) {
        // For a file URI this returns the URI's last path segment, and for a content URI the
        // provider's mime_type column. Any other scheme, or a failed query, returns the empty
        // string.
        final String schemeFile = "file";
        final String schemeContent = "content";
        final String mime = "mime_type";

        String type = "";

        if (uri.getScheme().equalsIgnoreCase(schemeFile)) {
            type = uri.getLastPathSegment();
        } else if (uri.getScheme().equalsIgnoreCase(schemeContent)) {

            final String[] projection = { mime };
            Cursor cursor = null;

            try {
                cursor = getActivity().getContentResolver().query(
                        uri, projection, null, null, null);
                int typeIndex = cursor.getColumnIndexOrThrow(mime);
                cursor.moveToFirst();
                type = cursor.getString(typeIndex);
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return type;
    }

    public String getMimeTypeFromUri(Uri uri) {
        String type;
        // The extension, lowercased, decides first. For example, ".PDF" gives "pdf" and
        // application/pdf. When the extension map has no type, queryMimeType is used instead.
        final String extension = MimeTypeMap
                .getFileExtensionFromUrl(uri.toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase());

        if (mime == null) {
            type = queryMimeType(uri);
        } else {
            type = mime;
        }
        return type;
    }

    /**
     * Ticks of 100 ms as whole seconds; integer division truncates: 25 ticks give 2.
     */
    public int getRecordedSeconds() {
        // Ten ticks of 100 ms each make one second.
        return elapsedTicks / 10;
    }

    public InputStream openUriStream(Uri uri) {
        ContentResolver resolver;
        InputStream inputStream = null;
        try {
            String content = "content://";

            if (uri.toString().startsWith(content)) { // Content Scheme
                resolver = getActivity().getContentResolver();
                inputStream = resolver.openInputStream(uri);

            } else { // file scheme
                inputStream = new FileInputStream(uri.getPath());
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        return inputStream;
    }

    // Fragment creation: applies the chat language and sets up the action bar.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        try {
            Locale locale;
            String lang = ChatUtils.getLanguage();
            // "zh_TW" maps to the zh-TW locale, and "id" to the older code "in" that Java uses for
            // Indonesian. Any other code is used as the language as given.
            if ((lang != null) && (lang.trim().length() > 0)) {
                if ((lang.equalsIgnoreCase("zh_TW"))
                        || (lang.equalsIgnoreCase("zh_tw"))) {
                    locale = new Locale("zh", "TW");
                } else if ((lang.equalsIgnoreCase("id"))) {
                    locale = new Locale("in");
                } else {
                    locale = new Locale(lang.toString());
                }

                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // The default locale and this fragment's resources both switch, so strings read
                // later come out in that language.
                getResources().updateConfiguration(config, null);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (getActivity() != null)
            actionBar = ((AppCompatActivity) getActivity())
                    .getSupportActionBar();
        if (actionBar != null) {
            // The action bar takes the configured background colour, an up arrow and no subtitle.
            if (getContext() != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorUtils.getColor(
                        getContext(), AttrIds.actionBarBackground)));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(null);
        }
    }

    // Chat set-up needs the view holder, so it runs once the view exists.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment restored with its screen is created before the screen sets its toolbar, so
        // the action bar is read again once the view exists.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        try {
            readArguments();
        } catch (Exception e) {
            handleBackPressed();
        }

        // The active chat id is the chat's own, or "temp_chid" when there is none.
        String chId;
        if (chat != null) {
            ChatUtils.setActiveSessionKey(chat.getVisitorId());
            chId = chat.getChatId();
        } else {
            chId = "temp_chid";
        }
        ChatUtils.setActiveChatId(chId);
        // "CHATVIEW_OPEN" is reported only when a chat listener is set and a chat is bound.
        if(ChatSdk.Listeners.getChatListener() != null && chat != null)
            ChatUtils.triggerListener("CHATVIEW_OPEN", chat, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        menu.clear();
        try {
            // Menu item id 2 (end chat) is offered only while the status is none of 7, 6, 4 or 3
            // and a visitor chat id exists. Id 1 (email transcript) is offered only for status 4
            // with an attender name, a visitor chat id and both transcript settings on. onOptionsItemSelected matches
            // these ids.
            if(chat!=null&&chat.getStatus()!=7&&chat.getStatus()!=6&&chat.getStatus()!=4&&chat.getStatus()!=3&&chat.getVisitorId()!=null) {
                Typeface typeface = AppUtils.getRegularTypeface();
                StyledTypefaceSpan typefaceSpan = new StyledTypefaceSpan(typeface);
                SpannableString spannableStringMenu = new SpannableString(getContext().getString(StringRes.endChat));
                spannableStringMenu.setSpan(typefaceSpan, 0, spannableStringMenu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(0, 2, 0, spannableStringMenu);
            } else if(chat!=null&&chat.getStatus()==4&&ChatUtils.getAttenderName(chat.getAttenderId()).length()>0&&!TextUtils.isEmpty(chat.getVisitorId())&&ChatUtils.isTranscriptEnabled()&&ChatUtils.isEmailTranscriptAllowed()){
                menu.add(0, 1, 0, StringRes.emailTranscript);
            }
            // The status bar and toolbar colours are reapplied whenever the menu is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(getActivity() != null)
                    getActivity().getWindow().setStatusBarColor(ColorUtils.getColor(getActivity(), AttrIds.statusBarColor));
            }
            if(getContext()!=null) {
                this.actionBar.setBackgroundDrawable(new ColorDrawable(ColorUtils.getColor(getContext(), AttrIds.toolbarBackground)));
            }
            updateTitle();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onChatRequested(Agent agent, String message) {
        if(AppUtils.isNetworkAvailable()) {
            // Fall back to the temporary chat ids when the chat is not stored yet
            if((chat = ChatUtils.getChat(message))==null)
                chat = ChatUtils.getChat("temp_chid");
            if(chat==null)
                chat = ChatUtils.getChat("trigger_temp_chid");
            SendThread task = new SendThread(chat, ChatUtils.getVisitorId(), agent.getId());
            task.setListener(this);
            task.start();
            updateChatView();
        } else
            Toast.makeText(getContext(), StringRes.noInternet, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void resumeChat(String chatId) {
        if((chat = ChatUtils.getChat(chatId))==null)
            chat = ChatUtils.getChat("temp_chid");
        if(chat==null)
            chat = ChatUtils.getChat("trigger_temp_chid");
        if (chat != null) {
            if (chat.getChatId() != null && !chat.getChatId().equalsIgnoreCase("temp_chid")
                    && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                sendProactiveQuestion(chat);
            } else {
                runAfterConsent(chat, ChatUtils.getLastMessageByConvId(chat.getConvId()), false, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if(getActivity()!=null)
                getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == ViewIds.actionMenuItem) {
            return true;
        } else if (item.getItemId() == 2) {
            if(chat!=null)
                showEndChatDialog();
            return true;
        } else if (item.getItemId() == 1) {
            showEmailPrompt();
            return true;
        }
        return false;
    }

    /**
     * Any 2xx status writes a summary row of type 25 under "feedback_message_id" and broadcasts a
     * refresh. For example, 204/100 is 2, so 204 counts. Every result then goes to
     * handleConversationStatus.
     */
    public void submitRating(String feedback, String rating, String chatid) {
        // The chat is captured, so the callback writes to the rated chat even if the field changes
        // meanwhile.
        final ChatSession rated = chat;
        new RatingTask(rating, chat.getVisitorId(), feedback, chat.getChatId(), chat.getConvId(), new ResultCallback() {
            @Override
            public void onResult(String response, int status) {
                if (status / 100 == 2) {
                    // The rated chat shows its rating (or feedback) in a summary row, until it is reopened.
                    long time = Clock.now();
                    ChatDatabase.INSTANCE.updateMessage(ChatSdk.getInstance().getContext().getContentResolver(), new StoredMessageBuilder(rated.getConvId(),
                            rated.getChatId(), 25, ChatUtils.getSenderId(), time, time, ChatContract.MessageStatus.SENT.getValue())
                            .withMsgId("feedback_message_id").withMeta(new MessageDetails(ChatUtils.asInt(rating), feedback)).build());
                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(new Intent("receivelivechat")
                            .putExtra("message", "refreshchat").putExtra("chid", rated.getChatId()));
                }
                handleConversationStatus(response, status);
            }
        }).execute();
    }

    @Override
    public void requestChatTranscript() {
        new ChatRemoveTask(chat.getVisitorId(), true).execute();
    }

    public void sendProactiveQuestion(ChatSession session) {
        // Needs a visit id. Otherwise nothing is sent.
        if (session.getVisitId() != null) {
            String questionTime = AppUtils.getPreferences().getString("proactive_question_time", "");
            ProactiveChatTask task = new ProactiveChatTask(session.getVisitorId(), questionTime, session.getChatId(), session.getConvId());
            if (PexConnection.getState() == PexConnection.ConnectionState.CONNECTED) {
                task.start();
            } else {
                // Keep the task until the connection is available again
                Clock.clearPendingTask();
                Clock.setPendingTask(task);
            }
        }
    }

    public void endChat(String chatId) {
        // Ends the stored chat with a visit id through EndChatTask. Otherwise it broadcasts
        // "onInvalidOperation", which the receiver shows as a toast, and marks the chat closed.
        ChatSession session = ChatUtils.getChat(chatId);
        if (session != null && session.getVisitId() != null) {
            new EndChatTask(ChatUtils.getVisitorId(), session.getVisitorId(), session.getVisitId(), session.getConvId()).start();
        } else {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            CameraState.setChatOpen(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the result of the file chooser.
        if (requestCode == 0) {
            // Request 0 is the file chooser. A cancelled pick does nothing, and a picked file
            // opens the preview.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Uri uri = data.getData();
            String mimeType = getMimeTypeFromUri(uri);
            String name = FileStorage.INSTANCE.getFileName(uri);
            try {
                showAttachmentPreview(name, mimeType, openUriStream(uri), uri);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
            return;
        }

        // Request 1 is the camera. A cancelled shot, or one with no stored URI, does nothing.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (CameraState.captureUri == null) {
                return;
            }
            getActivity().getContentResolver().notifyChange(CameraState.captureUri, null);

            File imageFile;
            // From N on, the URI is a provider URI, so the file is found in storage by name.
            // Earlier versions use the URI path directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageFile = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(CameraState.captureUri));
            } else {
                imageFile = new File(CameraState.captureUri.getPath());
            }
            try {
                String mimeType = getMimeTypeFromUri(CameraState.captureUri);
                long messageTime = Clock.now();
                String fileName = imageFile.getName();
                // The photo is renamed to a name built with the message time and scanned into the
                // media store.
                String newName = FileStorage.INSTANCE.buildFileName(fileName, messageTime);
                File renamedFile = FileStorage.INSTANCE.renameFile(imageFile, newName);
                MediaScannerConnection.scanFile(this.getContext(), new String[]{renamedFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                BitmapFactory.Options options =  new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
                // outWidth and outHeight, which are read below.
                options.inJustDecodeBounds = true;
                // The remaining options only shape pixel decoding, which a bounds-only decode
                // never does.
                options.inInputShareable = false;
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                options.inDither = true;
                BitmapFactory.decodeFile(renamedFile.getAbsolutePath(), options);
                long fileSize = renamedFile.length();
                // Files above the upload limit are dropped
                if (fileSize <= 50000000L) {
                    // The width and height read from the bounds decode become the row's
                    // dimensions.
                    Hashtable<String, String> dimensions = FileStorage.INSTANCE.getDimensions(options.outWidth, options.outHeight);
                    MessageDetails details = new MessageDetails(mimeType, null, dimensions, fileSize, fileName, renamedFile.getAbsolutePath(), messageTime);
                    ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                    // No chat starts a new one with the shared-file text and parks the attachment
                    // in Clock. Statuses 7 and 6 do the same through their senders. Any other
                    // status stores a type 3 row as SENDING and starts the upload.
                    if (chat == null) {
                        startNewChat(getString(StringRes.fileSharedMessage));
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    } else if (chat.getStatus() == 7) {
                        sendMessage(getString(StringRes.fileSharedMessage));
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    }else if (chat.getStatus() == 6) {
                        sendQueuedMessage(getString(StringRes.fileSharedMessage));
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    } else {

                        StoredMessage message = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 3, ChatUtils.getSenderId(), messageTime, messageTime, ChatContract.MessageStatus.SENDING.getValue()).withDname(ChatUtils.getVisitorName()).withMsgId(messageTime + "").withMeta(details).build();

                        ChatDatabase.INSTANCE.updateMessage(resolver, message);
                        updateChatView();
                        updateInputState();
                        UploadManager.getInstance().startUpload(chat, renamedFile.getAbsolutePath(), message, false);
                        // Returning here skips the updateInputState call below, which this branch
                        // has already made.
                        return;
                    }

                    updateInputState();
                } else {
                    renamedFile.delete();
                    Toast.makeText(ChatSdk.getInstance().getApplication(), StringRes.fileTooLarge, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
            return;
        }

        if (requestCode == 301) {
            // Request 301 comes back from the storage settings dialog. If access is now granted
            // the picker opens; otherwise a permanent denial is remembered.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent filePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    filePickIntent.setType("*/*");
                    filePickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(filePickIntent, "Select a File to Upload"), 0);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            if (!this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionHelper.remember(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            return;
        }
        if (requestCode == 302) {
            // Request 302 is the same for the camera.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                    return;
                }
            }
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionHelper.remember(Manifest.permission.CAMERA);
            }

        }
    }

    public void showEmailPrompt() {
        // An email field prefilled with the visitor's email. Send validates every comma-separated
        // address, a confirm dialog sends them with ChatEmailTask, and Edit reopens this prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final LinearLayout layout = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        final EditText input = new EditText(this.getActivity());
        input.setTypeface(AppUtils.getRegularTypeface());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AppUtils.dpToPx(16f), AppUtils.dpToPx(16f), AppUtils.dpToPx(16f), 0);
        input.setLayoutParams(lp);
        if (ChatSdk.VisitorInfo.getEmail() != null)
            restoreText(input, ChatSdk.VisitorInfo.getEmail());
        layout.addView(input);
        builder.setView(layout);
        builder.setTitle(StringRes.emailDialogTitle);
        builder.setPositiveButton(StringRes.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatUtils.hideKeyboard(input);
                final String text = input.getText().toString();
                boolean containsInvalidMail = false;
                // For two addresses joined by a comma and a space, the second keeps its leading
                // space and still passes, because find() searches within it. An empty part, as
                // from two commas in a row, fails the check.
                if (text.contains(",")) {
                    String[] addresses = text.split(",");
                    for (String item : addresses) {
                        if (item.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(item).find()) {
                            containsInvalidMail = true;
                            break;
                        }
                    }
                } else {
                    containsInvalidMail = text.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(text).find();
                }
                if (containsInvalidMail) {
                    Toast.makeText(getContext(), StringRes.invalidEmail, Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(StringRes.confirmEmailMessage, text));
                builder.setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> emails = new ArrayList<>();
                        if (text.contains(",")) {
                            String[] addresses = text.split(",");
                            // The parts go to the task exactly as split, spaces included.
                            emails.addAll(Arrays.asList(addresses));
                        } else {
                            emails.add(text);
                        }
                        new ChatEmailTask(chat.getChatId(), chat.getVisitorId(), emails,new ResultCallback() {
                            @Override
                            public void onResult(String response, int status) {
                                handleConversationStatus(response, status);
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton(StringRes.edit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showEmailPrompt();
                            }
                        });
                final AlertDialog confirmDialog = builder.create();
                confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });
                }
                confirmDialog.show();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
        final AlertDialog emailDialog = builder.create();
        emailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.dialogButtonColor));
            }
        });

        emailDialog.show();
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // A forced toggle opens the soft keyboard for the field.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void startQueueTimer() {
        viewHolder.getStatusView().setText(getResources().getString(StringRes.queueWaiting));
        // The queue start is now, and it is saved with the chat.
        chat.setQueueStartTime(Clock.now());
        ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
        ChatDatabase.INSTANCE.saveChat(resolver, chat);

        // This runs once, 2000 ms after the queue text is shown. The TimerTask runs on the Timer's
        // own thread, so the countdown is started through runOnUiThread.
        // The Timer's thread ends once the task has run; a screen left by then starts nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Activity activity = ChatFragment.this.getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startRetryTimer(Clock.now(), ChatUtils.asInt(chat.getQueuePosition() * chat.getAverageResponseTime()));
                    }
                });
            }
        }, 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view holder is built here, before onViewCreated reads the arguments.
        View view = inflater.inflate(LayoutRes.chatFragmentLayout, container, false);
        viewHolder = new ChatInputView(view);
        RelativeLayout layout = view.findViewById(ViewIds.contentLayout);
        // Before Lollipop the content's top margin is removed.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.topMargin = 0;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending downloads are cancelled whenever onDestroy runs.
        DownloadManager.getInstance().cancelAll();
    }

    @Override
    public void openImagePreview(StoredMessage message) {
        // The decoded text, send time, id and URL go to the image viewer.
        try {
            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            intent.putExtra("IMAGEDNAME", Encoder.getInstance().decode(ChatUtils.unescapeText(message.getText())).toString());
            intent.putExtra("IMAGETIME", message.getSendTime());
            intent.putExtra("IMAGEID", message.getMsgId());
            intent.putExtra("IMAGEURI", message.getMeta().getUrl());
            startActivity(intent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void openChatDetail() {
        // Replaces this screen in the fragment container with the bound chat's details.
        Fragment fragment = new ChatDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("chid", chat.getChatId());
        fragment.setArguments(bundle);
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, fragment, ChatDetailFragment.class.getName()).commit();
        }
    }

    @Override
    public void prefillVisitorField(ChatMessage details) {
        // For an input card asking for a visitor field, the composer is filled from the stored
        // value. A blank name is skipped, while email and phone are used whenever they are not
        // null.
        if (details.getMessageMeta().getInputCard() != null) {
            String visitorField = details.getMessageMeta().getFieldName();
            String value = null;
            SharedPreferences preferences;
            if (visitorField.equalsIgnoreCase("visitor_name")) {
                preferences = AppUtils.getPreferences();
                String visitorName = preferences.getString("livechatname", null);
                if (!ChatUtils.isEmpty(visitorName))
                    value = visitorName;
            } else if (visitorField.equalsIgnoreCase("visitor_email")) {
                preferences = AppUtils.getPreferences();
                value = preferences.getString("livechatemail", null);
            } else if (visitorField.equalsIgnoreCase("visitor_phone")) {
                preferences = AppUtils.getPreferences();
                value = preferences.getString("livechatphone", null);
            }
            if (value != null) {
                restoreText(viewHolder.getMessageInput(), value);
            }
        }
        updateChatView();
    }

    @Override
    public void onMessageAction(final StoredMessage message, final int position) {
        showMessageOptions(message);
    }

    @Override
    public void showElapsedTime(long milliseconds) {

        NumberFormat f = new DecimalFormat("00");
        long hour = (milliseconds / 3600000) % 24;
        long min = (milliseconds / 60000) % 60;
        long sec = (milliseconds / 1000) % 60;
        String elapsed = "";
        if (hour != 0)
            elapsed += f.format(hour);
        if (min != 0) {
            if (hour != 0)
                elapsed += ":";
            elapsed += f.format(min);
        }
        if (sec != 0 && hour == 0) {
            if (min != 0)
                elapsed += ":";
            elapsed += f.format(sec);
        }
        if (hour != 0)
            elapsed += " h";
        else if (min != 0)
            elapsed += " m";
        else if (sec != 0)
            elapsed += " s";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The last elapsed.length() characters are bolded and coloured. With zero time the label
        // is left as it was.
        if (elapsed != null && elapsed.length() > 0) {
            builder.append(getResources().getString(StringRes.waitingTimeFormat, elapsed));
            builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - elapsed.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ColorUtils.getColor(viewHolder.getRootLayout().getContext(), AttrIds.waitingTimeColor)), builder.length() - elapsed.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.getStatusView().setText(builder);
            viewHolder.getStatusView().setTextColor(ColorUtils.getColor(viewHolder.getStatusView().getContext(), AttrIds.waitingTimeColor));
        }
    }

    @Override
    public void formatDurationLabel(long milliseconds) {
        NumberFormat f = new DecimalFormat("00");
        long hour = (milliseconds / 3600000) % 24;
        long min = (milliseconds / 60000) % 60;
        long sec = (milliseconds / 1000) % 60;
        String elapsed = "";
        if (hour != 0)
            elapsed += f.format(hour);
        if (min != 0) {
            if (hour != 0)
                elapsed += ":";
            elapsed += f.format(min);
        }
        if (sec != 0 && hour == 0) {
            if (min != 0)
                elapsed += ":";
            elapsed += f.format(sec);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateSendButton(false);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onActionCompleted() {
    }
    private SwipeHandler swipeHandler;

    @Override
    public void onClick(View v) {
        if (v == viewHolder.getAttachButton()) {
            if (ChatUtils.isAttachmentMenuEnabled()) {
                final AlertDialog.Builder menuBuilder = new AlertDialog.Builder(getActivity());

                // Attachment menu: optional close entry, camera entry, optional file entry
                final OptionsAdapter optionAdapter = new OptionsAdapter();
                // Close shows when it is enabled and not yet used, camera always shows, and file
                // only with file sharing on.
                if (ChatUtils.isCloseOptionEnabled() && !CameraState.chatClosed) {
                    optionAdapter.addItem(new OptionItem(getString(StringRes.menuCloseChat), DrawableIds.icCloseChat));
                }
                optionAdapter.addItem(new OptionItem(getString(StringRes.menuCamera), DrawableIds.icCamera));
                if (ChatUtils.isFileSharingEnabled()) {
                    optionAdapter.addItem(new OptionItem(getString(StringRes.menuAttachFile), DrawableIds.icAttachFile));
                }
                RecyclerView recyclerView = new RecyclerView(getContext());
                recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                LinearLayoutManager optionsLayoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(optionsLayoutManager);
                recyclerView.setAdapter(optionAdapter);
                menuBuilder.setView(recyclerView);
                optionAdapter.setOnOptionClickListener(new OptionsAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(int position) {
                        OptionItem option = optionAdapter.getItem(position);
                        // Options are told apart by their icon resource.
                        if (option.getIcon() == DrawableIds.icCloseChat) {
                            if (CameraState.chatClosed) {
                                ChatSdk.getInstance().endChat();
                            } else {
                                CameraState.chatClosed = true;
                                if (getActivity() != null) {
                                    ChatUtils.triggerListener("CHATVIEW_CLOSE", chat, null);
                                    getActivity().finish();
                                }
                            }
                        } else if (option.getIcon() == DrawableIds.icCamera) {
                            openCamera();
                        } else if (option.getIcon() == DrawableIds.icAttachFile) {
                            // Reading a file needs storage permission from Marshmallow on. A
                            // remembered denial shows the settings dialog, and otherwise request
                            // 301 asks for it.
                            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                                    && (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
                                if (PermissionHelper.isRemembered("android.permission.READ_EXTERNAL_STORAGE")) {
                                    PermissionHelper.buildSettingsDialog(getActivity(), 301, getActivity().getString(StringRes.storagePermissionMessage))
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            ChatFragment.this.onActivityResult(301, Activity.RESULT_CANCELED, null);
                                        }
                                    });
                                } else {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                                            301);
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);

                                try {
                                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "Please install a File Manager.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // The menu closes after every choice.
                        attachmentDialog.dismiss();
                    }
                });
                attachmentDialog = menuBuilder.create();
                attachmentDialog.show();
            }
        } else if (v == viewHolder.getSendButton()) {
            final String text = viewHolder.getMessageInput().getText().toString().trim();
            if (text.length() > 0) {
                FormRequest form = CameraState.getFormRequest();
                ChatMessage message = CameraState.getMessageForm();
                // Text takes the normal path when no form is pending or the pending form is
                // answered. Otherwise, with the reply prompt on, it starts a new chat, after terms
                // when confirmation is needed.
                boolean proceed = message == null && form == null;
                if (!proceed && (ChatUtils.isMessageAnswered(message) || ChatUtils.isFormCompleted(form))) {
                    proceed = true;
                }
                if (ChatUtils.isReplyPromptEnabled() && !proceed) {
                    if (ChatUtils.needsConfirmation()) {
                        showTermsDialog(text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveConsent();
                                startNewChat(text);
                            }
                        });
                    } else {
                        startNewChat(text);
                    }
                } else {
                    handleSendMessage(text);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence c, int start, int before, int count) {
        // Typing while disconnected triggers a reconnect. While connected in status 2, the draft
        // loop restarts only when no text has been sent since the last submit.
        if (PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
            Clock.reconnect();
        } else {
            if (chat != null && chat.getStatus() == 2 && draftText.equals("")) {
                if (draftHandler != null) {
                    draftHandler.removeMessages(0);
                    draftHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    @Override
    public void onTick(int secondsRemaining) {
        // For example, "Retry in %1$s s" with 42 puts the fixed-colour span on 9 to 11, the two
        // digits.
        if (chat != null) {
            if (chat.getWaitingTimerStartTime() != 0) {
                viewHolder.getTimerLayout().setVisibility(View.VISIBLE);
                String resetIn = getResources().getString(StringRes.countdownFormat);
                int start = resetIn.indexOf("%1$s");
                int end = start + String.valueOf(secondsRemaining).length();
                SpannableString spResetIn = new SpannableString(String.format(resetIn, String.valueOf(secondsRemaining)));
                spResetIn.setSpan(new ForegroundColorSpan(Color.parseColor("#D6473F")), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                viewHolder.getTimerText().setText(spResetIn);
            }
        }
    }

    // Hold to record audio, slide left to cancel, release to send
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Only in microphone mode with sending allowed. Otherwise the touch returns false and gets
        // normal handling.
        if (isAudioRecordingEnabled()) {
            int rawX = (int) event.getRawX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without RECORD_AUDIO, request 305 asks for it, or the settings dialog shows
                    // after a remembered denial. The press is consumed either way.
                    if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                            && (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)) {
                        if (PermissionHelper.isRemembered("android.permission.RECORD_AUDIO")) {
                            PermissionHelper.buildSettingsDialog(getActivity(), 305,
                                    getResources().getString(StringRes.audioPermissionMessage))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ChatFragment.this.onActivityResult(305, Activity.RESULT_CANCELED, null);
                                }
                            });
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.RECORD_AUDIO"},
                                    305);
                        }
                        return true;
                    }
                    viewHolder.getRecordingLayout().setVisibility(View.VISIBLE);
                    viewHolder.getRecordIcon().setColorFilter(ColorUtils.getColor(viewHolder.getRecordIcon().getContext(), AttrIds.recordingIconColor), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.getInputLayout().setVisibility(View.INVISIBLE);

                    // pressStartX holds the raw x where the press started. cancelDistance holds the slide
                    // distance that fully fades and cancels: a quarter of the view's right edge.
                    // Example: x 600 and width 120 give 180 px.
                    pressStartX = (int) event.getRawX();
                    cancelDistance = (int) ((v.getX() + v.getWidth()) / 4);

                    startVoiceRecording();
                    break;
                case MotionEvent.ACTION_UP:
                    // The flag is read before stopVoiceRecording is called, and it decides whether the
                    // take is uploaded.
                    final boolean wasRecording = isRecording;
                    stopVoiceRecording();
                    // A take is uploaded only if the flag was set and getRecordedSeconds() is at
                    // least 1. With status 4 the recording is discarded instead.
                    if (wasRecording && (getRecordedSeconds() >= 1)) {
                        if (chat != null && chat.getStatus() == 4) {
                            resetInput();
                            resetSendAnimation();
                            return true;
                        }
                        // The file is scanned into the media store before upload.
                        if (pendingFileUri.getPath() != null) {
                            File file = new File(pendingFileUri.getPath());
                            MediaScannerConnection.scanFile(getActivity(),
                                    new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                        }

                        final String mimeType = getMimeTypeFromUri(pendingFileUri);
                        final String fileName = FileStorage.INSTANCE.getFileName(pendingFileUri);

                        try {
                            final InputStream inputStream = openUriStream(pendingFileUri);

                            // available() is passed as the size. Since appLog is true, uploadFile
                            // starts an app-log upload.
                            uploadFile(fileName, mimeType, inputStream,
                                    inputStream.available(), true);

                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    }
                    // The composer resets on every release, whether or not the take was uploaded.
                    resetSendAnimation();
                    resetInput();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (swipeHandler != null) {
                        // Moving right of the start point by more than half a pixel counts as
                        // sliding right.
                        if (event.getRawX() - pressStartX > 0.5) {
                            swipeHandler.setSlidingLeft(false);
                        } else {
                            swipeHandler.setSlidingLeft(true);
                        }
                    }
                    int margin = (int) (pressStartX - event.getRawX());

                    // Sliding left moves the label by the distance slid.
                    if (margin > 0) {
                        viewHolder.getSwipeView().setX(-margin);
                        // Alpha fades linearly. With cancelDistance 180, a margin of 90 gives 0.5, and
                        // 180 or more gives 0 or less, which cancels.
                        float alpha = (float) (cancelDistance - margin) / cancelDistance;
                        if ((alpha <= 0) || (chat != null && chat.getStatus() == 4)) {
                            // A cancel after the take has already stopped does nothing more.
                            if (!isRecording) {
                                break;
                            }
                            try {
                                if (getActivity() != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE))
                                                .vibrate(VibrationEffect.createOneShot(150, 10));
                                    } else {
                                        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                    }
                                }
                            } catch (Exception e) {
                                ChatUtils.logException(e);
                            }
                            stopVoiceRecording();
                            resetSendAnimation();

                            // A synthetic ACTION_UP on the send button ends the gesture. It is
                            // sent after stopVoiceRecording and the reset.
                            MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                            viewHolder.getSendButton().dispatchTouchEvent(upEvent);
                        } else {
                            viewHolder.getSwipeView().setAlpha(alpha);
                        }
                    } else {
                        viewHolder.getSwipeView().setX(0);
                        viewHolder.getSwipeView().setAlpha(1f);
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFormSubmit(final String formId, final boolean showLoader) {
        if (AppUtils.isNetworkAvailable()) {
            if (viewHolder != null && viewHolder.getMessageInput() != null) {
                ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            }
            ContentResolver resolver = getActivity().getContentResolver();
            long now = Clock.now();
            StoredMessage storedMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 2, ChatUtils.getSenderId(), now, now, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(formId).withMsgId("" + (now)).withDname(ChatUtils.getVisitorName()).build();
            ChatDatabase.INSTANCE.insertMessage(resolver, storedMessage);
            updateChatView();
            SharedPreferences prefs = AppUtils.getPreferences();
            ChatSession chatSession = null;
            // The send goes through the proactive chat when enabled, else through a placeholder
            // chat, with showLoader in text form.
            String proactiveChatId = prefs.getString("proactive_chid", null);
            if (proactiveChatId != null && ChatUtils.isProactiveChatEnabled()) {
                chatSession = ChatUtils.getChat(proactiveChatId);
            }
            if (chatSession == null) {
                chatSession = ChatUtils.getChat("temp_chid");
            }
            if (chatSession == null) {
                chatSession = ChatUtils.getChat("trigger_temp_chid");
            }
            SendThread sendThread = new SendThread(chatSession, ChatUtils.getVisitorId(),
                    String.valueOf(showLoader));
            sendThread.setListener(this);
            sendThread.start();
        } else {
            Toast.makeText(getContext(), StringRes.noNetwork, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Teardown runs after super.onPause(). It assumes viewHolder is still set. Only the receiver
     * unregistration is guarded against a detached activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The keyboard hides and the chat is marked closed under "temp_chid".
        ChatUtils.hideKeyboard(viewHolder.getMessageInput());
        CameraState.setChatOpen(false, "temp_chid");
        if (getActivity() != null) {
            // Unregistering the receiver pairs with its registration in onResume.
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(chatReceiver);
        }
        if (chatTimer != null) {
            chatTimer.cancel();
        }
        if (blinkTimer != null) {
            blinkTimer.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        cleanUp();
        // Playing audio stops when the screen pauses.
        AudioPlayer.stop();
    }

    @Override
    public void onBotCardImageClick(StoredMessage message, int pos) {
        try {
            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            final Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            intent.putExtra("IMAGEDNAME", Encoder.getInstance().decode(
                    ChatUtils.unescapeText(message.getDname())).toString());
            intent.putExtra("IMAGETIME", message.getSendTime());
            intent.putExtra("IMAGEID", message.getMsgId());

            // The image at pos comes from the meta's dim list as a table holding "image" and "id".
            Hashtable<String, Object> image = (Hashtable<String, Object>) message.getMeta().getDim().get(pos);
            intent.putExtra("IMAGEURI",
                    ChatUtils.asString(image.get("image")));
            intent.putExtra("position", pos);
            intent.putExtra("id", ChatUtils.asString(image.get("id")));
            startActivity(intent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void updateTitle() {
        CharSequence title = "";
        // Statuses 3 and 4 show "#<rchat id> | question", or the question alone. For example, id
        // 42 and question Hi give "#42 | Hi".
        if (chat != null && (chat.getStatus() == 3 || chat.getStatus() == 4)) {
            CharSequence question = Encoder.getInstance().decode(ChatUtils.unescapeText(chat.getQuestion()));

            if (chat.getRchatId() != null && chat.getRchatId().length() > 0)
                title = "#" + chat.getRchatId() + " | " + question;
            else
                title = "" + question;
        } else {
            // Other statuses show the start-chat title for a placeholder or proactive chat in
            // status 1 or 5. A real chat with no attender shows the waiting title.
            if (ChatUtils.isStartChatTitleEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid")
                    || chat.getChatId().equalsIgnoreCase(AppUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveChatEnabled())) {
                actionBar.setTitle(StringRes.titleStartChat);
                return;
            }

            if (chat != null && (chat.getStatus() == 1 || chat.getStatus() == 5) && (chat.getAttender() == null
                    || (chat.getAttender() != null && chat.getAttender().length() == 0)) && !(chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid"))) {
                actionBar.setTitle(StringRes.titleWaitingForAgent);
                return;
            }
            // Then the attender name, the theme title or the default title, in that order.
            if (chat != null && ChatUtils.asString(chat.getAttender()).length() > 0) {
                title = Encoder.getInstance().decode(ChatUtils.unescapeText(chat.getAttender()));
            } else {
                if (ChatSdk.ThemeStyles.getTitle() != null) {
                    actionBar.setTitle(ChatSdk.ThemeStyles.getTitle());
                    return;
                }
                actionBar.setTitle(StringRes.titleDefault);

                return;
            }
        }
        actionBar.setTitle(title);
    }

    @Override
    public void onAgentClick(final Agent agent) {
        // With confirmation needed, the terms dialog runs first, with an empty draft.
        if (ChatUtils.needsConfirmation()) {
            showTermsDialog("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent();
                    sendAgentChoice(agent);
                }
            });
        } else {
            sendAgentChoice(agent);
        }
    }

    public void showAttachmentPreview(final String fileName, final String mimeType, final InputStream inputStream,
                   final Uri fileUri) {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View preview = inflater.inflate(LayoutRes.attachmentPreview, null);
            ZoomableImageView image = preview.findViewById(ViewIds.previewImage);
            ImageView close = preview.findViewById(ViewIds.previewClose);
            FrameLayout accept = preview.findViewById(ViewIds.previewAccept);
            accept.setBackground(ColorUtils.createBackground(1, ColorUtils.getColor(accept.getContext(), AttrIds.previewButtonColor)));
            ImageView icon = preview.findViewById(ViewIds.previewAcceptIcon);
            icon.setImageDrawable(ChatUtils.getTintedDrawable(accept.getContext(), DrawableIds.icSend, -1));

            TextView title = preview.findViewById(ViewIds.previewTitle);

            Typeface typeface = AppUtils.getRegularTypeface();
            StyledTypefaceSpan typefaceSpan = new StyledTypefaceSpan(typeface);
            SpannableString titleSpanned = new SpannableString(title.getContext().getString(StringRes.previewTitle));
            titleSpanned.setSpan(typefaceSpan, 0, titleSpanned.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(titleSpanned);

            // The size is read with available() before anything is copied.
            final long size = inputStream.available();
            final File file;
            if (mimeType.contains("image")) {
                typeface = AppUtils.getRegularTypeface();
                typefaceSpan = new StyledTypefaceSpan(typeface);
                titleSpanned = new SpannableString(title.getContext().getString(StringRes.previewImageTitle));
                titleSpanned.setSpan(typefaceSpan, 0, titleSpanned.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(titleSpanned);

                file = FileStorage.INSTANCE.saveToFile(inputStream, FileStorage.INSTANCE.buildFileName(fileName, Clock.now()));
                ImageLoader.load(image, fileUri);
            } else {
                typeface = AppUtils.getRegularTypeface();
                typefaceSpan = new StyledTypefaceSpan(typeface);
                titleSpanned = new SpannableString(title.getContext().getString(StringRes.menuAttachFile));
                titleSpanned.setSpan(typefaceSpan, 0, titleSpanned.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(titleSpanned);

                ImageLoader.load(image, DrawableIds.icFilePlaceholder);
                file = null;
            }

            // The overlay is a not-focusable, not-touch-modal application window the size of the
            // screen.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = AppUtils.getScreenHeight();
            params.width = AppUtils.getScreenWidth();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(preview, params);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close removes the overlay and releases the picked file. Nothing is uploaded.
                    windowManager.removeViewImmediate(preview);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        ChatUtils.logException(e);
                    }
                }
            });
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeViewImmediate(preview);
                    try {
                        if (mimeType.contains("image")) {
                            saveAndSendImage(file, fileName, mimeType, size);
                        } else {
                            uploadFile(fileName, mimeType, inputStream, size, false);
                        }
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
            });

        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void onImageClick(StoredMessage msg) {
        // Senders whose id starts with "$" show the bot's display name.
        try {
            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            Intent activityIntent = new Intent(getContext(), ViewChatImagesActivity.class);
            activityIntent.putExtra("chid", chat.getChatId());
            activityIntent.putExtra("IMAGEID", msg.getMsgId());
            activityIntent.putExtra("IMAGEDNAME",
                    msg.getSender().startsWith("$") && getContext() != null ? getContext().getResources().getString(StringRes.botDisplayName) : Encoder.getInstance().decode(
                            ChatUtils.unescapeText(msg.getDname())).toString());
            activityIntent.putExtra("IMAGEFNAME", msg.getMeta().getFileName());
            activityIntent.putExtra("IMAGETIME", msg.getSendTime());
            startActivity(activityIntent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void uploadFile(final String fileName, final String mimeType, InputStream inputStream,
                   final long inputFileSize, boolean appLog) {

        try {
            // Files larger than 50 MB are rejected
            if (inputFileSize <= 50000000) {
                // The stream is copied under a time-stamped name.
                long now = Clock.now();
                String storedFileName = FileStorage.INSTANCE.buildFileName(fileName, now);
                String filePath = FileStorage.INSTANCE.saveToFile(inputStream, storedFileName).getAbsolutePath();
                MessageDetails details = new MessageDetails(mimeType, null, null, inputFileSize, fileName, filePath, now);

                ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                // No chat, status 7 and status 6 park the attachment in Clock after their first
                // message. Other statuses store a SENDING row and upload.
                if (chat == null) {
                    startNewChat(getString(StringRes.fileAttachmentMessage));
                    Clock.queueAttachment(details);
                    updateChatView();
                } else if (chat.getStatus() == 7) {
                    sendMessage(getString(StringRes.fileAttachmentMessage));
                    Clock.queueAttachment(details);
                    updateChatView();
                    layoutManager.scrollToPosition(0);
                } else if (chat.getStatus() == 6) {
                    sendQueuedMessage(getString(StringRes.fileAttachmentMessage));
                    Clock.queueAttachment(details);
                    updateChatView();
                } else {
                    // The type follows the MIME type: 4 by default, 7 for audio, 0x26 (38) for
                    // video.
                    int msgType = 4;
                    if (mimeType.contains("audio")) {
                        msgType = 7;
                    } else if (mimeType.contains("video")) {
                        msgType = 0x26;
                    }
                    StoredMessage storedMessage = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(),
                            msgType, ChatUtils.getSenderId(), now, now, ChatContract.MessageStatus.SENDING.getValue())
                            .withDname(ChatUtils.getVisitorName()).withMsgId("" + (now)).withMeta(details).build();
                    ChatDatabase.INSTANCE.updateMessage(resolver, storedMessage);
                    updateChatView();
                    layoutManager.scrollToPosition(0);
                    if (appLog)
                        UploadManager.getInstance().startAppLogUpload(chat, filePath, storedMessage, false);
                    else
                        UploadManager.getInstance().startUpload(chat, filePath, storedMessage, false);
                }
            } else {
                Toast.makeText(ChatSdk.getInstance().getApplication(), StringRes.fileTooLarge,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            // The stream is closed in every case, so callers must not use it again.
            try {
                inputStream.close();
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

    @Override
    public void sendSkipped() {
        if(AppUtils.isNetworkAvailable()) {
            if(viewHolder!=null) {
                if (viewHolder.getMessageInput() != null) {
                    ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                }
            }
            ContentResolver contentResolver = getActivity().getContentResolver();
            chat.setDraft("");
            chat.setLmTime(Clock.now());

            ChatDatabase.INSTANCE.saveChat(contentResolver,chat);
            viewHolder.getMessageInput().setText("");
            long currentTime = Clock.now();
            ChatDatabase databaseHelper = ChatDatabase.INSTANCE;

            databaseHelper.insertMessage(contentResolver,
                    new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 2, ChatUtils.getSenderId(), currentTime, currentTime, ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText("-").withMsgId("" + currentTime).withDname(ChatUtils.getVisitorName()).build());

            updateChatView();

            SendThread sendThread = new SendThread(chat, ChatUtils.getSenderId(), "-");

            Hashtable<String, String> params = new Hashtable<>();
            params.put("type", "skip");
            params.put("value", "-");

            sendThread.setParams(params);
            sendThread.setListener(this);
            sendThread.start();
        }
        else {
            Toast.makeText(getContext(), StringRes.not_connected,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String storagePerm = Manifest.permission.READ_EXTERNAL_STORAGE;
        String cameraPerm = Manifest.permission.CAMERA;

        if (requestCode == 301) { // FILE / STORAGE permission
            // A grant opens the picker. A denial with "don't ask again" is remembered, so the next
            // tap shows the settings dialog.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(storagePerm) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted – open file picker
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else if (!shouldShowRequestPermissionRationale(storagePerm)) {
                // Remember that the user denied with "don't ask again"
                PermissionHelper.remember(storagePerm);
            }
        } else if (requestCode == 302) { // CAMERA permission
            if(permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }else{
                if (!shouldShowRequestPermissionRationale(cameraPerm)) {
                    PermissionHelper.remember(cameraPerm);
                }
            }
        }
    }

    public void saveAndSendImage(final File sourceFile, final String imageName, final String imageMime, long imageSize) {
        try {
            // 50*1000*1000 is 50,000,000 bytes, the same limit uploadFile uses.
            if (imageSize <= 50*1000*1000) {
                long currentTime = Clock.now();

                File targetFile = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(imageName, currentTime));
                // The source is renamed to a time-stamped name, and only its bounds are decoded.
                sourceFile.renameTo(targetFile);

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                bmOptions.inInputShareable = false;
                bmOptions.inPurgeable = true;
                bmOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
                bmOptions.inDither = true;

                BitmapFactory.decodeFile(targetFile.getAbsolutePath(), bmOptions);
                Hashtable<String, String> dim = FileStorage.INSTANCE.getDimensions(bmOptions.outWidth, bmOptions.outHeight);

                MessageDetails details = new MessageDetails(imageMime, null, dim, imageSize, imageName, targetFile.getAbsolutePath(), currentTime);

                ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();

                // No chat, status 7 and status 6 park the image in Clock after their first
                // message. Other statuses store a type 3 row as SENDING and upload.
                if (chat == null) {
                    startNewChat(getString(StringRes.attachment));
                    Clock.setPendingAttachment(details);
                    updateChatView();
                } else {
                    String attachmentText = getString(StringRes.attachment);

                    if (chat.getStatus() == 7) {
                        sendMessage(attachmentText);
                        Clock.setPendingAttachment(details);
                        updateChatView();
                        updateInputState();
                    } else if (chat.getStatus() == 6) {
                        sendQueuedMessage(attachmentText);
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    } else {
                        StoredMessage message = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 3, ChatUtils.getSenderId(), currentTime, currentTime, ChatContract.MessageStatus.SENDING.getValue()).withDname(ChatUtils.getVisitorName()).withMsgId("" + currentTime).withMeta(details).build();
                        ChatDatabase.INSTANCE.updateMessage(contentResolver,message);
                        updateChatView();
                        updateInputState();
                        UploadManager.getInstance().startUpload(chat,targetFile.getAbsolutePath(),message,false);
                    }
                }
            } else {
                Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.file_too_large, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void hideLoader() {
        viewHolder.getLoader().setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored chat outside status 4 is reloaded by its row id, escaped into the query.
        if (chat != null && chat.getStatus() != 4 && chat.getRowId() != null && chat.getRowId().length() > 0) {
            ChatUtils.log("UI | ChatFragment | onresume: pkid is not null");
            String query = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = " + DatabaseUtils.sqlEscapeString(chat.getRowId());
            Cursor cursor = null;
            try {
                ChatDatabase databaseHelper = ChatDatabase.INSTANCE;
                cursor = databaseHelper.rawQuery(query);
                if (cursor.moveToFirst()) {
                    this.chat = new ChatSession(cursor);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The chat is marked active before the composer is set up, since an active chat enables it.
        if (chat == null || chat.getStatus() != 4) {
            CameraState.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");
        }
        updateChatView();
        updateInputState();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
            // Rows stored after the list was read above (a transcript synced while the screen
            // opened) announced themselves before the receiver was registered: read them again.
            updateChatView();
        }
        if (chat != null) {
            if (chat.getStatus() != 4) {
                // Outside status 4, notifications are cleared and the unread count is reset and
                // reported.
                ChatDatabase.INSTANCE.delete(ChatSdk.getInstance().getContext().getContentResolver(), ChatContract.NotificationsTable.CONTENT_URI,null,null);

                NotificationHelper.clearNotifications(getContext());
                chat.setUnreadCount(0);
                ChatDatabase.INSTANCE.saveChat(ChatSdk.getInstance().getContext().getContentResolver(),chat);
                ChatUtils.notifyUnreadCount(ChatSdk.getInstance().getUnreadListener(), ChatSdk.UnreadCounter.get());
            }
            if (chat.getStatus() == 2) {
                // Status 2 resumes the cooldown timer.
                startCooldownTimer(chat.getTimerStartTime(), chat.getTimerEndTime());
            }
            if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                if (chat.hasRetry()) {
                    // Status 1 or 5 resumes the retry countdown, or the queue countdown when no
                    // retry is due. For example, 3 retries at 20 seconds pass 60 to getRetryDelay.
                    startRetryTimer(chat.getRetryStartTime(), ChatUtils.getRetryDelay(chat.getRetryCount() * chat.getRetryInterval()));
                } else {
                    if (chat.getWaitingTimerStartTime() > 0 && ChatUtils.getQueueTimeout() > 0) {
                        startCountdown(chat.getWaitingTimerStartTime(), ChatUtils.getQueueTimeout());
                    }
                }
            }

            // A saved draft returns to the composer.
            if (chat.getDraft() != null && chat.getDraft().length() > 0) {
                restoreText(viewHolder.getMessageInput(), chat.getDraft());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void sendPendingImage() {
        try {
            // The flag is cleared before sending, since both setupChat and a broadcast call this.
            if (CameraState.hasPendingImage && CameraState.pendingImage != null) {
                CameraState.hasPendingImage = false;
                String imageTitle = CameraState.pendingImage.getName();
                File sourceFile = FileStorage.INSTANCE.prepareImage(CameraState.pendingImage,imageTitle);
                saveAndSendImage(sourceFile, imageTitle, "image/jpg", CameraState.pendingImage.length());
                CameraState.pendingImage = null;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void onSendError(final String message, final Hashtable params) {
        if (chat != null) {
            if (viewHolder != null) {
                if (viewHolder.getMessageInput() != null) {
                    ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                }
            }
            if (chat.getStatus() == 2) {
                sendMessageWithData(message, params);
            } else if (chat.getStatus() == 6) {
                if (ChatUtils.isConsentPending()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View view = getActivity().getLayoutInflater().inflate(LayoutRes.consent_dialog, null);
                    builder.setView(view);
                    builder.setTitle(getString(StringRes.consent_title));
                    TextView consentText = view.findViewById(ViewIds.consent_text);
                    consentText.setTypeface(AppUtils.getRegularTypeface());
                    consentText.setMovementMethod(LinkMovementMethod.getInstance());
                    String text = getString(StringRes.consent_message);
                    final String readMore = getString(StringRes.read_more);
                    final String policyUrl = ChatUtils.getPrivacyPolicyUrl();
                    if (TextUtils.isEmpty(policyUrl)) {
                        consentText.setText(text);
                    } else {
                        SpannableString spannableString = new SpannableString(text + " " + readMore);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                ChatUtils.openUrl(policyUrl);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(getContext() != null ? ColorUtils.getAccentColor(getContext()) : Color.BLACK);
                                ds.setUnderlineText(true);
                            }
                        };
                        spannableString.setSpan(clickableSpan, text.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), text.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        consentText.setText(spannableString);
                    }
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            restoreText(viewHolder.getMessageInput(),message);
                        }
                    });
                    builder.setPositiveButton(StringRes.consent_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveConsent();
                            sendQueuedMessage(message);
                            updateChatView();
                        }
                    });
                    builder.setNegativeButton(StringRes.consent_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.button_color));
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.button_color));
                        }
                    });
                    dialog.show();
                } else {
                    sendQueuedMessage(message);
                    updateChatView();
                }
            }

        }
    }

    public void requestCameraPermission() {
        // A remembered denial shows the settings dialog, whose dismissal re-enters
        // onActivityResult with 302. Otherwise request 302 asks for CAMERA.
        if (PermissionHelper.isRemembered(Manifest.permission.CAMERA)) {
            PermissionHelper.buildSettingsDialog(getActivity(), 302, getActivity().getString(StringRes.camera_permission_denied)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(final DialogInterface dialog) {
                            onActivityResult(302, Activity.RESULT_CANCELED, null);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 302);
        }
    }

    @Override
    public void showMessageOptions() {
        try {
            // Only for status 2: OK applies the stored selection to the chat and redraws it.
            if (chat != null && chat.getStatus() == 2) {
                final ArrayList selected = SelectionStore.getSelection();

                OptionsDialog optionsDialog = new OptionsDialog(getActivity(), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                SelectionStore.applySelection(chat.getConvId(), chat.getChatId(), selected);
                                updateChatView();
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                optionsDialog.setItems(selected);
                optionsDialog.show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void copyMessage(StoredMessage message) {
        // Only text types 1 and 2 are copied.
        if (message.getType() == 2 || message.getType() == 1) {

            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
            Toast.makeText(getContext(), StringRes.copied, Toast.LENGTH_SHORT).show();
        }

    }

    public void sendCardAnswer(final String message, final Hashtable params) {
        // Status 2 sends the answer live. Status 6 queues it, after the consent dialog when
        // consent is enabled and pending.
        if (chat != null) {
            if (viewHolder != null) {
                if (viewHolder.getMessageInput() != null) {
                    ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                }
            }
            if (chat.getStatus() == 2) {
                sendMessageWithData(message, params);
            } else if (chat.getStatus() == 6) {
                if (ChatUtils.isConsentEnabled()) {
                    if (ChatUtils.isConsentPending()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View view = getActivity().getLayoutInflater().inflate(LayoutRes.consent_dialog, null);
                        builder.setView(view);
                        builder.setTitle(getString(StringRes.consent_title));
                        TextView consentText = view.findViewById(ViewIds.consent_text);
                        consentText.setTypeface(AppUtils.getRegularTypeface());
                        consentText.setMovementMethod(LinkMovementMethod.getInstance());
                        String text = getString(StringRes.consent_message);
                        final String readMore = getString(StringRes.read_more);
                        final String policyUrl = ChatUtils.getPrivacyPolicyUrl();
                        if (TextUtils.isEmpty(policyUrl)) {
                            consentText.setText(text);
                        } else {
                            SpannableString spannableString = new SpannableString(text + " " + readMore);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {
                                    ChatUtils.openUrl(policyUrl);
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setColor(getContext() != null ? ColorUtils.getAccentColor(getContext()) : Color.BLACK);
                                    ds.setUnderlineText(true);
                                }
                            };
                            spannableString.setSpan(clickableSpan, text.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), text.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            consentText.setText(spannableString);
                        }
                        builder.setPositiveButton(StringRes.consent_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveConsent();
                                if (params != null)
                                    sendMessageWithParams(message, params);
                                else
                                    sendQueuedMessage(message);
                                updateChatView();
                            }
                        });
                        builder.setNegativeButton(StringRes.consent_decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.button_color));
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(getContext(), AttrIds.button_color));
                            }
                        });
                        dialog.show();
                    } else {
                        if (params != null)
                            sendMessageWithParams(message, params);
                        else
                            sendQueuedMessage(message);
                        updateChatView();
                    }
                } else {
                    if (params != null)
                        sendMessageWithParams(message, params);
                    else
                        sendQueuedMessage(message);
                }
            }

        }
    }

    @Override
    public void openFile(File fileToOpen) {
        if (fileToOpen != null) {
            Uri fileUri = null;
            Intent currentIntent = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".siqfileprovider", fileToOpen);
            } else {
                fileUri = Uri.fromFile(fileToOpen);
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(fileToOpen.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null)
                mimeType = "*/*";
            else if (mimeType.startsWith("text/"))
                mimeType = "text/*";
            currentIntent.setDataAndType(fileUri, mimeType);

            try {
                getActivity().startActivity(currentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), StringRes.no_app_to_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Drives the recording clock, one tick every 100 ms.
     */
    private class RecordingTimerHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            // Repaints and reschedules every 100 ms only while the recording timer runs and the tick
            // limit is not passed. Clearing recordingTimerRunning stops the loop at the next tick.
            if (elapsedTicks <= maxTicks && recordingTimerRunning) {
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss.SS", Locale.getDefault());

                // Elapsed milliseconds since recordingStartTime are formatted as if they were a UTC
                // instant, so no zone offset leaks into the minutes. For example, 75,430 ms shows
                // as minute 1, second 15, followed by the millisecond field. Because "m" is
                // minute-of-hour it would wrap after 59 minutes, which the tick limit keeps out of
                // reach.
                Date date = new Date(
                        System.currentTimeMillis()-recordingStartTime);
                timeFormat.setTimeZone(timeZone);

                String elapsedText = timeFormat.format(date);
                viewHolder.getTimerView().setText(elapsedText);
                elapsedTicks++;
                // Each tick schedules the next one 100 ms later.
                recordingTimerHandler.sendEmptyMessageDelayed(0, 100);
            }

            // At the tick limit, a synthetic release is sent to the record button.
            if (elapsedTicks >= (maxTicks)) {
                try{
                    MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    viewHolder.getRecordButton().dispatchTouchEvent(upEvent);
                }catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
