/*
 * Renders a message bubble with an optional image or video thumbnail and a set of tappable option
 * chips that are rebuilt on each bind. With view type 9, a chip tap submits that option at once.
 * Other types toggle the chip's selection: options that carry an id are tracked in selectedItems,
 * plain text options in selectedValues, and the submit button is enabled only while the list in
 * use is non-empty. bind clears this selection state before rebuilding the chips. onClick on the
 * submit button turns the selection into a "multiple-select" form of JSON plus comma-joined text
 * and passes it to the form listener.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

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
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.common.AppUtils;
import app.image.ImageLoader;
import json.JsonParser;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChipOptionsViewHolder extends MessageViewHolder implements View.OnClickListener {

    private FormSubmitListener formListener;
    private ItemClickListener2 itemClickListener;
    private int viewType;

    private LinearLayout container;
    private ImageView thumbnail;
    private TextView titleView;
    private FlowLayout chipContainer;
    private final RelativeLayout videoOverlay;
    private final RelativeLayout videoContainer;
    private ImageView playIcon;
    private LinearLayout submitButton;
    private TextView submitText;
    /**
     * Selected plain-text options, matched by exact string equality.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();
    /**
     * Selected id-carrying options, each stored as an id/text table and matched by text ignoring
     * case.
     */
    private ArrayList<Hashtable<String,String>> selectedItems = new ArrayList<>();
    /**
     * Set during bind when any option is a Hashtable; it decides which list the submit handler
     * reads.
     */
    private boolean multiSelect = false;

    public ChipOptionsViewHolder(View itemView, boolean isSender, FormSubmitListener listener, int viewType, ItemClickListener2 itemClickListener)
    {
        super(itemView, isSender);
        super.setListener(listener);
        this.formListener = listener;
        this.viewType = viewType;
        this.itemClickListener = itemClickListener;

        container = itemView.findViewById(ViewIds.OPTIONS_CONTAINER);
        // Clears any click listener on the container, so taps are handled by the chips and the
        // submit button.
        container.setOnClickListener(null);

        thumbnail = itemView.findViewById(ViewIds.THUMBNAIL);
        titleView = itemView.findViewById(ViewIds.OPTIONS_TITLE);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);

        chipContainer = itemView.findViewById(ViewIds.CHIP_CONTAINER);
        videoOverlay = itemView.findViewById(ViewIds.VIDEO_OVERLAY);
        videoContainer = itemView.findViewById(ViewIds.VIDEO_CONTAINER);
        playIcon = itemView.findViewById(ViewIds.PLAY_ICON);

        submitButton = itemView.findViewById(ViewIds.SUBMIT_BUTTON);
        // Tints the submit background with SRC_ATOP, keeping its shape.
        submitButton.getBackground().setColorFilter(ColorUtils.getColor(submitButton.getContext(), AttrIds.SUBMIT_BG), PorterDuff.Mode.SRC_ATOP);
        submitText = itemView.findViewById(ViewIds.SUBMIT_TEXT);
        submitText.setTypeface(AppUtils.getBoldTypeface());
    }

    /**
     * Builds a RelativeLayout wrapping a CardView (16dp radius, transparent, no elevation)
     * wrapping a padded LinearLayout with the label. The click handler captures text, id and
     * maxSelections along with the holder's shared selection lists, so toggling updates that
     * holder's state directly.
     */
    private View createOptionChip(final String text, final String id, final int maxSelections)
    {
        RelativeLayout chipContainer = new RelativeLayout(this.chipContainer.getContext());
        chipContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        CardView cardView = new CardView(this.chipContainer.getContext());
        cardView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardView.setRadius(AppUtils.dpToPx(16));
        cardView.setCardElevation(0);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);

        LinearLayout layout = new LinearLayout(this.chipContainer.getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ChatUtils.applyChipStyle(layout);
        layout.setMinimumWidth(AppUtils.dpToPx(42));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // view type 9 submits a single option directly on tap
        int bgColor = viewType == 9 ? ColorUtils.getColor(layout.getContext(), AttrIds.CHIP_BG_ALT) : ColorUtils.getColor(layout.getContext(), AttrIds.CHIP_BG);
        // Type 9 chips never show a selected state, so they start and stay in the alternate
        // colours.
        layout.setBackgroundColor(bgColor);
        layout.setClickable(true);

        final TextView textView = new TextView(this.chipContainer.getContext());
        textView.setTypeface(AppUtils.getRegularTypeface());
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParam.setMargins(AppUtils.dpToPx(12), AppUtils.dpToPx(8), AppUtils.dpToPx(12), AppUtils.dpToPx(8));
        textView.setLayoutParams(textParam);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int textColor = viewType == 9 ? ColorUtils.getColor(textView.getContext(), AttrIds.CHIP_TEXT_ALT) : ColorUtils.getColor(textView.getContext(), AttrIds.CHIP_TEXT);
        textView.setTextColor(textColor);
        textView.setText(text);
        textView.setTypeface(AppUtils.getRegularTypeface());

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Direct submit sends a "select" form whose value is the chip text, adding the id
                // only when one exists; no selection state is touched.
                if(viewType == 9){
                    if (formListener != null) {
                        Hashtable<String, String> selected = new Hashtable<>();
                        selected.put("type", "select");
                        selected.put("value", text);
                        if (id != null) {
                            selected.put("id", id);
                        }
                        formListener.onSubmit(text, selected);
                    }
                }
                else{
                    // A non-null id routes the chip to selectedItems; a null id routes it to
                    // selectedValues.
                    if(id != null) {
                        boolean isNew = true;
                        for (int i = 0; i < selectedItems.size(); i++) {
                            Hashtable<String, String> item = selectedItems.get(i);
                            if (item != null && text.equalsIgnoreCase(ChatUtils.asString(item.get("text")))) {
                                isNew = false;
                                // Removing inside the loop is safe here because the loop breaks at
                                // once.
                                selectedItems.remove(i);
                                layout.setBackgroundColor(ColorUtils.getColor(layout.getContext(), AttrIds.CHIP_BG));
                                textView.setTextColor(ColorUtils.getColor(textView.getContext(), AttrIds.CHIP_TEXT));
                                break;
                            }
                        }

                        if (isNew) {
                            // A maxSelections of 0 means no limit; otherwise a new pick is refused
                            // once the count equals the limit. With a limit of 2 and two chips
                            // chosen, a third tap shows the toast, while tapping a chosen chip
                            // still deselects it.
                            if (maxSelections == 0 || selectedItems.size() != maxSelections) {
                                Hashtable<String, String> selectedItem = new Hashtable<>();
                                selectedItem.put("id", id);
                                selectedItem.put("text", text);
                                selectedItems.add(selectedItem);
                                layout.setBackgroundColor(ColorUtils.getColor(layout.getContext(), AttrIds.CHIP_BG_SELECTED));
                                textView.setTextColor(ColorUtils.getColor(textView.getContext(), AttrIds.CHIP_TEXT_SELECTED));
                            }else {
                                Toast.makeText(cardView.getContext(), StringRes.MAX_OPTIONS_REACHED, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else{
                        if(selectedValues.contains(text)){
                            selectedValues.remove(text);
                            layout.setBackgroundColor(ColorUtils.getColor(layout.getContext(), AttrIds.CHIP_BG));
                            textView.setTextColor(ColorUtils.getColor(textView.getContext(), AttrIds.CHIP_TEXT));
                        }
                        else if(maxSelections == 0 || selectedValues.size() != maxSelections) {
                            selectedValues.add(text);
                            layout.setBackgroundColor(ColorUtils.getColor(layout.getContext(), AttrIds.CHIP_BG_SELECTED));
                            textView.setTextColor(ColorUtils.getColor(textView.getContext(), AttrIds.CHIP_TEXT_SELECTED));
                        }else {
                            Toast.makeText(cardView.getContext(), StringRes.MAX_OPTIONS_REACHED, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Each tap re-evaluates whether the submit button is live, based on the list
                    // this chip uses; 0.38 alpha marks it disabled and a null listener makes taps
                    // do nothing.
                    if((id != null && !selectedItems.isEmpty()) || (id == null && !selectedValues.isEmpty())){
                        submitText.setAlpha(1F);
                        submitButton.setOnClickListener(ChipOptionsViewHolder.this);
                    }else{
                        submitText.setAlpha(0.38F);
                        submitButton.setOnClickListener(null);
                    }
                }
            }
        });
        layout.addView(textView);
        cardView.addView(layout);
        chipContainer.addView(cardView);
        return chipContainer;
    }

    private void openMediaUrl(ChatMessage2 data, View view)
    {
        // Opens the card data's url, but only when an item click listener is set and the url entry
        // is present.
        if(itemClickListener != null && data.getDisplayCard().getData().get("url") != null){
            ChatUtils.openUrl(ChatUtils.asString(data.getDisplayCard().getData().get("url")));
        }
    }

    @Override
    public void bind(ChatSession session, final StoredMessage message, boolean isLatest)
    {
        super.bind(session, message, isLatest);
        // The holder is reused across messages, so selection from a previous bind must not carry
        // over.
        selectedValues.clear();
        selectedItems.clear();
        multiSelect = false;

        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), this.isSender);
        titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));

        boolean hideMedia = true;
        final ChatMessage2 data = message.getMsgMeta();
        // The overlay is hidden by default and shown again only for video cards.
        videoOverlay.setVisibility(View.GONE);

        // Media is shown when the display card has an image or a thumbnail_url entry in its data.
        if(data != null && data.getDisplayCard() != null && (data.getDisplayCard().getImage() != null || data.getDisplayCard().getData().containsKey("thumbnail_url"))) {
            String url = data.getDisplayCard().getImage();
            // For video cards, the thumbnail_url in the card data replaces the image.
            if(data.getDisplayCard().getType().equalsIgnoreCase("video")){
                url = ChatUtils.asString(data.getDisplayCard().getData().get("thumbnail_url"));
                videoOverlay.setVisibility(View.VISIBLE);
                playIcon.setImageResource(DrawableIds.PLAY_ICON);
                playIcon.setPadding(0, 0, 0, 0);
                videoContainer.setOnClickListener(view -> openMediaUrl(data, view));
            }

            hideMedia = false;
            thumbnail.setVisibility(View.VISIBLE);
            ImageLoader.load(thumbnail, url, 12f);
        }
        else{
            thumbnail.setVisibility(View.GONE);
        }

        // This is set on every bind, even when the thumbnail is hidden, and reports the tapped
        // message to the item click listener.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                itemClickListener.onImageClick(message);
            }
        });
        // Chips and submit start hidden; they are shown only for sender messages that have an
        // input card with options.
        chipContainer.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        if(data != null && isSender && data.getInputCard() != null){
            // Chips from a previous bind are removed before new ones are added.
            chipContainer.removeAllViews();
            ArrayList<Object> options = data.getInputCard().getOptions();
            if(options != null && options.size() > 0){
                hideMedia = false;
                chipContainer.setVisibility(View.VISIBLE);

                // view type 13 collects several options and submits them via the button
                if(viewType == 13){
                    submitButton.setVisibility(View.VISIBLE);
                    // selectedValues was just cleared, so at bind time this always takes the
                    // disabled branch; chip taps enable the button later.
                    if(selectedValues.isEmpty()){
                        submitText.setAlpha(0.38F);
                        submitButton.setOnClickListener(null);
                    }else{
                        submitText.setAlpha(1F);
                        submitButton.setOnClickListener(this);
                    }
                }

                for(int i = 0; i < options.size(); i++){
                    View option;
                    // Hashtable options supply their own text and id and set multiSelect; any
                    // other option is cast to String and gets a null id.
                    if(options.get(i) instanceof Hashtable){
                        multiSelect = true;
                        Hashtable<String, String> item = (Hashtable<String, String>) options.get(i);
                        option = createOptionChip(item.get("text"), item.get("id"), data.getInputCard().getMaxSelection());
                    }else{
                        option = createOptionChip((String)options.get(i), null, data.getInputCard().getMaxSelection());
                    }
                    chipContainer.addView(option);
                }
            }
        }

        // When there is neither a thumbnail nor chips, the bubble wraps its content; otherwise it
        // is fixed to the bubble width so the media and chips fill it.
        RelativeLayout.LayoutParams params = hideMedia ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
    }

    @Override
    public void onClick(View view)
    {
        // The holder is registered only as the submit button's listener, so other view ids are
        // ignored.
        if(view.getId() == submitButton.getId()){
            if(multiSelect){
                if(!selectedItems.isEmpty() && formListener != null){
                    Hashtable<String,String> form = new Hashtable<>();
                    form.put("type", "multiple-select");
                    // The value is the JSON of the selected id/text tables, and the display text
                    // joins their labels; selecting "Red" then "Blue" sends "Red, Blue".
                    form.put("value", JsonParser.toJson(selectedItems));

                    ArrayList<String> values = new ArrayList<>();
                    for(int i = 0; i < selectedItems.size(); i++){
                        values.add(selectedItems.get(i).get("text"));
                    }
                    formListener.onSubmit(TextUtils.join(", ", values), form);
                }
            }else{
                if(!selectedValues.isEmpty() && formListener != null){
                    Hashtable<String,String> form = new Hashtable<>();
                    form.put("type", "multiple-select");
                    // Plain options send the JSON of the selected strings, using the same
                    // "multiple-select" type.
                    form.put("value", JsonParser.toJson(selectedValues));
                    formListener.onSubmit(TextUtils.join(", ", selectedValues), form);
                }
            }
        }
    }
}
