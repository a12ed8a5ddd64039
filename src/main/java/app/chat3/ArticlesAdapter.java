/*
 * Adapts a list of Article items to RecyclerView rows. Each row is inflated from item_article and
 * bound through a CategoryHolder. All holders share the one ArticleSelectListener given at
 * construction. setItems swaps the whole list and redraws every row.
 */
package app.chat3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.LayoutRes;
import listeners.ArticleSelectListener;
import app.model.Article;
import chat.ui.CategoryHolder;

import java.util.ArrayList;

/**
 * Lists the articles of one category, one CategoryHolder row each.
 */
public class ArticlesAdapter extends RecyclerView.Adapter<CategoryHolder> {
    private ArticleSelectListener listener;

    private ArrayList<Article> items;

    public ArticlesAdapter(ArrayList<Article> items, ArticleSelectListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows, so the adapter can be built before the data arrives.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; true would add it
        // twice.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_article, parent, false);
        return new CategoryHolder(view, this.listener);
    }

    public void setItems(ArrayList<Article> items) {
        this.items = items;
        // A full refresh is needed since the new list may differ in size and order; no per-item
        // diff is made.
        notifyDataSetChanged();
    }
}
