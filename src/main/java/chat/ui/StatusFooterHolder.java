/*
 * Renders a footer card at bubble width using the same footer views as the message-text footer,
 * but its content depends on the chat session, not on the message. The constructor finds and
 * styles the views once. Apart from passing them to the base class, bind reads neither the message
 * nor isLatest. It shows or hides the button from the session status alone.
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
 * Footer card with a fixed title. The action button shows only for a session whose status is 2,
 * and a tap reports sendSkipped.
 */
public class StatusFooterHolder extends MessageViewHolder {
    private TextView titleView, actionText;
    private LinearLayout actionButton, buttonBackground, container;
    private ItemClickListener2 callback;

    public StatusFooterHolder(final View itemView, final boolean isSender, final ItemClickListener2 callback) {
        super(itemView, isSender);
        this.callback = callback;
        container = itemView.findViewById(ViewIds.footerCard);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = itemView.findViewById(ViewIds.footerTitle);
        titleView.setTypeface(AppUtils.getRegularTypeface());

        actionButton = itemView.findViewById(ViewIds.footerActionLayout);
        buttonBackground = itemView.findViewById(ViewIds.footerActionButton);
        // SRC_ATOP paints the theme color only over the drawable's opaque pixels, so the
        // background keeps its shape.
        buttonBackground.getBackground().setColorFilter(ColorUtils.getColor(actionButton.getContext(), AttrIds.footerButtonColor), PorterDuff.Mode.SRC_ATOP);
        actionText = itemView.findViewById(ViewIds.footerActionText);
        actionText.setTypeface(AppUtils.getMediumTypeface());
    }


    @Override
    public void bind(ChatSession chatSession, StoredMessage message, boolean isLatest) {
        super.bind(chatSession, message, isLatest);

        titleView.setText(StringRes.statusFooterTitle);


        // A null session hides the button, as does any status other than 2. Both branches set
        // visibility, so a recycled holder never keeps the button from an earlier bind.
        if (chatSession != null && chatSession.getStatus() == 2) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null callback the tap does nothing.
                    if (callback != null) callback.sendSkipped();
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }
}
