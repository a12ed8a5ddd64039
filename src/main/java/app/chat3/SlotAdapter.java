/*
 * Flattens labeled groups into one RecyclerView sequence of label rows and slot rows, and lets the
 * visitor mark one slot. The constructor builds the rows index once from the groups. View types,
 * binding and getSelectedSlot all read a row's {group, slot} pair from that index. selectedRow
 * holds the flat position of the marked slot; a tap moves it and rebinds the old and new rows.
 */
package app.chat3;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import app.model.LabeledList;

import java.util.ArrayList;

/**
 * Lists slot groups (a label, then its slots); one slot can be selected at a time.
 */
public class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.SlotViewHolder> {

    private static final int HEADER = 0, SLOT = 1;

    private final ArrayList<LabeledList> groups;
    /** One entry per row: {group index, slot index}, slot index -1 for the group label. */
    private final ArrayList<int[]> rows = new ArrayList<>();
    /**
     * -1 means no slot is chosen. Otherwise it is a position in rows whose slot index is at least
     * 0, because only slot rows get a click listener.
     */
    private int selectedRow = -1;

    public SlotAdapter(ArrayList<LabeledList> groups) {
        this.groups = groups;
        // Example: group A with 2 slots and group B with none give rows {0,-1}, {0,0}, {0,1},
        // {1,-1}. A group whose item list is null still gets its label row.
        for (int g = 0; g < groups.size(); g++) {
            rows.add(new int[]{g, -1});
            ArrayList items = groups.get(g).getItems();
            for (int s = 0; items != null && s < items.size(); s++) {
                rows.add(new int[]{g, s});
            }
        }
    }

    /**
     * "" when nothing is selected, otherwise "<group label> <slot>".
     */
    public String getSelectedSlot() {
        if (selectedRow < 0) return "";
        int[] row = rows.get(selectedRow);
        LabeledList group = groups.get(row[0]);
        return group.getLabel() + " " + group.getItems().get(row[1]);
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position)[1] < 0 ? HEADER : SLOT;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public SlotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = AppUtils.dpToPx(16);
        // Padding and text size are fixed here by view type, so a holder is only reused for rows
        // of the same kind.
        view.setPadding(pad, AppUtils.dpToPx(viewType == HEADER ? 16 : 12), pad, AppUtils.dpToPx(viewType == HEADER ? 8 : 12));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewType == HEADER ? 13 : 16);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(AppUtils.getRegularTypeface());
        return new SlotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SlotViewHolder holder, int position) {
        int[] row = rows.get(position);
        LabeledList group = groups.get(row[0]);
        TextView view = (TextView) holder.itemView;
        if (row[1] < 0) {
            view.setText(group.getLabel());
            view.setAlpha(0.6f);
            view.setOnClickListener(null);
            view.setBackgroundColor(0);
            return;
        }
        view.setText(String.valueOf(group.getItems().get(row[1])));
        view.setAlpha(1f);
        view.setSelected(position == selectedRow);
        view.setBackgroundColor(position == selectedRow ? 0x3300897B : 0);
        view.setOnClickListener(v -> {
            // Both the previous and the new row are rebound so the highlight moves. The previous
            // one is skipped when nothing was selected yet.
            int old = selectedRow;
            selectedRow = holder.getAdapterPosition();
            if (old >= 0) notifyItemChanged(old);
            notifyItemChanged(selectedRow);
        });
    }

    static class SlotViewHolder extends RecyclerView.ViewHolder {
        SlotViewHolder(TextView itemView) {
            super(itemView);
        }
    }
}
