/*
 * Adapts a list of Category items to RecyclerView rows. Each row is inflated from item_category
 * and bound through a CountHolder. All holders share the ItemClickListener passed in. setItems
 * replaces the list and redraws every row.
 */
package app.chat3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.LayoutRes;
import app.listeners.ItemClickListener;
import app.model.Category;
import chat.ui.CountHolder;

import java.util.ArrayList;

/**
 * Lists article categories, one CountHolder row each.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CountHolder> {
    private ItemClickListener listener;

    private ArrayList<Category> items;

    public CategoriesAdapter(ArrayList<Category> items, ItemClickListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding is never asked for before items are set.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull CountHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public CountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters; RecyclerView attaches the view, so
        // attachToRoot stays false.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_category, parent, false);
        return new CountHolder(view, this.listener);
    }

    public void setItems(ArrayList<Category> items) {
        this.items = items;
        // The whole list is rebound because the new list's size and order are unknown.
        notifyDataSetChanged();
    }
}
