package app.chat4;

import app.listeners.AttachmentListener;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import app.listeners.ChatStateListener;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.FileStorage;

import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;

import app.chat2.ChatEndTask;
import app.chat2.ChatRemoveTask;

import app.livechat.net.PexConnection;

import app.model.ChatSession;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import app.widgets.ChatInputView;
import app.widgets.CountdownTimer2;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import app.common.AppUtils;
import app.common.Clock;

import app.constants.ConversationStatus;
import app.constants.DebugFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class ChatFragment extends ArticlesBaseFragment implements
        View.OnClickListener,  TextWatcher, ItemClickListener2, ChatStateListener, View.OnTouchListener, FormSubmitListener, AttachmentListener, ChatActionListener, ChatEventListener {

    private ChatInputView chatInputView;

    private ChatSession chat;

    private ActionBar actionBar;

    private CountdownTimer2 countdownTimer2;

    private long lastSendTime=0;

    private  int seconds=0;

    private boolean pendingNextChat = false;


    private boolean isSendAllowed(){
        return isInputEnabled();
    }

    private void handleConversationStatus(String chatId, int status) {

        // Updates for another chat, or when no chat is loaded, are ignored.
        if (chat == null || !Objects.equals(chat.getChatId(),chatId))
            return;
        // The invalid flag is written on the calling thread, before any UI work is posted. The
        // database reflects it even if the fragment is gone.
        if (status == ConversationStatus.INVALID_CONVERSATION_ID.code) {
            // Mark chat as invalid and save to DB
            ChatDatabase.INSTANCE.setConversationInvalid(
                    ChatSdk.getInstance().getApplication().getContentResolver(),
                    ChatUtils.toVisitorKey(chat.getVisitorId()),
                    chatId,
                    true
            );
        }

        G().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String retMsgTxt = "";
                String retMsgTitle = "";

                if (status == ConversationStatus.INVALID_CONVERSATION_ID.code){
                    retMsgTitle = t0(StringRes.invalidConversationTitle);
                    retMsgTxt =  t0(StringRes.invalidConversationMessage);
                    chat.setStatus(4);
                }


                // Only the invalid-id status fills in both strings, so any other status changes
                // nothing on screen.
                if (!retMsgTitle.isEmpty() && !retMsgTxt.isEmpty()) {
                    if (z0() != null) {
                        ChatUtils.hideKeyboard(z0());
                    }
                    // Both the button and any other dismissal finish the activity, so the invalid
                    // chat cannot stay open.
                    showAlertDialog(retMsgTitle, retMsgTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            G().finish();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            G().finish();
                        }
                    });
                }
            }
        });

    }

    private boolean isSendEnabled() {
        if (!AppUtils.isConnected())
            return false;
        if (chat != null) {
            boolean isSendEnabled;

            // In messaging mode or with status 6, a live connection is not required. Otherwise the
            // connection must be CONNECTED. Text is trimmed, so whitespace-only input never
            // enables sending.
            if(ChatUtils.isMessagingMode() == true || chat.getStatus() == 6)
                isSendEnabled=chatInputView.getInputField().getText().toString().trim().length() > 0;

            else
                isSendEnabled=PexConnection.getState() == PexConnection.ConnectionState.CONNECTED &&
                    chatInputView.getInputField().getText().toString().trim().length() > 0;


            // Apply additional checks if isSendEnabled is still true
            if (isSendEnabled)
                isSendEnabled = !isAwaitingReply();

            // Sending is blocked when the last message is of type 23, or in messaging mode when
            // the current user sent it.
            if (isSendEnabled) {
                // Check conditions related to the last message
                StoredMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMsg != null) {
                    if ((ChatUtils.isMessagingMode() == true && ChatUtils.getCurrentUserId().equalsIgnoreCase(lastMsg.getSender())) ||
                            lastMsg.getType() == 23) {
                        isSendEnabled = false;
                    }
                }
                return isSendEnabled;
            }

            // Reached when the earlier checks did not enable sending. Only status 1, a known user
            // and non-blank text pass here.
            if (chat.getStatus() != 1)
                return false;
            return ChatUtils.getCurrentUserId() != null && chatInputView.getInputField().getText().toString().trim().length() > 0;

        } else {
            return ChatUtils.getCurrentUserId() != null && chatInputView.getInputField().getText().toString().trim().length() > 0;
        }
    }

    /**
     * This runs the close cleanup for the chat view and always returns false. It clears the active
     * chat, reports CHATVIEW_CLOSE, resets unread, persists the chat and hides the keyboard.
     */
    @Override
    public boolean hasCustomActionBar(){
        try {
            ChatUtils.clearActiveChat();

            if(chat != null)
                ChatUtils.notifyChatEvent("CHATVIEW_CLOSE", chat);

            // A chat with status 4, as set when the conversation id is invalid, is not written
            // back or synced.
            if (chat != null  && chat.getStatus() != 4) {
                chat.setUnreadCount(0);
                if(!ChatUtils.shouldSkipChatUpdate())
                    ChatDatabase.INSTANCE.updateChat(ChatSdk.getInstance().getApplication().getContentResolver(), chat);
                ChatUtils.syncSession(ChatSdk.getInstance().getContext(), ChatSdk.Session.current());
            }

            try {
                ChatUtils.hideKeyboard(z0());
            }catch (Exception e){
                ChatUtils.logException(e);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        // The SDK refresh is posted to run later and is reached even when the cleanup above threw.
        Handler handler=ChatSdk.getInstance().getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatSdk.getInstance().refresh();
            }
        });
        return false;

    }




    private void showErrorAndExit(){
        String errMsg = t0(StringRes.chatLoadError);
        AlertDialog.Builder builder = new AlertDialog.Builder(G());
        builder.h(errMsg);
        builder.n(StringRes.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The fragment may be detached by the time OK is tapped.
                if (G() != null) {
                    G().onBackPressed();
                }
            }
        });
        final AlertDialog alert = builder.a();
        // Buttons exist only once the dialog is shown, so their colour and typeface are set in
        // onShow.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ColorUtils.resolveColor(O(), AttrIds.dialogButtonColor));
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTypeface(AppUtils.getTypeface());
            }
        });
        alert.show();


        // The message view is looked up after show(), since the dialog's content is created then.
        TextView messageText = alert.findViewById(android.R.id.message);
        Typeface face= AppUtils.getTypeface();
        if(messageText != null)
            messageText.setTypeface(face);

    }

    public void sendNewMessage(final ChatSession chat, final String message,
                               final int type, final boolean isResponse, final boolean notFromEmail, final Hashtable ht) {
        // Consent is read once per call; a message sent while the dialog is open sees the old
        // value.
        boolean consentAnswered = AppUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
            // A non-null ht adds a responded value; otherwise the two builds are identical. The
            // message id is the current time in string form.
            final StoredMessage sendMsg =
                    (ht!=null)?
                    new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1,
                    ChatUtils.getCurrentUserId(),
                    Clock.now(),Clock.now(), ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withDname(ChatUtils.getDisplayName()).
                            withMsgId(String.valueOf(Clock.now())).
                            withRespondedValue(ht).
                    build()
                    : new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 1,
                    ChatUtils.getCurrentUserId(),
                    Clock.now(),Clock.now(), ChatContract.MessageStatus.NOTSENT.getValue())
                    .withText(message)
                    .withDname(ChatUtils.getDisplayName()).
                    withMsgId(String.valueOf(Clock.now())).
                    build();


            // Only type 1 messages wait for the consent dialog, and only until consent has been
            // answered once. Every other case goes straight to the direct path below.
            if (type == 1 && !consentAnswered) {


                final AlertDialog.Builder builder = new AlertDialog.Builder(G());
                View alertView = G().getLayoutInflater().inflate(LayoutRes.gdprConsentDialog, null);
                builder.s(alertView);
                builder.r(t0(StringRes.gdprTitle));
                TextView messageText = alertView.findViewById(ViewIds.gdprMessage);
                Typeface face=AppUtils.getTypeface();
                messageText.setTypeface(face);

                messageText.setMovementMethod(LinkMovementMethod.getInstance());
                String gdprLink = ChatUtils.getGdprStatement();
                if (gdprLink == null || gdprLink.length() <= 0) {
                    gdprLink = t0(StringRes.gdprDefaultStatement);
                }
                String gdprlinkTxt = t0(StringRes.gdprLinkText);
                final String gdprUrl = ChatUtils.getGdprUrl();
                String textToDisplay = "";
                if (TextUtils.isEmpty(gdprUrl)) {

                    messageText.setText(gdprLink);
                }else {
                    textToDisplay = gdprLink + " " + gdprlinkTxt;

                    SpannableString ss = new SpannableString(textToDisplay);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            ChatUtils.openUrl(gdprUrl);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Black is used when no context is available for the accent colour.
                            if (O() != null) {
                                ds.setColor(ColorUtils.getAccentColor(O()));
                            } else {
                                ds.setColor(Color.BLACK);
                            }
                            ds.setUnderlineText(true);
                        }
                    };
                    // The link span starts after gdprLink and the one separating space. For
                    // example, with gdprLink "Terms" (5 chars) and link text "Read", the text is
                    // "Terms Read" and the span covers 6..10, which is just "Read".
                    ss.setSpan(clickableSpan, gdprLink.length() + 1, textToDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ColorUtils.getAccentColor(G()));
                    ss.setSpan(foregroundColorSpan, gdprLink.length() + 1, textToDisplay.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    messageText.setText(ss);
                }

                String privacyPolicyStatement = ChatUtils.getConsentAcceptText();
                String termsOfServiceStatement = ChatUtils.getConsentDeclineText();
                if (privacyPolicyStatement == null || privacyPolicyStatement.length() <= 0) {
                    privacyPolicyStatement = G().getString(StringRes.gdprAccept);
                }
                if (termsOfServiceStatement == null || termsOfServiceStatement.length() <= 0) {
                    termsOfServiceStatement = G().getString(StringRes.gdprDecline);
                }

                // The message is stored only after consent is accepted. Declining or cancelling
                // stores nothing and puts the typed text back into the input field.
                builder.o(privacyPolicyStatement, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveConsent();
                        ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                        ChatDatabase.INSTANCE.insertMessage(cr, sendMsg);
                        ChatDatabase.INSTANCE.updateChat(cr, ChatFragment.this.chat);
                        // When the chat is queued and the message did not come from email, the
                        // conversation and all its messages are moved to a fresh random chat id
                        // before a chat is started with that id. Both updates must run first so
                        // the new chat finds its rows.
                        if (notFromEmail || ChatUtils.getQueuedChatTime() <= 0) {
                            runAfterConsent(chat, sendMsg, isResponse, false);
                        } else {
                            String newChatId = UUID.randomUUID().toString();
                            ContentValues values = new ContentValues();
                            values.put("CHATID", newChatId);
                            values.put("LASTMSG", sendMsg.getText());
                            cr.update(ChatContract.Conversations.CONTENT_URI,
                                    values, "CONVID=?", new String[]{chat.getConvId()});

                            ContentValues cv = new ContentValues();
                            cv.put("CHATID", newChatId);
                            cr.update(ChatContract.Messages.CONTENT_URI,
                                    cv, "CONVID=?", new String[]{chat.getConvId()});
                            startChatWithId(newChatId);
                        }
                        updateChatView();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // The text is captured when the dialog is built so it can be restored after
                    // the input was cleared.
                    String txtData = sendMsg.getText();

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        restoreText(chatInputView.getInputField(), txtData);
                    }
                });
                builder.j(termsOfServiceStatement, new DialogInterface.OnClickListener() {
                    String txtData = sendMsg.getText();

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restoreText(chatInputView.getInputField(), txtData);
                    }
                });
                final AlertDialog alert = builder.a();

                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ColorUtils.resolveColor(O(), AttrIds.dialogButtonColor));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ColorUtils.resolveColor(O(), AttrIds.dialogButtonColor));
                    }
                });
                alert.show();
            }else {
                // Without the dialog, the message is inserted and the view refreshed before
                // sending. In the consent path the view is refreshed only after the send step.
                ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();
                ChatDatabase.INSTANCE.insertMessage(cr, sendMsg);
                updateChatView();

                if (notFromEmail || ChatUtils.getQueuedChatTime() <= 0) {
                    runAfterConsent(chat, sendMsg, isResponse, false);
                } else {
                    String newChatId = UUID.randomUUID().toString();
                    ContentValues values = new ContentValues();
                    values.put("CHATID", newChatId);
                    values.put("LASTMSG", sendMsg.getText());
                    cr.update(ChatContract.Conversations.CONTENT_URI,
                            values, "CONVID=?", new String[]{chat.getConvId()});

                    ContentValues cv = new ContentValues();
                    cv.put("CHATID", newChatId);
                    cr.update(ChatContract.Messages.CONTENT_URI,
                            cv, "CONVID=?", new String[]{chat.getConvId()});
                    startChatWithId(newChatId);
                }
            }


    }

    public void showEndChatDialog() {
        String chatText = t0(StringRes.endChatMessage);
        CharSequence styledText;
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ColorUtils.resolveColor(O(), android.R.attr.textColorPrimary));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(chatText);
        ssbuilder.setSpan(foregroundSpan, 0, chatText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText = ssbuilder;


        final AlertDialog.Builder builder = new AlertDialog.Builder(G());
        builder.h(styledText);
        builder.n(StringRes.endChat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // When offline, a toast is shown and the dialog stays open. Nothing is sent.
                if(AppUtils.isConnected()){
                    if (chat != null) {
                        if (DebugFlags.enabled)
                            ChatSdk.getInstance().logDebugState();
                        PexConnection.getMessageHandler().getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                // The status is read when the task runs on the executor, not when
                                // the button was tapped. Status 2 ends the chat; any other status
                                // removes it.
                                if (chat.getStatus() == 2) {
                                    new ChatEndTask().execute(chat.getVisitorId());
                                } else {
                                    new ChatRemoveTask(
                                            chat.getVisitorId()
                                            , false).execute();
                                }

                            }
                        });

                    }
                    // The activity may already be detached when the dialog button is tapped.
                    if (G() != null)
                        G().invalidateOptionsMenu();
                    dialog.dismiss();
                }else{
                    Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.noNetwork, Toast.LENGTH_SHORT).show();
                }


            }
        });
        builder.i(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.a();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ColorUtils.resolveColor(O(), AttrIds.dialogButtonColor));
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ColorUtils.resolveColor(O(), AttrIds.dialogButtonColor));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTypeface(AppUtils.getTypeface());
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTypeface(AppUtils.getTypeface());
            }
        });
        alert.show();

        TextView messageText = alert.findViewById(android.R.id.message);
        Typeface face= AppUtils.getTypeface();
        if(messageText != null)
            messageText.setTypeface(face);

    }

    public void launchCamera() {
        try {
            Intent cameraIntent =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The name comes from the current time. An existing file of that name is replaced by a
            // new empty one for the camera to fill.
            String fileName = "photo_" + Clock.now() + ".jpg";
            FileStorage fp = FileStorage.INSTANCE;
            File file = fp.getFile(fileName);
            if (file.exists())
                file.delete();
            file.createNewFile();
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider
                        .getUriForFile(
                                O(),
                                O().getPackageName() + ".siqfileprovider",
                                file);
            } else {
                photoUri = Uri.fromFile(file);
            }
            // The captured photo is written to this URI rather than returned in the result, so it
            // is kept in CameraState for whoever handles request code 1.
            CameraState.photoUri = photoUri;
            cameraIntent.putExtra("output", photoUri);
            startActivityForResult(cameraIntent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    G(),
                    StringRes.noCameraApp,
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (SecurityException e) {
            // A SecurityException leads to a permission request only on API 23 and later, and only
            // when CAMERA is not yet granted. Otherwise it is dropped silently.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && androidx.core.content.a_2.a(
                    G(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public String queryMimeType(Uri uri) {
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
                cursor = G().getContentResolver().query(
                        uri, projection, null, null, null);
                // An empty cursor, a null cursor or a missing column falls into the catch and
                // leaves type as "".
                int typeIndex = cursor.getColumnIndexOrThrow(mime);
                cursor.moveToFirst();
                type = cursor.getString(typeIndex);
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                // The cursor is closed on every path, including failures.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return type;
    }

    public String getMimeTypeFromUri(Uri uri) {
        String type;
        // Extension lookup is tried first. A URI without a known extension gives null and falls
        // back to querying the content provider.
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
     * Integer division truncates: 25 seconds gives 2.
     */
    public int getScaledHeight() {
        int statusHeight = seconds;
        statusHeight = statusHeight / 10;
        return statusHeight;
    }

    public InputStream openUriStream(Uri uri) {
        ContentResolver resolver;
        InputStream inputStream = null;
        try {
            String content = "content://";

            if (uri.toString().startsWith(content)) { // Content Scheme
                resolver = G().getContentResolver();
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
    public void S0(Bundle savedInstanceState) {
        super.S0(savedInstanceState);
        n2(true);
        try {
            Locale locale;
            String lang = ChatUtils.getLanguage();
            // A null or blank language leaves the locale unchanged.
            if ((lang != null) && (lang.trim().length() > 0)) {
                if ((lang.equalsIgnoreCase("zh_TW"))
                        || (lang.equalsIgnoreCase("zh_tw"))) {
                    locale = new Locale("zh", "TW");
                } else if ((lang.equalsIgnoreCase("id"))) {
                    // Java's Locale uses the legacy code "in" for Indonesian, so "id" is mapped to
                    // it.
                    locale = new Locale("in");
                } else {
                    locale = new Locale(lang.toString());
                }

                // This changes the process-wide default locale, not just this fragment's.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                m0().updateConfiguration(config, null);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (G() != null)
            actionBar = ((AppCompatActivity) G())
                    .getSupportActionBar();
        if (actionBar != null) {
            if (O() != null)
                actionBar.t(new ColorDrawable(ColorUtils.resolveColor(
                        O(), AttrIds.actionBarBackground)));
            actionBar.w(true);
            actionBar.z(true);
            actionBar.v(true);
            actionBar.C(null);
        }
        // If the arguments cannot be read, the close cleanup runs and chat may stay null.
        try {
            readArguments();
        } catch (Exception e) {
            hasCustomActionBar();
        }

        String chId;
        if (chat != null) {
            ChatUtils.setActiveSessionKey(chat.getSessionKey());
            chId = chat.getChatId();
        } else {
            // With no chat loaded, a fixed placeholder id is registered as active.
            chId = "temp_chid";
        }
        ChatUtils.setActiveChatId(chId);
        // CHATVIEW_OPEN is reported only when a chat listener exists and a chat was loaded.
        if(ChatSdk.Listeners.getChatListener() != null && chat != null)
            ChatUtils.notifyChatEvent("CHATVIEW_OPEN", chat);
    }
}
