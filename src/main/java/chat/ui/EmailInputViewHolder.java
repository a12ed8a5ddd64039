/*
 * Renders a chat message that asks for an email address: linked text, an optional card image and,
 * only on the latest message that carries an input card, a text field with a submit button. Typed
 * text goes through the TextWatcher into the conversation adapter's tag map under "value". bind
 * reads that value back to restore the field, and the submit click reads it to validate and send.
 * The watcher is attached only through addWatcher and detached through removeWatcher; while
 * attached, each edit replaces the tag map and hides the error line. Addresses are checked against
 * Android's Patterns.EMAIL_ADDRESS.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.chat.AttrIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.image.ImageLoader;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;

public class EmailInputViewHolder extends MessageViewHolder implements TextWatcher {
    private ItemClickListener2 itemClickListener;

    private LinearLayout container;
    private ImageView iconView;
    private TextView titleView;
    private EditText emailInput;
    private LinearLayout inputContainer;
    private RelativeLayout submitContainer;
    private TextView errorView;
    private FormSubmitListener emailHandler;
    /**
     * Its tag map holds the current input text, so the value outlives any single bind of this
     * holder.
     */
    private ConversationAdapter chatStore;

    public EmailInputViewHolder(View itemView, boolean isSender, FormSubmitListener emailFormSubmitListener, ConversationAdapter chatStore,
                                ItemClickListener2 itemClickListener) {
        super(itemView, isSender);
        this.emailHandler = emailFormSubmitListener;
        this.chatStore = chatStore;
        this.itemClickListener = itemClickListener;

        container = itemView.findViewById(ViewIds.emailMessageContainer);

        // Starts at full bubble width; bind later decides whether the card may shrink to its
        // content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        container.setLayoutParams(params);
        iconView = itemView.findViewById(ViewIds.messageImage);
        titleView = itemView.findViewById(ViewIds.messageText);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        emailInput = itemView.findViewById(ViewIds.emailInput);
        emailInput.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(emailInput.getContext(), AttrIds.borderColor), AppUtils.dpToPx(4.0F), 0, 0));
        emailInput.setTypeface(AppUtils.getRegularTypeface());
        inputContainer = itemView.findViewById(ViewIds.emailInputContainer);
        submitContainer = itemView.findViewById(ViewIds.emailSubmitButton);
        errorView = itemView.findViewById(ViewIds.emailErrorText);
        errorView.setTypeface(AppUtils.getRegularTypeface());
    }

    /**
     * When error is true, msgMeta must carry an input card, because its error list supplies the
     * text; the first entry is shown, or the default invalid-email string if the list is null or
     * empty.
     */
    private void showError(boolean error, ChatMessage2 msgMeta) {
        if (error) {
            errorView.setVisibility(View.VISIBLE);

            // The card's first error message replaces the default error text.
            ArrayList errors = msgMeta.getInputCard().getError();

            if (errors != null && errors.size() > 0) {
                errorView.setText(String.valueOf(errors.get(0)));
            } else {
                errorView.setText(StringRes.invalidEmailText);
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(ChatSession session, StoredMessage message, boolean isLatest) {
        super.bind(session, message, isLatest);

        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), isSender);
        // Keeps the text 28dp narrower than the bubble.
        titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28.0F));
        ChatMessage2 msgMeta = message.getMsgMeta();
        // Becomes true only when the input is hidden and there is no image; it picks the container
        // width at the end of bind.
        boolean wrapWidth = false;
        boolean noImage;
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null) {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(this.iconView, msgMeta.getDisplayCard().getImage(), 12f);
            noImage = false;
        } else {
            this.iconView.setVisibility(View.GONE);
            noImage = true;
        }

        // Set again on every bind so a click reports the message currently bound.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                itemClickListener.onImageClick(message);
            }

        });

        // Older email cards, or ones without an input card, show only their text and image.
        if (!isLatest || msgMeta == null || msgMeta.getInputCard() == null) {
            inputContainer.setVisibility(View.GONE);
            // Without the input field, a card without an image only takes the width of its content
            wrapWidth = noImage;
        } else {
            inputContainer.setVisibility(View.VISIBLE);

            emailInput.setHint(msgMeta.getInputCard().getPlaceholder());

            Hashtable<String, String> tagMap = chatStore.getTagMap();
            // Text already in the tag map takes priority over the card's preset value.
            String restoredValue = tagMap != null ? tagMap.get("value") : null;

            if (restoredValue != null && restoredValue.length() > 0) {
                this.emailInput.setText(restoredValue);
                // Puts the cursor after the restored text.
                this.emailInput.setSelection(this.emailInput.getText().toString().length());
            } else {
                if (msgMeta.getInputCard().getValue() == null) {
                    // If the watcher is attached, this setText also fires onTextChanged and stores
                    // an empty "value".
                    this.emailInput.setText(null);
                } else {
                    // The preset is copied into the tag map because the submit click reads only
                    // the tag map; without this, submitting an untouched preset would show the
                    // error.
                    Hashtable<String, String> presetMap = new Hashtable<>();
                    presetMap.put("value", msgMeta.getInputCard().getValue());
                    chatStore.setTagMap(presetMap);
                    this.emailInput.setText(msgMeta.getInputCard().getValue());
                    this.emailInput.setSelection(this.emailInput.getText().toString().length());
                }

            }
            // Posted, so focus and the keyboard are requested after the current bind pass on the
            // UI thread.
            this.emailInput.post(new Runnable() {
                @Override
                public void run() {
                    emailInput.requestFocus();
                    ChatUtils.showKeyboard(emailInput.getContext());
                }
            });

            // Checks the restored or preset text at once; an empty field counts as valid, so a
            // fresh card opens without an error line.
            String email = this.emailInput.getText().toString().trim();
            boolean error = false;
            if (email.length() > 0) {
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
                if (!matcher.matches()) {
                    error = true;
                }
            }

            showError(error, msgMeta);

            GradientDrawable gradientDrawable = new GradientDrawable();
            float radius = AppUtils.dpToPx(3.0F);
            // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the right-hand corners are rounded.
            gradientDrawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            gradientDrawable.setColor(ColorUtils.getColor(submitContainer.getContext(), AttrIds.accentColor));
            ViewCompat.setBackground(submitContainer, gradientDrawable);
            submitContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Hashtable<String, String> tagMap = chatStore.getTagMap();
                    // Reads the tag map rather than the EditText, so what is sent is the last
                    // value the watcher or the preset stored; a missing, blank or malformed value
                    // shows the error instead.
                    String email = tagMap != null ? tagMap.get("value") : null;

                    if (email != null && email.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {

                        Hashtable params = new Hashtable();
                        params.put("type", "email");
                        params.put("value", email.trim());

                        emailHandler.onSubmit(email.trim(), params);
                        // Clearing the tag map keeps a sent address from being restored into the
                        // next email card.
                        chatStore.setTagMap(null);
                    } else {
                        showError(true, msgMeta);
                    }
                }
            });
        }

        RelativeLayout.LayoutParams params;
        if (wrapWidth) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params = new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        container.setLayoutParams(params);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change replaces the whole tag map with a new one that holds only "value", so any
        // other keys are dropped.
        Hashtable<String, String> tagMap = new Hashtable<>();
        tagMap.put("value", s.toString());
        chatStore.setTagMap(tagMap);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error; it comes back only on a bind with invalid text or a failed
        // submit.
        errorView.setVisibility(View.GONE);
    }

    public void removeWatcher() {
        emailInput.removeTextChangedListener(this);
    }

    public void addWatcher() {
        // While attached, the setText calls in bind reach onTextChanged too and rewrite the tag
        // map, so when this is called relative to bind changes what gets stored.
        emailInput.addTextChangedListener(this);
    }
}
