/*
 * Renders a chat message that may carry a drop-down input card and, for the latest message, opens
 * a dialog where the user picks option labels and submits them. bindDropDown shows the title and
 * optional image, reorders the card's options by their numeric "value", records an optional
 * preselected default, and makes the drop-down row open the dialog on tap. Inside the dialog,
 * OptionAdapter lists the options with checkboxes, and a search box narrows them through
 * filterOptions. Every pick edits the shared selectedValues list and calls a SelectionCallback
 * that rebuilds the row of removable chips. The Done button checks the minimum count and passes
 * the joined labels, plus a JSON form of them, to the FormSubmitListener. Selections are keyed by
 * label text, so rows stay checked correctly while the search filter changes which options are
 * shown.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.LayoutRes;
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

/**
 * One holder serves one message row at a time and is rebound as rows recycle, so every per-card
 * field below is overwritten in bindDropDown. The dialog, its adapter and its chips are rebuilt on
 * each tap of the drop-down row.
 */
public class DropDownViewHolder extends MessageViewHolder {

    private LinearLayout container;
    private ImageView iconView;
    private TextView titleView;
    private TextView valueView;
    private LinearLayout dropdownView;
    private ImageView arrowView;
    /**
     * Holds the card's raw options first, then the list reordered by "value" with gaps removed.
     * Each entry is a map read by its "label", "value" and "selected" keys.
     */
    private ArrayList<Hashtable> options = new ArrayList<>();
    /**
     * Labels picked in the open dialog. The adapter, the chip callback, Done and Cancel all read
     * and change this same list, and it is cleared when the dialog opens, on cancel and after a
     * submit.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();

    private FormSubmitListener submitListener;
    private ItemClickListener2 itemListener;
    /**
     * Created anew each time the dialog opens, so it is null until the first open. refreshAdapter
     * and the single-select refresh therefore act on the adapter of the latest dialog.
     */
    OptionAdapter optionAdapter = null;
    boolean multiSelect = true;
    /**
     * Zero means there is no upper limit: the adapter blocks a new pick only when this is nonzero
     * and the count already equals it.
     */
    int maxSelection = 0;
    int minSelection = 0;
    /**
     * Label of the option flagged "selected" in the card. The chip callback keeps adding it back
     * to the selections until the user deselects it or makes another single pick, which sets it to
     * null.
     */
    String defaultValue = null;
    private String doneButtonText;

