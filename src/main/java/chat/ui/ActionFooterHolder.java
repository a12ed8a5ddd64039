/*
 * Shows a footer card sized to the bubble width, whose action button hands control back through
 * the ItemClickListener2 given at construction. The constructor finds and styles the views once.
 * bind runs each time the holder is reused for a message: it sets the title and the fixed subtitle
 * text and decides whether the button is shown.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.listeners.ItemClickListener2;

import app.chat.AttrIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ColorUtils;
import app.model.ChatSession;
import app.model.StoredMessage;

import app.common.AppUtils;

/**
 * Footer card with the message text as its title. Its action button shows only when isLatest is
 * true, and a tap reports sendSkipped.
 */
public class ActionFooterHolder extends MessageViewHolder {
    private TextView titleView, subtitleView;
    private LinearLayout actionButton, badge, container;
    private ItemClickListener2 callback;

    public ActionFooterHolder(final View itemView, final boolean isSender, final ItemClickListener2 callback) {
        super(itemView, isSender);
        this.callback = callback;
        container = itemView.findViewById(ViewIds.footerCard);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = itemView.findViewById(ViewIds.footerTitle);
        titleView.setTypeface(AppUtils.getRegularTypeface());

        actionButton = itemView.findViewById(ViewIds.footerActionLayout);
        badge = itemView.findViewById(ViewIds.footerActionButton);
        // SRC_ATOP paints the theme color only over the drawable's opaque pixels, so the
        // background keeps its shape and takes the footer button color.
        badge.getBackground().setColorFilter(ColorUtils.getColor(actionButton.getContext(), AttrIds.footerButtonColor), PorterDuff.Mode.SRC_ATOP);
        subtitleView = itemView.findViewById(ViewIds.footerActionText);
        subtitleView.setTypeface(AppUtils.getMediumTypeface());
    }


    @Override
    public void bind(ChatSession chatSession, StoredMessage message, boolean isLatest) {
        super.bind(chatSession, message, isLatest);

        titleView.setText(message.getText());

        subtitleView.setText(StringRes.footerActionText);
        // Visibility is set in both branches because a recycled holder could otherwise still show
        // the button from an earlier bind.
        if (isLatest) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh listener is attached on each bind. With a null callback the tap does
                    // nothing.
                    if (callback != null) callback.sendSkipped();
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }
}
