/*
 * Shows a chat message carrying a file attachment in a recycled list row, and drives the controls
 * that open, download, cancel or retry it. The constructor looks up the row's views once and
 * colors them for the sender or incoming side. bind fills in the name, size and extension, then
 * picks a state from the message status, the length of the local copy, and whether the download or
 * upload manager reports a transfer in progress. Taps that start or stop a transfer call bind
 * again so the row redraws into its new state. Download callbacks redraw only while boundMessage
 * is still the message they were registered for.
 */
package chat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import listeners.DownloadCallback;
import listeners.DownloadProgressCallback;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.dialcode.UploadManager;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import app.common.AppUtils;
import config.ServerConfig;

import java.io.File;
import java.net.URLEncoder;

/**
 * Runs on top of MessageViewHolder: the superclass bind runs first, and getBubbleWidth sizes the
 * card. This class adds only the file-specific views and actions.
 */
public class FileMessageViewHolder extends MessageViewHolder {
    private LinearLayout fileCard;
    private ImageView fileIcon;
    private TextView nameText;
    private TextView sizeText;
    private RelativeLayout actionLayout;
    private RelativeLayout openLayout;
    private ImageView actionIcon;
    private TextView actionText;
    /**
     * One progress view serves both download and upload progress. Each transfer starts it
     * indeterminate and switches it to determinate on the first progress report.
     */
    private CircularProgressView progressView;
    private TextView extensionText;
    private RelativeLayout fileBubble;
    private TextView commentText;
    /**
     * Receives openFile when a fully present local copy is tapped. It may be null, and then that
     * tap does nothing.
     */
    private ItemClickListener2 callback;
    private View divider;
    // The message last bound here; a download's callbacks leave the row alone once it shows another.
    private StoredMessage boundMessage;
    /**
     * Returns the text after the last dot, or the localized unknown-type label when there is none.
     * For example, "report.final.pdf" gives "pdf", while ".profile" (its only dot is at index 0)
     * and "notes." (empty tail) give the label. A null name throws inside the try, is logged, and
     * also ends with the label.
     */
    private String getFileExtension(Context context, String fileName) {
        String extension = null;
        try {
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = context.getString(StringRes.UNKNOWN_FILE_TYPE);
        }
        return extension;
    }

