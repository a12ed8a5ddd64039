package app.chat4;

import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatStateListener;
import app.listeners.AttachmentListener;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialcode.ChatUtils;
import app.dialcode.CameraState;
import app.dialcode.ColorUtils;
import app.dialcode.FileStorage;
import app.dialcode.PermissionHelper;
import app.dialcode.StyledTypefaceSpan;
import app.dialcode.SwipeHandler;
import app.dialcode.AudioPlayer;
import app.dialcode.UploadManager;

import app.chat3.OptionsAdapter;

import app.chat.AttrIds;
import app.chat.DrawableIds;
import app.chat.ViewIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ChatSdk;

import app.livechat.net.PexConnection;
import app.livechat.net.SendThread;

import app.model.Agent;
import app.model.ChatMessage;
import app.model.ChatSession;
import app.model.FormRequest;
import app.model.MessageDetails;
import app.model.OptionItem;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import app.broadcast.LocalBroadcaster;
import app.common.AppUtils;
import app.common.Clock;
import app.flags.DebugFlags;
import app.image.ImageLoader;
import app.text.Encoder;
import app.ui.BlinkTimer;
import app.ui.ChatInputView;
import app.ui.CountdownTimer;
import app.ui.CountdownTimer2;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Chat screen fragment. It handles the attachment menu, sending typed text, hold-to-record audio,
 * form submission, the attachment preview overlay and file uploads. Chat status codes are compared
 * as raw ints throughout, so any change to them must be made everywhere they are tested.
 */
