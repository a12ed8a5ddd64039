/*
 * Binds a list of chat sessions to recycler rows, each row a ChatHolder built from
 * LayoutRes.item_chat and given the shared click listener.
 */
package app.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.LayoutRes;
import app.model.ChatSession;
import chat.ui.ChatHolder;

import java.util.ArrayList;

/**
 * Lists conversations, one ChatHolder row each; a tap reports the row's chat.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatHolder> {

    public interface OnChatClickListener {
        void onChatClick(ChatSession chat);
    }

    private OnChatClickListener listener;

    private ArrayList<ChatSession> items;

    public ChatListAdapter(ArrayList<ChatSession> items, OnChatClickListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
        // position lies within the current list because getItemCount reads the same field.
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_chat, parent, false);
        // Every holder gets the same listener that was passed to the constructor.
        return new ChatHolder(view, this.listener);
    }

    /**
     * Keeps the caller's list object and redraws every row; later edits to that list show only
     * after another notify call.
     */
    public void setItems(ArrayList<ChatSession> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
