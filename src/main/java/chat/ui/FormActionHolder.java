/*
 * Renders a form message with a title, an optional image and, on the latest message only, an open
 * button. bind stores the message and sets the button and bubble width. Tapping the button opens a
 * ChatDialogFragment after 200 ms, with the message meta's string form under "data". The dialog's
 * result is forwarded to the FormSubmitListener.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Hashtable;

import app.chat.AttrIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.chat4.ChatDialogFragment;
import app.dialcode.ColorUtils;
import app.image.ImageLoader;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.listeners.ResultCallback;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;

public class FormActionHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout container;
    private ImageView iconView;
    private TextView titleView;
    private LinearLayout openButton;
    private TextView labelView;
    private ImageView arrowView;
    private StoredMessage message;
    private ItemClickListener2 actionListener;
    private FormSubmitListener formListener;

    public FormActionHolder(View view, boolean sender, FormSubmitListener formSubmitListener, int viewType, ItemClickListener2 itemClickListener) {
        super(view, sender);
        // The submit listener is given to the base holder and also kept here, where the dialog's
        // result callback uses it.
        super.setListener(formSubmitListener);
        this.formListener = formSubmitListener;
        this.actionListener = itemClickListener;
        this.container = view.findViewById(ViewIds.form_container);
        this.iconView = view.findViewById(ViewIds.card_image);
        this.titleView = this.container.findViewById(ViewIds.message_text);
        this.titleView.setTypeface(AppUtils.getMediumTypeface());
        this.openButton = view.findViewById(ViewIds.form_button);
        this.openButton.getBackground().setColorFilter(ColorUtils.getColor(this.openButton.getContext(), AttrIds.cardActionsBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.labelView = view.findViewById(ViewIds.form_button_label);
        this.labelView.setTypeface(AppUtils.getRegularTypeface());
        this.arrowView = view.findViewById(ViewIds.form_button_arrow);
        this.arrowView.setColorFilter(ColorUtils.getColor(view.getContext(), AttrIds.formArrowColor));
        enableLinkMovement(this.titleView);
    }

    @Override
    public void bind(ChatSession chatSession, final StoredMessage storedMessage, boolean isLatest) {
        super.bind(chatSession, storedMessage, isLatest);
        this.message = storedMessage;
        // The title may use the bubble width less 28 dp.
        this.titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28.0f));
        ConversationAdapter.bindLinkifiedText(this.titleView, storedMessage.getText(), this.isSender);
        // the bubble wraps its content only when neither the image nor the form button is shown
        boolean wrapContent = false;
        boolean isIconHidden;
        ChatMessage2 msgMeta = storedMessage.getMsgMeta();
        if (msgMeta == null || msgMeta.getDisplayCard() == null || msgMeta.getDisplayCard().getImage() == null) {
            this.iconView.setVisibility(View.GONE);
            isIconHidden = true;
        } else {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(this.iconView, msgMeta.getDisplayCard().getImage(), 12.0f);
            isIconHidden = false;
        }
        // Re-registered on each bind, so a tap reports the message bound last.
        this.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormActionHolder.this.actionListener.onImageClick(storedMessage);
            }
        });
        // On the latest message the open button is shown with the input card's label, or with the
        // default string when the label is null. The meta is not null-checked on this path.
        if (isLatest) {
            String label = msgMeta.getInputCard().getLabel();
            if (label == null) {
                this.labelView.setText(StringRes.form_button_default);
            } else {
                this.labelView.setText(label);
            }
            this.openButton.setVisibility(View.VISIBLE);
            // Only the latest message gets this listener, so a tap on an older form's button,
            // hidden anyway, never reaches onClick.
            this.openButton.setOnClickListener(this);
        } else {
            this.openButton.setVisibility(View.GONE);
            // The bubble wraps its content only when the message is not the latest and has no
            // image. Example: an older message with an image keeps the full bubble width.
            wrapContent = isIconHidden;
        }
        // Wrapping is the default, and it is replaced by a fixed bubble width unless wrapContent
        // is set.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!wrapContent) {
            layoutParams = new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        this.container.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // onClick is shared through the View.OnClickListener interface, so only the open button's
        // id is acted on.
        if (view.getId() == this.openButton.getId()) {
            final StoredMessage tapped = this.message;
            // The Handler binds to the calling thread's looper, so the dialog is built on the
            // thread that handled the tap, 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The message is the one tapped, so a rebind within the delay does not open
                    // another message's form.
                    String data = tapped.getMsgMeta().toString();
                    // The button's context must be an AppCompatActivity, or the cast throws.
                    FragmentManager supportFragmentManager = ((AppCompatActivity) FormActionHolder.this.openButton.getContext()).getSupportFragmentManager();
                    ChatDialogFragment dialogFragment = new ChatDialogFragment();
                    dialogFragment.setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(String key, Hashtable fields) {
                            // With no submit listener, the form result is dropped.
                            if (FormActionHolder.this.formListener != null) {
                                FormActionHolder.this.formListener.onSubmit(key, fields);
                            }
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);
                    dialogFragment.setArguments(bundle);
                    // The dialog is added over the activity's content view and put on the back
                    // stack, so Back removes it.
                    supportFragmentManager.beginTransaction().add(android.R.id.content, dialogFragment).addToBackStack(null).commit();
                }
            }, 200);
        }
    }
}