public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ItemClickListener2, ChatStateListener, View.OnTouchListener, FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener {
    private ChatSession chat;
    public Handler handler;
    private String draftText = "";
    private Uri pendingFileUri = null;
    private boolean canVibrate = false;
    private int retryCount = 0;
    private int attempts = 0;
    private AlertDialog dialog = null;
    private ChatInputView viewHolder;
    private BlinkTimer blinkTimer;
    private CountdownTimer2 countdownTimer;
    private CountdownTimer chatTimer;
    private SwipeHandler swipeHandler;
    private ActionBar actionBar;

    @Override
    public void onClick(View v) {
        if (v == viewHolder.getAttachButton()) {
            if (ChatUtils.isAttachmentMenuEnabled()) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                // Attachment menu: optional close entry, camera entry, optional file entry
                final OptionsAdapter optionAdapter = new OptionsAdapter();
                if (ChatUtils.isCloseOptionEnabled() && !DebugFlags.chatClosed) {
                    optionAdapter.addItem(new OptionItem(getString(StringRes.menuCloseChat), DrawableIds.icCloseChat));
                }
                optionAdapter.addItem(new OptionItem(getString(StringRes.menuCamera), DrawableIds.icCamera));
                if (ChatUtils.isFileSharingEnabled()) {
                    optionAdapter.addItem(new OptionItem(getString(StringRes.menuAttachFile), DrawableIds.icAttachFile));
                }
                RecyclerView recyclerView = new RecyclerView(getContext());
                recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(optionAdapter);
                alertDialog.setView(recyclerView);
                optionAdapter.setOnOptionClickListener(new OptionsAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(int opos) {
                        OptionItem opt = optionAdapter.getItem(opos);
                        // Options are matched by icon id, not by position, because the close and
                        // file entries are optional and positions shift. Each entry therefore
                        // needs a distinct drawable.
                        if (opt.getIcon() == DrawableIds.icCloseChat) {
                            // If the closed flag is already set, the chat is ended outright.
                            // Otherwise the flag is set first, then the close event is sent and
                            // the activity finishes.
                            if (DebugFlags.chatClosed) {
                                ChatSdk.getInstance().endChat();
                            } else {
                                DebugFlags.chatClosed = true;
                                if (getActivity() != null) {
                                    ChatUtils.sendChatEvent("CHATVIEW_CLOSE", chat);
                                    getActivity().finish();
                                }
                            }
                        } else if (opt.getIcon() == DrawableIds.icCamera) {
                            openCamera();
                        } else if (opt.getIcon() == DrawableIds.icAttachFile) {
                            // Runtime permissions exist only from API 23, so older devices go
                            // straight to the picker.
                            if ((Build.VERSION.SDK_INT > 22)
                                    && (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
                                if (PermissionHelper.isPermanentlyDenied("android.permission.READ_EXTERNAL_STORAGE")) {
                                    // Request code 301 is shared with the permission request.
                                    // Dismissing this dialog reports (301, 0, null), which is
                                    // RESULT_CANCELED, so the result handler treats it as a
                                    // cancelled pick.
                                    PermissionHelper.showPermissionDialog(getActivity(), 301, getActivity().getString(StringRes.storagePermissionMessage))
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            ChatFragment.this.onActivityResult(301, 0, null);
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
                                    // Request code 0 identifies the file picker result.
                                    // ActivityNotFoundException means no installed app handles
                                    // GET_CONTENT.
                                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "Please install a File Manager.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // The dialog is dismissed after every option, including the permission
                        // paths. The field is assigned below, before any click can reach here.
                        dialog.dismiss();
                    }
                });
                dialog = alertDialog.create();
                dialog.show();
            }
        } else if (v == viewHolder.getSendButton()) {
            // Text is trimmed, so input that is only whitespace sends nothing.
            final String text = viewHolder.getMessageInput().getText().toString().trim();
            if (text.length() > 0) {
                FormRequest form = CameraState.getPendingForm();
                ChatMessage message = CameraState.getPendingMessage();
                // A plain send happens when no form or message is pending, or when either one is
                // already handled. Otherwise, with reply prompts enabled, the text answers the
                // pending item. When confirmation is needed, the current session is closed before
                // that reply is sent.
                boolean proceed = message == null && form == null;
                if (!proceed && (ChatUtils.isMessageHandled(message) || ChatUtils.isFormHandled(form))) {
                    proceed = true;
                }
                if (ChatUtils.isReplyPromptEnabled() && !proceed) {
                    if (ChatUtils.needsConfirmation()) {
                        showConfirmDialog(text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeCurrentSession();
                                sendPendingReply(text);
                            }
                        });
                    } else {
                        sendPendingReply(text);
                    }
                } else {
                    sendMessage(text);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence c, int start, int before, int count) {
        // Typing while disconnected triggers a reconnect instead of the status-2 handling.
        if (PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
            Clock.reconnect();
        } else {
            if (chat != null && chat.getStatus() == 2 && draftText.equals("")) {
                if (handler != null) {
                    // Removing first keeps at most one message 0 queued, however fast the user
                    // types.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    @Override
    public void onTick(int secondsRemaining) {
        if (chat != null) {
            if (chat.getWaitingTime() != 0) {
                viewHolder.getTimerLayout().setVisibility(View.VISIBLE);
                String resetIn = getResources().getString(StringRes.countdownFormat);
                // The span bounds come from the unformatted template. Because the placeholder is
                // replaced by the digits, the span covers exactly the number. Example: "Reset in
                // %1$s" gives start 9, and 45 seconds gives end 11, covering "45". The template
                // must contain %1$s, or start is -1 and setSpan throws.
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
        // When recording is disabled, false is returned so normal click handling applies. When
        // enabled, every event is consumed.
        if (isAudioRecordingEnabled()) {
            int rawX = (int) event.getRawX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without RECORD_AUDIO the press is consumed and no recording starts. Code 305
                    // is handled like 301 above.
                    if ((Build.VERSION.SDK_INT > 22)
                            && (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)) {
                        if (PermissionHelper.isPermanentlyDenied("android.permission.RECORD_AUDIO")) {
                            PermissionHelper.showPermissionDialog(getActivity(), 305,
                                    getResources().getString(StringRes.audioPermissionMessage))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ChatFragment.this.onActivityResult(305, 0, null);
                                }
                            });
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.RECORD_AUDIO"},
                                    305);
                        }
                        return true;
                    }
                    viewHolder.getRecordingLayout().setVisibility(View.VISIBLE);
                    viewHolder.getRecordIcon().setColorFilter(ColorUtils.getThemeColor(viewHolder.getRecordIcon().getContext(), AttrIds.recordingIconColor), PorterDuff.Mode.SRC_ATOP);
                    viewHolder.getInputLayout().setVisibility(View.INVISIBLE);

                    // retryCount holds the raw x where the press started. attempts holds the slide
                    // distance that fully fades and cancels: a quarter of the view's right edge.
                    // Example: x 600 and width 120 give 180 px.
                    retryCount = (int) event.getRawX();
                    attempts = (int) ((v.getX() + v.getWidth()) / 4);

                    startRecording();
                    break;
                case MotionEvent.ACTION_UP:
                    // The flag is read before stopRecording is called, and it decides whether the
                    // take is uploaded.
                    final boolean isDragging = canVibrate;
                    stopRecording();
                    // A take is uploaded only if the flag was set and getRecordingDuration() is at
                    // least 1. With status 4 the recording is discarded instead.
                    if (isDragging && (getRecordingDuration() >= 1)) {
                        if (chat != null && chat.getStatus() == 4) {
                            clearRecording();
                            resetRecordingView();
                            return true;
                        }
                        // pendingFileUri is dereferenced without a null check, so it must hold the
                        // recording's URI whenever this branch runs.
                        if (pendingFileUri.getPath() != null) {
                            File file = new File(pendingFileUri.getPath());
                            MediaScannerConnection.scanFile(getActivity(),
                                    new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                        }

                        final String mimeType = getMimeType(pendingFileUri);
                        final String fileName = FileStorage.INSTANCE.getFileName(pendingFileUri);

                        try {
                            final InputStream inputStream = openInputStream(pendingFileUri);

                            // available() supplies the size. uploadFile takes ownership of the
                            // stream and closes it. Passing true routes the upload through
                            // startAppLogUpload.
                            uploadFile(fileName, mimeType, inputStream,
                                    inputStream.available(), true);

                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    }
                    // The view is reset and the recording cleared on every release, whether or not
                    // anything was uploaded.
                    resetRecordingView();
                    clearRecording();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (swipeHandler != null) {
                        if (event.getRawX() - rawX > 0.5) {
                            swipeHandler.setSlidingLeft(false);
                        } else {
                            swipeHandler.setSlidingLeft(true);
                        }
                    }
                    // margin is how far the finger has moved left of the press start. Moving right
                    // leaves it at 0 or below, which restores the view.
                    int margin = (int) (retryCount - event.getRawX());

                    if (margin > 0) {
                        viewHolder.getSwipeView().setX(-margin);
                        // Alpha fades linearly. With attempts 180, a margin of 90 gives 0.5, and
                        // 180 or more gives 0 or less, which cancels.
                        float alpha = (float) (attempts - margin) / attempts;
                        // Status 4 also forces a cancel, whatever the distance.
                        if ((alpha <= 0) || (chat != null && chat.getStatus() == 4)) {
                            // A cancel acts only while the flag is set, so continued sliding after
                            // a cancel does nothing.
                            if (!canVibrate) {
                                break;
                            }
                            try {
                                if (getActivity() != null) {
                                    // VibrationEffect needs API 26. The amplitude 10 is on the
                                    // 1–255 scale. Any vibrator failure is logged and does not
                                    // stop the cancel.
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
                            stopRecording();
                            resetRecordingView();

                            // A synthetic ACTION_UP on the send button ends the gesture. It is
                            // sent after stopRecording and the reset.
                            MotionEvent newEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                            viewHolder.getSendButton().dispatchTouchEvent(newEv);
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
        // When offline, nothing is stored and only a toast is shown.
        if (AppUtils.isNetworkAvailable()) {
            if (viewHolder != null && viewHolder.getMessageInput() != null) {
                ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            }
            ContentResolver resolver = getActivity().getContentResolver();
            long now = Clock.currentTime();
            // The form reply is stored as NOTSENT with type 2. The form id is the text and the
            // timestamp string is the uid. chat must be non-null here.
            StoredMessage storedMessage = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSenderName(), now, now, ChatContract.MessageStatus.NOTSENT.getCode())
                    .setMessage(formId).setMessageUid("" + (now)).setSenderId(ChatUtils.getSenderId()).build();
            ChatDatabase.INSTANCE.insertMessage(resolver, storedMessage);
            refreshMessages();
            SharedPreferences prefs = AppUtils.getPreferences();
            ChatSession chatSession = null;
            String proactiveChatId = prefs.getString("proactive_chid", null);
            // Session lookup order is the proactive id (only when stored and enabled), then
            // "temp_chid", then "trigger_temp_chid". The first non-null result wins.
            if (proactiveChatId != null && ChatUtils.isProactiveChatEnabled()) {
                chatSession = ChatUtils.getChatById(proactiveChatId);
            }
            if (chatSession == null) {
                chatSession = ChatUtils.getChatById("temp_chid");
            }
            if (chatSession == null) {
                chatSession = ChatUtils.getChatById("trigger_temp_chid");
            }
            SendThread st = new SendThread(chatSession, ChatUtils.getVisitorData(),
                    String.valueOf(showLoader));
            st.setListener(this);
            st.start();
        } else {
            Toast.makeText(getContext(), StringRes.noNetwork, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Teardown runs after super.p1(). It assumes viewHolder is still set. Only the receiver
     * unregistration is guarded against a detached activity.
     */
    @Override
    public void p1() {
        super.p1();
        ChatUtils.hideKeyboard(viewHolder.getMessageInput());
        AppUtils.updateChatState(false, "temp_chid");
        if (getActivity() != null) {
            LocalBroadcaster.getInstance(getActivity())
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
        AudioPlayer.release();
    }

    @Override
    public void onBotCardImageClick(StoredMessage message, int pos) {
        try {
            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            final Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            intent.putExtra("IMAGEDNAME", Encoder.getInstance().toSpannable(
                    ChatUtils.unescapeText(message.getDisplayName())).toString());
            intent.putExtra("IMAGETIME", message.getTime());
            intent.putExtra("IMAGEID", message.getMessageId());

            // The card entry at pos must be a Hashtable with "image" and "id". A wrong type, a bad
            // index or a null is caught and logged, so the tap does nothing.
            Hashtable<String, Object> hashtable = (Hashtable<String, Object>) message.getMsgMeta().getMsgMeta().getDim().get(pos);
            intent.putExtra("IMAGEURI",
                    ChatUtils.asString(hashtable.get("image")));
            intent.putExtra("position", pos);
            intent.putExtra("id", ChatUtils.asString(hashtable.get("id")));
            startActivity(intent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void updateTitle() {
        CharSequence title = "";
        // Statuses 3 and 4 show the question, prefixed when a display id exists. Example: id "12"
        // and question "Hi" give "#12 | Hi".
        if (chat != null && (chat.getStatus() == 3 || chat.getStatus() == 4)) {
            CharSequence t = Encoder.getInstance().toSpannable(ChatUtils.unescapeText(chat.getQuestion()));

            if (chat.getDisplayId() != null && chat.getDisplayId().length() > 0)
                title = "#" + chat.getDisplayId() + " | " + t;
            else
                title = "" + t;
        } else {
            // && binds tighter than ||. A proactive id match counts only when proactive chat is
            // enabled, while the two temp ids count regardless.
            if (ChatUtils.isStartChatTitleEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid")
                    || chat.getChatId().equalsIgnoreCase(AppUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveChatEnabled())) {
                actionBar.setTitle(StringRes.titleStartChat);
                return;
            }

            // Waiting-for-agent applies to statuses 1 and 5 with no attender, but never to the
            // temp ids. Those were handled just above or fall through to the default titles.
            if (chat != null && (chat.getStatus() == 1 || chat.getStatus() == 5) && (chat.getAttenderName() == null
                    || (chat.getAttenderName() != null && chat.getAttenderName().length() == 0)) && !(chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid"))) {
                actionBar.setTitle(StringRes.titleWaitingForAgent);
                return;
            }
            if (chat != null && ChatUtils.asString(chat.getAttenderName()).length() > 0) {
                title = Encoder.getInstance().toSpannable(ChatUtils.unescapeText(chat.getAttenderName()));
            } else {
                // The early returns keep the string-resource titles from being overwritten by the
                // empty title at the end.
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
        // With confirmation, the current session is closed before the agent is selected.
        if (ChatUtils.needsConfirmation()) {
            showConfirmDialog("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeCurrentSession();
                    selectAgent(agent);
                }
            });
        } else {
            selectAgent(agent);
        }
    }

    public void showAttachmentPreview(final String fileName, final String mimeType, final java.io.InputStream isTemp,
                   final Uri fileUri) {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View preview = inflater.inflate(LayoutRes.attachmentPreview, null);
            ZoomableImageView image = (ZoomableImageView) preview.findViewById(ViewIds.previewImage);
            ImageView close = (ImageView) preview.findViewById(ViewIds.previewClose);
            FrameLayout accept = (FrameLayout) preview.findViewById(ViewIds.previewAccept);
            accept.setBackground(ColorUtils.createBackground(1, ColorUtils.getThemeColor(accept.getContext(), AttrIds.previewButtonColor)));
            ImageView icon = (ImageView) preview.findViewById(ViewIds.previewAcceptIcon);
            icon.setImageDrawable(ChatUtils.getTintedDrawable(accept.getContext(), DrawableIds.icSend, -1));

            TextView title = (TextView) preview.findViewById(ViewIds.previewTitle);

            Typeface tf = AppUtils.getTypeface();
            StyledTypefaceSpan tf_span = new StyledTypefaceSpan(tf);
            SpannableString titleSpanned = new SpannableString(title.getContext().getString(StringRes.previewTitle));
            titleSpanned.setSpan(tf_span, 0, titleSpanned.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(titleSpanned);

            // The size is read before saveToFile consumes the stream, so it reflects the full
            // content.
            final long size = isTemp.available();
            final File file;
            // For images the stream is copied to a file now, and accept uploads that file. For
            // other files the stream stays unread until accept, where uploadFile consumes and
            // closes it.
            if (mimeType.contains("image")) {
                tf = AppUtils.getTypeface();
                tf_span = new StyledTypefaceSpan(tf);
                titleSpanned = new SpannableString(title.getContext().getString(StringRes.previewImageTitle));
                titleSpanned.setSpan(tf_span, 0, titleSpanned.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(titleSpanned);

                file = FileStorage.INSTANCE.saveToFile(isTemp, FileStorage.INSTANCE.createFileName(fileName, Clock.currentTime()));
                ImageLoader.load(image, fileUri);
            } else {
                tf = AppUtils.getTypeface();
                tf_span = new StyledTypefaceSpan(tf);
                titleSpanned = new SpannableString(title.getContext().getString(StringRes.menuAttachFile));
                titleSpanned.setSpan(tf_span, 0, titleSpanned.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(titleSpanned);

                ImageLoader.load(image, DrawableIds.icFilePlaceholder);
                file = null;
            }

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = AppUtils.getScreenHeight();
            params.width = AppUtils.getScreenWidth();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            // The overlay is not focusable and not touch-modal, so touches outside it pass through
            // to the window behind.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            final WindowManager windowManager = (WindowManager) getActivity().getSystemService(android.content.Context.WINDOW_SERVICE);
            windowManager.addView(preview, params);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close only removes the overlay. Nothing is uploaded.
                    windowManager.removeViewImmediate(preview);
                }
            });
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeViewImmediate(preview);
                    try {
                        if (mimeType.contains("image")) {
                            uploadImage(file, fileName, mimeType, size);
                        } else {
                            uploadFile(fileName, mimeType, isTemp, size, false);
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
        try {
            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            Intent activityIntent = new Intent(getContext(), ViewChatImagesActivity.class);
            activityIntent.putExtra("chid", chat.getChatId());
            activityIntent.putExtra("IMAGEID", msg.getMessageUid());
            activityIntent.putExtra("IMAGEDNAME",
                    msg.getSender().startsWith("$") && getContext() != null ? getContext().getResources().getString(StringRes.botDisplayName) : Encoder.getInstance().toSpannable(
                            ChatUtils.unescapeText(msg.getDisplayName())).toString());
            activityIntent.putExtra("IMAGEFNAME", msg.getFileMeta().getFileName());
            activityIntent.putExtra("IMAGETIME", msg.getTime());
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
                long now = Clock.currentTime();
                // The same timestamp names the stored file and serves as the message uid and both
                // message times.
                String storedFileName = FileStorage.INSTANCE.createFileName(fileName, now);
                String filePath = FileStorage.INSTANCE.saveAndGetPath(inputStream, storedFileName);
                MessageDetails detailsObj = new MessageDetails(mimeType, null, null, inputFileSize, fileName, filePath, now);

                ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                // With no chat, a new chat is started. Statuses 7 and 6 reopen or continue the
                // chat. In all three cases the attachment is queued instead of sent directly.
                if (chat == null) {
                    startChat(getString(StringRes.fileAttachmentMessage));
                    Clock.queueAttachment(detailsObj);
                    refreshMessages();
                } else if (chat.getStatus() == 7) {
                    reopenChat(getString(StringRes.fileAttachmentMessage));
                    Clock.queueAttachment(detailsObj);
                    refreshMessages();
                    scrollToBottom();
                } else if (chat.getStatus() == 6) {
                    continueChat(getString(StringRes.fileAttachmentMessage));
                    Clock.queueAttachment(detailsObj);
                    refreshMessages();
                } else {
                    int msgType = 4;
                    // Checks are substring matches on the MIME type. Audio gives type 7, video
                    // gives 0x26, and anything else gives 4.
                    if (mimeType.contains("audio")) {
                        msgType = 7;
                    } else if (mimeType.contains("video")) {
                        msgType = 0x26;
                    }
                    StoredMessage storedMessage = new StoredMessageBuilder(chat.getConversationId(), chat.getChatId(),
                            msgType, ChatUtils.getSenderName(), now, now, ChatContract.MessageStatus.SENDING.getCode())
                            .setSenderId(ChatUtils.getSenderId()).setMessageUid("" + (now)).setAttachment(detailsObj).build();
                    ChatDatabase.INSTANCE.saveMessage(resolver, storedMessage);
                    refreshMessages();
                    scrollToBottom();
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
            try {
                // The stream is always closed here, on success, rejection or failure, so callers
                // must not reuse it.
                inputStream.close();
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }
}
