package app.chat4;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.broadcast.LocalBroadcaster;

import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;

import app.chat2.ChatEmailTask;
import app.chat2.ChatRemoveTask;
import app.chat2.EndChatTask;
import app.chat2.ProactiveChatTask;
import app.chat2.RatingTask;
import app.chat2.ResultCallback;

import app.common.AppUtils;
import app.common.Clock;

import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.dialcode.PermissionHelper;
import app.dialcode.StyledTypefaceSpan;
import app.dialcode.UploadManager;

import app.format.MessageFormatter;

import app.listener.AttachmentListener;
import app.listener.ChatActionListener;
import app.listener.ChatEventListener;
import app.listener.ChatStateListener;
import app.listener.FormSubmitListener;
import app.listener.ItemClickListener2;

import app.model.Agent;
import app.model.ChatSession;
import app.model.FormMessage;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import app.network.ConnectionManager;
import app.livechat.net.SendThread;

import app.ui.ChatInputView;
import app.ui.CountdownTimer;

import com.zoho.livechat.android.ViewBotCardImageActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen: options menu, attachments from picker and camera, the email transcript prompt, and
 * the queue wait display.
 */
public class ChatFragment extends ArticlesBaseFragment implements View.OnClickListener, TextWatcher, ItemClickListener2, ChatStateListener, View.OnTouchListener, FormSubmitListener,AttachmentListener, ChatActionListener, ChatEventListener {