    public DropDownViewHolder(@NonNull View itemView, boolean isSender, FormSubmitListener submitListener, ConversationAdapter conversationAdapter, ItemClickListener2 itemListener) {
        super(itemView, isSender);
        this.itemListener = itemListener;
        this.submitListener = submitListener;

        container = itemView.findViewById(ViewIds.dropdownMessageContainer);
        // Starts at the fixed bubble width. bindDropDown later switches the container to wrap
        // content when neither the image nor the drop-down is shown.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        iconView = itemView.findViewById(ViewIds.dropdownImage);
        titleView = itemView.findViewById(ViewIds.dropdownMessageText);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        valueView = itemView.findViewById(ViewIds.dropdownValue);
        valueView.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(valueView.getContext(), AttrIds.dropdownValueBackground), AppUtils.dpToPx(4), 0, 0));
        valueView.setTypeface(AppUtils.getRegularTypeface());
        dropdownView = itemView.findViewById(ViewIds.dropdownLayout);
        arrowView = itemView.findViewById(ViewIds.dropdownArrow);
        arrowView.setColorFilter(ColorUtils.getColor(arrowView.getContext(), AttrIds.dropdownArrowColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Only reached from chip clear buttons, which exist only after the dialog has created
     * optionAdapter.
     */
    private void refreshAdapter() {
        optionAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the options whose "label" contains the typed text anywhere, ignoring case.
     * Pattern.quote makes symbols such as "." or "(" match literally. For example, "ap" keeps
     * "Apple" and "Grape" but not "Pear". The result is a new list in the input order, and an
     * empty query keeps every option.
     */
    public ArrayList<Hashtable> filterOptions(CharSequence charSequence, ArrayList<Hashtable> options) {
        ArrayList<Hashtable> matches = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            Hashtable option = options.get(i);
            Pattern p = Pattern.compile(Pattern.quote(charSequence.toString()), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(option.get("label").toString());
            if (m.find()) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Binds the title, the optional image and, only when isLatest is true and the message has an
     * input card, an active drop-down. When useDefaultFromFlow is false, options flagged
     * "selected" are ignored and nothing is preselected.
     */
    public void bindDropDown(ChatSession session, StoredMessage message, boolean isLatest, boolean useDefaultFromFlow) {
        super.bind(session, message, isLatest);
        // A recycled holder must not preselect the default of the card it showed before.
        defaultValue = null;
        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), true);
        // Keeps the title 28dp narrower than the bubble so it fits beside the bubble's padding.
        titleView.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));
        ChatMessage2 metaData = message.getMsgMeta();
        boolean wrapContent = false;
        // An image on the display card forces the full bubble width. Without one, the bubble may
        // shrink to its text unless a drop-down is shown below.
        if (metaData != null && metaData.getDisplayCard() != null && metaData.getDisplayCard().getImage() != null) {
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, metaData.getDisplayCard().getImage(), 12);
            wrapContent = false;
        } else {
            iconView.setVisibility(View.GONE);
            wrapContent = true;
        }
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onImageClick(message);
            }
        });
        // Older messages and messages without an input card get no drop-down, so only the newest
        // card can still be answered.
        if (isLatest && metaData != null && metaData.getInputCard() != null) {
            wrapContent = false;
            dropdownView.setVisibility(View.VISIBLE);
            valueView.setText(metaData.getInputCard().getPlaceholder());
            options = metaData.getInputCard().getOptions();
            ArrayList<Hashtable> orderedOptions = new ArrayList<>();
            // Each option's "value" is used as its index in the reordered list, so options may
            // arrive in any order, e.g. 2,0,1 or values from 1. Gaps are padded while placing and
            // dropped after. A repeated value replaces the earlier
            // option at that index.
            for (int i = 0; i < options.size(); i++) {
                Hashtable option = options.get(i);
                int currentIndex = ChatUtils.asInt(option.get("value"));
                while (orderedOptions.size() < currentIndex) orderedOptions.add(null);
                if (currentIndex < orderedOptions.size()) {
                    orderedOptions.set(currentIndex, option);
                } else {
                    orderedOptions.add(currentIndex, option);
                }
                // If several options are flagged selected, the last one in arrival order becomes
                // the default, because each match overwrites defaultValue.
                if (option.containsKey("selected") && useDefaultFromFlow) {
                    if (ChatUtils.asBoolean(option.get("selected"))) {
                        defaultValue = ChatUtils.asString(option.get("label"));
                    }
                }
            }
            orderedOptions.removeAll(Collections.singleton(null));
            options = orderedOptions;
            multiSelect = metaData.getInputCard().isMultiple();
            maxSelection = metaData.getInputCard().getMaxSelection();
            minSelection = metaData.getInputCard().getMinSelection();
            doneButtonText = metaData.getInputCard().getSelectLabel();
            // Captures the default as it was at bind time, so each opening of the dialog
            // preselects it, even after defaultValue itself was cleared by a deselect.
            final String selected = defaultValue;
            dropdownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Drops any picks left from an earlier, unfinished opening.
                    selectedValues.clear();
                    // The view's context must be an AppCompatActivity, since both the builder and
                    // the inflater are taken from that cast.
                    AlertDialog.Builder builder = new AlertDialog.Builder((AppCompatActivity) view.getContext());
                    LayoutInflater inflater = ((AppCompatActivity) view.getContext()).getLayoutInflater();
                    View dialogView = inflater.inflate(LayoutRes.dropdownDialog, null);
                    builder.setView(dialogView);
                    RelativeLayout dropDownContainer = dialogView.findViewById(ViewIds.dropdownDialogContainer);
                    dropDownContainer.getBackground().setColorFilter(ColorUtils.getColor(dropDownContainer.getContext(), AttrIds.dialogBackgroundColor), PorterDuff.Mode.SRC_ATOP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dropDownContainer.setClipToOutline(true);
                    }
                    View emptyListView = dialogView.findViewById(ViewIds.dropdownEmptySelection);
                    FlowLayout selectionFlow = dialogView.findViewById(ViewIds.dropdownSelectionFlow);
                    TextView doneBtn = dialogView.findViewById(ViewIds.dropdownDoneButton);
                    // The card's select label replaces the layout's Done text only when it is
                    // non-empty.
                    if (doneButtonText != null && doneButtonText.length() > 0) {
                        doneBtn.setText(doneButtonText);
                    }
                    doneBtn.setTypeface(AppUtils.getMediumTypeface());
                    // Done starts in the muted tertiary color. The chip callback switches it to
                    // the enabled color once something is selected, but the click handler below
                    // acts on the list and not on this color.
                    doneBtn.setTextColor(ColorUtils.getColor(doneBtn.getContext(), android.R.attr.textColorTertiary));
                    TextView cancelBtn = dialogView.findViewById(ViewIds.dropdownCancelButton);
                    cancelBtn.setTypeface(AppUtils.getMediumTypeface());
                    cancelBtn.setTextColor(ColorUtils.getColor(cancelBtn.getContext(), android.R.attr.textColorTertiary));
                    EditText searchBox = dialogView.findViewById(ViewIds.dropdownSearchBox);
                    searchBox.setTypeface(AppUtils.getRegularTypeface());
                    RelativeLayout searchContainer = dialogView.findViewById(ViewIds.dropdownSearchContainer);
                    searchContainer.getBackground().setColorFilter(ColorUtils.getColor(searchContainer.getContext(), AttrIds.dialogBackgroundColor), PorterDuff.Mode.SRC_ATOP);
                    TextView emptyTextView = dialogView.findViewById(ViewIds.dropdownNoResults);
                    emptyTextView.setVisibility(View.GONE);
                    RecyclerView listView = dialogView.findViewById(ViewIds.dropdownOptionList);
                    final AlertDialog dialog = builder.create();
                    if (dialog.getWindow() != null) {
                        // A transparent window background lets the rounded, clipped container show
                        // its own shape.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    // The preselected default goes straight into selectedValues, so its row binds
                    // as checked. That bind then fires the callback that draws the first chips.
                    if (selected != null && selected.length() > 0) {
                        if (!selectedValues.contains(selected)) {
                            selectedValues.add(selected);
                        }
                    }
                    // Each adapter call passes selectedValues itself as selections, so adding the
                    // default here also changes the list that Done submits.
                    optionAdapter = new OptionAdapter(options, new SelectionCallback() {
                        @Override
                        public void onSelectionChanged(ArrayList<String> selections, SelectionCallback listener) {
                            String defValue = defaultValue;

                            // Chips are rebuilt from scratch on every call: the flow is cleared,
                            // the empty placeholder is shown and Done is muted, and each loop pass
                            // below undoes that for every selection.
                            selectionFlow.removeAllViews();
                            emptyListView.setVisibility(View.VISIBLE);
                            selectionFlow.setVisibility(View.GONE);
                            doneBtn.setTextColor(ColorUtils.getColor(doneBtn.getContext(), android.R.attr.textColorTertiary));

                            // When the default is missing from the selections, it is appended and
                            // the callback calls itself once more. That second call finds the
                            // default present, so it skips this branch, clears the flow and draws
                            // chips for every selection in the loop.
                            if (defValue != null && defValue.length() > 0) {
                                if (!selections.contains(defValue)) {
                                    selections.add(defValue);
                                    doneBtn.setTextColor(ColorUtils.getColor(doneBtn.getContext(), AttrIds.doneEnabledTextColor));
                                    View optionView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.selectedOption, null);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LinearLayout childContainer = optionView.findViewById(ViewIds.selectedOptionContainer);
                                    childContainer.setLayoutParams(params);
                                    childContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(childContainer.getContext(), AttrIds.dialogBackgroundColor), AppUtils.dpToPx(20), AppUtils.dpToPx(1.5f), ColorUtils.getColor(childContainer.getContext(), AttrIds.selectedOptionStrokeColor)));
                                    ImageView clearBtn = optionView.findViewById(ViewIds.selectedOptionClear);
                                    clearBtn.setColorFilter(ColorUtils.getColor(clearBtn.getContext(), AttrIds.selectedOptionIconColor));
                                    TextView selectedText = optionView.findViewById(ViewIds.selectedOptionText);
                                    selectedText.setTextColor(ColorUtils.getColor(selectedText.getContext(), android.R.attr.textColorPrimary));
                                    selectedText.setTypeface(AppUtils.getRegularTypeface());
                                    // The default was just appended, so the last element is that
                                    // default label.
                                    selectedText.setText(selections.get(selections.size() - 1));
                                    emptyListView.setVisibility(View.INVISIBLE);
                                    selectionFlow.setVisibility(View.VISIBLE);
                                    selectionFlow.addView(optionView);

                                    clearBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Asks the list to rebind, so the checkboxes follow
                                            // selectedValues after this click changes it.
                                            refreshAdapter();
                                            if (!selections.contains(ChatUtils.asString(selectedText.getText()))) {
                                                selections.add(ChatUtils.asString(selectedText.getText()));
                                            } else {
                                                selections.remove(ChatUtils.asString(selectedText.getText()));
                                            }
                                        }
                                    });
                                    listener.onSelectionChanged(selections, listener);
                                    return;
                                }
                            }
                            // One chip per selected label, in selection order. For example,
                            // ["Red","Blue"] gives two chips, and Done turns to the enabled color
                            // on the first pass.
                            for (int i = 0; i < selections.size(); i++) {
                                doneBtn.setTextColor(ColorUtils.getColor(doneBtn.getContext(), AttrIds.doneEnabledTextColor));
                                View optionView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.selectedOption, null);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LinearLayout childContainer = optionView.findViewById(ViewIds.selectedOptionContainer);
                                childContainer.setLayoutParams(params);
                                childContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(childContainer.getContext(), AttrIds.dialogBackgroundColor), AppUtils.dpToPx(20), AppUtils.dpToPx(1.5f), ColorUtils.getColor(childContainer.getContext(), AttrIds.selectedOptionStrokeColor)));
                                ImageView clearBtn = optionView.findViewById(ViewIds.selectedOptionClear);
                                clearBtn.setColorFilter(ColorUtils.getColor(clearBtn.getContext(), AttrIds.selectedOptionIconColor));
                                TextView selectedText = optionView.findViewById(ViewIds.selectedOptionText);
                                selectedText.setTextColor(ColorUtils.getColor(selectedText.getContext(), android.R.attr.textColorPrimary));
                                selectedText.setTypeface(AppUtils.getRegularTypeface());
                                selectedText.setText(selections.get(i));
                                emptyListView.setVisibility(View.INVISIBLE);
                                selectionFlow.setVisibility(View.VISIBLE);
                                selectionFlow.addView(optionView);

                                // A chip's clear button toggles its label in the shared list,
                                // which in practice removes it, and then reruns the callback so
                                // the chip row and Done color match the new list.
                                clearBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        refreshAdapter();
                                        if (!selections.contains(ChatUtils.asString(selectedText.getText()))) {
                                            selections.add(ChatUtils.asString(selectedText.getText()));
                                        } else {
                                            selections.remove(ChatUtils.asString(selectedText.getText()));
                                            // As in the list, clearing the default's chip stops it being added back.
                                            if (defaultValue != null && defaultValue.equalsIgnoreCase(ChatUtils.asString(selectedText.getText()))) {
                                                defaultValue = null;
                                            }
                                        }
                                        // Without this rerun, the removed chip would stay on
                                        // screen until the next selection change.
                                        listener.onSelectionChanged(selections, listener);
                                    }
                                });
                            }
                        }
                    });
                    listView.setAdapter(optionAdapter);
                    // Filtering swaps the adapter's data, not the RecyclerView's own size, which
                    // the fixed-size flag relies on.
                    listView.setHasFixedSize(true);
                    listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
                    searchBox.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // A query of only spaces counts as empty and shows every option. The
                            // untrimmed text is still what gets matched.
                            if (charSequence.toString().trim().length() > 0) {
                                if (filterOptions(charSequence, options).size() == 0) {
                                    emptyTextView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyTextView.setVisibility(View.GONE);
                                }
                                // Rows from the filtered list keep their checked state, because
                                // the adapter checks membership by label and not by position.
                                optionAdapter.updateOptions(filterOptions(charSequence, options));
                            } else {
                                // Restores the full reordered list once the query is cleared.
                                optionAdapter.updateOptions(options);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                    doneBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Done does nothing while no label is selected, so the dialog stays
                            // open without a message.
                            if (selectedValues.size() > 0) {
                                // With minSelection 3 and two labels picked, the toast shows and
                                // the dialog stays open. A minSelection of 0 or 1 never blocks
                                // here, because this check runs only when at least one label is
                                // picked.
                                if (selectedValues.size() < minSelection) {
                                    Toast.makeText(itemView.getContext(), "Min selection is required", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                dialog.dismiss();
                                // The display values label the reply as a "drop-down" answer and
                                // carry the chosen labels as a JSON list. The shown text joins
                                // them, for example "Red, Blue".
                                Hashtable<String, String> displayValues = new Hashtable<>();
                                displayValues.put("type", "drop-down");
                                displayValues.put("value", JsonParser.toJson(selectedValues));
                                submitListener.onSubmit(TextUtils.join(", ", selectedValues), displayValues);
                                // Clearing after the submit means a reopened dialog starts from
                                // only the bind-time default.
                                selectedValues.clear();
                            }
                        }
                    });
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Discards every unsubmitted pick. The next opening rebuilds from the
                            // bind-time default.
                            selectedValues.clear();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        // Sizes the dialog to the screen less 50dp in each dimension, which is
                        // roughly 25dp of margin on every side when it is centered.
                        dialog.getWindow().setLayout(AppUtils.getScreenWidth() - AppUtils.dpToPx(50), AppUtils.getScreenHeight() - AppUtils.dpToPx(50));
                    }
                }
            });
        } else {
            // Non-latest or card-less messages keep wrapContent as the image check left it.
            dropdownView.setVisibility(View.GONE);
        }

        // Only wrap content when neither the image nor the drop-down is shown
        RelativeLayout.LayoutParams params = wrapContent ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With an image or a live drop-down, the bubble uses the fixed width. With only text, it
        // shrinks to fit.
        container.setLayoutParams(params);
    }

    /**
     * The callback receives itself as the second argument, so nested click listeners inside an
     * implementation can rerun the same chip rebuild.
     */
    interface SelectionCallback {
        void onSelectionChanged(ArrayList<String> selections, SelectionCallback listener);
    }

    /**
     * Lists either the full options or a filtered subset, while selection state lives outside it
     * in selectedValues, multiSelect, maxSelection and defaultValue of the enclosing holder.
     */
    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        /**
         * Replaced by updateOptions whenever the search text changes, and null-checked by
         * getItemCount.
         */
        ArrayList<Hashtable> items;
        SelectionCallback listener;

        OptionAdapter(ArrayList<Hashtable> options, SelectionCallback listener) {
            this.items = options;
            this.listener = listener;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.dropdownOptionItem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            // The position indexes the current list, which may be filtered, so it matches the full
            // options only while no search is active.
            Hashtable item = items.get(position);
            holder.labelView.setText(ChatUtils.asString(item.get("label")));

            // A row is checked when its label is in selectedValues. Binding a checked row also
            // runs the callback, which redraws the chips each time such a row is bound.
            if (!selectedValues.contains(ChatUtils.asString(item.get("label")))) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
                listener.onSelectionChanged(selectedValues, listener);
            }
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row taps and checkbox taps share the same rules. In multi-select mode,
                    // labels are added until maxSelection is reached, and a tap on a selected row
                    // removes it.
                    if (multiSelect) {
                        if (!selectedValues.contains(ChatUtils.asString(item.get("label")))) {
                            // With maxSelection 2 and ["A","B"] already chosen, tapping a third
                            // row only shows the toast and adds nothing.
                            if (maxSelection != 0 && selectedValues.size() == maxSelection) {
                                Toast.makeText(holder.rowLayout.getContext(), StringRes.maxSelectionReached, Toast.LENGTH_SHORT).show();
                            } else {
                                holder.checkBox.setChecked(true);
                                selectedValues.add(ChatUtils.asString(item.get("label")));
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedValues.remove(ChatUtils.asString(item.get("label")));
                            // Deselecting the default by hand stops the chip callback from adding
                            // it back, and the case-insensitive comparison lets a different-case
                            // label still match.
                            if (defaultValue != null) {
                                if (defaultValue.equalsIgnoreCase(ChatUtils.asString(item.get("label")))) {
                                    defaultValue = null;
                                }
                            }

                        }
                    } else {
                        // In single-select mode, a new pick replaces the whole selection, and
                        // tapping the chosen row again leaves nothing selected.
                        if (!selectedValues.contains(ChatUtils.asString(item.get("label")))) {
                            selectedValues.clear();
                            // Another pick replaces the default too, so it is not added back.
                            defaultValue = null;
                            selectedValues.add(ChatUtils.asString(item.get("label")));
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedValues.clear();
                            holder.checkBox.setChecked(false);
                            if (defaultValue != null) {
                                if (defaultValue.equalsIgnoreCase(ChatUtils.asString(item.get("label")))) {
                                    defaultValue = null;
                                }
                            }
                        }
                        // Only single-select needs a full rebind, because replacing the pick must
                        // uncheck the row that was checked before. In multi-select mode, only the
                        // tapped row changes, and it is updated directly.
                        optionAdapter.notifyDataSetChanged();
                    }
                    listener.onSelectionChanged(selectedValues, listener);
                }
            });
            // A CheckBox toggles itself before this listener runs, so the code sets the checked
            // state explicitly on each path to match selectedValues.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (multiSelect) {
                        if (!selectedValues.contains(ChatUtils.asString(item.get("label")))) {
                            if (maxSelection != 0 && selectedValues.size() == maxSelection) {
                                Toast.makeText(holder.rowLayout.getContext(), StringRes.maxSelectionReached, Toast.LENGTH_SHORT).show();
                                // The box has already toggled itself on, so it is turned off again
                                // when the limit blocks the pick.
                                holder.checkBox.setChecked(false);
                            } else {
                                holder.checkBox.setChecked(true);
                                selectedValues.add(ChatUtils.asString(item.get("label")));
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedValues.remove(ChatUtils.asString(item.get("label")));
                            if (defaultValue != null) {
                                if (defaultValue.equalsIgnoreCase(ChatUtils.asString(item.get("label")))) {
                                    defaultValue = null;
                                }
                            }
                        }
                    } else {
                        if (!selectedValues.contains(ChatUtils.asString(item.get("label")))) {
                            selectedValues.clear();
                            // Another pick replaces the default too, so it is not added back.
                            defaultValue = null;
                            selectedValues.add(ChatUtils.asString(item.get("label")));
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedValues.clear();
                            holder.checkBox.setChecked(false);
                            if (defaultValue != null) {
                                if (defaultValue.equalsIgnoreCase(ChatUtils.asString(item.get("label")))) {
                                    defaultValue = null;
                                }
                            }
                        }
                        optionAdapter.notifyDataSetChanged();
                    }
                    listener.onSelectionChanged(selectedValues, listener);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 before any list is set, so a null list shows no rows instead of failing.
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        /**
         * Takes the given list as is and redraws every row. The checked states are then recomputed
         * from selectedValues during binding.
         */
        public void updateOptions(ArrayList<Hashtable> options) {
            this.items = options;
            notifyDataSetChanged();
        }

        /**
         * Looks up the row, checkbox and label views once per created row, and applies the label's
         * typeface and color here, since recycled rows keep them.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rowLayout;
            AppCompatCheckBox checkBox;
            TextView labelView;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(ViewIds.optionRow);
                checkBox = itemView.findViewById(ViewIds.optionCheckBox);
                labelView = itemView.findViewById(ViewIds.optionLabel);
                labelView.setTypeface(AppUtils.getRegularTypeface());
                labelView.setTextColor(ColorUtils.getColor(labelView.getContext(), AttrIds.optionTextColor));
            }
        }
    }


}
