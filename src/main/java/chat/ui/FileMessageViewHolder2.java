/*
 * Renders an audio attachment in a chat row and drives its play, download, upload and retry
 * controls. bind picks a state from the message status: delivered or sent messages whose local
 * file has reached the declared size get play/pause and a seek bar; smaller local files show the
 * size with a download or cancel control; sending messages with an active upload show progress and
 * cancel; other sending or failed messages show retry. Playback position and progress listeners
 * are shared per download URL through ProgressCache and AudioPlayer, and download callbacks use
 * the same key, so buildDownloadUrl must produce the same string on every bind. Click handlers and
 * download callbacks redraw by calling bind again, and the playback and download callbacks check
 * boundMessage so they leave a recycled row alone.
 */
package chat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.StyleIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.AudioPlayer;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.dialcode.ProgressCache;
import app.dialcode.UploadManager;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import listeners.DownloadCallback;
import listeners.DownloadProgressCallback;
import app.listeners.ItemClickListener2;
import app.common.AppUtils;
import config.ServerConfig;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLEncoder;

/**
 * Relies on isSender and getBubbleWidth from MessageViewHolder; the side is fixed for the life of
 * the holder, so side-only styling can be done once in the constructor.
 */
public class FileMessageViewHolder2 extends MessageViewHolder {
    private ImageView actionIcon;
    private RelativeLayout actionBackground;
    private LinearLayout container, textContainer;
    private RelativeLayout progressLayout, openLayout;
    private CircularProgressView progressView;
    private ImageView statusIcon;
    private TextView actionText, statusText;
    private TextView durationText;
    private SeekBar seekBar;
    // The message last bound here; download and playback callbacks leave the row alone once it shows another.
    private StoredMessage boundMessage;

