/*
 * Binds the bot's rating card into a chat row and turns a tap on one of its three faces into a
 * form submission. The constructor finds the views once and tags each face with its rating. bind
 * then shows or hides the image and the faces for the message at hand, and onClick reads the
 * tapped face's tag back to build the answer. Faces listen only while the row is the latest, so
 * older cards take no answer.
 */
package chat.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

import app.chat.DrawableIds;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.image.ImageLoader;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;

/**
 * The bot's "happiness-rating" card: the question, an optional image and three faces. A face sends
 * its rating (1 to 3) as the answer.
 */
public class ChatCardHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout container;
    private ImageView iconView;
    private TextView titleView;
    private LinearLayout facesRow;
    /**
     * Ordered sad, neutral, happy; the face at index i carries rating i + 1.
     */
    private final ImageView[] faces = new ImageView[3];
    private FormSubmitListener submitListener;
    private ItemClickListener2 callback;

    public ChatCardHolder(View v, boolean isSender, FormSubmitListener listener, ItemClickListener2 callback) {
        super(v, isSender);
        this.submitListener = listener;
        this.callback = callback;
        container = v.findViewById(ViewIds.chatCardLayout);
        iconView = v.findViewById(ViewIds.chatCardImage);
        titleView = v.findViewById(ViewIds.chatCardText);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        facesRow = v.findViewById(ViewIds.chatCardFaces);
        faces[0] = v.findViewById(ViewIds.chatCardSad);
        faces[1] = v.findViewById(ViewIds.chatCardNeutral);
        faces[2] = v.findViewById(ViewIds.chatCardHappy);
        // Must line up index by index with faces; the loop reads icons[i] for every face.
        int[] icons = {DrawableIds.RATING_1_ICON, DrawableIds.RATING_2_ICON, DrawableIds.RATING_3_ICON};
        for (int i = 0; i < faces.length; i++) {
            faces[i].setImageResource(icons[i]);
            // The tag is the Integer rating that onClick reads back; for example, faces[2], the
            // happy face, gets 3.
            faces[i].setTag(i + 1);
        }
    }

    @Override
    public void bind(ChatSession session, final StoredMessage message, boolean isLatest) {
        super.bind(session, message, isLatest);
        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), isSender);
        // Keeps the title 28dp narrower than the bubble so it wraps inside the card.
        titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));
        ChatMessage2 msgMeta = message.getMsgMeta();
        // The image shows only when the meta, its display card and the card's image are all
        // present; any missing one hides it.
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null) {
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, msgMeta.getDisplayCard().getImage(), 12);
            // Set again on every bind because holders are recycled, so the click reports the
            // message of this bind.
            iconView.setOnClickListener(view -> {
                if (callback != null) {
                    callback.onImageClick(message);
                }
            });
        } else {
            iconView.setVisibility(View.GONE);
        }
        // Only the newest row takes an answer.
        facesRow.setVisibility(isLatest ? View.VISIBLE : View.GONE);
        for (ImageView face : faces) {
            // Clearing the listener on older rows stops a recycled holder from keeping the
            // listener it got while it showed the latest row.
            face.setOnClickListener(isLatest ? this : null);
        }
        // Full bubble width when the faces or the image show, otherwise wrap content; an older
        // card with only text shrinks to its text.
        container.setLayoutParams(new RelativeLayout.LayoutParams(isLatest || iconView.getVisibility() == View.VISIBLE ? getBubbleWidth() : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        if (submitListener != null && v.getTag() != null) {
            int rating = ChatUtils.asInt(v.getTag());
            Hashtable<String, String> data = new Hashtable<>();
            // Both key and value are non-null here, as Hashtable requires; a tap on the happy face
            // sends value "3" with the text from getRatingText.
            data.put("type", "happiness-rating");
            data.put("value", String.valueOf(rating));
            submitListener.onSubmit(ChatUtils.getRatingText(v.getContext(), rating), data);
        }
    }
}
