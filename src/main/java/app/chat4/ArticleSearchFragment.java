/*
 * Shows the search results for one query. onCreateView reads the query, leaves only the progress
 * bar visible, registers the local receiver and then starts the search thread. The receiver reacts
 * only to a matching broadcast. It reads the matches back through ChatUtils.searchArticles instead
 * of from the intent, then swaps the progress bar for the list or the empty layout. Tapping an
 * article opens ArticlesActivity with the article's id.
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
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.LayoutRes;
import app.chat.ViewIds;
import app.chat3.SimpleListAdapter;
import app.dialcode.ArticleSearchThread;
import app.dialcode.ChatUtils;
import app.model.Article;
import listeners.OptionClickListener;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import java.util.ArrayList;

/**
 * Articles matching the "search_query" argument: ArticleSearchThread stores what the server finds
 * and broadcasts "search_articles"; the stored matches are then listed, or the empty layout shown.
 */
public class ArticleSearchFragment extends ArticlesBaseFragment {

    private String query;
    private SimpleListAdapter adapter;
    private RecyclerView list;
    private View emptyLayout;
    private ProgressBar progressBar;

    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for a different query, such as one left from an earlier search, are
            // ignored so they cannot overwrite these results.
            if ("search_articles".equals(intent.getStringExtra("message")) && query.equals(intent.getStringExtra("search_query"))) {
                ArrayList<Article> articles = ChatUtils.searchArticles(query);
                progressBar.setVisibility(View.GONE);
                list.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
                emptyLayout.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.setItemsWithHighlight(articles);
            }
        }
    };

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        query = requireArguments().getString("search_query");
        View view = inflater.inflate(LayoutRes.fragment_category_articles, container, false);
        list = view.findViewById(ViewIds.recycler_view);
        emptyLayout = view.findViewById(ViewIds.empty_layout);
        view.findViewById(ViewIds.chat_button).setVisibility(View.GONE);
        progressBar = view.findViewById(ViewIds.progress_bar);
        // Both result views start hidden, so only the progress bar shows until the first matching
        // broadcast.
        list.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no items; setItemsWithHighlight fills it when results arrive.
        adapter = new SimpleListAdapter(null, new OptionClickListener() {
            @Override
            public void onOptionClick(Article article) {
                Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                intent.putExtra("article_id", article.getId());
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);
        // The receiver is registered before the search thread starts, so a result broadcast sent
        // right away is not missed. It listens on the "receivearticles" action and filters on the
        // extras checked above.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(searchReceiver, new IntentFilter("receivearticles"));
        new ArticleSearchThread(query).start();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(query);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onCreateView, so no broadcast reaches views that
        // have been destroyed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(searchReceiver);
    }
}
