/*
 * Renders one chat session row in the chat list and keeps a per-row countdown for queued chats.
 * bind stores the session and loads the avatar, from a cached file or by downloading it first. It
 * then branches on status: statuses other than 3 and 4 show the tag, attender or department, a
 * last-message preview, visit or unread indicators and the queue position, while 3 and 4 show the
 * question with an optional visit id and either the attender or an inactive label. setMessageText
 * builds the preview from stored JSON that is either a plain encoded string or a table with mtype,
 * sender and msg. The holder is also the timer's listener, and its callbacks act on the chat from
 * the latest bind.
 */
package chat.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.common.AppUtils;
import app.util.Clock;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DepartmentUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.dialcode.SpanUtils;
import app.dialcode.TimeUtils;
import app.text.Encoder;
import app.image.ImageLoader;
import json.JsonParser;
import app.listeners.ChatActionListener;
import app.listeners.ChatEventListener;
import listeners.DownloadCallback;
import app.model.Agent;
import app.model.ChatSession;
import app.model.MessageDetails;
import config.ServerConfig;
import app.chat2.ChatRemoveTask;
import app.timer.CountdownTimer;
import app.view.ChatListAdapter.OnChatClickListener;
import androidx.appcompat.content.res.AppCompatResources;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ChatHolder extends RecyclerView.ViewHolder implements ChatActionListener, ChatEventListener {

    /**
     * Session from the most recent bind. The timer callbacks and onDelete read it, so they act on
     * whichever chat this row showed last.
     */
    private ChatSession chat;

    /**
     * At most one countdown per holder; startTimer cancels the previous one before replacing it.
     */
    private CountdownTimer timer;

    private RelativeLayout layout;

    private TextView nameView, messageView, timeView, unreadView, tagView;

    private ImageView avatar, iconView;

    private ProgressBar progressBar;

    private OnChatClickListener listener;

    public ChatHolder(View view, OnChatClickListener listener) {
        super(view);
        this.listener = listener;

        layout = view.findViewById(ViewIds.chatLayout);

        // A failure while setting the background is logged and the row keeps its default
        // background, so construction still completes.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layout.setBackground(layout.getResources().getDrawable(DrawableIds.listItemBackground));
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        avatar = view.findViewById(ViewIds.chatAvatar);

        nameView = view.findViewById(ViewIds.chatName);
        nameView.setTypeface(AppUtils.getRegularTypeface());

        messageView = view.findViewById(ViewIds.chatMessage);
        messageView.setTypeface(AppUtils.getRegularTypeface());

        timeView = view.findViewById(ViewIds.chatTime);
        timeView.setTypeface(AppUtils.getRegularTypeface());

        progressBar = view.findViewById(ViewIds.chatProgress);
        iconView = view.findViewById(ViewIds.chatVisitIcon);

        unreadView = view.findViewById(ViewIds.chatUnreadCount);
        unreadView.setTypeface(AppUtils.getRegularTypeface());
        // The unread badge gets an oval background in the themed badge colour, built once per
        // holder.
        unreadView.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(unreadView.getContext(), AttrIds.unreadBadgeColor)));

        tagView = view.findViewById(ViewIds.chatStatusTag);
        tagView.setTypeface(AppUtils.getRegularTypeface());
    }

    /**
     * Copies the spannable and applies highlight spans with the themed text and background
     * colours. It then returns the result of SpanUtils.replaceMarkers with the "___" marker
     * string. Only previews from senders not starting with "$" pass through here.
     */
    private SpannableStringBuilder styleText(Context context, Spannable spannable) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannable);
        spannableStringBuilder = SpanUtils.applyHighlight(context, spannableStringBuilder,
                ColorUtils.getColor(context, AttrIds.highlightTextColor), 0,
                ColorUtils.getColor(context, AttrIds.highlightBackgroundColor), true);
        return SpanUtils.replaceMarkers(spannableStringBuilder, "___");
    }

    /**
     * Each segment is appended from a format string, and a bold span then covers the last N
     * characters, where N is the inserted value's length. The bold therefore lands on the name
     * only when the format places it at the end. For example, department "Sales" bolds the last 5
     * characters. A null or empty department is skipped.
     */
    private void setSenderText(TextView textView, ChatSession chat) {
        String text = chat.getDeptName();
        int textLength = text != null ? text.length() : 0;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (textLength > 0) {
            builder.append(textView.getContext().getString(StringRes.departmentFormat, text));
            builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - textLength,
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The attender segment follows the same rule, bolding the last getAttender().length()
        // characters after the append.
        if (!TextUtils.isEmpty(chat.getAttender())) {
            builder.append(textView.getContext().getString(StringRes.attenderFormat, chat.getAttender()));
            builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() -
                    chat.getAttender().length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder);
    }

    /**
     * For a chat with a last message and a status other than 1 or 5, the preview is parsed from
     * JSON. Otherwise the decoded question is shown. Any exception, including a bad cast or null
     * field, is logged and leaves the text view unchanged.
     */
    private void setMessageText(TextView textView, ChatSession chat) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        try {
            if (chat.getLastMsg() != null && (chat.getStatus() != 1 && chat.getStatus() != 5)) {
                Object parsed = JsonParser.parse(chat.getLastMsg());
                // A JSON string result means the stored text is plain. The raw lastMsg, not the
                // parsed value, is decoded and appended.
                if (parsed instanceof String) {
                    parsed = ChatUtils.asString(Encoder.getInstance().decode(chat.getLastMsg()));
                    builder.append((String) parsed);
                } else {
                    // Any other parse result is cast to a table; a different shape throws and is
                    // caught below.
                    Hashtable lastMessage = (Hashtable) JsonParser.parse(chat.getLastMsg());
                    int mtype = ChatUtils.asInt(lastMessage.get("mtype"));
                    String sender = ChatUtils.asString(lastMessage.get("sender"));

                    // Message types: 12 is plain text, 20 is an attachment
                    if (mtype == 12) {
                        String message = ChatUtils.unescapeText(ChatUtils.asString(lastMessage.get("msg")));
                        Spannable spannable = Encoder.getInstance().decode(message);
                        CharSequence text = spannable;
                        // Senders beginning with "$" get the ownMessagePrefix string and keep the
                        // decoded text unstyled. Other senders go through styleText.
                        if (sender.startsWith("$")) {
                            builder.append(textView.getContext().getString(StringRes.ownMessagePrefix) + ": ");
                        } else {
                            text = styleText(itemView.getContext(), spannable);
                        }
                        builder.append(text);
                    } else if (mtype == 20) {
                        Hashtable fileMeta = (Hashtable) lastMessage.get("msg");
                        MessageDetails chatMessage = new MessageDetails(fileMeta);
                        if (sender.startsWith("$")) {
                            builder.append(textView.getContext().getString(StringRes.ownMessagePrefix) + ": ");
                        }
                        Drawable drawable;
                        String message;
                        // The checks run in order: gif content, then any dimension (image), then
                        // audio, then video, and otherwise file. A gif that also has dimensions is
                        // therefore labelled as a gif.
                        if (chatMessage.getContent() != null && chatMessage.getContent().contains("gif")) {
                            drawable = AppCompatResources.getDrawable(textView.getContext(), DrawableIds.gifIcon);
                            if (drawable != null) {
                                drawable.setColorFilter(new PorterDuffColorFilter(ColorUtils.getColor(textView.getContext(),
                                        AttrIds.gifIconTint), PorterDuff.Mode.SRC_ATOP));
                            }
                            message = textView.getContext().getString(StringRes.gifLabel);
                        } else if (chatMessage.getDim() != null) {
                            drawable = AppCompatResources.getDrawable(textView.getContext(), DrawableIds.imageIcon);
                            message = textView.getContext().getString(StringRes.imageLabel);
                        } else if (chatMessage.getContent() != null && chatMessage.getContent().contains("audio")) {
                            drawable = AppCompatResources.getDrawable(textView.getContext(), DrawableIds.audioIcon);
                            message = textView.getContext().getString(StringRes.audioLabel);
                        } else if (chatMessage.getContent() != null && chatMessage.getContent().contains("video")) {
                            drawable = AppCompatResources.getDrawable(textView.getContext(), DrawableIds.videoIcon);
                            message = textView.getContext().getString(StringRes.videoLabel);
                        } else {
                            drawable = AppCompatResources.getDrawable(textView.getContext(), DrawableIds.fileIcon);
                            message = textView.getContext().getString(StringRes.fileLabel);
                        }

                        // The icon is sized 18dp square. A null drawable here throws, and the
                        // catch leaves the view unchanged.
                        drawable.setBounds(0, 0, AppUtils.dpToPx(18), AppUtils.dpToPx(18));
                        // There are two leading spaces: the ImageSpan replaces the first character
                        // (range 0 to 1) and the second keeps a gap before the label.
                        SpannableStringBuilder fileBuilder = new SpannableStringBuilder("  " + message);
                        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                        fileBuilder.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(fileBuilder);
                    }
                }
                // For an mtype other than 12 or 20 the builder stays empty, so the view is
                // cleared.
                textView.setText(builder);
            } else {
                Spannable spannable = Encoder.getInstance().decode(ChatUtils.unescapeText(chat.getQuestion()));
                textView.setText(spannable);
            }
        } catch (Exception ex) {
            ChatUtils.logException(ex);
        }
    }

    /**
     * The remaining seconds come from ChatUtils.getRemainingSeconds. If 40 seconds remain, a 40000
     * ms countdown ticking every 1000 ms is started with this holder as its listener. A zero or
     * negative remainder starts nothing and leaves any earlier timer untouched.
     */
    private void startTimer(long lastMessageTime, long totalSeconds) {
        int remainingTime = ChatUtils.getRemainingSeconds(lastMessageTime, ChatUtils.asInt(totalSeconds));
        if (remainingTime > 0) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new CountdownTimer(remainingTime * 1000, 1000);
            timer.setListener(this);
            timer.start();
        }
    }

    // Statuses 3 and 4 mark chats that are no longer active
    private boolean isActiveStatus(int status) {
        return status != 4 && status != 3;
    }

    /**
     * Sets a placeholder first: the bot avatar for bot attenders, otherwise a dark or light avatar
     * by theme. It also gives the image view a fresh oval background with no colour set.
     */
    private void loadAvatar(ChatSession chat) {
        int drawableId;
        if (chat.isBotAttender()) {
            drawableId = DrawableIds.botAvatar;
        } else if ("DARK".equalsIgnoreCase(ColorUtils.getThemeName(avatar.getContext()))) {
            drawableId = DrawableIds.avatarDark;
        } else {
            drawableId = DrawableIds.avatarLight;
        }

        Drawable drawable = AppCompatResources.getDrawable(avatar.getContext(), drawableId);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        ViewCompat.setBackground(avatar, gradientDrawable);

        avatar.setImageDrawable(drawable);

        // A null attender id keeps the placeholder.
        final String attenderId = chat.getAttenderId();
        if (attenderId != null) {
            final File avatarFile = FileStorage.INSTANCE.getFile(attenderId);
            // The cached file is used only when CameraState reports it cached and the file exists.
            // Otherwise the avatar is downloaded again.
            if (CameraState.isCached(attenderId) && avatarFile.exists()) {
                ImageLoader.load(avatar, avatarFile, null, true);
            } else {
                DownloadCallback callback = new DownloadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int downloaded, int total) {

                    }

                    @Override
                    public void onSuccess() {
                        // After the download, the same file path is loaded. CameraState.markLoaded
                        // runs only once Glide reports the resource ready, so a later bind takes
                        // the cached branch. Returning false lets Glide go on to set the image on
                        // the view.
                        ImageLoader.load(avatar, avatarFile, null,
                                true, new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                            DataSource dataSource, boolean isFirstResource) {
                                        CameraState.markLoaded(attenderId);
                                        return false;
                                    }
                                });
                    }

                    @Override
                    public void onFailure() {

                    }
                };

                // The download uses the server avatar URL for the attender, with the attender id
                // and 0 as the next arguments.
                DownloadManager.getInstance().download(ServerConfig.getAvatarUrl(attenderId), attenderId, 0, callback);
            }
        }
    }

    /**
     * The holder is recycled, so the name is cleared and the progress bar hidden first, and the
     * status branches below then overwrite what they need.
     */
    public void bind(ChatSession chat) {
        this.chat = chat;

        loadAvatar(chat);

        nameView.setText(null);
        progressBar.setVisibility(View.GONE);

        boolean showLastMessage = isActiveStatus(chat.getStatus());

        if (showLastMessage) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE,
                    ColorUtils.getColor(tagView.getContext(), AttrIds.tagBackgroundColor),
                    AppUtils.dpToPx(10), 0, 0));
            tagView.setText(StringRes.activeChatTag);

            // Status 2 shows the attender as the name and the preview as the message.
            if (chat.getStatus() == 2) {
                nameView.setText(ChatUtils.unescapeText(chat.getAttender()));

                setMessageText(messageView, chat);
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                // For statuses 1 and 5, setMessageText skips the JSON path, so the name view gets
                // the decoded question. The message view then shows a connecting or queued status.
                setMessageText(nameView, chat);

                String proactiveChatId = AppUtils.getPreferences().getString(
                        "proactive_chid", null);
                // Connecting is shown when the chat id equals one of the two temporary ids, or
                // matches the stored proactive id while ChatUtils.isProactiveChat is true. All
                // comparisons ignore case.
                if (chat.getChatId() != null && (chat.getChatId().equalsIgnoreCase(
                        "temp_chid")
                        || (chat.getChatId().equalsIgnoreCase(
                        "trigger_temp_chid"))
                        || (proactiveChatId != null && chat.getChatId().equalsIgnoreCase(proactiveChatId)
                        && ChatUtils.isProactiveChat()))) {
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setText(messageView.getContext().getString(StringRes.connectingStatus));
                } else {
                    messageView.setText(messageView.getContext().getString(StringRes.queuedStatus));
                }
            } else {
                setMessageText(messageView, chat);
                // For other active statuses the name comes from the attender, else from the
                // department. With neither, the name view keeps the null set at the top of bind.
                if (chat.getAttender() == null || chat.getAttender().length() <= 0) {
                    if (chat.getDeptName() != null && chat.getDeptName().length() > 0) {
                        setSenderText(nameView, chat);
                    } else {
                        setMessageText(messageView, chat);
                    }
                } else {
                    nameView.setText(ChatUtils.unescapeText(chat.getAttender()));
                }
            }

            // A status-2 chat with a positive visit count replaces the preview with the formatted
            // visit count in the visit colour, and hides the unread badge.
            if (chat.getStatus() == 2 && ChatUtils.getVisitCount(chat.getChatId()) > 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setColorFilter(ColorUtils.getColor(iconView.getContext(), AttrIds.visitIconTint));

                messageView.setText(messageView.getContext().getString(StringRes.visitCountFormat,
                        TimeUtils.formatCount(ChatUtils.getVisitCount(chat.getChatId()))));
                messageView.setTextColor(ColorUtils.getColor(messageView.getContext(), AttrIds.visitTextColor));

                unreadView.setVisibility(View.GONE);
            } else {
                // Otherwise the unread badge shows only for a positive count, and the visit icon
                // is always hidden.
                if (chat.getUnreadCount() > 0) {
                    iconView.setVisibility(View.GONE);
                    unreadView.setVisibility(View.VISIBLE);
                    unreadView.setText(String.valueOf(chat.getUnreadCount()));
                } else {
                    iconView.setVisibility(View.GONE);
                    unreadView.setVisibility(View.GONE);
                }

                messageView.setTextColor(ColorUtils.getColor(messageView.getContext(), AttrIds.secondaryTextColor));
            }

            if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                // The position is padded to two digits: 7 becomes "07", and 12 stays "12". Without
                // a shown position, a positive queue timeout starts the countdown from the waiting
                // start time.
                if (chat.isShowQueue() && chat.getQueuePosition() > 0) {
                    DecimalFormat formatter = new DecimalFormat("00");

                    ArrayList<Agent> departments = DepartmentUtils.filterDepartments(chat.getStatus() == 5, null);
                    // With more than one department the text becomes the department name, a
                    // 3-character separator and the position. The bold starts at the name length +
                    // 3: for "Sales" it starts at index 8, right after " | ".
                    if (departments != null && departments.size() > 1) {
                        String queueText = chat.getDeptName() + " | " + messageView.getContext()
                                .getResources().getString(StringRes.queuePositionFormat, formatter.format(chat.getQueuePosition()));

                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(queueText);
                        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
                                chat.getDeptName().length() + 3, queueText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        messageView.setText(stringBuilder);
                        messageView.setTextColor(ColorUtils.getColor(messageView.getContext(), AttrIds.secondaryTextColor));
                    } else {
                        messageView.setText(messageView.getContext().getResources().getString(StringRes.queuePositionFormat,
                                formatter.format(chat.getQueuePosition())));
                        messageView.setTextColor(ColorUtils.getColor(messageView.getContext(), AttrIds.queueTextColor));
                    }
                } else if (ChatUtils.getQueueTimeout() > 0) {
                    startTimer(chat.getWaitingTimerStartTime(), ChatUtils.getQueueTimeout());
                }
            }
        } else {
            // Inactive rows hide the tag. The title is "#" plus the visit id plus " | " before the
            // question, so visit id 42 gives "#42 | " followed by the question, or the bare
            // question when there is no visit id.
            tagView.setVisibility(View.GONE);

            Spannable question = Encoder.getInstance().decode(ChatUtils.unescapeText(chat.getQuestion()));
            String prefix;
            if (chat.getVisitId() != null && chat.getVisitId().length() > 0) {
                prefix = "#" + chat.getVisitId() + " | ";
            } else {
                prefix = "";
            }

            String title = prefix+question;
            nameView.setText(title);

            // Status 3, or a missing attender, shows the inactive label. Otherwise the decoded
            // attender name is shown as plain text.
            if (chat.getStatus() == 3 || chat.getAttender() == null
                    || chat.getAttender().length() <= 0) {
                messageView.setText(messageView.getContext().getString(StringRes.inactiveChatStatus));
            } else {
                Spannable attender = Encoder.getInstance().decode(ChatUtils.unescapeText(chat.getAttender()));
                messageView.setText(ChatUtils.asString(attender));
            }

            messageView.setTextColor(ColorUtils.getColor(messageView.getContext(), AttrIds.secondaryTextColor));

            unreadView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        }

        // A zero or negative last-message time leaves the time view's text as it was.
        if (chat.getLmTime() > 0) {
            timeView.setText(TimeUtils.formatTime(chat.getLmTime()));
        }

        // The click reports the chat passed to this bind. There is no null check, so the
        // constructor's listener must be non-null.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChatClick(chat);
            }
        });
    }

    /**
     * Ticks are ignored; only the finish of the countdown has an effect.
     */
    @Override
    public void onTimerTick(long millis) {
    }

    @Override
    public void onTimerFinish(long millis) {
        // The wait ran out with no operator: the chat is taken out as missed
        onAudioClick();
    }

    /**
     * Starts a ChatRemoveTask for the visitor id of the chat from the latest bind, passing true.
     * onTimerFinish takes this path when the queue countdown ends.
     */
    @Override
    public void onAudioClick() {
        new ChatRemoveTask(chat.getVisitorId(), true).execute();
    }

    /**
     * Resets the queue start time to the current clock value, then saves the session through
     * ChatDatabase using the SDK context's content resolver.
     */
    @Override
    public void onDelete() {
        chat.setQueueStartTime(Clock.now());

        ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
        com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.saveChat(resolver, chat);
    }
}
