/*
 * Shows a bot card with text, an optional image and a row of tappable option chips, and sends a
 * chosen option through the form submit listener. bind fills the text, loads the image when the
 * card has one and rebuilds the chips from the card's option list; createOptionView builds each
 * chip and wires its tap. The bubble takes the full bubble width when it has an image or chips,
 * and wraps its content otherwise.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.LayoutRes;
import app.chat.ViewIds;
import app.dialcode.ColorUtils;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.model.ChatMessage2;
import app.chat3.ConversationAdapter;
import app.common.AppUtils;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;

public class OptionsMessageViewHolder extends MessageViewHolder implements View.OnClickListener {
    private ImageView iconView;
    private LinearLayout bubble, optionsBackground;
    private TextView textView;
    private FlowLayout optionsLayout;
    private ItemClickListener2 actionListener;
    private FormSubmitListener optionListener;

    /**
     * The submit listener is both handed to the base class and kept for chip taps; the click
     * listener serves taps on the image.
     */
    public OptionsMessageViewHolder(final View view, final boolean isSender, final FormSubmitListener optionListener, final ItemClickListener2 itemClickListener) {
        super(view, isSender);
        super.setListener(optionListener);
        this.optionListener = optionListener;
        this.actionListener = itemClickListener;
        iconView = view.findViewById(ViewIds.optionsImage);
        bubble = view.findViewById(ViewIds.optionsBubble);
        bubble.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(bubble.getContext(), AttrIds.bubbleBackground), AppUtils.dpToPx(12F), 0, 0));
        optionsBackground = view.findViewById(ViewIds.optionsTextBackground);
        textView = view.findViewById(ViewIds.optionsText);
        textView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(textView);
        optionsLayout = view.findViewById(ViewIds.optionsFlow);
    }

    /**
     * The chip is inflated without a parent, so its layout params are set here; both dimensions
     * wrap the text inside a rounded, bordered background.
     */
    private View createOptionView(String text) {
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        View container = inflater.inflate(LayoutRes.optionItem, null);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = container.findViewById(ViewIds.optionItemBackground);
        layout.setLayoutParams(textParams);

        layout.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(layout.getContext(), AttrIds.optionBackground),
                AppUtils.dpToPx(20F), AppUtils.dpToPx(1.5F), ColorUtils.getColor(layout.getContext(), AttrIds.optionBorder)));

        RelativeLayout optionLayout = container.findViewById(ViewIds.optionItemLayout);
        TextView option = container.findViewById(ViewIds.optionItemText);
        option.setTypeface(AppUtils.getRegularTypeface());
        option.setText(text);
        optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new table per tap carries the option text as its value with type "drop-down",
                // and the same text is submitted as the message.
                Hashtable<String, String> fields = new Hashtable<>();
                fields.put("type", "drop-down");
                fields.put("value", text);
                optionListener.onSubmit(text, fields);
            }
        });
        return container;
    }

    @Override
    public void bind(ChatSession session, final StoredMessage storedMessage, boolean isLatest) {
        super.bind(session, storedMessage, isLatest);

        ConversationAdapter.bindLinkifiedText(textView, storedMessage.getText(), isSender);
        // Keeps the text 28 dp narrower than the bubble so long lines wrap inside it.
        textView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28F));
        // Ends true only when the card has neither an image nor at least one option.
        boolean isEmpty = false;

        ChatMessage2 msgMeta = storedMessage.getMsgMeta();

        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null) {
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, msgMeta.getDisplayCard().getImage(), 12F);
        } else {
            isEmpty = true;
            iconView.setVisibility(View.GONE);
        }
        // Set even when the image is hidden; a view that is GONE gets no taps.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onImageClick(storedMessage);
            }
        });

        // A recycled holder must not keep the chips of the card it showed before.
        optionsLayout.setVisibility(View.GONE);
        optionsLayout.removeAllViews();
        if (msgMeta != null && msgMeta.getDisplayCard() != null) {
            final ArrayList<Hashtable<String, String>> options = msgMeta.getDisplayCard().getOptions();
            if (options != null && options.size() > 0) {
                isEmpty = false;
                optionsLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < options.size(); i++) {
                    // Each option map is expected to carry a "text" entry; a missing one yields a
                    // chip whose text is null.
                    String text = options.get(i).get("text");
                    View container = createOptionView(text);
                    optionsLayout.addView(container);
                }
            }
        }

        if (isEmpty) {
            bubble.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // SRC_ATOP tints the existing background with the bubble colour while keeping its
            // shape.
            optionsBackground.getBackground().setColorFilter(ColorUtils.getColor(optionsBackground.getContext(),AttrIds.bubbleBackground), PorterDuff.Mode.SRC_ATOP);
            bubble.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onClick(View view) {

    }
}
