/*
 * Renders a star rating card with a linkified title, an optional image and, on the latest message,
 * between 3 and 10 tappable stars. The star count comes from the input card's level. The ten star
 * slots are looked up once in the constructor. bind shows the first count slots through showStars,
 * tints them, sizes them with sizeStars and makes the holder their click listener. Each slot's tag
 * holds its 1-based rating, which onClick reads to highlight the stars up to the tapped one and,
 * after a short delay, submit the rating.
 */
package chat.ui;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.Hashtable;

public class RatingHolder extends MessageViewHolder implements View.OnClickListener {
    private ImageView icon;
    private TextView titleView;
    private LinearLayout ratingContainer;
    private LinearLayout container;
    /**
     * Slot i holds the star for rating i + 1. Both arrays have exactly ten entries, all filled in
     * the constructor.
     */
    private RelativeLayout[] starContainers = new RelativeLayout[10];
    private ImageView[] starIcons = new ImageView[10];
    private FormSubmitListener submitListener;
    private ItemClickListener2 callback;

    public RatingHolder(final View itemView, final boolean isSender, final FormSubmitListener listener, final ItemClickListener2 callback) {
        super(itemView, isSender);
        setListener(listener);
        this.submitListener = listener;
        this.callback = callback;


        container = itemView.findViewById(ViewIds.ratingCard);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        icon = itemView.findViewById(ViewIds.cardImage);
        titleView = itemView.findViewById(ViewIds.cardTitle);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        ratingContainer = itemView.findViewById(ViewIds.ratingLayout);

        // All ten slots are looked up whatever count a message later asks for.
        starContainers[0] = itemView.findViewById(ViewIds.starLayout1);
        starContainers[1] = itemView.findViewById(ViewIds.starLayout2);
        starContainers[2] = itemView.findViewById(ViewIds.starLayout3);
        starContainers[3] = itemView.findViewById(ViewIds.starLayout4);
        starContainers[4] = itemView.findViewById(ViewIds.starLayout5);
        starContainers[5] = itemView.findViewById(ViewIds.starLayout6);
        starContainers[6] = itemView.findViewById(ViewIds.starLayout7);
        starContainers[7] = itemView.findViewById(ViewIds.starLayout8);
        starContainers[8] = itemView.findViewById(ViewIds.starLayout9);
        starContainers[9] = itemView.findViewById(ViewIds.starLayout10);

        starIcons[0] = itemView.findViewById(ViewIds.starImage1);
        starIcons[1] = itemView.findViewById(ViewIds.starImage2);
        starIcons[2] = itemView.findViewById(ViewIds.starImage3);
        starIcons[3] = itemView.findViewById(ViewIds.starImage4);
        starIcons[4] = itemView.findViewById(ViewIds.starImage5);
        starIcons[5] = itemView.findViewById(ViewIds.starImage6);
        starIcons[6] = itemView.findViewById(ViewIds.starImage7);
        starIcons[7] = itemView.findViewById(ViewIds.starImage8);
        starIcons[8] = itemView.findViewById(ViewIds.starImage9);
        starIcons[9] = itemView.findViewById(ViewIds.starImage10);
    }

