/*
 * Renders a chat bubble with an optional image and a masked password entry, a show/hide toggle and
 * a submit button. bind fills the text, restores any draft from the adapter's tag map, wires the
 * toggle and submit handlers, and sizes the bubble. While watchInput has registered the holder as
 * a TextWatcher, each edit stores the text in that map. The submit handler instead reads the field
 * directly. It sends a fixed mask as the visible text, puts the real value in the tags, and clears
 * the map.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ColorUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.image.ImageLoader;

public class PasswordFieldHolder extends MessageViewHolder implements TextWatcher {
    private TextView label;
    private ImageView icon;
    private EditText input;
    private RelativeLayout toggleButton;
    private ImageView toggleIcon;
    private LinearLayout actionButton;
    private TextView actionLabel;
    private TextView errorText;
    private LinearLayout container;

    private LinearLayout inputRow;

    /**
     * Receives the masked display string and the tags carrying the password on a successful
     * submit.
     */
    private FormSubmitListener callback;
    /**
     * Adapter whose tag map holds the draft text between binds; the watcher writes it and a
     * successful submit clears it.
     */
    private ConversationAdapter store;

    private ItemClickListener2 clickListener;

    public PasswordFieldHolder(final View v, boolean sender, FormSubmitListener callback, ConversationAdapter store, ItemClickListener2 clickListener) {
        super(v, sender);
        this.callback = callback;
        this.store = store;

        this.clickListener = clickListener;

        container = v.findViewById(ViewIds.password_field_layout);
        // Full bubble width until bind decides whether to wrap the bubble.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));

        icon = v.findViewById(ViewIds.card_image);
        label = container.findViewById(ViewIds.message_text);
        label.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(label);

        inputRow = v.findViewById(ViewIds.password_input_layout);
        input = v.findViewById(ViewIds.password_input);
        input.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(input.getContext(), AttrIds.accent_color), AppUtils.dpToPx(4), 0, 0));
        input.setTypeface(AppUtils.getRegularTypeface());

        actionButton = v.findViewById(ViewIds.submit_button);
        // Tints the existing button background with the accent colour; SRC_ATOP keeps the
        // background's shape and alpha while replacing its colour.
        actionButton.getBackground().setColorFilter(ColorUtils.getColor(actionButton.getContext(), AttrIds.accent_color), PorterDuff.Mode.SRC_ATOP);
        actionLabel = v.findViewById(ViewIds.submit_button_text);
        actionLabel.setTextColor(ColorUtils.getColor(actionButton.getContext(), AttrIds.on_accent_color));
        actionLabel.setTypeface(AppUtils.getMediumTypeface());

        toggleButton = v.findViewById(ViewIds.password_toggle);
        toggleIcon = v.findViewById(ViewIds.password_toggle_icon);
        toggleIcon.setColorFilter(ColorUtils.getColor(toggleIcon.getContext(), AttrIds.toggle_icon_color), PorterDuff.Mode.SRC_ATOP);


        errorText = v.findViewById(ViewIds.input_error_text);
        errorText.setTypeface(AppUtils.getRegularTypeface());
    }

    @Override
    public void bind(ChatSession session, final StoredMessage message, boolean enableCardInput) {
        super.bind(session, message, enableCardInput);

        ConversationAdapter.bindLinkifiedText(label, message.getText(), isSender);
        // Reserves 28dp for padding; for example, a 300px bubble where 28dp is 56px caps the label
        // at 244px.
        label.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));
        ChatMessage2 meta = message.getMsgMeta();


        boolean wrapContent = false;
        // Only the image-less path sets wrapContent, and an active input below sets it back to
        // false.
        if (meta != null && meta.getDisplayCard() != null && meta.getDisplayCard().getImage() != null) {
            icon.setVisibility(View.VISIBLE);

            ImageLoader.load(icon, meta.getDisplayCard().getImage(), 12);
        } else {
            icon.setVisibility(View.GONE);
            wrapContent = true;
        }

        // Set again on each bind so the click reports the message given to this bind.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(message);
            }
        });


        // The input row and submit button appear only when card input is enabled and the message
        // has an input card; otherwise the else branch hides both.
        if (enableCardInput && meta != null && meta.getInputCard() != null) {
            inputRow.setVisibility(View.VISIBLE);
            wrapContent = false;

            input.setHint(meta.getInputCard().getPlaceholder());
            actionButton.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);

            Hashtable<String, String> tagMap = store.getTagMap();
            String inputValue = null;
            if (tagMap != null) {
                inputValue = tagMap.get("value");
            }
            // A non-empty draft is restored with the cursor at its end. No preset value is taken
            // from the card, so without a draft the field is cleared.
            if (inputValue != null && inputValue.length() > 0) {
                input.setText(inputValue);
                input.setSelection(input.getText().toString().length());
            } else {
                input.setText(null);
            }

            // toggles between masked and plain password text
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null transformation method means the text is shown plainly, so this branch
                    // masks it and swaps in the show icon, while the other branch unmasks it and
                    // shows the hide icon. Both branches move the cursor back to the end of the
                    // text.
                    if (input.getTransformationMethod() == null) {
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        input.setSelection(input.getText().length());
                        toggleIcon.setImageDrawable(toggleIcon.getContext().getResources().getDrawable(DrawableIds.password_show_icon));
                    } else {
                        input.setTransformationMethod(null);
                        input.setSelection(input.getText().length());
                        toggleIcon.setImageDrawable(toggleIcon.getContext().getResources().getDrawable(DrawableIds.password_hide_icon));
                    }
                    // Re-applies the tint to whichever icon drawable was just set.
                    toggleIcon.setColorFilter(ColorUtils.getColor(toggleIcon.getContext(), AttrIds.toggle_icon_color), PorterDuff.Mode.SRC_ATOP);
                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation checks only that the field is non-empty, without trimming, so a
                    // password of spaces passes. An empty field shows the fixed required-password
                    // message.
                    if (input == null || input.getText() == null || input.getText().length() <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(StringRes.password_required_error);
                    } else {

                        // The raw map stores the field's text under "value" with type "password".
                        // onSubmit gets only asterisks as the display text, so the password itself
                        // never becomes message text.
                        Hashtable tags = new Hashtable<>();
                        tags.put("type", "password");
                        tags.put("value", input.getText());
                        callback.onSubmit("********", tags);

                        // Clearing the draft means a later bind shows an empty field.
                        store.setTagMap(null);
                    }
                }
            });
        } else {
            inputRow.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }

        // wrap the bubble only when there is neither an image nor an input
        RelativeLayout.LayoutParams lp = null;
        if (wrapContent) {
            lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            lp = new RelativeLayout.LayoutParams(getBubbleWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        container.setLayoutParams(lp);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit replaces the tag map with one holding only the current text, which bind uses
        // to restore the draft.
        Hashtable<String, String> tags = new Hashtable<>();
        tags.put("value", s.toString());
        store.setTagMap(tags);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing hides any shown required-password error.
        errorText.setVisibility(View.GONE);
    }

    /**
     * Registers this holder with the field; calling it again without unwatchInput registers it
     * twice.
     */
    public void watchInput() {
        input.addTextChangedListener(this);
    }

    /**
     * Removes the registration so later edits no longer touch the adapter's tag map.
     */
    public void unwatchInput() {
        input.removeTextChangedListener(this);
    }
}
