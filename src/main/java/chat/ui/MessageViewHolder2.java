/*
 * Binds a plain text message bubble that has two states, chosen by the base class's isExpanded
 * flag. When not expanded, it shows the message text with link detection, a side-specific style
 * and a separator. When the message is a sender message whose metadata has text, it also shows an
 * attachment row. When expanded, the text is hidden and a thin divider sized to the bubble is
 * shown instead. A long press on the text reports the message and its adapter position to the
 * ItemClickListener2.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.StyleIds;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.text.Encoder;
import app.chat3.ConversationAdapter;

public class MessageViewHolder2 extends MessageViewHolder {

    private TextView messageText;
    private View divider;
    private LinearLayout attachmentContainer;
    private ImageView attachmentIcon;
    /**
     * Receives long-press actions; it is set once in the constructor and used by handleLongClick.
     */
    private ItemClickListener2 callback;

    public MessageViewHolder2(View view, boolean isSender, ItemClickListener2 callback) {
        super(view, isSender);

		this.callback = callback;
        messageText = view.findViewById(ViewIds.MESSAGE_TEXT);
        messageText.setTypeface(AppUtils.getBoldTypeface());
		enableLinkMovement(messageText);
        divider = view.findViewById(ViewIds.DIVIDER);
        attachmentContainer = view.findViewById(ViewIds.ATTACHMENT_CONTAINER);
        attachmentIcon = view.findViewById(ViewIds.ATTACHMENT_ICON);
    }

	/**
	 * Returning true marks the long press as handled; getAdapterPosition can be
	 * RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
	 */
	private boolean handleLongClick(StoredMessage info, View v) {
		callback.onMessageAction(info, getAdapterPosition());
		return true;
	}

    @Override
    public void bind(ChatSession session, StoredMessage info, boolean isLatest) {
        super.bind(session, info, isLatest);
        // Every visibility is reset in each branch, so a recycled holder never keeps the views of
        // the other state.
        if(!super.isExpanded()) {
            messageText.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            attachmentContainer.setVisibility(View.GONE);
            // The stored text is unescaped here and then decoded by Encoder before it is wrapped
            // in a spannable.
            String text = ChatUtils.unescapeText(info.getText());
            // A text appearance can replace the typeface set in the constructor, so the bold
            // typeface is set again right after it.
            messageText.setTextAppearance(messageText.getContext(), isSender ? StyleIds.MESSAGE_STYLE_SENDER : StyleIds.MESSAGE_STYLE_RECEIVER);
            messageText.setTypeface(AppUtils.getBoldTypeface());

            // With null text, the text, links, long-press listener and width are not updated on
            // this bind.
            if (text != null) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(Encoder.getInstance().decode(text));
                ssb = ConversationAdapter.appendSeparator(messageText.getContext(), isSender, ssb);

                // Only a sender message whose metadata carries text shows the attachment row; its
                // text then switches to the secondary colour, overriding the style's colour.
                if (isSender && info.getMsgMeta() != null && info.getMsgMeta().getText() != null) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    messageText.setTextColor(ColorUtils.getColor(messageText.getContext(), android.R.attr.textColorSecondary));
                    attachmentIcon.setColorFilter(ColorUtils.getColor(attachmentIcon.getContext(), AttrIds.ICON_TINT), PorterDuff.Mode.SRC_ATOP);
                }
				int color = ConversationAdapter.getLinkColor(messageText.getContext(), isSender);
				messageText.setOnLongClickListener((v) -> handleLongClick(info, v));
				messageText.setText(ssb);
				// Linkify adds spans to the text already set, so it must run after setText; the
				// link colour is then applied per side.
				Linkify.addLinks(messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				messageText.setLinkTextColor(color);
				// The text width is capped 28 dp below the bubble width; for example, a 600 px
				// bubble at density 2 gives 600 − 56 = 544 px.
				messageText.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));
            }
        }
        else {
            messageText.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            attachmentContainer.setVisibility(View.GONE);
            // The divider has the same width as the text cap, is 2 dp tall, and has 10 dp margins
            // above and below.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getBubbleWidth() - AppUtils.dpToPx(28), AppUtils.dpToPx(2));
            layoutParams.setMargins(0, AppUtils.dpToPx(10), 0, AppUtils.dpToPx(10));
            divider.setLayoutParams(layoutParams);
        }
    }
}
