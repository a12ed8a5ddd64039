/*
 * Shows OptionItem rows in a RecyclerView, each row a 56dp-high LinearLayout with a 24dp icon and
 * a text, all built in code. Items are only appended, through addItem, which reports the insert so
 * the new row appears without a full refresh. A tap on a row goes to the single registered
 * listener as a position, and the caller reads the chosen item back with getItem.
 */
package app.chat3;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import app.model.OptionItem;

import java.util.ArrayList;

/**
 * Rows of icon and text for an options menu; a tap reports the row's position.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionHolder> {

    public interface OnOptionClickListener {
        void onOptionClick(int position);
    }

    private final ArrayList<OptionItem> items = new ArrayList<>();
    private OnOptionClickListener listener;

    public void addItem(OptionItem item) {
        items.add(item);
        // The new item is always last, so its index is size - 1; for example, adding to 3 items
        // inserts at position 3.
        notifyItemInserted(items.size() - 1);
    }

    public OptionItem getItem(int position) {
        return items.get(position);
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public OptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(56)));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20), 0);
        ImageView icon = new ImageView(parent.getContext());
        row.addView(icon, new LinearLayout.LayoutParams(AppUtils.dpToPx(24), AppUtils.dpToPx(24)));
        TextView text = new TextView(parent.getContext());
        text.setTextSize(16);
        text.setTypeface(AppUtils.getRegularTypeface());
        text.setPadding(AppUtils.dpToPx(20), 0, 0, 0);
        row.addView(text);
        return new OptionHolder(row, icon, text);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionHolder holder, int position) {
        OptionItem item = items.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.text.setText(item.getText());
        // The listener field is read when the tap happens, so a listener set after binding still
        // gets the click. The position is taken from the holder at that moment, not from the bind
        // call, so it stays correct after earlier rows are inserted.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onOptionClick(holder.getAdapterPosition());
        });
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;

        OptionHolder(LinearLayout row, ImageView icon, TextView text) {
            super(row);
            this.icon = icon;
            this.text = text;
        }
    }
}
