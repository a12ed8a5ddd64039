/*
 * Renders a chat message bubble that can carry a display image and a single-line name entry with a
 * send button. bind fills the text, shows or hides the image and the input row, and sizes the
 * bubble. The draft text lives in the adapter's tag map under "value" rather than in this holder.
 * While watchInput has registered the holder as a TextWatcher, every edit replaces that map. The
 * send button reads the map, not the field, and clears it after a non-blank submission.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Hashtable;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.image.ImageLoader;

public class NameFieldHolder extends MessageViewHolder implements TextWatcher {

    private TextView label;
    private ImageView icon;
    private EditText input;
    private TextView errorText;
    private LinearLayout container;
    private LinearLayout inputContainer;

    private RelativeLayout sendButton;
    private ImageView sendIcon;

    /**
     * Receives the trimmed name and its tags when the send button accepts a value.
     */
    private FormSubmitListener callback;
    private ItemClickListener2 clickListener;
    /**
     * Adapter whose tag map is the shared draft store: bind and the send button read it, and the
     * text watcher writes it.
     */
    private ConversationAdapter store;

    public NameFieldHolder(final View v, boolean sender, FormSubmitListener callback, ConversationAdapter store, ItemClickListener2 clickListener) {
        super(v, sender);
        this.callback = callback;
        this.store = store;

        this.clickListener = clickListener;

        container = v.findViewById(ViewIds.name_field_layout);
        // Starts at full bubble width; bind may later switch the bubble to wrap its content.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));

        icon = v.findViewById(ViewIds.card_image);
        label = container.findViewById(ViewIds.message_text);
        label.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(label);

        input = v.findViewById(ViewIds.name_input);
        input.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(input.getContext(), AttrIds.accent_color), AppUtils.dpToPx(4), 0, 0));
        input.setTypeface(AppUtils.getRegularTypeface());

        inputContainer = v.findViewById(ViewIds.name_input_layout);

        sendButton = v.findViewById(ViewIds.name_send_button);
        sendIcon = v.findViewById(ViewIds.name_send_icon);
        sendIcon.setColorFilter(ColorUtils.getColor(sendIcon.getContext(), AttrIds.send_icon_color));

        errorText = v.findViewById(ViewIds.input_error_text);
        errorText.setTypeface(AppUtils.getRegularTypeface());
    }

    @Override
    public void bind(ChatSession session, final StoredMessage message, boolean enableCardInput) {
        super.bind(session, message, enableCardInput);

        ConversationAdapter.bindLinkifiedText(label, message.getText(), isSender);
        // Reserves 28dp of the bubble for padding; for example, a 300px bubble at a density where
        // 28dp is 56px caps the label at 244px.
        label.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));
        ChatMessage2 meta = message.getMsgMeta();

        boolean wrapContent = false;
        // wrapContent becomes true only on the image-less path, and the input branch below can
        // still reset it to false.
        if (meta != null && meta.getDisplayCard() != null && meta.getDisplayCard().getImage() != null) {
            icon.setVisibility(View.VISIBLE);
            ImageLoader.load(icon, meta.getDisplayCard().getImage(), 12);
        } else {
            icon.setVisibility(View.GONE);
            wrapContent = true;
        }

        // Set again on each bind so the click reports the message passed to this bind.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(message);
            }
        });

        // The input row appears only when the caller allows card input and the message carries an
        // input card.
        if (enableCardInput && meta != null && meta.getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            wrapContent = false;

            input.setHint(meta.getInputCard().getPlaceholder());
            errorText.setVisibility(View.GONE);

            Hashtable<String, String> tagMap = store.getTagMap();
            String inputValue = null;
            // A non-empty draft in the tag map takes priority over the card's preset value, so
            // text typed before a rebind is restored, with the cursor placed at its end.
            if (tagMap != null) {
                inputValue = tagMap.get("value");
            }
            if (inputValue != null && inputValue.length() > 0) {
                input.setText(inputValue);
                input.setSelection(input.getText().toString().length());
            } else {
                // With no draft, a preset card value both seeds the tag map and fills the field,
                // so sending without typing still finds a value. If the watcher is registered,
                // setText also rewrites the map through onTextChanged.
                if (meta.getInputCard().getValue() == null) {
                    input.setText(null);
                } else {
                    Hashtable<String, String> tags = new Hashtable<>();
                    tags.put("value", meta.getInputCard().getValue());
                    store.setTagMap(tags);
                    input.setText(meta.getInputCard().getValue());
                    input.setSelection(input.getText().toString().length());
                }
            }

            // Posting defers the focus request and the keyboard until the current bind work on the
            // UI thread's queue has finished.
            input.post(new Runnable() {
                @Override
                public void run() {
                    input.requestFocus();
                    ChatUtils.showKeyboard(input.getContext());
                }
            });

            GradientDrawable shape = new GradientDrawable();
            float cornerRadius = AppUtils.dpToPx(3);
            // GradientDrawable takes x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so only the two right corners are rounded.
            shape.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
            shape.setColor(ColorUtils.getColor(sendButton.getContext(), AttrIds.on_accent_color));
            ViewCompat.setBackground(sendButton, shape);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the draft from the tag map rather than from the EditText, so the value
                    // sent is whatever the watcher or bind last stored.
                    Hashtable<String, String> tagMap = store.getTagMap();
                    String text = null;

                    if (tagMap != null) {
                        text = tagMap.get("value");
                    }

                    // Blank input such as "   " trims to length 0. It then shows the card's first
                    // error message, or the default invalid-name string when the card lists none.
                    if (text == null || text.trim().length() <= 0) {
                        errorText.setVisibility(View.VISIBLE);

                        ArrayList errors = meta.getInputCard().getError();
                        if (errors != null && errors.size() > 0) {
                            errorText.setText(String.valueOf(errors.get(0)));
                        } else {
                            errorText.setText(StringRes.invalid_name_error);
                        }
                    } else {

                        // Sends the trimmed text both as the visible message and under "value",
                        // tagged with type "name". It then clears the draft so a later bind starts
                        // from the card's own value.
                        Hashtable<String, String> tags = new Hashtable<>();
                        tags.put("type", "name");
                        tags.put("value", text.trim());
                        callback.onSubmit(text.trim(), tags);

                        store.setTagMap(null);
                    }
                }
            });
        } else {
            inputContainer.setVisibility(View.GONE);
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
        // Replaces the whole tag map with a fresh one holding only the current text, so any other
        // keys are dropped on each edit.
        Hashtable<String, String> tags = new Hashtable<>();
        tags.put("value", s.toString());
        store.setTagMap(tags);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Hides any shown validation error as soon as the text changes.
        errorText.setVisibility(View.GONE);
    }

    /**
     * Registers this holder as the field's watcher; calling it twice without unwatchInput adds it
     * twice.
     */
    public void watchInput() {
        input.addTextChangedListener(this);
    }

    /**
     * Stops edits from writing into the adapter's tag map.
     */
    public void unwatchInput() {
        input.removeTextChangedListener(this);
    }
}
