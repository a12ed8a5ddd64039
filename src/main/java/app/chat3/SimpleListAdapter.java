/*
 * Shows a list of Article items as option rows, each bound by an OptionViewHolder that carries the
 * click listener. The setters replace the whole list and rebind it, optionally marking the first
 * row as highlighted or badged.
 */
package app.chat3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import listeners.OptionClickListener;
import app.chat.LayoutRes;
import app.model.Article;
import chat.ui.OptionViewHolder;

import java.util.ArrayList;

public class SimpleListAdapter extends RecyclerView.Adapter<OptionViewHolder> {
    private OptionClickListener listener;

    private ArrayList<Article> items;

    /**
     * Both flags affect only position 0 and persist across later list replacements until a setter
     * changes them.
     */
    private boolean firstItemHighlighted = false;
    private boolean firstItemBadged = false;

    public SimpleListAdapter(ArrayList<Article> items, OptionClickListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        holder.bind(
                items.get(position),
                this.firstItemHighlighted && position == 0,
                this.firstItemBadged && position == 0
        );
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_option, parent, false);
        return new OptionViewHolder(view, this.listener);
    }

    public void setItems(ArrayList<Article> items) {
        this.items = items;
        // Clears only the highlight; a badge flag set earlier by setItemsWithBadge stays on.
        firstItemHighlighted = false;
        notifyDataSetChanged();
    }

    public void setItemsWithHighlight(ArrayList<Article> items) {
        this.items = items;
        firstItemHighlighted = true;
        notifyDataSetChanged();
    }

    public void setItemsWithBadge(ArrayList<Article> items) {
        this.items = items;
        // Leaves the highlight flag as it was, so the first row can end up both highlighted and
        // badged.
        firstItemBadged = true;
        notifyDataSetChanged();
    }
}