    private ChatInputView viewHolder;
    /**
     * Null until a chat is found or started. onCreateOptionsMenu, n1 and the camera result path
     * check for that.
     */
    private ChatSession chat;
    private ActionBar actionBar;
    private Uri pendingFileUri = null;
    private CountdownTimer chatTimer;
    private int retryCount = 0;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The menu is rebuilt from scratch on each call, so items do not pile up when the menu is
        // invalidated.
        menu.clear();
        try {
            // Menu item id 2 (end chat) is offered only while the status is none of 7, 6, 4 or 3
            // and a visitor chat id exists. Id 1 (email transcript) is offered only for status 4
            // with an attender name, a visitor chat id and both transcript settings on. n1 matches
            // these ids.
            if(chat!=null&&chat.getStatus()!=7&&chat.getStatus()!=6&&chat.getStatus()!=4&&chat.getStatus()!=3&&chat.getVisitorChatId()!=null) {
                Typeface typeface = AppUtils.getTypeface();
                StyledTypefaceSpan typefaceSpan = new StyledTypefaceSpan(typeface);
                SpannableString spannableStringMenu = new SpannableString(O().getString(StringRes.endChat));
                spannableStringMenu.setSpan(typefaceSpan, 0, spannableStringMenu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(0, 2, 0, spannableStringMenu);
            } else if(chat!=null&&chat.getStatus()==4&&ChatUtils.getAttenderName(chat.getAttenderId()).length()>0&&!TextUtils.isEmpty(chat.getVisitorChatId())&&ChatUtils.isTranscriptEnabled()&&ChatUtils.isEmailTranscriptAllowed()){
                menu.add(0, 1, 0, StringRes.emailTranscript);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(G() != null)
                    G().getWindow().setStatusBarColor(ColorUtils.getAttrColor(G(), AttrIds.statusBarColor));
            }
            if(O()!=null) {
                this.actionBar.t(new ColorDrawable(ColorUtils.getAttrColor(O(), AttrIds.toolbarBackground)));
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
            SendThread task = new SendThread(chat, ChatUtils.getVisitorInfo(), agent.getId());
            task.setListener(this);
            task.start();
            updateChatView();
        } else
            Toast.makeText(O(), StringRes.noInternet, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void resumeChat(String chatId) {
        if((chat = ChatUtils.getChat(chatId))==null)
            chat = ChatUtils.getChat("temp_chid");
        if(chat==null)
            chat = ChatUtils.getChat("trigger_temp_chid");
        if (chat != null) {
            // A chat with a real chid gets the proactive question. A chat still under one of the
            // placeholder ids, matched case-insensitively, goes through runAfterConsent with its
            // last message instead.
            if (chat.getChid() != null && !chat.getChid().equalsIgnoreCase("temp_chid")
                    && !chat.getChid().equalsIgnoreCase("trigger_temp_chid")) {
                sendProactiveQuestion(chat);
            } else {
                runAfterConsent(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
            }
        }
    }

    @Override
    public boolean n1(MenuItem item) {
        // Handled ids return true. actionMenuItem is consumed with no action. Unknown ids return
        // false so other handlers can take them.
        if (item.getItemId() == android.R.id.home) {
            if(G()!=null)
                G().onBackPressed();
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

    public void submitRating(String feedback, String rating, String chatid) {
        new RatingTask(rating, chat.getVisitorChatId(), chatid, chat.getChid(), chat.getConversationId(), new ResultCallback() {
            @Override
            public void onResult(String response, int status) {
                handleConversationStatus(response, status);
            }
        }).execute();
    }

    @Override
    public void requestChatTranscript() {
        new ChatRemoveTask(chat.getVisitorChatId(), true).execute();
    }

    public void sendProactiveQuestion(ChatSession session) {
        // A session without a session id sends nothing.
        if (session.getSessionId() != null) {
            String questionTime = AppUtils.getPreferences().getString("proactive_question_time", "");
            ProactiveChatTask task = new ProactiveChatTask(session.getVisitorId(), questionTime, session.getChid(), session.getConversationId());
            if (ConnectionManager.getState() == ConnectionManager.State.CONNECTED) {
                task.start();
            } else {
                // Keep the task until the connection is available again
                Clock.clearPendingTask();
                Clock.setPendingTask(task);
            }
        }
    }

    public void endChat(String chatId) {
        ChatSession session = ChatUtils.getChat(chatId);
        // When the chat is unknown or has no session id, listeners get "onInvalidOperation"
        // through a local broadcast and the chat is marked closed.
        if (session != null && session.getSessionId() != null) {
            new EndChatTask(ChatUtils.getVisitorId(), session.getVisitorId(), session.getSessionId(), session.getConversationId()).start();
        } else {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcaster.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            CameraState.setChatOpen(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the chooser result started at 333.
        if (requestCode == 0) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Uri uri = data.getData();
            String mimeType = getMimeTypeFromUri(uri);
            String name = FileStorage.INSTANCE.getFileName(uri);
            try {
                showFilePreview(name, mimeType, openUriStream(uri), uri);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
            return;
        }

        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // A camera result without a stored capture URI is ignored.
            if (CameraState.captureUri == null) {
                return;
            }
            G().getContentResolver().notifyChange(CameraState.captureUri, null);

            java.io.File imageFile;
            // From N on, the capture URI is resolved to a file by name through FileStorage.
            // Earlier versions use the URI's own path as the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageFile = FileStorage.INSTANCE.getImageFile(FileStorage.INSTANCE.getFileName(CameraState.captureUri));
            } else {
                imageFile = new java.io.File(CameraState.captureUri.getPath());
            }
            // The scan adds the new image to the media index. Its completion callback is ignored.
            MediaScannerConnection.scanFile(this.O(), new String[]{imageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            try {
                String mimeType = getMimeTypeFromUri(CameraState.captureUri);
                long messageTime = Clock.now();
                String fileName = imageFile.getName();
                // The new file name is built from the message time, so the stored name and the
                // message share that value.
                String newName = FileStorage.INSTANCE.buildFileName(fileName, messageTime);
                java.io.File reqFile = FileStorage.INSTANCE.renameFile(imageFile, newName);
                BitmapFactory.Options options =  new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
                // outWidth and outHeight, which are read at 286.
                options.inJustDecodeBounds = true;
                options.inInputShareable = false;
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                options.inDither = true;
                BitmapFactory.decodeFile(reqFile.getAbsolutePath(), options);
                long fileSize = reqFile.length();
                // Files above the upload limit are dropped
                if (fileSize <= 50000000L) {
                    Hashtable<String, String> dimensions = FileStorage.INSTANCE.getDimensions(options.outWidth, options.outHeight);
                    MessageDetails details = new MessageDetails(mimeType, null, dimensions, fileSize, fileName, reqFile.getAbsolutePath(), messageTime);
                    ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                    // With no chat yet, or with status 7 or 6, a text message is sent first and
                    // the attachment is parked with Clock.setPendingAttachment. Otherwise the file
                    // is stored as a SENDING message and uploaded at once.
                    if (chat == null) {
                        String message = getString(StringRes.fileSharedMessage);
                        startNewChat(message);
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    } else if (chat.getStatus() == 7) {
                        String problemText = getString(StringRes.fileSharedMessage);
                        sendMessage(problemText);
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    }else if (chat.getStatus() == 6) {
                        String queuedProblem = getString(StringRes.fileSharedMessage);
                        sendQueuedMessage(queuedProblem);
                        Clock.setPendingAttachment(details);
                        updateChatView();
                    } else {

                        // The client id is the message time as a string, the same value used for
                        // both time fields.
                        StoredMessage message = new StoredMessageBuilder(chat.getConversationId(), chat.getChid(), 3, ChatUtils.getVisitorId(), messageTime, messageTime, com.zoho.livechat.android.provider.b_2.e_2.SENDING.d()).setSenderName(ChatUtils.getVisitorName()).setClientId(messageTime + "").setDetails(details).build();

                        com.zoho.livechat.android.provider.a_2.INSTANCE.o(resolver, message);
                        updateChatView();
                        updateInputState();
                        UploadManager.getInstance().upload(chat, reqFile.getAbsolutePath(), message, false);
                        // Returning here skips updateInputState at 315, which this branch already
                        // called at 310.
                        return;
                    }

                    updateInputState();
                } else {
                    reqFile.delete();
                    Toast.makeText(ChatSdk.getInstance().getApplication(), StringRes.fileTooLarge, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
            return;
        }

        // On API 23 and above, with the permission already granted, the picker (301) or the camera
        // (302) opens directly. Otherwise the permission is requested, but only when no rationale
        // should be shown.
        if (requestCode == 301) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(G(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent filePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    filePickIntent.setType("*/*");
                    filePickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        // The chooser result comes back as request code 0.
                        startActivityForResult(Intent.createChooser(filePickIntent, "Select a File to Upload"), 0);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(G(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            if (!this.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionHelper.requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            return;
        }
        if (requestCode == 302) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(G(),
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                    return;
                }
            }
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                PermissionHelper.requestPermission(android.Manifest.permission.CAMERA);
            }

        }
    }

    public void showEmailPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.G());
        final LinearLayout layout = new LinearLayout(this.G());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        final EditText input = new EditText(this.G());
        input.setTypeface(AppUtils.getTypeface());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AppUtils.dpToPx(16f), AppUtils.dpToPx(16f), AppUtils.dpToPx(16f), 0);
        input.setLayoutParams(lp);
        // The field is prefilled only when the visitor has an email on record.
        if (ChatSdk.VisitorInfo.getEmail() != null)
            restoreText(input, ChatSdk.VisitorInfo.getEmail());
        layout.addView(input);
        builder.s(layout);
        builder.q(StringRes.emailDialogTitle);
        builder.n(StringRes.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatUtils.hideKeyboard(input);
                final String text = input.getText().toString();
                boolean containsInvalidMail = false;
                // Comma-separated input is checked per address. An empty item or one with no email
                // match rejects the whole text. String.split drops trailing empty strings, so a
                // single trailing comma is accepted. find() accepts an address anywhere inside the
                // item.
                if (text.contains(",")) {
                    String[] _mails = text.split(",");
                    for (String item : _mails) {
                        if (item.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(item).find()) {
                            containsInvalidMail = true;
                            break;
                        }
                    }
                } else {
                    containsInvalidMail = text.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(text).find();
                }
                if (containsInvalidMail) {
                    Toast.makeText(O(), StringRes.invalidEmail, Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(G());
                builder.h(getString(StringRes.confirmEmailMessage, text));
                builder.n(StringRes.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> emails = new ArrayList<>();
                        // The text is split here the same way as in the validation above, so the
                        // sent list matches what was checked.
                        if (text.contains(",")) {
                            String[] _mails = text.split(",");
                            emails.addAll(Arrays.asList(_mails));
                        } else {
                            emails.add(text);
                        }
                        new ChatEmailTask(chat.getChid(), chat.getVisitorChatId(), emails,new ResultCallback() {
                            @Override
                            public void onResult(String response, int status) {
                                handleConversationStatus(response, status);
                            }
                        }).start();
                    }
                });
                builder.i(StringRes.edit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Edit opens a new prompt, prefilled again from the visitor's
                                // stored email when one is set.
                                showEmailPrompt();
                            }
                        });
                final AlertDialog confirmDialog = builder.a();
                confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // Button colours are set in onShow because getButton returns null before
                        // the dialog is shown.
                        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAttrColor(O(), AttrIds.dialogButtonColor));
                        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAttrColor(O(), AttrIds.dialogButtonColor));
                    }
                });
                if (Build.VERSION.SDK_INT >= 17) {
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });
                }
                confirmDialog.show();
            }
        });
        if (Build.VERSION.SDK_INT >= 17) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
        final AlertDialog al = builder.a();
        al.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                al.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAttrColor(O(), AttrIds.dialogButtonColor));
            }
        });

        al.show();
        final InputMethodManager inputMethodManager = (InputMethodManager) G().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is forced open so the email field can be typed in at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void startQueueTimer() {
        viewHolder.getStatusView().setText(getResources().getString(StringRes.queueWaiting));
        // The queue start time is persisted before the delayed countdown starts.
        chat.setQueueStartTime(Clock.now());
        ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
        com.zoho.livechat.android.provider.a_2.INSTANCE.m(resolver, chat);

        // This runs once, 2000 ms after the queue text is shown. The TimerTask runs on the Timer's
        // own thread, so the countdown is started through runOnUiThread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ChatFragment.this.G().runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        // The countdown length is queue position times average wait time. For
                        // example, position 3 and an average of 40 give 120.
                        startRetryTimer(Clock.now(), ChatUtils.toInt(chat.getQueuePosition() * chat.getAverageWaitTime()));
                    }
                });
            }
        }, 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.chatFragmentLayout, container, false);
        viewHolder = new ChatInputView(view);
        RelativeLayout layout = (RelativeLayout)view.findViewById(ViewIds.contentLayout);
        // Below Lollipop the content layout's top margin is forced to 0.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.topMargin = 0;
        }
        return view;
    }

    @Override
    public void d1() {
        super.d1();
        // Pending downloads are cancelled whenever d1 runs.
        DownloadManager.getInstance().cancelAll();
    }

    @Override
    public void openImagePreview(StoredMessage message) {
        try {
            ChatUtils.hideKeyboard(viewHolder.getMessageInput());
            Intent intent = new Intent(O(), ViewBotCardImageActivity.class);
            // These extra keys must match those read by ViewBotCardImageActivity. Any failure
            // building them, such as a message with no attachment info, is logged and nothing
            // opens.
            intent.putExtra("IMAGEDNAME", MessageFormatter.getInstance().format(ChatUtils.decode(message.getContent())).toString());
            intent.putExtra("IMAGETIME", message.getTime());
            intent.putExtra("IMAGEID", message.getMessageId());
            intent.putExtra("IMAGEURI", message.getMetaInfo().getAttachment().getUrl());
            startActivity(intent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void openChatDetail() {
        Fragment fragment = new ChatDetailFragment();
        Bundle bundle = new Bundle();
        // ChatDetailFragment receives the chat id under the "chid" key.
        bundle.putString("chid", chat.getChid());
        fragment.l2(bundle);
        if (G() != null) {
            // The fragment is tagged with its class name so it can be found again by that tag.
            G().getSupportFragmentManager().m().o(ViewIds.fragmentContainer, fragment, ChatDetailFragment.class.getName()).i();
        }
    }

    @Override
    public void prefillVisitorField(FormMessage details) {
        if (details.getMeta().getInputCard() != null) {
            String visitorField = details.getMeta().getInputCard().getFieldName();
            String value = null;
            SharedPreferences preferences;
            // Field names are compared case-insensitively. A stored name is used only when not
            // blank, while email and phone are used as stored, even if empty.
            if (visitorField.equalsIgnoreCase("visitor_name")) {
                preferences = AppUtils.getPreferences();
                String visitorName = preferences.getString("livechatname", null);
                if (!ChatUtils.isBlank(visitorName))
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
        // The view is refreshed even when the form has no input card.
        updateChatView();
    }

    @Override
    public void onMessageAction(final StoredMessage message, final int position) {
        showMessageOptions(message);
    }

    @Override
    public void showElapsedTime(long milliseconds) {

        NumberFormat f = new DecimalFormat("00");
        // Hours are taken modulo 24. For 3,725,000 ms: hour 1, min 2, sec 5, which shows "01:02 h"
        // because seconds are left out when hours are present. 65,000 ms shows "01:05 m", 5,000 ms
        // shows "05 s", and 0 ms gives an empty string.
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
        // An empty result, such as zero milliseconds, leaves the status view unchanged.
        if (elapsed != null && elapsed.length() > 0) {
            builder.append(getResources().getString(StringRes.waitingTimeFormat, elapsed));
            // The bold and colour spans cover the last elapsed.length() characters, so the
            // waiting-time string resource must end with the elapsed value or the wrong text gets
            // styled.
            builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - elapsed.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ColorUtils.getAttrColor(viewHolder.getRootLayout().getContext(), AttrIds.waitingTimeColor)), builder.length() - elapsed.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.getStatusView().setText(builder);
            viewHolder.getStatusView().setTextColor(ColorUtils.getAttrColor(viewHolder.getStatusView().getContext(), AttrIds.waitingTimeColor));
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
        // Every text change refreshes the send button state.
        updateSendButton(false);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onActionCompleted() {
    }
}
