package app.chat4;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.listeners.AttachmentListener;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatStateListener;
import app.listeners.FormSubmitListener;
import app.listeners.MessageActionListener;

import app.broadcast.LocalBroadcaster;
import app.capture.DebugFlags;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.LayoutRes;
import app.chat.NotificationHelper;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat2.TypingNotifier;
import app.common.AppUtils;
import app.common.Clock;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.FileStorage;
import app.dialcode.PermissionHelper;
import app.dialcode.SelectionStore;
import app.dialcode.UploadManager;
import app.livechat.net.SendThread;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.ui.ChatInputView;
import app.ui.OptionsDialog;
import com.zoho.livechat.android.provider.a_2;
import com.zoho.livechat.android.provider.b_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chat conversation screen. It sends text, skip responses and attachments, handles permission
 * results, consent prompts and send callbacks, and drives the draft and timer handlers.
 */
public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ChatActionListener, ChatEventListener, View.OnTouchListener, ChatStateListener, FormSubmitListener, AttachmentListener, MessageActionListener {

    private PollHandler pollHandler;

    private ChatInputView viewHolder;
    /**
     * The last draft sent as a typing notice; DraftHandler compares the current input against it.
     */
    private String draftText="";

    private ChatSession chat;

    /**
     * The starting point for the elapsed time that PollHandler displays.
     */
    private long lastSendTime=0;

    /**
     * Incremented once per PollHandler tick (every 100 ms) and compared against timeoutSeconds.
     */
    private int elapsedSeconds = 0;
    /**
     * Counted in PollHandler ticks of 100 ms, not in seconds, so 3600 ticks stop the timer after
     * about 360 seconds.
     */
    private int timeoutSeconds =3600;
    private boolean chatEnabled = false;

    @Override
    public void sendSkipped() {
        // When offline, nothing is stored or sent; only a toast is shown.
        if(AppUtils.isConnected()) {
            if(viewHolder!=null) {
                if (viewHolder.getMessageInput() != null) {
                    ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                }
            }
            // The draft is cleared and saved together with a new last-message time before the
            // local row is written.
            ContentResolver contentResolver = getActivity().getContentResolver();
            chat.setDraft("");
            chat.setLmTime(Clock.getTime());

            a_2.INSTANCE.m(contentResolver,chat);
            viewHolder.getMessageInput().setText("");
            long currentTime = Clock.getTime();
            a_2 databaseHelper = a_2.INSTANCE;

            // The local row carries the text "-" and NOTSENT status, with the timestamp as its
            // message id. It is shown before the send thread starts.
            databaseHelper.h(contentResolver,
                    new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 2, ChatUtils.getVisitorName(), currentTime, currentTime, b_2.e_2.NOTSENT.d())
                    .setMessage("-").setMessageId("" + currentTime).setDisplayName(ChatUtils.getDisplayName()).build());

            updateChatView();

            SendThread sendThread = new SendThread(chat, ChatUtils.getSenderId(), "-");

            Hashtable<String, String> params = new Hashtable<>();
            params.put("type", "skip");
            params.put("value", "-");

            sendThread.setParams(params);
            // This fragment receives the send callbacks.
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

        // Request 301 opens the file picker once storage is granted. A denial with no rationale to
        // show is remembered as permanent.
        if (requestCode == 301) { // FILE / STORAGE permission
            // Only the first permission and its result are checked, matching the single permission
            // requested.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(storagePerm) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted – open file picker
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", android.widget.Toast.LENGTH_SHORT).show();
                }
            } else if (!shouldShowRequestPermissionRationale(storagePerm)) {
                // Remember that the user denied with "don't ask again"
                PermissionHelper.remember(storagePerm);
            }
        } else if (requestCode == 302) { // CAMERA permission
            if(permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }else{
                // A camera denial with no rationale to show is remembered, so
                // requestCameraPermission shows the settings dialog next time instead of the
                // system prompt.
                if (!shouldShowRequestPermissionRationale(cameraPerm)) {
                    PermissionHelper.remember(cameraPerm);
                }
            }
        }
    }

    public void saveAndSendImage(final File sourceFile, final String imagename, final String imageMime, long imageSize) {
        try {
            // The limit is decimal: 50,000,000 bytes. A 50 MiB file (52,428,800 bytes) is
            // therefore rejected with a toast.
            if (imageSize <= 50*1000*1000) {
                long currentTime = Clock.getTime();

                // The stored copy's name is built from the title and the same timestamp later
                // passed to MessageDetails.
                File targetFile = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(imagename, currentTime));
                sourceFile.renameTo(targetFile);

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // This is a bounds-only decode. No pixels are allocated and decodeFile returns
                // null; only outWidth and outHeight are filled for the dimension table, so the
                // remaining options have no effect here.
                bmOptions.inJustDecodeBounds = true;
                bmOptions.inInputShareable = false;
                bmOptions.inPurgeable = true;
                bmOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
                bmOptions.inDither = true;

                BitmapFactory.decodeFile(targetFile.getAbsolutePath(), bmOptions);
                Hashtable<String, String> dim = FileStorage.INSTANCE.getDimensions(bmOptions.outWidth, bmOptions.outHeight);

                MessageDetails mattachment = new MessageDetails(imageMime, null, dim, imageSize, imagename, targetFile.getAbsolutePath(), currentTime);

                ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();

                // With no session yet, the attachment is parked via Clock.setPendingAttachment
                // after the chat is started. Statuses 7 and 6 also park it behind a text message.
                // Any other status writes a SENDING row and uploads at once.
                if (chat == null) {
                    startNewChat(getString(StringRes.attachment));
                    Clock.setPendingAttachment(mattachment);
                    updateChatView();
                } else {
                    String attString = getString(StringRes.attachment);

                    if (chat.getStatus() == 7) {
                        sendMessage(attString);
                        Clock.setPendingAttachment(mattachment);
                        updateChatView();
                        updateInputState();
                    } else if (chat.getStatus() == 6) {
                        sendQueuedMessage(attString);
                        Clock.setPendingAttachment(mattachment);
                        updateChatView();
                    } else {
                        StoredMessage message1 = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 3, ChatUtils.getVisitorName(), currentTime, currentTime, b_2.e_2.SENDING.d()).setDisplayName(ChatUtils.getDisplayName()).setMessageId("" + currentTime).setAttachment(mattachment).build();
                        a_2.INSTANCE.o(contentResolver,message1);
                        updateChatView();
                        updateInputState();
                        UploadManager.getInstance().startUpload(chat,targetFile.getAbsolutePath(),message1,false);
                    }
                }
            } else {
                Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.file_too_large, android.widget.Toast.LENGTH_SHORT).show();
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
        // Sessions in status 4, and those without a stored row id, are not reloaded. If the row is
        // missing, the in-memory session stays unchanged.
        if (chat != null && chat.getStatus() != 4 && chat.getPkId() != null && chat.getPkId().length() > 0) {
            ChatUtils.logDebug("UI | ChatFragment | onresume: pkid is not null");
            // The row id is quoted and escaped because it is concatenated into raw SQL.
            String query = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = " + DatabaseUtils.sqlEscapeString(chat.getPkId());
            Cursor cursor = null;
            try {
                a_2 databaseHelper = a_2.INSTANCE;
                cursor = databaseHelper.g(query);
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
        updateChatView();
        updateInputState();
        if (chat == null || chat.getStatus() != 4) {
            // When no session exists yet, the chat is marked active under the placeholder id
            // "temp_chid".
            AppUtils.setChatActive(true, chat != null ? chat.getChatId() : "temp_chid");
        }
        if (getActivity() != null) {
            LocalBroadcaster.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        }
        // For any status other than 4, resuming clears notifications and zeroes the stored unread
        // count before the new total is reported.
        if (chat != null) {
            if (chat.getStatus() != 4) {
                a_2.INSTANCE.d(ChatSdk.getInstance().getContext().getContentResolver(), b_2.g_2.a,null,null);

                NotificationHelper.clearNotifications(getContext());
                chat.setUnreadCount(0);
                a_2.INSTANCE.m(ChatSdk.getInstance().getContext().getContentResolver(),chat);
                ChatUtils.notifyUnreadCount(ChatSdk.getInstance().getUnreadListener(), ChatSdk.Unread.getCount());
            }
            if (chat.getStatus() == 2) {
                // Restarts from the stored start and duration rather than from the current time.
                startCooldownTimer(chat.getCooldownStart(), chat.getCooldownDuration());
            }
            if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                if (chat.hasRetry()) {
                    // The retry delay input is retryCount times retryInterval; for example, 3
                    // retries at an interval of 20 give 60 before getRetryDelay is applied.
                    startRetryTimer(chat.getRetryStartTime(), ChatUtils.getRetryDelay(chat.getRetryCount() * chat.getRetryInterval()));
                } else {
                    // The queue countdown runs only when both the queue time and the configured
                    // timeout are positive.
                    if (chat.getQueueTime() > 0 && ChatUtils.getQueueTimeout() > 0) {
                        startCountdown(chat.getQueueTime(), ChatUtils.getQueueTimeout());
                    }
                }
            }

            // The draft is restored last, after the view and input state have been refreshed.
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
            // The flag is cleared before the work starts, so an image that throws during
            // preparation is attempted only once.
            if (DebugFlags.hasPendingImage && DebugFlags.pendingImage != null) {
                DebugFlags.hasPendingImage = false;
                String imageTitle = DebugFlags.pendingImage.getName();
                File sourceFile = FileStorage.INSTANCE.prepareImage(DebugFlags.pendingImage,imageTitle);
                // Sent as "image/jpg" with the size of the original file.
                saveAndSendImage(sourceFile, imageTitle, "image/jpg", DebugFlags.pendingImage.length());
                DebugFlags.pendingImage = null;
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
            // Status 2 resends at once with its params. Status 6 goes through consent and the
            // queue. Other statuses do nothing.
            if (chat.getStatus() == 2) {
                sendMessageWithData(message, params);
            } else if (chat.getStatus() == 6) {
                // While consent is pending, the message waits on the dialog. Accepting saves
                // consent and queues the message, cancelling puts the text back into the input,
                // and declining only dismisses.
                if (ChatUtils.isConsentPending()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View view = getActivity().getLayoutInflater().inflate(LayoutRes.consent_dialog, null);
                    builder.s(view);
                    builder.r(getString(StringRes.consent_title));
                    TextView connectionReqnotetxt = view.findViewById(ViewIds.consent_text);
                    connectionReqnotetxt.setTypeface(AppUtils.getTypeface());
                    connectionReqnotetxt.setMovementMethod(LinkMovementMethod.getInstance());
                    String text = getString(StringRes.consent_message);
                    final String readmore = getString(StringRes.read_more);
                    final String policyhref = ChatUtils.getPrivacyPolicyUrl();
                    if (TextUtils.isEmpty(policyhref)) {
                        connectionReqnotetxt.setText(text);
                    } else {
                        SpannableString spannableString = new SpannableString(text + " " + readmore);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                ChatUtils.openUrl(policyhref);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // Falls back to opaque black when the fragment is detached and no
                                // context is available.
                                ds.setColor(getContext() != null ? ColorUtils.getAccentColor(getContext()) : 0xFF000000);
                                ds.setUnderlineText(true);
                            }
                        };
                        // The link starts one past the separating space. For a 10-character
                        // consent text it covers index 11 to the end, so only the "read more"
                        // words are clickable.
                        spannableString.setSpan(clickableSpan, text.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), text.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        connectionReqnotetxt.setText(spannableString);
                    }
                    builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            restoreText(viewHolder.getMessageInput(),message);
                        }
                    });
                    builder.n(StringRes.consent_accept, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveConsent();
                            sendQueuedMessage(message);
                            updateChatView();
                        }
                    });
                    builder.i(StringRes.consent_decline, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.a();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAttrColor(getContext(), AttrIds.button_color));
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getAttrColor(getContext(), AttrIds.button_color));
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
        // After a remembered permanent denial, a settings dialog is shown, and its dismissal is
        // reported as a cancelled camera result.
        if (PermissionHelper.isRemembered(Manifest.permission.CAMERA)) {
            PermissionHelper.buildSettingsDialog(getActivity(), 301, getActivity().getString(StringRes.camera_permission_denied)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(final DialogInterface dialog) {
                            onActivityResult(302, Activity.RESULT_CANCELED, null);
                        }
                    });
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 302);
        }
    }


    @Override
    public void showMessageOptions() {
        try {
            // Options open only in status 2. The selection is read once when the dialog opens and
            // is applied to this session on the positive button.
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
        // Only message types 1 and 2 are copied. The text serves as both the clip label and its
        // content.
        if (message.getType() == 2 || message.getType() == 1) {

            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(message.getMessage(), message.getMessage());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
            Toast.makeText(getContext(), StringRes.copied, android.widget.Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onSendFailed(final String message, final Hashtable params) {
        if (chat != null) {
            if (viewHolder != null) {
                if (viewHolder.getMessageInput() != null) {
                    ChatUtils.hideKeyboard(viewHolder.getMessageInput());
                }
            }
            if (chat.getStatus() == 2) {
                sendMessageWithData(message, params);
            } else if (chat.getStatus() == 6) {
                // Consent is checked only when it is enabled. A message with params goes through
                // sendMessageWithParams; otherwise it is queued.
                if (ChatUtils.isConsentEnabled()) {
                    if (ChatUtils.isConsentPending()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View view = getActivity().getLayoutInflater().inflate(LayoutRes.consent_dialog, null);
                        builder.s(view);
                        builder.r(getString(StringRes.consent_title));
                        TextView connectionReqnotetxt = view.findViewById(ViewIds.consent_text);
                        connectionReqnotetxt.setTypeface(AppUtils.getTypeface());
                        connectionReqnotetxt.setMovementMethod(LinkMovementMethod.getInstance());
                        String text = getString(StringRes.consent_message);
                        final String readmore = getString(StringRes.read_more);
                        final String policyhref = ChatUtils.getPrivacyPolicyUrl();
                        if (TextUtils.isEmpty(policyhref)) {
                            connectionReqnotetxt.setText(text);
                        } else {
                            SpannableString spannableString = new SpannableString(text + " " + readmore);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {
                                    ChatUtils.openUrl(policyhref);
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setColor(getContext() != null ? ColorUtils.getAccentColor(getContext()) : 0xFF000000);
                                    ds.setUnderlineText(true);
                                }
                            };
                            spannableString.setSpan(clickableSpan, text.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), text.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            connectionReqnotetxt.setText(spannableString);
                        }
                        builder.n(StringRes.consent_accept, new android.content.DialogInterface.OnClickListener() {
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
                        builder.i(StringRes.consent_decline, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog dialog = builder.a();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAttrColor(getContext(), AttrIds.button_color));
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getAttrColor(getContext(), AttrIds.button_color));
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
            Intent currentIntent = new Intent(android.content.Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= 24) {
                currentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileUri = androidx.core.content.FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".siqfileprovider", fileToOpen);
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
                Toast.makeText(getActivity(), StringRes.no_app_to_open, android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Self-rescheduling every 3 seconds; each run compares the input with draftText.
     */
    private class DraftHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Keeps polling every 3 seconds even without a session, so notices begin as soon as a
            // chat exists.
            if(chat==null){
                sendEmptyMessageDelayed(0, 3000);
                return;
            }
            String draft=viewHolder.getMessageInput().getText().toString().trim();
            // A typing notice is sent only when the trimmed text has changed, ignoring case, so
            // the 3-second poll does not repeat identical notices.
            if(!draftText.equalsIgnoreCase(draft)) {
                TypingNotifier chatDraft = new TypingNotifier(chat.getRoomId(),
                        draft, ChatUtils.getVisitorId(), chat.getChatId());
                chatDraft.send();
                draftText = draft;
            }
            sendEmptyMessageDelayed(0, 3000);
        }
    }

    private class PollHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            // Repaints and reschedules every 100 ms only while the chat is enabled and the tick
            // limit is not passed. Clearing chatEnabled stops the loop at the next tick.
            if (elapsedSeconds <= timeoutSeconds && chatEnabled) {
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("m:ss.SS", Locale.getDefault());

                // Elapsed milliseconds since lastSendTime are formatted as if they were a UTC
                // instant, so no zone offset leaks into the minutes. For example, 75,430 ms shows
                // as minute 1, second 15, followed by the millisecond field. Because "m" is
                // minute-of-hour it would wrap after 59 minutes, which the tick limit keeps out of
                // reach.
                Date date = new Date(
                        System.currentTimeMillis()-lastSendTime);
                mSimpleDateFormat.setTimeZone(timeZone);

                String strDate = mSimpleDateFormat.format(date);
                viewHolder.getTimerView().setText(strDate);
                elapsedSeconds++;
                pollHandler.sendEmptyMessageDelayed(0, 100);
            }

            // At the limit, a synthetic ACTION_UP is delivered to the record button, so the
            // button's own release handling ends it just as a lifted finger would.
            if (elapsedSeconds >= (timeoutSeconds)) {
                try{
                    MotionEvent touchevent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    viewHolder.getRecordButton().dispatchTouchEvent(touchevent);
                }catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }

    /**
     * Each message only refreshes the input state.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            updateInputState();
        }
    }
}
