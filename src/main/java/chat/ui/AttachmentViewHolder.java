/*
 * Binds a chat message that carries a file, image or video into a fixed-width card row. It picks
 * one of three states from the message's status and the local file: a finished file with a
 * thumbnail and open or play actions, a not-yet-downloaded file with a blurred preview and
 * download or cancel controls, or an outgoing file that is uploading or failed, with progress or
 * retry. The constructor looks up views and applies the sender or receiver colours once, while
 * bind resets the row's state on every call because holders are recycled. Download and upload
 * progress reach the row through callbacks registered with the shared DownloadManager and
 * UploadManager singletons. Many taps and download completions end by calling bind again, so the
 * row redraws from the current file and status.
 */
package chat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import app.chat3.ConversationAdapter;
import app.common.AppUtils;
import app.image.ImageLoader;
import listeners.DownloadCallback;
import listeners.DownloadProgressCallback;
import app.listeners.ItemClickListener2;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import config.ServerConfig;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.dialcode.UploadManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * Row holder for attachment messages; its width is fixed to getBubbleWidth() at construction, and
 * bind installs fresh listeners for whichever state the message is in.
 */
public class AttachmentViewHolder extends MessageViewHolder {

    /**
     * Tap target for play, download and cancel; bind sets its listener in the delivered and sent
     * states but not in the uploading or failed states.
     */
    public RelativeLayout actionLayout;
    /**
     * May be null; each use is guarded, so without it taps on finished files and download-failure
     * notices go nowhere.
     */
    private final ItemClickListener2 clickListener;
    private final RelativeLayout contentLayout;
    private final ImageView thumbnail;
    private final View placeholder;
    private final RelativeLayout overlayLayout;
    private final ImageView actionIcon;
    private final TextView actionText;
    /**
     * Shared by downloads and uploads: bind shows it as indeterminate, and the first progress
     * callback stops the animation and switches it to determinate.
     */
    private final CircularProgressView progressView;
    private final ImageView typeIcon;
    private final TextView fileNameText;
    private final TextView sizeText;
    // The message last bound here; a download's callbacks leave the row alone once it shows another.
    private StoredMessage boundMessage;

