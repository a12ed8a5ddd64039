/*
 * Shows a picker card with a linkified title, an optional image and, on the latest message, a
 * button that opens a SlotPickerFragment over the activity content. bind stores the message in
 * currentMessage, and the holder's own onClick reads it later, so a click works on whichever
 * message was bound last. The fragment receives the message metadata as a string argument. It
 * reports its result through a ResultCallback that forwards to the FormSubmitListener.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.listeners.ResultCallback;

import app.chat.AttrIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.chat4.SlotPickerFragment;
import app.dialcode.ColorUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;

import app.common.AppUtils;
import app.image.ImageLoader;

import java.util.Hashtable;

public class PickerHolder extends MessageViewHolder implements View.OnClickListener {
    private ImageView icon;
    private TextView titleView, valueView;
    private LinearLayout inputButton;
    private FormSubmitListener submitListener;
    private ItemClickListener2 callback;
    private int mode;
    private LinearLayout container;
    private StoredMessage currentMessage;

    public PickerHolder(final View itemView, final boolean isSender, final FormSubmitListener listener, final int mode, final ItemClickListener2 callback) {
        super(itemView, isSender);
        // The listener is handed to the base class and also kept in submitListener, which the
        // fragment's result callback uses.
        setListener(listener);
        this.submitListener = listener;
        this.mode = mode;
        this.callback = callback;

        container = itemView.findViewById(ViewIds.pickerCard);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        icon = itemView.findViewById(ViewIds.cardImage);
        titleView = itemView.findViewById(ViewIds.cardTitle);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        inputButton = itemView.findViewById(ViewIds.cardButton);
        inputButton.getBackground().setColorFilter(ColorUtils.getColor(inputButton.getContext(), AttrIds.cardButtonColor), PorterDuff.Mode.SRC_ATOP);
        valueView = itemView.findViewById(ViewIds.cardButtonText);
        valueView.setTypeface(AppUtils.getMediumTypeface());
    }


    @Override
    public void bind(ChatSession chatSession, final StoredMessage message, boolean isLatest) {
        super.bind(chatSession, message, isLatest);
        this.currentMessage = message;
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
        // The image listener is set even when the icon is hidden. It reports the message captured
        // at this bind.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onImageClick(message);
            }
        });

        if (isLatest) {
            inputButton.setVisibility(View.VISIBLE);
            // For the latest message the input card is read without a null check, so that message
            // must carry metadata with an input card. A null label falls back to the default
            // picker text.
            String text = msgMeta.getInputCard().getLabel();
            if (text == null) {
                valueView.setText(StringRes.pickerDefaultText);
            } else {
                valueView.setText(text);
            }
            // The holder itself handles the click and reads currentMessage instead of a message
            // captured here.
            inputButton.setOnClickListener(this);
        } else {
            inputButton.setVisibility(View.GONE);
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
        if (v.getId() == inputButton.getId()) {
            // The work is posted to run 200 ms later on the current thread's looper.
            // currentMessage is read only when it runs, so a rebind within that window opens the
            // picker for the newer message.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment gets the whole metadata object as its toString, stored under
                    // the key "data".
                    String data = currentMessage.getMsgMeta().toString();

                    // The button's context must be an AppCompatActivity, or this cast throws.
                    FragmentManager fragmentManager = ((AppCompatActivity) inputButton.getContext()).getSupportFragmentManager();
                    SlotPickerFragment fragment = new SlotPickerFragment();
                    fragment.setCallback(new ResultCallback() {
                        @Override
                        public void onResult(String result, Hashtable hashtable) {
                            if (submitListener != null) {
                                submitListener.onSubmit(result, hashtable);
                            }
                        }
                    });
                    Bundle args = new Bundle();
                    args.putString("data", data);
                    fragment.setArguments(args);
                    // The fragment is added over android.R.id.content, the activity's root content
                    // view. It is put on the back stack so Back removes it.
                    fragmentManager
                            .beginTransaction()
                            .add(android.R.id.content, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }, 200);
        }
    }
}