    // The more stars are shown, the smaller each star is drawn
    private void sizeStars(int len) {
        // Sizes and margins by count: 3 to 5 stars get 27 dp with 9 dp margins, 6 get 25 and 8, 7
        // get 23 and 6, 8 get 22 and 6, and 9 or more get 18 and 4. Below 3 the icons keep their
        // current layout params. Only the first len icons are touched, so len must not exceed 10.
        if (len >= 3 && len <= 5) {
            int size = AppUtils.dpToPx(27);
            int margin = AppUtils.dpToPx(9);
            for (int i = 0; i < len; i++) {
                ImageView view = starIcons[i];
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        } else if (len == 6) {
            int size = AppUtils.dpToPx(25);
            int margin = AppUtils.dpToPx(8);
            for (int i = 0; i < len; i++) {
                ImageView view = starIcons[i];
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        } else if (len == 7) {
            int size = AppUtils.dpToPx(23);
            int margin = AppUtils.dpToPx(6);
            for (int i = 0; i < len; i++) {
                ImageView view = starIcons[i];
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        } else if (len == 8) {
            int size = AppUtils.dpToPx(22);
            int margin = AppUtils.dpToPx(6);
            for (int i = 0; i < len; i++) {
                ImageView view = starIcons[i];
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        } else if (len >= 9) {
            int size = AppUtils.dpToPx(18);
            int margin = AppUtils.dpToPx(4);
            for (int i = 0; i < len; i++) {
                ImageView view = starIcons[i];
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        }
    }


    private void showStars(int count) {
        // Each star carries its 1-based rating value as tag
        for (int a = 0; a < 10; a++) {
            starContainers[a].setTag(a + 1);
            // Hiding every slot first clears stars left visible by an earlier bind with a higher
            // count.
            starContainers[a].setVisibility(View.GONE);
        }

        // The cases fall through from count down to case 3, so count n shows slots 0 to n-1; 7
        // shows the first seven. A count below 3 or above 10 matches no case and leaves every star
        // hidden.
        switch (count) {
            case 10:
                starContainers[9].setVisibility(View.VISIBLE);

            case 9:
                starContainers[8].setVisibility(View.VISIBLE);

            case 8:
                starContainers[7].setVisibility(View.VISIBLE);

            case 7:
                starContainers[6].setVisibility(View.VISIBLE);

            case 6:
                starContainers[5].setVisibility(View.VISIBLE);

            case 5:
                starContainers[4].setVisibility(View.VISIBLE);

            case 4:
                starContainers[3].setVisibility(View.VISIBLE);
            case 3:
                starContainers[2].setVisibility(View.VISIBLE);
                starContainers[1].setVisibility(View.VISIBLE);
                starContainers[0].setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void bind(ChatSession chatSession, final StoredMessage message, boolean isLatest) {
        super.bind(chatSession, message, isLatest);

        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), isSender);
        titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));

        boolean noImage = false;
        ChatMessage2 msgMeta = message.getMsgMeta();
        // Each step of the chain is checked, so a message without metadata, without a display card
        // or without an image just hides the icon.
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null) {
            icon.setVisibility(View.VISIBLE);
            ImageLoader.load(icon, msgMeta.getDisplayCard().getImage(), 12);
        } else {
            noImage = true;
            icon.setVisibility(View.GONE);
        }
        // Image taps go to callback with the message captured at this bind, even while the icon is
        // hidden.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onImageClick(message);
            }
        });

        if (isLatest) {
            ratingContainer.setVisibility(View.VISIBLE);
            // The latest message must carry metadata with an input card. Its level is the number
            // of stars.
            int len = msgMeta.getInputCard().getLevel();
            showStars(len);

            // Every shown star starts in the normal tint, which clears a highlight left by an
            // earlier tap or bind.
            for (int a = 0; a < len; a++) {
                starIcons[a].setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableIds.starIcon, ColorUtils.getColor(itemView.getContext(), AttrIds.starColor)));
            }

            sizeStars(len);

            // Only visible slots get the holder as their listener. A hidden slot may keep a
            // listener from an earlier bind, but a GONE view receives no taps.
            for (RelativeLayout container : starContainers) {
                if (container.getVisibility() == View.VISIBLE) {
                    container.setOnClickListener(this);
                }
            }
        } else {
            // Hidden for older messages so a recycled holder shows no stale stars.
            ratingContainer.setVisibility(View.GONE);
        }


        // Only a card without image and without input wraps its content
        RelativeLayout.LayoutParams lp;
        if (noImage && !isLatest) {
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lp = new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Layout params are rebuilt on every bind because a recycled holder may have been laid out
        // for the other case.
        container.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        // This listener is only attached to star slots, whose tags showStars sets; a view without
        // a tag is ignored.
        if (v.getTag() == null) return;

        final int rating = ChatUtils.asInt(v.getTag());

        // Tapping the fourth slot reads tag 4, so icons 0 to 3 get the selected tint.
        for (int a = 0; a < rating; a++) {
            starIcons[a].setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableIds.starIcon, ColorUtils.getColor(itemView.getContext(), AttrIds.starSelectedColor)));
        }

        // The rest, hidden ones included, return to the normal tint. With rating 10 nothing is left
        // to reset.
        if (rating != 10) {
            for (int a = rating; a < 10; a++) {
                starIcons[a].setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableIds.starIcon, ColorUtils.getColor(itemView.getContext(), AttrIds.starColor)));
            }
        }

        if (submitListener != null) {
            // Submission is posted to run 100 ms later on the current thread's looper, after
            // onClick returns, so the new tints can be drawn first. The text and the value are
            // both the rating as a string, such as "4".
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Hashtable<String, String> data = new Hashtable<>();
                    data.put("type", "star-rating");
                    data.put("value", String.valueOf(rating));
                    submitListener.onSubmit(String.valueOf(rating), data);
                }
            }, 100);
        }
    }
}
