/*
 * Binds a chat card that reflects whether the chat has been rated, picking one of three states
 * from the message metadata: a rating label with a banner icon, a feedback label, or a rating
 * prompt with a visible button. The constructor finds and styles the views once, and bind runs for
 * each message shown, updating text, icon and button visibility and re-attaching the button's
 * click handler to the current session.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.AttrIds;
import app.chat.DrawableIds;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.common.AppUtils;

public class ActionCardViewHolder extends MessageViewHolder {

    private LinearLayout container;
    private LinearLayout actionButton;
    private TextView titleView;
    private TextView subtitleView;

    public ActionCardViewHolder(View itemView, boolean isSender)
    {
        super(itemView, isSender);
        container = itemView.findViewById(ViewIds.ACTION_CONTAINER);
        // The container is given wrap-content params for a RelativeLayout parent, so the card only
        // takes the space its content needs.
        container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionButton = itemView.findViewById(ViewIds.ACTION_BUTTON);
        // SRC_ATOP tints only the drawn pixels of the background, so the button keeps its shape
        // while taking the themed colour.
        actionButton.getBackground().setColorFilter(ColorUtils.getColor(actionButton.getContext(), AttrIds.ACTION_BUTTON_BG), PorterDuff.Mode.SRC_ATOP);

        titleView = itemView.findViewById(ViewIds.ACTION_TITLE);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        // The 28dp is subtracted from the bubble width, so the title wraps inside the bubble; for
        // example, a 600px bubble at density 2 gives 600 - 56 = 544px.
        titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));

        subtitleView = itemView.findViewById(ViewIds.ACTION_SUBTITLE);
        subtitleView.setTypeface(AppUtils.getBoldTypeface());
    }

    @Override
    public void bind(ChatSession session, StoredMessage message, boolean isLatest)
    {
        super.bind(session, message, isLatest);

        MessageDetails details = message.getMeta();
        // Missing metadata counts as rating 0 with no message, which leads to the rating-prompt
        // branch below.
        int rating = details != null ? message.getMeta().getRating() : 0;
        String ratingMsg = details != null ? message.getMeta().getRatingMessage() : null;
        // The listener is set again on each bind so that it opens the session currently bound, not
        // one from an earlier reuse of this holder.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ChatUtils.openChat(actionButton.getContext(), session);
            }
        });

        Drawable icon = null;
        // Only ratings 1 to 3 map to an icon; any other nonzero rating leaves icon null and still
        // takes the rating branch, passing null to showBanner.
        switch(rating){
            case 1:
                icon = actionButton.getContext().getResources().getDrawable(DrawableIds.RATING_1_ICON);
                break;
            case 2:
                icon = actionButton.getContext().getResources().getDrawable(DrawableIds.RATING_2_ICON);
                break;
            case 3:
                icon = actionButton.getContext().getResources().getDrawable(DrawableIds.RATING_3_ICON);
                break;
        }
        // The checks run in priority order: a rating wins over a feedback message, and only when
        // both are absent does the rate button show.
        if(rating != 0){
            titleView.setText(ChatUtils.getRatingText(actionButton.getContext(), rating));
            showBanner(icon);
            actionButton.setVisibility(View.GONE);
        }else if(ratingMsg != null && ratingMsg.length() > 0){
            titleView.setText(ChatUtils.getFeedbackText(session, titleView.getContext()));
            actionButton.setVisibility(View.GONE);
        }else{
            titleView.setText(ChatUtils.getRateChatText(session, titleView.getContext()));
            actionButton.setVisibility(View.VISIBLE);
        }
    }
}