    /**
     * Looks up each child view once, fixes the container to the bubble width and paints the round
     * action background in the sender or receiver colour, since none of these depend on the
     * message.
     */
    public FileMessageViewHolder2(View view, boolean isSender, final ItemClickListener2 itemClickListener) {
        super(view, isSender);

        container = view.findViewById(ViewIds.audioContainer);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));


        textContainer = view.findViewById(ViewIds.audioContent);
        actionIcon = view.findViewById(ViewIds.audioActionIcon);
        actionText = view.findViewById(ViewIds.audioActionText);
        actionBackground = view.findViewById(ViewIds.audioActionBackground);
        actionBackground.setBackground(ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(actionBackground.getContext(), isSender ? AttrIds.senderAudioActionBackground : AttrIds.receiverAudioActionBackground)));
        progressLayout = view.findViewById(ViewIds.audioProgressLayout);
        openLayout = view.findViewById(ViewIds.audioActionLayout);
        progressView = view.findViewById(ViewIds.audioProgressView);
        statusIcon = view.findViewById(ViewIds.audioStatusIcon);
        statusText = view.findViewById(ViewIds.audioStatusText);
        seekBar = view.findViewById(ViewIds.audioSeekBar);
        durationText = view.findViewById(ViewIds.audioDuration);
        durationText.setTypeface(AppUtils.getRegularTypeface());
    }

    /**
     * Returning true from onTouch consumes every touch so the SeekBar never moves under a finger;
     * returning false lets the SeekBar handle touches normally. Touch is disabled while there is
     * no complete local file to seek in.
     */
    private void setSeekBarTouchEnabled(boolean isEnabled) {
        if (isEnabled) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Colours are reapplied on every bind because a recycled holder may come from the other side's
     * styling. Each branch below sets the visibility of both progressLayout and openLayout, since
     * bind is re-run from click handlers and download callbacks to move the row from one state to
     * the next.
     */
    @Override
    public void bind(ChatSession session, StoredMessage storedMessage, boolean isLatest) {
        super.bind(session, storedMessage, isLatest);
        // Set before any callback is registered, so each callback created in this call compares
        // against this exact message instance.
        boundMessage = storedMessage;

        if (isSender) {
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.senderAudioIcon));
            statusIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), AttrIds.senderAudioIcon));

            textContainer.setBackgroundResource(DrawableIds.senderBubble);
            textContainer.setBackgroundColor(ColorUtils.getColor(textContainer.getContext(), AttrIds.bubbleBackground));
            durationText.setTextAppearance(durationText.getContext(), StyleIds.senderAudioDuration);
            durationText.setTypeface(AppUtils.getRegularTypeface());
            seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), AttrIds.senderSeekBarProgress), PorterDuff.Mode.SRC_IN);
            // Drawable.setTint exists only from API 21; older devices keep the default thumb
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), AttrIds.senderSeekBarThumb));
            }
        } else {
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), AttrIds.receiverAudioIcon));
            statusIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), AttrIds.receiverAudioIcon));

            textContainer.setBackgroundResource(DrawableIds.receiverBubble);
            textContainer.setBackgroundColor(ColorUtils.getReceiverBubbleColor(textContainer.getContext()));
            durationText.setTextAppearance(durationText.getContext(), StyleIds.receiverAudioDuration);
            durationText.setTypeface(AppUtils.getRegularTypeface());
            seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), AttrIds.receiverSeekBarProgress), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), AttrIds.receiverSeekBarThumb));
            }
        }


        MessageDetails meta = storedMessage.getMeta();
        // Besides being the fetch address, this string is the key for AudioPlayer, ProgressCache
        // and DownloadManager, so every lookup for this message uses it.
        String downloadUrl = buildDownloadUrl(session, meta);
        // Delivered or sent messages are played from a local copy whose name is built from the
        // file name plus the send time.
        if (storedMessage.getStatus() == ChatContract.MessageStatus.DELIVERED.getValue() || storedMessage.getStatus() == ChatContract.MessageStatus.SENT.getValue()) {
            FileStorage storage = FileStorage.INSTANCE;
            String fileName = storage.buildFileName(meta.getFileName(), storedMessage.getSendTime());
            File file = storage.getFile(fileName);

            // File.length is 0 for a missing file, so a file not yet downloaded goes to the
            // download branch unless the declared size is 0 or less. Example: size 2048 with 1024
            // bytes on disk shows the download state.
            if (file.length() >= meta.getSize()) {
                progressLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);
                setSeekBarTouchEnabled(true);

                // Reflects live playback of this URL, so a row scrolled back into view shows pause
                // while its clip is still playing.
                if (!AudioPlayer.isPlaying(downloadUrl)) {
                    actionIcon.setImageDrawable(getPlayIcon());
                    actionText.setText(StringRes.play);
                } else {
                    actionIcon.setImageDrawable(getPauseIcon());
                    actionText.setText(StringRes.pause);
                }

                // Falls back to "0" when the duration can't be read or is null, so parseInt below
                // gets a number and the seek bar max becomes 0.
                String durationMs = "0";
                try {
                    durationMs = getMediaDuration(file);
                    if (durationMs == null) {
                        durationMs = "0";
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }

                // The max is the duration in milliseconds; cached positions are formatted by the
                // same formatDuration, so they share that unit.
                seekBar.setMax(Integer.parseInt(durationMs));
                // A cached position of 0 counts as none, and the text then shows the total length;
                // otherwise it shows elapsed time. Example: position 65000 shows 1:05.
                int position = ProgressCache.getPosition(downloadUrl);
                if (position != 0) {
                    seekBar.setProgress(position);
                    durationText.setText(formatDuration("" + position));
                } else {
                    durationText.setText(formatDuration(durationMs));
                }
                // Effectively final copy so the listeners below can capture it.
                String finalDurationMs = durationMs;
                // Registered under the URL so playback updates of time and play state reach this
                // row; a time of 0 switches the text back to the total length.
                ProgressCache.putCallback(downloadUrl, new ProgressCache.ProgressListener() {
                    @Override
                    public void onProgress(int time, boolean isPlaying) {
                        // Position -1 means the holder is no longer bound, so a late callback
                        // leaves the recycled views alone.
                        Context activity = itemView.getContext();
                        // Compared by identity: once the holder is rebound to another message, the
                        // update belongs to a different row and is dropped.
                        if (boundMessage != storedMessage) return;
                        if (activity != null && ChatUtils.isActivityActive(activity)) {
                            int i = getAdapterPosition();
                            if (i != RecyclerView.NO_POSITION) {
                                seekBar.setProgress(time);
                                if (time != 0) {
                                    durationText.setText(formatDuration("" + time));
                                } else {
                                    durationText.setText(formatDuration(finalDurationMs));
                                }
                                actionIcon.setImageDrawable(isPlaying ? getPauseIcon() : getPlayIcon());
                                actionText.setText(isPlaying ? StringRes.pause : StringRes.play);
                            }
                        }
                    }
                });

                // Only user drags act: the position is cached so the next play starts there, and a
                // clip already playing is restarted at the new position. setProgress calls from
                // the playback callback arrive with fromUser false, so they don't feed back into
                // the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            ProgressCache.putPosition(downloadUrl, progress);
                            durationText.setText(formatDuration(progress != 0 ? "" + progress : finalDurationMs));
                            if (AudioPlayer.isPlaying(downloadUrl)) {
                                AudioPlayer.play(downloadUrl, Uri.fromFile(file), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Clears any cancel or retry listener left on progressLayout from an earlier state
                // of a recycled holder.
                progressLayout.setOnClickListener(null);
                openLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If a different clip is the current source, its row's listener gets its
                        // cached position and that position is stored again before this clip is
                        // handled.
                        String currentSource = AudioPlayer.getCurrentSource();
                        if (currentSource != null && !currentSource.equals(downloadUrl)) {
                            ProgressCache.ProgressListener listener = ProgressCache.getCallback(currentSource);
                            if (listener != null) {
                                listener.onProgress(ProgressCache.getPosition(currentSource), true);
                                ProgressCache.putPosition(currentSource, ProgressCache.getPosition(currentSource));
                            }
                        }
                        // A URL that is already playing gets position -1; otherwise playback
                        // starts at the seek bar's current progress, e.g. 30000 after dragging to
                        // 0:30.
                        if (AudioPlayer.isPlaying(downloadUrl)) {
                            actionIcon.setImageDrawable(getPauseIcon());
                            actionText.setText(StringRes.pause);
                            AudioPlayer.play(downloadUrl, Uri.fromFile(file), -1);
                        } else {
                            actionIcon.setImageDrawable(getPlayIcon());
                            actionText.setText(StringRes.play);
                            AudioPlayer.play(downloadUrl, Uri.fromFile(file), seekBar.getProgress());
                        }
                    }
                });
            } else {
                // In this branch no duration is read, so the duration field shows the formatted
                // file size instead.
                durationText.setText(ChatUtils.formatFileSize("" + meta.getSize()));
                setSeekBarTouchEnabled(false);

                // While the download runs, the row shows a cancel control and an indeterminate
                // spinner until the first progress value arrives.
                if (DownloadManager.getInstance().isDownloading(downloadUrl)) {
                    progressLayout.setVisibility(View.VISIBLE);
                    openLayout.setVisibility(View.GONE);
                    statusIcon.setImageDrawable(
                            ChatUtils.getTintedDrawable(statusIcon.getContext(),
                                    DrawableIds.cancelIcon,
                                    ColorUtils.getColor(statusIcon.getContext(), isSender ? AttrIds.senderAudioIcon : AttrIds.receiverAudioIcon)));
                    statusText.setText(StringRes.cancel);
                    progressView.setVisibility(View.VISIBLE);
                    // Switched only when needed; onProgress below stops the animation and turns
                    // indeterminate off on the first real value.
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }

                    // Registered under the URL so the running download reports to this row.
                    DownloadManager.getInstance().setCallback(downloadUrl, new DownloadCallback() {
                        @Override
                        public void onProgress(int progress, int total) {
                            Context activity = itemView.getContext();
                            if (boundMessage != storedMessage) return;
                            if (activity != null && ChatUtils.isActivityActive(activity)) {
                                int i = getAdapterPosition();
                                if (i != RecyclerView.NO_POSITION) {
                                    if (progressView.isIndeterminate()) {
                                        progressView.stopAnimation();
                                        progressView.setIndeterminate(false);
                                    }
                                    progressView.setProgress(progress);
                                }
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Context activity = itemView.getContext();
                            if (boundMessage != storedMessage) return;
                            if (activity != null && ChatUtils.isActivityActive(activity)) {
                                int i = getAdapterPosition();
                                if (i != RecyclerView.NO_POSITION) {
                                    // Success and failure both rebind: bind re-reads the file
                                    // length and the download state and picks the play or download
                                    // view.
                                    bind(session, storedMessage, isLatest);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            Context activity = itemView.getContext();
                            if (boundMessage != storedMessage) return;
                            if (activity != null && ChatUtils.isActivityActive(activity)) {
                                int i = getAdapterPosition();
                                if (i != RecyclerView.NO_POSITION) {
                                    bind(session, storedMessage, isLatest);
                                }
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
                    // Cancels the download, then rebinds so the row shows whatever state
                    // DownloadManager now reports.
                    progressLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance().cancelDownload(downloadUrl);
                            bind(session, storedMessage, isLatest);
                        }
                    });
                    openLayout.setOnClickListener(null);
                } else {
                    progressLayout.setVisibility(View.GONE);
                    openLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(getDownloadIcon());
                    actionText.setText(StringRes.download);
                    progressLayout.setOnClickListener(null);
                    openLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the same file name that the size check in bind reads, so a
                            // finished download is found there. No callback is passed; the rebind
                            // registers one when isDownloading reports true.
                            DownloadManager.getInstance().download(downloadUrl, FileStorage.INSTANCE.buildFileName(meta.getFileName(), storedMessage.getSendTime()), meta.getSize(), null);
                            progressLayout.setVisibility(View.VISIBLE);
                            openLayout.setVisibility(View.GONE);
                            progressView.setVisibility(View.VISIBLE);
                            bind(session, storedMessage, isLatest);
                        }
                    });
                }
            }
        } else if (storedMessage.getStatus() == ChatContract.MessageStatus.SENDING.getValue() || storedMessage.getStatus() == ChatContract.MessageStatus.FAILURE.getValue()) {

            // Outgoing messages read the duration from the device path stored in the meta url
            // rather than from a download.
            File file = new File(meta.getUrl());
            String mediaDuration = "0";
            try {
                mediaDuration = getMediaDuration(file);
                if (mediaDuration == null) {
                    mediaDuration = "0";
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
            durationText.setText(formatDuration(mediaDuration));
            setSeekBarTouchEnabled(false);
            // A failed message always shows retry, even when an upload for the same path is still
            // listed.
            if (storedMessage.getStatus() != ChatContract.MessageStatus.FAILURE.getValue() && UploadManager.getInstance().isUploading(meta.getUrl())) {
                progressLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                statusIcon.setImageDrawable(
                        ChatUtils.getTintedDrawable(statusIcon.getContext(),
                                DrawableIds.cancelIcon,
                                ColorUtils.getColor(statusIcon.getContext(), isSender ? AttrIds.senderAudioIcon : AttrIds.receiverAudioIcon)));
                statusText.setText(StringRes.cancel);
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
                // Upload progress is keyed by both the message and its local path.
                UploadManager.getInstance().setCallback(storedMessage,meta.getUrl(), new DownloadProgressCallback() {
                    @Override
                    public void onProgress(int progress, int total) {
                        Context activity = itemView.getContext();
                        if (activity != null && ChatUtils.isActivityActive(activity)) {
                            int i = getAdapterPosition();
                            if (i != RecyclerView.NO_POSITION) {
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(progress);
                            }
                        }
                    }

                });
                progressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the upload, then rebinds so the row reflects UploadManager's new
                        // state.
                        UploadManager.getInstance().removeUpload(meta.getUrl());
                        bind(session, storedMessage, isLatest);
                    }
                });
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                statusIcon.setImageResource(DrawableIds.retryIcon);
                statusText.setText(StringRes.messageOptionRetry);
                progressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry does nothing without a session or when the session status is 4.
                        if (session == null || session.getStatus() == 4) return;
                        // The message is marked sending and saved before the refresh broadcast, so
                        // the refreshed chat reads the new status; only then does the upload
                        // restart. File names starting with "log_" pass true as the last upload
                        // flag.
                        storedMessage.setStatus(ChatContract.MessageStatus.SENDING.getValue());
                        ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), storedMessage);
                        Intent refreshIntent = new Intent("receivelivechat");
                        refreshIntent.putExtra("message", "refreshchat");
                        refreshIntent.putExtra("chid", storedMessage.getChatId());
                        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(refreshIntent);
                        UploadManager.getInstance().startUpload(session, meta.getUrl(), storedMessage, meta.getFileName().startsWith("log_"));
                    }
                });
            }
        }
    }

    /**
     * Each call builds a new tinted drawable; only the tint depends on the sender side.
     */
    private Drawable getDownloadIcon() {
        return ChatUtils.getTintedDrawable(statusIcon.getContext(), DrawableIds.downloadIcon, ColorUtils.getColor(statusIcon.getContext(), isSender ? AttrIds.senderAudioIcon : AttrIds.receiverAudioIcon));
    }

    private Drawable getPlayIcon() {
        return ChatUtils.getTintedDrawable(statusIcon.getContext(), DrawableIds.playIcon, ColorUtils.getColor(statusIcon.getContext(), isSender ? AttrIds.senderAudioIcon : AttrIds.receiverAudioIcon));
    }

    private Drawable getPauseIcon() {
        return ChatUtils.getTintedDrawable(statusIcon.getContext(), DrawableIds.pauseIcon, ColorUtils.getColor(statusIcon.getContext(), isSender ? AttrIds.senderAudioIcon : AttrIds.receiverAudioIcon));
    }

    /**
     * Builds the server URL followed by "/visitor/v2/<screen name>/conversations/<visitor
     * id>/download?url=<url>&file_size=2048&file_name=my+clip.mp3". The url and the file name
     * are URL-encoded. If encoding throws, file_name is left off. The session must not be null.
     */
    private String buildDownloadUrl(ChatSession session, MessageDetails details) {
        // Only the query values are encoded; the screen name and visitor id go into the path as
        // they are. Uri.encode writes a space as %20, while URLEncoder writes it as +.
        String serverUrl = ServerConfig.getServerUrl();
        String url = serverUrl + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getScreenName(), session.getVisitorId());
        url += "?url=" + Uri.encode(details.getUrl());
        url += "&file_size=" + details.getSize();
        try {
            url += "&file_name=" + URLEncoder.encode(details.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return url;
    }

    /**
     * Static, so the duration can be read without a holder. Returns the duration in milliseconds
     * as text, or null when the file has no such metadata; setDataSource throws for a file it
     * can't read, and the callers in this class catch that. A failing release is only logged.
     */
    public static String getMediaDuration(File file) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(ChatSdk.getInstance().getContext(), Uri.fromFile(file));
        String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            metadataRetriever.release();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return duration;
    }

    /**
     * Truncates milliseconds to whole seconds and pads seconds to two digits; minutes are not
     * capped at 60. Example: "125400" gives 125 s, so 2:05, and "3725000" gives 62:05. Null
     * returns null, and non-numeric text throws NumberFormatException.
     */
    private static String formatDuration(String durationMs) {
        if (durationMs == null) {
            return null;
        }
        long duration = Long.valueOf(durationMs);
        duration = duration / 1000;
        long minutes = duration / 60;
        long seconds = duration % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
