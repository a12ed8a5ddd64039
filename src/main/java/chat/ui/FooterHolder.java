/*
 * Renders a form-card message bubble on top of MessageViewHolder, using its bind, isSender and
 * getBubbleWidth. bind shows linkified text and an optional card image. For the latest message of
 * a chat not in status 3 or 4, it also shows a button labelled from the input card. Tapping the
 * button opens a FormFragment over the activity content, with the message meta as its "data"
 * argument. A result carrying both a key and fields is then passed to the submit listener. The
 * bubble takes the fixed bubble width when an image or button is shown, and wraps its content
 * otherwise.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.chat.AttrIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.common.AppUtils;
import app.chat3.ConversationAdapter;
import app.dialcode.ColorUtils;
import app.image.ImageLoader;
import app.listeners.ResultCallback;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.model.ChatSession;
import app.model.ChatMessage2;
import app.model.StoredMessage;
import app.view.FormFragment;

import java.util.Hashtable;

public class FooterHolder extends MessageViewHolder implements View.OnClickListener {

    private ItemClickListener2 clickListener;

    private ImageView icon, arrowView;

    private TextView titleView, actionText;

    private LinearLayout container, actionLayout;

    private StoredMessage message;

    private FormSubmitListener submitListener;

    public FooterHolder(View view, boolean isSender, FormSubmitListener listener, int viewType, ItemClickListener2 clickListener) {
        super(view, isSender);
        // The same listener is handed to the base class and also kept here for form results.
        super.setListener(listener);

        this.submitListener = listener;

        this.clickListener = clickListener;

        container = view.findViewById(ViewIds.formMessageContainer);

        icon = view.findViewById(ViewIds.formMessageImage);

        titleView = view.findViewById(ViewIds.formMessageText);
        titleView.setTypeface(AppUtils.getRegularTypeface());

        enableLinkMovement(titleView);

        actionLayout = view.findViewById(ViewIds.formButtonLayout);

        // The button layout must already define a background drawable; it is tinted in place with
        // SRC_ATOP in the themed colour.
        Drawable drawable = actionLayout.getBackground();
        drawable.setColorFilter(ColorUtils.getColor(actionLayout.getContext(), AttrIds.formButtonBackground),
                PorterDuff.Mode.SRC_ATOP);

        actionText = view.findViewById(ViewIds.formButtonText);
        actionText.setTypeface(AppUtils.getMediumTypeface());

        arrowView = view.findViewById(ViewIds.formButtonIcon);
        arrowView.setColorFilter(ColorUtils.getIconTint(view.getContext()));
    }

    @Override
    public void bind(ChatSession chat, final StoredMessage message, boolean isLatest) {
        super.bind(chat, message, isLatest);
        this.message = message;

        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), isSender);

        // The text is capped at 28dp less than the bubble width. At a density where 28dp is 56px,
        // a 600px bubble gives a 544px cap.
        titleView.setMaxWidth(getBubbleWidth()-AppUtils.dpToPx(28));

        // The bubble only wraps its content when it has neither an image nor a form button
        boolean fullWidth = false;

        ChatMessage2 cardMessage = message.getMsgMeta();
        // The image shows only when the meta, its display card and the card URL are all non-null.
        if (cardMessage != null && cardMessage.getDisplayCard() != null &&
                cardMessage.getDisplayCard().getUrl() != null) {

            fullWidth = true;
            icon.setVisibility(View.VISIBLE);
            ImageLoader.load(icon, cardMessage.getDisplayCard().getUrl(), 12);
        } else {
            icon.setVisibility(View.GONE);
        }

        // The listener is set whether or not the image shows; a hidden image receives no taps.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(message);
            }
        });

        // For the latest message, both the meta and its input card are dereferenced, so they must
        // be present.
        if (isLatest) {
            fullWidth = true;
            actionLayout.setVisibility(View.VISIBLE);

            String formLabel = cardMessage.getInputCard().getLabel();
            if (formLabel == null) {
                actionText.setText(StringRes.defaultFormLabel);
            } else {
                actionText.setText(formLabel);
            }

            // The button is clickable only when the chat is not in status 3 or 4. Otherwise it is
            // hidden, while fullWidth stays true.
            if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3) {
                actionLayout.setOnClickListener(this);
            } else {
                actionLayout.setVisibility(View.GONE);
            }
        } else {
            actionLayout.setVisibility(View.GONE);
        }

        // New layout params are built on every bind, so a recycled row switches cleanly between
        // full width and wrap content.
        RelativeLayout.LayoutParams params;
        if (fullWidth) {
            params = new RelativeLayout.LayoutParams(getBubbleWidth(),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        container.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // The holder is registered only on the button layout, and acts only for that id.
        if (v.getId() == actionLayout.getId()) {
            String meta = message.getMsgMeta().toString();

            // The context must be an AppCompatActivity for this cast to succeed.
            FragmentManager fragmentManager = ((AppCompatActivity) actionLayout.getContext())
                    .getSupportFragmentManager();
            FormFragment fragment = new FormFragment();
            Bundle bundle = new Bundle();
            bundle.putString("data", meta);
            fragment.setArguments(bundle);

            // The fragment is added over the activity content and onto the back stack, so Back
            // removes it.
            fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, fragment)
                    .addToBackStack(FormFragment.class.getName())
                    .commit();

            // The result listener is set right after commit, which only schedules the transaction.
            fragment.setResultListener(new ResultCallback() {
                @Override
                public void onResult(String key, Hashtable fields) {
                    // Results are dropped when there is no listener, or when the key or fields are
                    // null.
                    if (submitListener != null && key != null && fields != null) {
                        submitListener.onSubmit(key, fields);
                    }
                }
            });
        }
    }
}
