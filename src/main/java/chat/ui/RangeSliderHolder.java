/*
 * The constructor finds and styles the views once, including a rounded pill behind the live
 * selection text. bind runs on each reuse: it fills the card from the message and, for the latest
 * message only, configures the RangeSeekBar from the input card's value list. The seek bar feeds
 * both the shown selection, which showSelection updates on every change, and what the submit
 * button sends. The button reads the values again at tap time rather than reusing the last change.
 * The mode fixed at construction decides the seek bar mode, the selection format and the submitted
 * type.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;

import app.chat.AttrIds;
import app.chat.DrawableIds;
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
import json.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Chat card with a title, an optional image and, on the latest message, a slider whose
 * values go to the FormSubmitListener. Mode 20 gives a single-value slider; any other mode gives a
 * two-thumb range.
 */
public class RangeSliderHolder extends MessageViewHolder {
    private ImageView icon;
    private TextView titleView;
    private LinearLayout rangeContainer;
    private LinearLayout submitButton;
    private TextView submitText, minLabel, maxLabel;
    private RangeSeekBar rangeSeekBar;
    private RelativeLayout pillLayout;
    private TextView selectionView;
    private LinearLayout container;
    private FormSubmitListener submitListener;
    private ItemClickListener2 callback;
    private int mode;

    public RangeSliderHolder(final View itemView, final boolean isSender, final FormSubmitListener listener, final int mode, final ItemClickListener2 callback) {
        super(itemView, isSender);
        setListener(listener);
        this.submitListener = listener;
        this.mode = mode;
        this.callback = callback;
        container = itemView.findViewById(ViewIds.rangeSliderCard);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The card itself takes no taps; only the image and the submit button react.
        container.setOnClickListener(null);

        icon = itemView.findViewById(ViewIds.cardImage);
        titleView = itemView.findViewById(ViewIds.cardTitle);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);

        rangeContainer = itemView.findViewById(ViewIds.rangeSliderLayout);
        submitButton = itemView.findViewById(ViewIds.cardButton);
        submitText = itemView.findViewById(ViewIds.cardButtonText);
        submitButton.getBackground().setColorFilter(ColorUtils.getColor(submitButton.getContext(), AttrIds.cardButtonColor), PorterDuff.Mode.SRC_ATOP);
        submitText.setTypeface(AppUtils.getMediumTypeface());
        submitText.setText(StringRes.sliderSubmit);
        submitText.setTextColor(ColorUtils.getAccentColor(submitText.getContext()));
        rangeSeekBar = itemView.findViewById(ViewIds.rangeSeekBar);
        pillLayout = itemView.findViewById(ViewIds.rangeValueLayout);
        ViewCompat.setBackground(pillLayout, createPillBackground());
        selectionView = itemView.findViewById(ViewIds.rangeValueText);
        selectionView.setTypeface(AppUtils.getRegularTypeface());
        minLabel = itemView.findViewById(ViewIds.rangeStartLabel);
        minLabel.setTypeface(AppUtils.getRegularTypeface());
        maxLabel = itemView.findViewById(ViewIds.rangeEndLabel);
        maxLabel.setTypeface(AppUtils.getRegularTypeface());
    }

    private void showSelection(ArrayList<String> list) {
        if (mode == 20) {
            // In mode 20 only the first value is shown, so the list must not be empty. Any other
            // mode joins all values with " - ", so ["2","5"] shows "2 - 5".
            selectionView.setText(list.get(0));
        } else {
            selectionView.setText(TextUtils.join(" - ", list));
        }
    }

    private GradientDrawable createPillBackground() {
        // A new drawable with 4 dp corners in the theme's range value color. The constructor calls
        // this once per holder.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AppUtils.dpToPx(4));
        bg.setColor(ColorUtils.getColor(itemView.getContext(), AttrIds.rangeValueBackgroundColor));
        return bg;
    }

    @Override
    public void bind(final ChatSession chatSession, final StoredMessage message, boolean isLatest) {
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
            rangeContainer.setVisibility(View.VISIBLE);

            int primaryColor = ColorUtils.getColor(itemView.getContext(), AttrIds.rangeSliderColor);
            // The track, dot and light dot colors come from the slider color, or from white,
            // passed through ColorUtils.withAlpha with the values shown.
            int trackColor = ColorUtils.withAlpha(primaryColor, 14);
            int dotColor = ColorUtils.withAlpha(primaryColor, 54);
            int lightDotColor = ColorUtils.withAlpha(Color.WHITE, 54);
            // The input card's values become the tick labels. The latest message must carry an
            // input card with at least one value, because the first and last values are read
            // below.
            final ArrayList<String> labels = msgMeta.getInputCard().getValues();

            // 20 is the single-value slider, anything else a range slider
            if (mode == 20) {
                rangeSeekBar.setSeekBarMode(1);
                rangeSeekBar.setTickMarkTextArray(labels.toArray(new String[labels.size()]));
            } else {
                // Both branches set the same tick labels. Only the bar mode differs, plus the
                // range interval in the two-thumb case.
                rangeSeekBar.setSeekBarMode(2);
                rangeSeekBar.setTickMarkTextArray(labels.toArray(new String[labels.size()]));
                rangeSeekBar.setRangeInterval(1);
            }
            rangeSeekBar.setIndicatorShowMode(1);
            rangeSeekBar.setIndicatorBackgroundColor(primaryColor);
            rangeSeekBar.setProgressColor(trackColor, primaryColor);
            rangeSeekBar.setDotColor(dotColor);
            rangeSeekBar.setDotColorLight(lightDotColor);
            rangeSeekBar.setProgressHeight(AppUtils.dpToPx(4));
            Drawable thumbDrawable = ChatUtils.getTintedDrawable(rangeSeekBar.getContext(), DrawableIds.sliderThumb, primaryColor);
            rangeSeekBar.setThumbDrawable(thumbDrawable);


            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode 20 sends type "slider", with the first value as both the text and the
                    // value. Otherwise the text is the values joined by " - " and the value is the
                    // list as JSON; ["2","5"] gives the text "2 - 5". Nothing is sent when the bar
                    // returns no values or no listener is set.
                    ArrayList<String> list = rangeSeekBar.getValues();
                    if (list.size() > 0 && submitListener != null) {
                        Hashtable data = new Hashtable<>();
                        String text;
                        if (mode == 20) {
                            data.put("type", "slider");
                            text = list.get(0);
                            data.put("value", text);
                        } else {
                            data.put("type", "range-slider");
                            text = TextUtils.join(" - ", list);
                            data.put("value", JsonParser.toJson(list));
                        }
                        submitListener.onSubmit(text, data);
                    }

                }
            });


            // The end labels show the first and last tick labels, so labels 1 to 10 show 1 and 10.
            minLabel.setText(labels.get(0));
            maxLabel.setText(labels.get(labels.size() - 1));
            // The selection text is filled once from the bar's current values, then kept in step
            // by the change listener below.
            showSelection(rangeSeekBar.getValues());
            rangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChange(ArrayList<String> list) {
                    showSelection(list);
                }
            });

        } else {
            // Hidden for older messages so a recycled holder shows no stale slider.
            rangeContainer.setVisibility(View.GONE);
        }


        // Only a card without image and without input wraps its content
        RelativeLayout.LayoutParams lp;
        if (noImage && !isLatest) {
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lp = new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        container.setLayoutParams(lp);
    }

}