    public AttachmentViewHolder(View itemView, boolean isSender, ItemClickListener2 clickListener) {
        super(itemView, isSender);
        this.clickListener = clickListener;

        // Only the width is fixed here; the height wraps, so the content height set in bind plus
        // the optional comment text decide it.
        LinearLayout parent = this.itemView.findViewById(ViewIds.media_message_parent);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(layoutParams);

        CardView cardLayout = itemView.findViewById(ViewIds.media_card);
        contentLayout = itemView.findViewById(ViewIds.media_content_layout);
        thumbnail = itemView.findViewById(ViewIds.media_thumbnail);
        placeholder = itemView.findViewById(ViewIds.media_placeholder);
        overlayLayout = itemView.findViewById(ViewIds.media_overlay);
        actionLayout = itemView.findViewById(ViewIds.media_action_layout);
        progressView = itemView.findViewById(ViewIds.media_progress);
        // Progress callbacks pass their value straight to setProgress against this maximum.
        progressView.setMaxProgress(20);
        actionIcon = itemView.findViewById(ViewIds.media_action_icon);
        actionText = itemView.findViewById(ViewIds.media_action_text);

        // isSender is fixed for the holder's lifetime, so these colours are applied once here and
        // never touched again in bind.
        if (isSender) {
            cardLayout.setCardBackgroundColor(ColorUtils.getColor(cardLayout.getContext(), AttrIds.sender_card_background));
            actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(), AttrIds.sender_action_color));
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.sender_action_color));
        } else {
            cardLayout.setCardBackgroundColor(ColorUtils.getColor(cardLayout.getContext(), AttrIds.receiver_card_background));
            actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(), AttrIds.receiver_action_color));
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.receiver_action_color));
        }

        fileNameText = itemView.findViewById(ViewIds.media_text);
        // This view shows the message comment, which bind fills with linkified text, so link taps
        // must be enabled on it.
        enableLinkMovement(fileNameText);
        fileNameText.setTypeface(AppUtils.getRegularTypeface());
        fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(), android.R.attr.textColorPrimary));

        RelativeLayout sizeIndicatorLayout = itemView.findViewById(ViewIds.media_size_layout);
        // SRC_ATOP tints only the drawable's painted pixels, so the size pill keeps its shape and
        // takes the theme colour.
        sizeIndicatorLayout.getBackground().setColorFilter(ColorUtils.getColor(sizeIndicatorLayout.getContext(), AttrIds.size_indicator_background), PorterDuff.Mode.SRC_ATOP);
        typeIcon = itemView.findViewById(ViewIds.media_type_icon);
        // The type icon is always white so it shows on the tinted size pill whichever drawable
        // bind chooses.
        typeIcon.setColorFilter(Color.WHITE);
        sizeText = itemView.findViewById(ViewIds.media_size_text);
        sizeText.setTextColor(ColorUtils.getColor(sizeText.getContext(), AttrIds.size_indicator_text_color));
        sizeText.setTypeface(AppUtils.getRegularTypeface());
    }

    /**
     * Builds the download URL, which also serves as the key for isDownloading, setCallback and
     * cancelDownload, so every bind must rebuild it the same way. The source url and file name are
     * both encoded: Uri.encode turns a space into %20, URLEncoder turns it into a plus, so a file
     * named "a b.png" becomes file_name=a+b.png. If encoding the name throws, the exception is
     * logged and the URL is returned without the file_name parameter.
     */
    private String buildDownloadUrl(ChatSession chatSession, MessageDetails messageDetails) {
        String downloadUrl = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getScreenName(), chatSession.getConvId());
        downloadUrl += "?url=" + Uri.encode(messageDetails.getUrl()) + "&file_size=" + messageDetails.getSize();
        try {
            downloadUrl += "&file_name=" + URLEncoder.encode(messageDetails.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        return downloadUrl;
    }


    /**
     * Called by the adapter and again from this holder's own listeners and download callbacks.
     * Each call first hides the optional views and clears the icon's listener, so nothing from a
     * previous message or state carries over.
     */
    @Override
    public void bind(final ChatSession chatSession, final StoredMessage storedMessage, boolean isLatest) {
        super.bind(chatSession, storedMessage, isLatest);
        boundMessage = storedMessage;

        fileNameText.setVisibility(View.GONE);

        placeholder.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
        // Only the failed-upload state puts a retry on the icon itself; a recycled holder must
        // not keep it, so taps go to the action layout again.
        actionIcon.setOnClickListener(null);
        // The click listener is cleared first because setting one makes the view clickable again,
        // so clickable is set to false last.
        actionIcon.setClickable(false);

        // The media area is 70 percent of the bubble width, with integer division: a bubble of 301
        // px gives 21070 / 100 = 210 px.
        int height = (getBubbleWidth() * 70) / 100;

        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        contentLayout.setLayoutParams(contentLayoutParams);

        // The icon checks run in order: video type first, then content containing "gif", then type
        // 3. Any other message keeps the icon from this holder's previous bind.
        final MessageDetails messageDetails = storedMessage.getMeta();
        // message type 38 is a video
        if (storedMessage.getType() == 38) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableIds.ic_video));
        } else if (storedMessage.getMeta().getContent().contains("gif")) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableIds.ic_gif));
        } else if (storedMessage.getType() == 3) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableIds.ic_attachment));
        }
        // For a downloaded video this text is later replaced by the duration.
        sizeText.setText(ChatUtils.formatFileSize(messageDetails.getSize() + ""));

        // Delivered or sent messages are already on the server, so the only question is whether
        // the file is on the device.
        if (storedMessage.getStatus() == ChatContract.MessageStatus.DELIVERED.getValue() || storedMessage.getStatus() == ChatContract.MessageStatus.SENT.getValue()) {
            // The comment line stays hidden unless the message has a comment.
            if (messageDetails.getComment() != null) {
                fileNameText.setVisibility(View.VISIBLE);
                ConversationAdapter.bindLinkifiedText(fileNameText, messageDetails.getComment(), isLatest);
            }
            FileStorage fileStorage = FileStorage.INSTANCE;
            // The local path comes from the file name and message id, the same name given to
            // DownloadManager as the download target, so a finished download is found here.
            File mediaFile = fileStorage.getFile(fileStorage.buildFileName(messageDetails.getFileName(), storedMessage.getMsgId()));
            // A file counts as present once its length reaches the advertised size. A missing file
            // has length 0, and a partial one, such as 400 of 1000 bytes, falls to the download
            // branch. A size of 0 makes this true even with no file.
            if (mediaFile.length() >= messageDetails.getSize()) {
                // Videos get the overlay with a play action and no icon padding; images leave the
                // overlay hidden.
                if (storedMessage.getType() == 38) {
                    overlayLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageResource(DrawableIds.ic_play);
                    actionText.setText(StringRes.play);
                    actionIcon.setPadding(0, 0, 0, 0);
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(thumbnail.getContext(), Uri.fromFile(mediaFile));
                    // Takes the frame nearest the start of the video as the thumbnail.
                    Bitmap source = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                    thumbnail.setImageBitmap(source);
                    try {
                        // The duration replaces the formatted size, and the retriever is released
                        // inside the same try.
                        sizeText.setText("" + ChatUtils.getMediaDuration(mediaFile.getAbsolutePath()));
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
                // This also runs for videos, after the extracted frame has been set.
                ImageLoader.load(thumbnail, mediaFile);
                // A tap opens a video file directly; any other attachment goes to the listener's
                // image handler with the whole message.
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            Rect mediaGlobalVisibleRect = new Rect();
                            contentLayout.getGlobalVisibleRect(mediaGlobalVisibleRect);
                            if (storedMessage != null && storedMessage.getType() == 38) {
                                FileStorage fileStorage = FileStorage.INSTANCE;
                                // The path is rebuilt at tap time from the captured details
                                // instead of reusing the one from bind.
                                File mediaFile = fileStorage.getFile(fileStorage.buildFileName(messageDetails.getFileName(), storedMessage.getMsgId()));
                                clickListener.openFile(mediaFile);
                            } else {
                                clickListener.onImageClick(storedMessage);
                            }
                        }
                    }
                });
                // Only videos react to the action layout here; for images the tap does nothing.
                actionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            if (storedMessage != null && storedMessage.getType() == 38) {
                                FileStorage fileStorage = FileStorage.INSTANCE;
                                File mediaFile = fileStorage.getFile(fileStorage.buildFileName(messageDetails.getFileName(), storedMessage.getMsgId()));
                                clickListener.openFile(mediaFile);
                            }
                        }
                    }
                });
            } else {
                // The file is missing or short, so the placeholder and overlay show until a
                // download completes.
                placeholder.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);

                String downloadUrl = buildDownloadUrl(chatSession, messageDetails);

                // The blurred preview is Base64 image data sent with the message and is decoded on
                // every bind; without it the thumbnail keeps whatever it held.
                if (messageDetails.getBlurImg() != null) {
                    byte[] imageBytes = Base64.decode(messageDetails.getBlurImg(), Base64.DEFAULT);
                    WeakReference<Bitmap> bitmap = new WeakReference<>(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                    thumbnail.setImageBitmap(bitmap.get());
                }
                // A download for this URL may have been started by an earlier bind. Registering a
                // callback here hands its progress to the row now showing it.
                if (DownloadManager.getInstance().isDownloading(downloadUrl)) {
                    actionIcon.setImageResource(DrawableIds.ic_cancel);
                    actionText.setText(StringRes.cancel);
                    int padding = AppUtils.dpToPx(4);
                    actionIcon.setPadding(padding, padding, padding, padding);
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    DownloadManager.getInstance().setCallback(downloadUrl, new DownloadCallback() {
                        @Override
                        public void onProgress(int progress, int bytesRead) {
                            Context activity = itemView.getContext();
                            if (activity == null || !ChatUtils.isActivityActive(activity))
                                return;
                            // The holder has since been rebound to another message, so this
                            // download's updates must not touch it.
                            if (boundMessage != storedMessage) return;

                            // NO_POSITION means the holder is detached from the adapter, so its
                            // views are not updated.
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(progress);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Context activity = itemView.getContext();
                            if (activity == null || !ChatUtils.isActivityActive(activity))
                                return;
                            if (boundMessage != storedMessage) return;

                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // After success the file reaches its advertised size, so rebinding
                                // shows the finished state.
                                bind(chatSession, storedMessage, isLatest);
                            }
                        }

                        @Override
                        public void onFailure() {
                            Context activity = itemView.getContext();
                            // The failure is reported to the listener before the activity and row
                            // checks, so it is heard even when the row is gone or reused.
                            if (clickListener != null) clickListener.onDownloadFailure();
                            if (activity == null || !ChatUtils.isActivityActive(activity))
                                return;
                            if (boundMessage != storedMessage) return;

                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // The row redraws from the current download and file state.
                                bind(chatSession, storedMessage, isLatest);
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
                    actionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels by the same URL key, then rebinds so the row reflects the
                            // cancelled download.
                            DownloadManager.getInstance().cancelDownload(downloadUrl);
                            bind(chatSession, storedMessage, isLatest);
                        }
                    });
                    // While downloading, only the action layout's cancel responds; a tap on the
                    // content does nothing.
                    contentLayout.setOnClickListener(null);
                } else {
                    actionIcon.setImageResource(DrawableIds.ic_download);
                    actionText.setText(StringRes.download);
                    actionIcon.setPadding(0, 0, 0, 0);
                    actionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the download into the same file name bind looks up, then
                            // rebinds so the in-progress branch registers the progress callback
                            // and the cancel action.
                            DownloadManager.getInstance().download(downloadUrl, FileStorage.INSTANCE.buildFileName(messageDetails.getFileName(), storedMessage.getMsgId()), messageDetails.getSize(), null);
                            actionIcon.setImageResource(DrawableIds.ic_cancel);
                            actionText.setText(StringRes.cancel);
                            int padding = AppUtils.dpToPx(4);
                            actionIcon.setPadding(padding, padding, padding, padding);
                            bind(chatSession, storedMessage, isLatest);
                        }
                    });
                    // A tap on the content starts the same download as the action button.
                    contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadManager.getInstance().download(downloadUrl, FileStorage.INSTANCE.buildFileName(messageDetails.getFileName(), storedMessage.getMsgId()), messageDetails.getSize(), null);
                            actionIcon.setImageResource(DrawableIds.ic_cancel);
                            actionText.setText(StringRes.cancel);
                            int padding = AppUtils.dpToPx(4);
                            actionIcon.setPadding(padding, padding, padding, padding);
                            bind(chatSession, storedMessage, isLatest);
                        }
                    });
                }
            }
        } else if (storedMessage.getStatus() == ChatContract.MessageStatus.SENDING.getValue() || storedMessage.getStatus() == ChatContract.MessageStatus.ONPROGRESS.getValue() || storedMessage.getStatus() == ChatContract.MessageStatus.FAILURE.getValue()) {
            // Outgoing attachments show the local copy that is being sent, so no placeholder is
            // needed.
            FileStorage fileStorage = FileStorage.INSTANCE;
            File mediaFile = fileStorage.getFile(fileStorage.buildFileName(messageDetails.getFileName(), storedMessage.getMsgId()));
            ImageLoader.load(thumbnail, mediaFile);
            placeholder.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.VISIBLE);
            // Content taps are disabled while sending or after a failure.
            contentLayout.setOnClickListener(null);
            // Sending and in-progress messages show progress; a FAILURE status leads to the retry
            // state.
            if (storedMessage.getStatus() == ChatContract.MessageStatus.SENDING.getValue() || storedMessage.getStatus() == ChatContract.MessageStatus.ONPROGRESS.getValue() || (storedMessage.getStatus() != ChatContract.MessageStatus.FAILURE.getValue() && UploadManager.getInstance().isUploading(messageDetails.getUrl()))) {
                // An upload already running shows the sending label; otherwise the row offers
                // cancel.
                if (UploadManager.getInstance().isUploading(messageDetails.getUrl())) {
                    actionIcon.setImageResource(DrawableIds.ic_uploading);
                    actionText.setText(StringRes.status_sending);
                } else {
                    actionIcon.setImageResource(DrawableIds.ic_cancel);
                    actionText.setText(StringRes.cancel);
                }
                int padding = AppUtils.dpToPx(4);
                actionIcon.setPadding(padding, padding, padding, padding);
                progressView.setVisibility(View.VISIBLE);
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
                // Upload callbacks are keyed by message and source url, and only move the progress
                // ring; they do not rebind the row.
                UploadManager.getInstance().setCallback(storedMessage, messageDetails.getUrl(), new DownloadProgressCallback() {


                    @Override
                    public void onProgress(int progress, int bytesRead) {
                        Context activity = itemView.getContext();
                        if (activity == null || !ChatUtils.isActivityActive(activity))
                            return;

                        // A detached holder, with NO_POSITION, ignores upload progress.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            if (progressView.isIndeterminate()) {
                                progressView.stopAnimation();
                                progressView.setIndeterminate(false);
                            }
                            progressView.setProgress(progress);
                        }
                    }

                });
            } else {
                // After a failed upload the progress ring is hidden and the action offers retry.
                actionIcon.setImageResource(DrawableIds.ic_retry);
                actionText.setText(StringRes.messageOptionRetry);
                int padding = AppUtils.dpToPx(4);
                actionIcon.setPadding(padding, padding, padding, padding);
                progressView.setVisibility(View.GONE);
                // The retry goes on the icon rather than the action layout; the next bind clears
                // it.
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A retry is ignored when there is no session or the session status is 4.
                        if (chatSession == null || chatSession.getStatus() == 4)
                            return;

                        // The status is set to SENDING and saved before the broadcast, so a
                        // refreshed list rebinds this row in the sending state.
                        storedMessage.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                        ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), storedMessage);
                        // Asks receivers of this local broadcast to refresh the chat given by
                        // chid.
                        Intent intent = new Intent("receivelivechat");
                        intent.putExtra("message", "refreshchat");
                        intent.putExtra("chid", storedMessage.getChatId());
                        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                        // The upload restarts from the same source url that keys the upload
                        // callback.
                        UploadManager.getInstance().startUpload(chatSession, messageDetails.getUrl(), storedMessage, false);
                    }
                });
            }
        }
    }
}
