/*
 * Renders a card message with an optional image and a like/dislike row offered only on the latest
 * message. A tap builds a response table with type "like" and value "true" or "false", stores it
 * on the bound message and in ChatDatabase, then hands an emoji code and the table to the submit
 * listener. bind must run before a tap so that currentItem is the message on screen.
 */
package chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

import com.zoho.livechat.android.provider.ChatDatabase;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.DrawableIds;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.image.ImageLoader;

/**
 * Acts as the click listener for both feedback buttons.
 */
public class FeedbackHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout container;
    private ImageView iconView;
    private TextView titleView;
    private LinearLayout feedbackRow;
    private LinearLayout likeButton;
    private LinearLayout dislikeButton;
    private ImageView likeIcon;
    private ImageView dislikeIcon;
    private TextView likeLabel;
    private TextView dislikeLabel;
    private FormSubmitListener submitListener;
    private ItemClickListener2 actionListener;
    /**
     * Set on each bind and read by onClick; null until the first bind.
     */
    private StoredMessage currentItem;

    public FeedbackHolder(View v, boolean isSender, FormSubmitListener listener, ItemClickListener2 actionListener) {
        super(v, isSender);
        // The same listener is handed to the base class and kept here for the feedback taps.
        super.setListener(listener);
        this.submitListener = listener;
        this.actionListener = actionListener;
        container = v.findViewById(ViewIds.feedbackCardLayout);
        // Starts at full bubble width, and bind recomputes this for each item.
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(this.getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        iconView = v.findViewById(ViewIds.cardImage);
        titleView = v.findViewById(ViewIds.cardText);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        feedbackRow = v.findViewById(ViewIds.feedbackRow);
        likeButton = v.findViewById(ViewIds.likeButton);
        dislikeButton = v.findViewById(ViewIds.dislikeButton);
        likeIcon = v.findViewById(ViewIds.likeIcon);
        dislikeIcon = v.findViewById(ViewIds.dislikeIcon);
        // Both icons are tinted once with the theme's feedback icon color.
        likeIcon.setImageDrawable(ChatUtils.getTintedDrawable(likeIcon.getContext(), DrawableIds.thumbsUp, ColorUtils.getColor(likeIcon.getContext(), AttrIds.feedbackIconColor)));
        dislikeIcon.setImageDrawable(ChatUtils.getTintedDrawable(dislikeIcon.getContext(), DrawableIds.thumbsDown, ColorUtils.getColor(dislikeIcon.getContext(), AttrIds.feedbackIconColor)));
        likeLabel = v.findViewById(ViewIds.likeText);
        likeLabel.setTypeface(AppUtils.getRegularTypeface());
        dislikeLabel = v.findViewById(ViewIds.dislikeText);
        dislikeLabel.setTypeface(AppUtils.getRegularTypeface());
    }

    @Override
    public void bind(ChatSession session, final StoredMessage item, boolean isLatest) {
        super.bind(session, item, isLatest);
        this.currentItem = item;
        ConversationAdapter.bindLinkifiedText(titleView, item.getText(), this.isSender);
        // Caps the title so it fits inside the card with room to spare.
        this.titleView.setMaxWidth(this.getBubbleWidth() - AppUtils.dpToPx(28.0F));
        boolean noIcon = true;
        ChatMessage2 msgMeta = item.getMsgMeta();
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null) {
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, msgMeta.getDisplayCard().getImage(), 12.0F);
            noIcon = false;
        } else {
            iconView.setVisibility(View.GONE);
        }
        // Only the latest message gets button listeners and a visible row; older messages hide the
        // row so feedback cannot be given on them.
        if (isLatest) {
            likeButton.setOnClickListener(this);
            dislikeButton.setOnClickListener(this);
            feedbackRow.setVisibility(View.VISIBLE);
        } else {
            feedbackRow.setVisibility(View.GONE);
        }
        // The card wraps its content only when neither the image nor the feedback row is shown
        RelativeLayout.LayoutParams layoutParams;
        // Example: an older message without an image gets a wrap-content card, while an image or
        // the feedback row keeps the full bubble width.
        if (noIcon && !isLatest) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(this.getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        this.container.setLayoutParams(layoutParams);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onImageClick(item);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (this.submitListener != null) {
            // The action stays null if the view is neither button, and the "type" entry is "like"
            // for both buttons.
            String action = null;
            Hashtable response = new Hashtable();
            response.put("type", "like");
            // The buttons are told apart by view id.
            if (v.getId() == this.likeButton.getId()) {
                response.put("value", "true");
                action = ":thumbsup:";
            } else if (v.getId() == this.dislikeButton.getId()) {
                response.put("value", "false");
                action = ":thumbsdown:";
            }
            // Before any bind the response is not stored but is still submitted.
            if (this.currentItem != null) {
                this.currentItem.setRespondedValue(response);
                ChatDatabase.INSTANCE.updateMessage(this.itemView.getContext().getContentResolver(), this.currentItem);
            }
            // Submitted after the database update, with ":thumbsup:" or ":thumbsdown:" as the
            // action.
            this.submitListener.onSubmit(action, response);
        }
    }
}