    /**
     * Turns the sent name into a single path segment, so the local file can't land outside the
     * storage folder. "a/b\c.txt" becomes "a_b_c.txt", "." becomes "_", and ".." becomes "__".
     * Null is passed through as null.
     */
    private static String getLocalFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.replace('/', '_').replace('\\', '_');
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Builds the server download address from the screen name and visitor id, plus the remote url,
     * size and file name as query parameters. This string is also the key for DownloadManager's
     * isDownloading, setCallback and cancelDownload. It must come out the same on every bind for
     * one message, or a running download won't be found. If encoding the name throws, file_name is
     * left off and the rest is still returned.
     */
    private String buildDownloadUrl(ChatSession chatSession, MessageDetails details) {
        String base = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download",
                ChatUtils.getScreenName(), chatSession.getVisitorId());
        // The remote url goes through Uri.encode. The file name below goes through URLEncoder,
        // which uses form encoding, so a space in the name becomes "+".
        base += "?url=" + Uri.encode(details.getUrl()) + "&file_size=" + details.getSize();
        try {
            base += "&file_name=" + URLEncoder.encode(details.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return base;
    }

    public FileMessageViewHolder(View itemView, boolean isSender, ItemClickListener2 callback) {
        super(itemView, isSender);
        this.callback = callback;
        fileCard = itemView.findViewById(ViewIds.ROOT_LAYOUT);
        // The card width is fixed once here from the superclass bubble width, with the height
        // wrapping its content.
        fileCard.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        fileIcon = itemView.findViewById(ViewIds.FILE_ICON);
        nameText = itemView.findViewById(ViewIds.NAME_TEXT);
        nameText.setTypeface(AppUtils.getRegularTypeface());
        sizeText = itemView.findViewById(ViewIds.SIZE_TEXT);
        sizeText.setTypeface(AppUtils.getMediumTypeface());
        actionLayout = itemView.findViewById(ViewIds.ACTION_LAYOUT);
        openLayout = itemView.findViewById(ViewIds.OPEN_LAYOUT);
        actionIcon = itemView.findViewById(ViewIds.ACTION_ICON);
        actionText = itemView.findViewById(ViewIds.ACTION_TEXT);
        progressView = itemView.findViewById(ViewIds.PROGRESS_VIEW);
        fileBubble = itemView.findViewById(ViewIds.BUBBLE_LAYOUT);
        extensionText = itemView.findViewById(ViewIds.EXTENSION_TEXT);
        extensionText.setTypeface(AppUtils.getMediumTypeface());
        divider = itemView.findViewById(ViewIds.DIVIDER);
        commentText = itemView.findViewById(ViewIds.FOOTER_TEXT);
        commentText.setTypeface(AppUtils.getMediumTypeface());
        commentText.setTextColor(ColorUtils.getColor(commentText.getContext(), android.R.attr.textColorPrimary));
        // isSender is fixed for the life of the holder, so the side-specific colors are set once
        // here rather than on every bind.
        if (isSender) {
            nameText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.SENDER_NAME_COLOR));
            sizeText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.SENDER_SIZE_COLOR));
            extensionText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.SENDER_EXTENSION_COLOR));
            divider.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(nameText.getContext(), AttrIds.SENDER_DIVIDER_COLOR)));
            actionLayout.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(actionLayout.getContext(), AttrIds.SENDER_ACTION_BG)));
            actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(), AttrIds.SENDER_ICON_COLOR));
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.SENDER_ICON_COLOR));
            fileIcon.setImageDrawable(ChatUtils.getTintedDrawable(fileIcon.getContext(), DrawableIds.FILE_ICON, ColorUtils.getColor(fileIcon.getContext(), AttrIds.SENDER_ICON_COLOR)));
            openLayout.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(openLayout.getContext(), AttrIds.SENDER_ACTION_BG)));
            fileBubble.setBackgroundColor(ColorUtils.getColor(fileBubble.getContext(), AttrIds.SENDER_BUBBLE_COLOR));
            fileCard.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(fileCard.getContext(), AttrIds.SENDER_BUBBLE_COLOR)));
        } else {
            nameText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.INCOMING_NAME_COLOR));
            sizeText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.INCOMING_SIZE_COLOR));
            extensionText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.INCOMING_EXTENSION_COLOR));
            divider.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(nameText.getContext(), AttrIds.INCOMING_DIVIDER_COLOR)));
            actionLayout.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(actionLayout.getContext(), AttrIds.INCOMING_ACTION_BG)));
            actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(), AttrIds.INCOMING_ICON_COLOR));
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.INCOMING_ICON_COLOR));
            fileIcon.setImageDrawable(ChatUtils.getTintedDrawable(fileIcon.getContext(), DrawableIds.FILE_ICON, ColorUtils.getColor(fileIcon.getContext(), AttrIds.INCOMING_ICON_COLOR)));
            openLayout.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(openLayout.getContext(), AttrIds.INCOMING_ACTION_BG)));
            // Incoming bubbles take their color from ColorUtils.getReceiverBubbleColor instead of
            // an attribute, unlike the other incoming colors.
            fileBubble.setBackgroundColor(ColorUtils.getReceiverBubbleColor(fileBubble.getContext()));
            fileCard.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(fileCard.getContext(), AttrIds.INCOMING_ROOT_COLOR)));
        }
        // The footer background and link handling don't depend on the side, so they are set after
        // the branch for both.
        commentText.setBackgroundColor(ColorUtils.getColor(commentText.getContext(), AttrIds.FOOTER_BG_COLOR));
        enableLinkMovement(commentText);
    }

    @Override
    public void bind(final ChatSession chatSession, final StoredMessage message, boolean isLatest) {
        super.bind(chatSession, message, isLatest);
        // Set before any callback is registered below, so every callback from this bind compares
        // against this exact message object.
        boundMessage = message;
        // Holders are reused, so the comment is hidden first and shown again only when this message
        // has a comment.
        commentText.setVisibility(View.GONE);
        // Only the failed or sending states put a listener on the icon itself; a recycled holder
        // must not keep it, so taps go to the action layout again.
        actionIcon.setOnClickListener(null);
        actionIcon.setClickable(false);
        // The code assumes the message has meta: a null here fails on the next line, before any
        // state is chosen.
        final MessageDetails details = message.getMeta();
        nameText.setText(details.getFileName());
        sizeText.setText(ChatUtils.formatFileSize("" + details.getSize()));
        extensionText.setText(getFileExtension(extensionText.getContext(), details.getFileName()));
        // Delivered or sent: open the local file or offer its download
        if(message.getStatus() == ChatContract.MessageStatus.DELIVERED.getValue() || message.getStatus() == ChatContract.MessageStatus.SENT.getValue()) {
            if(details.getComment() != null) {
                commentText.setVisibility(View.VISIBLE);
                ConversationAdapter.bindLinkifiedText(commentText, details.getComment(), isSender);
            }
            // The local name is built from the sanitized file name and the send time. The download
            // calls below build the same name, so a finished download lands where this check
            // looks.
            final File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(getLocalFileName(details.getFileName()), message.getSendTime()));
            // File.length() is 0 for a missing file, so a missing copy counts as not downloaded.
            // For example, with a size of 2048, a partial file of 1024 bytes shows the download
            // state and a full 2048-byte file shows the open state. A size of 0 or less passes
            // even with no file.
            if(file.length() >= details.getSize()) {
                actionLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(app.chat.DrawableIds.OPEN_ICON));
                // The whole bubble opens the file; the open layout itself gets no listener here.
                fileBubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null) {
                            callback.openFile(file);
                        }
                    }
                });
            } else {
                final String downloadUrl = buildDownloadUrl(chatSession, details);
                actionLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                // The check is keyed by URL, so a download started from an earlier bind, or while
                // another holder showed this message, is picked up again here.
                if(DownloadManager.getInstance().isDownloading(downloadUrl)) {
                    actionIcon.setImageResource(app.chat.DrawableIds.PROGRESS_ICON);
                    actionText.setText(StringRes.cancel);
                    progressView.setVisibility(View.VISIBLE);
                    // The view stays indeterminate until the first progress report, so a download
                    // that never reports keeps the spinning look.
                    if(!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    // Each bind during a download registers a fresh callback under the same URL,
                    // and that callback holds this bind's message and session.
                    DownloadManager.getInstance().setCallback(downloadUrl, new DownloadCallback() {
                        @Override
                        public void onProgress(int downloadPercent, int totalPercent) {
                            Context context = itemView.getContext();
                            // The comparison is by reference: once the holder shows any other
                            // object, even a new copy of the same message, the report is ignored.
                            if (boundMessage != message) return;
                            // Download callbacks can arrive after this holder has been recycled or
                            // the activity has closed. Views are touched only while the activity
                            // is alive and the holder still has an adapter position.
                            if(context != null && ChatUtils.isActivityActive(context) && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // The first real percentage stops the indeterminate animation;
                                // after that, only the value changes.
                                if(progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(downloadPercent);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Context context = itemView.getContext();
                            if (boundMessage != message) return;
                            if(context != null && ChatUtils.isActivityActive(context) && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // Rebinding rechecks the file length, so a completed download
                                // flips the row to the open state.
                                bind(chatSession, message, isLatest);
                            }
                        }

                        @Override
                        public void onFailure() {
                            Context context = itemView.getContext();
                            if (boundMessage != message) return;
                            if(context != null && ChatUtils.isActivityActive(context) && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // Rebinding after a failure shows whatever the file length and the
                                // manager now report, usually the download button again.
                                bind(chatSession, message, isLatest);
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
                    actionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The download is cancelled before the rebind, so the redraw sees the
                            // manager's state after cancelling.
                            DownloadManager.getInstance().cancelDownload(downloadUrl);
                            bind(chatSession, message, isLatest);
                        }
                    });
                    // Clears any bubble listener left from an earlier open or download state, so a
                    // bubble tap does nothing during a download.
                    fileBubble.setOnClickListener(null);
                } else {
                    actionIcon.setImageResource(app.chat.DrawableIds.DOWNLOAD_ICON);
                    actionText.setText(StringRes.download);
                    progressView.setVisibility(View.GONE);
                    actionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the download into the same local name that the length check
                            // uses, with the expected size. The rebind then finds the URL
                            // downloading and switches to the cancel state.
                            DownloadManager.getInstance().download(downloadUrl, FileStorage.INSTANCE.buildFileName(getLocalFileName(details.getFileName()), message.getSendTime()), details.getSize(), null);
                            actionIcon.setImageResource(app.chat.DrawableIds.PROGRESS_ICON);
                            bind(chatSession, message, isLatest);
                        }
                    });
                    // The bubble does the same as the download button, so a tap anywhere on the
                    // file starts the download.
                    fileBubble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadManager.getInstance().download(downloadUrl, FileStorage.INSTANCE.buildFileName(getLocalFileName(details.getFileName()), message.getSendTime()), details.getSize(), null);
                            actionIcon.setImageResource(app.chat.DrawableIds.PROGRESS_ICON);
                            bind(chatSession, message, isLatest);
                        }
                    });
                }
            }
        } else if(message.getStatus() == ChatContract.MessageStatus.SENDING.getValue() || message.getStatus() == ChatContract.MessageStatus.FAILURE.getValue()) {
            // Outgoing files still sending or failed have nothing to open, so bubble taps are
            // cleared.
            fileBubble.setOnClickListener(null);
            actionLayout.setVisibility(View.VISIBLE);
            openLayout.setVisibility(View.GONE);
            // Retry shows for a failed message, and also for one marked SENDING when the upload
            // manager reports no upload for its url.
            if(message.getStatus() == ChatContract.MessageStatus.FAILURE.getValue() || !UploadManager.getInstance().isUploading(details.getUrl())) {
                actionIcon.setImageResource(app.chat.DrawableIds.RETRY_ICON);
                actionText.setText(StringRes.messageOptionRetry);
                progressView.setVisibility(View.GONE);
                // Retry is wired to the icon, not the action layout; bind cleared this listener at
                // the start, so only this state and the sending state have it.
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry needs a session whose status isn't 4; otherwise the tap is ignored
                        // and the message stays as it is.
                        if(chatSession != null && chatSession.getStatus() != 4) {
                            // The status is stored as SENDING before the broadcast, so the chat
                            // list refreshed by it reads the new status.
                            message.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                            ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                            // The local broadcast carries action "receivelivechat", message
                            // "refreshchat", and the chat id under "chid".
                            Intent refreshIntent = new Intent("receivelivechat");
                            refreshIntent.putExtra("message", "refreshchat");
                            refreshIntent.putExtra("chid", message.getChatId());
                            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(refreshIntent);
                            // The last argument is true only when the file name starts with
                            // "log_".
                            UploadManager.getInstance().startUpload(chatSession, details.getUrl(), message, details.getFileName().startsWith("log_"));
                        }
                    }
                });
            } else {
                // An upload is running: the row shows a sending label, with progress, in the
                // action layout.
                actionIcon.setImageResource(app.chat.DrawableIds.PROGRESS_ICON);
                actionText.setText(StringRes.status_sending);
                progressView.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                if(!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
                // The upload callback is keyed by both the message and the url. Unlike the
                // download callbacks, it checks only the activity and the adapter position before
                // drawing.
                UploadManager.getInstance().setCallback(message, details.getUrl(), new DownloadProgressCallback() {
                    @Override
                    public void onProgress(int downloadPercent, int totalPercent) {
                        Context context = itemView.getContext();
                        if(context != null && ChatUtils.isActivityActive(context) && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            if(progressView.isIndeterminate()) {
                                progressView.stopAnimation();
                                progressView.setIndeterminate(false);
                            }
                            // The progress view gets the first argument, the same as for
                            // downloads.
                            progressView.setProgress(downloadPercent);
                        }
                    }
                });
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the upload, then rebinds. The status is still SENDING, so if the
                        // manager no longer reports the upload, the row falls to the retry state.
                        UploadManager.getInstance().removeUpload(details.getUrl());
                        bind(chatSession, message, isLatest);
                    }
                });
            }
        }
    }
}
