/*
 * Renders a chat bubble with an optional image and, on the latest message that carries an input
 * card, a field for a web address with a submit button. The constructor looks up views once. bind
 * then decides per message whether the image and input row show, and sizes the container to match.
 * Edits pass through the TextWatcher methods into formStore's tag map. bind reads that map back to
 * restore the draft, and the submit click reads it to validate and send. bind never registers the
 * watcher itself, so drafts are saved only after attachTextWatcher and stop after
 * detachTextWatcher.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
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
import app.chat.ViewIds;
import app.chat.StringRes;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.image.ImageLoader;

/**
 * Chat bubble with a URL field. The draft lives in formStore's tag map under "value" only, and
 * submit reads it from there.
 */
public class EmailFieldHolder extends MessageViewHolder implements TextWatcher {
    private TextView messageText;
    private EditText urlInput;
    private RelativeLayout submitButton;
    private TextView errorText;
    private LinearLayout container;
    private LinearLayout inputLayout;
    private ImageView messageImage;

    private FormSubmitListener submitListener;
    /**
     * Shared store whose tag map outlives this holder's bindings; the watcher, bind and the submit
     * click all read or write the same map.
     */
    private ConversationAdapter formStore;
    private ItemClickListener2 itemHandler;

    /**
     * Sets the container to the full bubble width at construction. bind replaces these layout
     * params on every message.
     */
    public EmailFieldHolder(View v, boolean isSender, FormSubmitListener submitListener, ConversationAdapter formStore, ItemClickListener2 itemHandler) {
        super(v, isSender);
        this.submitListener = submitListener;
        this.formStore = formStore;
        this.itemHandler = itemHandler;

        container = v.findViewById(ViewIds.emailMessageLayout);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        messageImage = v.findViewById(ViewIds.messageImage);

        messageText = v.findViewById(ViewIds.messageText);
        messageText.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(messageText);
        urlInput = v.findViewById(ViewIds.emailInput);
        // Gives the field a rectangle in the theme's input colour with 4dp corners.
        urlInput.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(urlInput.getContext(), AttrIds.inputBackground), AppUtils.dpToPx(4), 0, 0));
        urlInput.setTypeface(AppUtils.getRegularTypeface());

        inputLayout = v.findViewById(ViewIds.emailInputLayout);
        submitButton = v.findViewById(ViewIds.submitButton);
        errorText = v.findViewById(ViewIds.errorText);
        errorText.setTypeface(AppUtils.getRegularTypeface());

    }


    /**
     * When shown, the text is the first entry of the input card's error list, falling back to the
     * built-in invalid-email string. msgMeta is dereferenced only when show is true, which is why
     * afterTextChanged can pass null to hide the error.
     */
    private void showError(boolean show, ChatMessage2 msgMeta){
        if (show){
            errorText.setVisibility(View.VISIBLE);
            ArrayList errors = msgMeta.getInputCard().getError();
            if (errors != null && errors.size() > 0) errorText.setText(String.valueOf(errors.get(0)));
            else errorText.setText(StringRes.invalidEmail);
        }else errorText.setVisibility(View.GONE);
    }

    @Override
    public void bind(final ChatSession session, final StoredMessage message, boolean isLatest) {
        super.bind(session, message, isLatest);


        ConversationAdapter.bindLinkifiedText(messageText, message.getText(), isSender);
        // Caps the text at the bubble width minus 28dp; for example, a 300px bubble at density 1
        // leaves 272px.
        messageText.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));

        ChatMessage2 msgMeta = message.getMsgMeta();
        // Becomes true only when no image shows, and the input branch resets it, so the bubble
        // shrinks to its content only when there is neither an image nor an input row.
        boolean wrapContent = false;
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null){
            messageImage.setVisibility(View.VISIBLE);
            ImageLoader.load(messageImage, msgMeta.getDisplayCard().getImage(), 12);

        }else{
            messageImage.setVisibility(View.GONE);
            wrapContent = true;
        }
        // Set on every bind, even when the image is hidden; the callback gets the whole stored
        // message.
        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemHandler.onImageClick(message);
            }
        });

        // The input row is shown only for the latest message, when it carries an input card.
        if (!isLatest || msgMeta == null || msgMeta.getInputCard() == null){
            inputLayout.setVisibility(View.GONE);
        }else {
            // the input row always needs the full bubble width
            wrapContent = false;
            inputLayout.setVisibility(View.VISIBLE);

            urlInput.setHint(msgMeta.getInputCard().getPlaceholder());

            //check data is there in form store
            String value = null;

            // A non-empty draft from the store wins over the card's preset value. The cast expects
            // a String under "value".
            Hashtable formObj = formStore.getTagMap();
            if (formObj != null){
                value = (String) formObj.get("value");
            }

            if (value != null && value.length() > 0 ){
                urlInput.setText(value);
                // Puts the caret after the last character; for example, "abc.com" selects position
                // 7.
                urlInput.setSelection(urlInput.getText().toString().length());
            }else {

                // With no draft, a preset value is both written to the store and shown, so a
                // submit without edits still finds it. A null preset just clears the field.
                if (msgMeta.getInputCard().getValue() == null)
                    urlInput.setText(null);
                else{
                    Hashtable tag = new Hashtable();
                    tag.put("value", msgMeta.getInputCard().getValue());
                    formStore.setTagMap(tag);
                    urlInput.setText(msgMeta.getInputCard().getValue());
                    urlInput.setSelection(urlInput.getText().toString().length());
                }

            }

            // Deferred through the view's message queue, so focus and the keyboard request run
            // after bind has returned.
            urlInput.post(new Runnable() {
                @Override
                public void run() {
                    urlInput.requestFocus();
                    ChatUtils.showKeyboard(urlInput.getContext());
                }
            });

            // Validates restored or preset text right away so an invalid draft shows its error
            // again on rebind; an empty field hides the error.
            value = urlInput.getText().toString().trim();
            if ( value.length() > 0 )
                showError(!Patterns.WEB_URL.matcher(value).matches(), msgMeta);
            else showError(false, msgMeta);



            GradientDrawable shape = new GradientDrawable();
            // Radii go in x/y pairs clockwise from top-left, so only the top-right and
            // bottom-right corners get 3dp.
            shape.setCornerRadii(new float[]{0,0, AppUtils.dpToPx(3),AppUtils.dpToPx(3), AppUtils.dpToPx(3),AppUtils.dpToPx(3), 0,0 });
            shape.setColor(ColorUtils.getColor(submitButton.getContext(), AttrIds.buttonBackground));
            ViewCompat.setBackground(submitButton, shape);



            // Reads the stored value, not the EditText. A null, empty or whitespace-only draft
            // shows the error. The URL check runs on the untrimmed value, but the text passed to
            // onSubmit and the "value" tag are trimmed.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //check data is there in form store
                    String value = null;

                    Hashtable formObj = formStore.getTagMap();
                    if (formObj != null){
                        value = (String) formObj.get("value");
                    }

                    if (value != null && value.trim().length() > 0 ){

                        if (!Patterns.WEB_URL.matcher(value).matches()) {
                            showError(true, msgMeta);
                        }else {

                            Hashtable tags = new Hashtable();
                            tags.put("type", "url");
                            tags.put("value", value.trim());

                            submitListener.onSubmit(value.trim(), tags);

                            // Clearing the store after sending drops the draft, so the next input
                            // message starts from its own preset.
                            formStore.setTagMap(null);
                        }
                    }else showError(true, msgMeta);
                }
            });

        }

        RelativeLayout.LayoutParams params = wrapContent ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void detachTextWatcher(){
        urlInput.removeTextChangedListener(this);
    }

    /**
     * Each change replaces the whole tag map with a new one holding only "value", so any other key
     * stored there is discarded.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //save text to form store
        Hashtable formObj = new Hashtable();
        formObj.put("value", s.toString());
        formStore.setTagMap(formObj);
    }

    public void attachTextWatcher(){
        urlInput.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error. Validation happens again only on the next bind or submit.
        showError(false, null);
    }


}
