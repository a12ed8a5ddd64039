/*
 * Renders a chat message that points to an article as a tappable card. The constructor styles the
 * card once, and each bind fills it from the message metadata. The name and avatar come from the
 * last modifier, or from the creator when there is no last modifier. The title gets a fixed label
 * when the resource type is "article", and the subtitle shows the message title. The avatar first
 * shows a theme-dependent default drawable, then either loads a cached file or downloads it and
 * loads the file afterwards. The avatarId field is shared between bind and the download callback
 * so that a late download can be ignored.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.listeners.OpenArticleListener;

import java.io.File;
import java.util.Hashtable;

import listeners.DownloadCallback;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import config.ServerConfig;
import app.image.ImageLoader;

public class ArticleViewHolder extends MessageViewHolder implements View.OnClickListener {
	private TextView titleText, subtitleText, nameText;
	private LinearLayout iconContainer, cardContainer;
	private ImageView avatarImage;
	/**
	 * Holds the id passed to the latest loadAvatar call; the download callback compares its own id
	 * with this field to decide whether its result still belongs to this view.
	 */
	private String avatarId;

	public ArticleViewHolder(View view, boolean isSender, FormSubmitListener formSubmitListener, ItemClickListener2 callback) {
		super(view, isSender);
		super.setListener(formSubmitListener);
        cardContainer = view.findViewById(ViewIds.ARTICLE_CARD);
        // The card is as wide as getBubbleWidth() and as tall as its parent.
        cardContainer.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
		iconContainer = view.findViewById(ViewIds.ARTICLE_ICON_CONTAINER);
		// Gives the icon container a rectangle background in the accent colour with a 12 dp
		// radius, built by ColorUtils.createBackground.
		iconContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(iconContainer.getContext(), AttrIds.ACCENT), AppUtils.dpToPx(12), 0, -1));
		titleText = view.findViewById(ViewIds.ARTICLE_TITLE);
		titleText.setTextColor(ColorUtils.getColor(titleText.getContext(), AttrIds.TITLE_COLOR));
		titleText.setTypeface(AppUtils.getRegularTypeface());
		subtitleText = view.findViewById(ViewIds.ARTICLE_SUBTITLE);
		subtitleText.setTextColor(ColorUtils.getColor(subtitleText.getContext(), android.R.attr.textColorPrimary));
		subtitleText.setTypeface(AppUtils.getRegularTypeface());
		avatarImage = view.findViewById(ViewIds.ARTICLE_AVATAR);
		nameText = view.findViewById(ViewIds.ARTICLE_NAME);
		nameText.setTextColor(ColorUtils.getColor(nameText.getContext(), android.R.attr.textColorSecondary));
		nameText.setTypeface(AppUtils.getBoldTypeface());
    }

	/**
	 * Always resets the image to the default drawable before any load starts, so a recycled view
	 * does not keep the previous message's avatar while a new one loads; with a null id the
	 * default simply stays.
	 */
	private void loadAvatar(final String avatarId) {
		this.avatarId = avatarId;

		// Tints the avatar's background drawable with the accent colour; SRC_ATOP paints the
		// colour only over that drawable's opaque pixels.
		avatarImage.getBackground().setColorFilter(ColorUtils.getColor(avatarImage.getContext(), AttrIds.ACCENT), PorterDuff.Mode.SRC_ATOP);
        // A theme name equal to "DARK", ignoring case, picks the dark default avatar; any other
        // name, including null, picks the light one.
        Drawable defaultDrawable = AppCompatResources.getDrawable(avatarImage.getContext(), "DARK".equalsIgnoreCase(ColorUtils.getThemeName(avatarImage.getContext())) ? DrawableIds.AVATAR_DARK : DrawableIds.AVATAR_LIGHT);
		avatarImage.setImageDrawable(defaultDrawable);

		if (avatarId != null) {
			final File file = FileStorage.INSTANCE.getFile(avatarId);
			// Use the cached avatar file if present, otherwise download it first
			if(CameraState.isCached(avatarId) && file.exists()) {
				ImageLoader.load(avatarImage, file);
			} else {
				// The downloaded file is expected at the same path getFile(avatarId)
				// returned, because onComplete loads from that file.
				DownloadManager.getInstance().download(ServerConfig.getAvatarUrl(avatarId), avatarId, 0, new DownloadCallback() {
					@Override
					public void onStart() {
					}
					@Override
					public void onProgress(int downloaded, int total) {
					}
					@Override
					public void onSuccess() {
						// A view rebound to another message meanwhile keeps that message's avatar.
						if (!avatarId.equals(ArticleViewHolder.this.avatarId)) return;
						// Both listener methods return false, so Glide still updates the target
						// itself; on a successful load the id is recorded with
						// CameraState.markLoaded, and the cached branch above checks the same id
						// with CameraState.isCached.
						ImageLoader.load(avatarImage, file, null, true, new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
								return false;
							}
							@Override
							public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
								CameraState.markLoaded(avatarId);
								return false;
							}
						});
					}
					@Override
					public void onFailure() {
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void bind(ChatSession session, StoredMessage message, boolean isLatest) {
		// The base class binds its shared parts first; this method only fills the article-specific
		// views.
		super.bind(session, message, isLatest);
        final ChatMessage2 chatMessage = message.getMsgMeta();
		// Without metadata or a resource type, the name, avatar and texts are left as they were,
		// but the click listener below is still replaced.
		if (chatMessage != null && chatMessage.getResourceType() != null) {
			// The last modifier wins over the creator; each is read as a Hashtable with "name" and
			// "id" keys, and both values pass through ChatUtils.toStringOrEmpty before use.
			if(chatMessage.getLastModifier() != null) {
				Hashtable modifier = chatMessage.getLastModifier();
				nameText.setText(ChatUtils.toStringOrEmpty(modifier.get("name")));
				loadAvatar(ChatUtils.toStringOrEmpty(modifier.get("id")));
			} else if(chatMessage.getCreator() != null) {
				Hashtable creator = chatMessage.getCreator();
				nameText.setText(ChatUtils.toStringOrEmpty(creator.get("name")));
				loadAvatar(ChatUtils.toStringOrEmpty(creator.get("id")));
			}

			String resourceType = chatMessage.getResourceType();
			// The title is set only for the "article" type, compared without regard to case; other
			// types leave titleText unchanged.
			if (resourceType != null && resourceType.equalsIgnoreCase("article")) {
				titleText.setText(titleText.getContext().getResources().getString(StringRes.ARTICLE_LABEL));
			}
			subtitleText.setText(chatMessage.getTitle());
        }
		// The listener is set on every bind and captures this bind's chatMessage, so a recycled
		// card opens the message it now shows; with no metadata or no id, a tap does nothing.
		cardContainer.setOnClickListener((v) -> {
			if(chatMessage != null && chatMessage.getId() != null)
				ChatUtils.openArticle(ChatSdk.getInstance().getConfig(), chatMessage.getId(), chatMessage.getTitle(), chatMessage.getCreatedTime(), chatMessage.getLastModifiedTime(), new OpenArticleListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(int i, String s) {
					}
				});
		});
	}
}
