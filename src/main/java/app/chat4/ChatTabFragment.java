/*
 * Lists the stored conversations for a tab and reopens one on tap. refresh decides for each chat
 * from ChatUtils.getChats whether its status counts as ended, and keeps those that match
 * showsEnded, so a subclass flips the tab with one override. The list is rebuilt on every resume
 * and on each "receivelivechat" local broadcast. The receiver is only registered between onResume
 * and onPause.
 */
package app.chat4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.LayoutRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.model.ChatSession;
import app.view.ChatListAdapter;

import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.util.ArrayList;

/**
 * The chat tab: the visitor's conversations that have not ended (statuses 3 and 4 are ended). A
 * tap reopens the conversation in ChatActivity.
 */
public class ChatTabFragment extends Fragment {

    private ChatListAdapter adapter;
    private TextView emptyText;

    private BroadcastReceiver chatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /** History lists the ended conversations instead. */
    protected boolean showsEnded() {
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_chat_list, container, false);
        emptyText = view.findViewById(ViewIds.empty_text);
        RecyclerView list = view.findViewById(ViewIds.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts without items; refresh fills it when the fragment resumes.
        adapter = new ChatListAdapter(null, new ChatListAdapter.OnChatClickListener() {
            @Override
            public void onChatClick(ChatSession chat) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("chid", chat.getChatId());
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);
        return view;
    }

    private void refresh() {
        ArrayList<ChatSession> chats = new ArrayList<>();
        for (ChatSession chat : ChatUtils.getChats()) {
            boolean ended = chat.getStatus() == 3 || chat.getStatus() == 4;
            // Example: a chat with status 3 is ended, which does not equal false, so this tab
            // leaves it out and the history tab, which returns true, lists it.
            if (ended == showsEnded()) {
                chats.add(chat);
            }
        }
        adapter.setItems(chats);
        emptyText.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh runs before the receiver is registered so the list is current at once, since
        // broadcasts sent while paused were not received.
        refresh();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(chatsReceiver, new IntentFilter("receivelivechat"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(chatsReceiver);
    }
}
