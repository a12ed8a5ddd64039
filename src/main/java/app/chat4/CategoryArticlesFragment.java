/*
 * Shows the articles of one category, named by the "category_id" argument, switching between the
 * list, an empty layout with an optional chat button, and a progress bar. onCreateView binds and
 * styles the views. onActivityCreated reads the id and title, may start an ArticlesFetchTask for
 * that category, builds the adapter and calls updateViewState. onResume reloads the items and
 * registers a "receivearticles" receiver that reruns updateViewState; onPause removes that
 * receiver. Selecting an article opens ArticlesActivity with its id, and the chat button opens
 * ChatActivity or shows an offline toast.
 */
package app.chat4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.AttrIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ArticlesAdapter;
import app.dialcode.ArticlesFetchTask;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.Article;
import app.model.ChatSession;
import listeners.ArticleSelectListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.AppUtils;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;

/**
 * Displays articles belonging to a specific category.
 */
public class CategoryArticlesFragment extends ArticlesBaseFragment {

    private RelativeLayout chatContainer;
    private ImageView icon;
    private TextView chatText;
    private ProgressBar progressBar;
    private ArticlesAdapter articlesAdapter;
    private RecyclerView articlesList;
    private LinearLayout emptyLayout;
    private String title;
    /**
     * Read from the "category_id" argument. Without arguments it stays null and is passed on as
     * null to getArticles, isCategoryLoaded and the fetch task.
     */
    private String categoryId;

    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Only messages equal to "articles", ignoring case, refresh the screen; any other
            // message is ignored.
            if (message.equalsIgnoreCase("articles")) {
                updateViewState();
                try {
                    // An exception here, including one when getActivity() returns null, is logged, not
                    // thrown.
                    getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    Log.e("Mobilisten", e.getMessage(), e);
                }
            }
        }

    };

    private void updateViewState() {
        // The adapter is assigned only in onActivityCreated, so earlier calls leave the views untouched.
        if(articlesAdapter == null){
            return;
        }
        ArrayList<Article> articles = ChatUtils.getArticles(categoryId);
        // A non-empty list shows the articles. Otherwise the per-category loaded flag chooses the
        // empty layout when true and the progress bar when false; for example, zero articles for a
        // category not yet loaded shows only the spinner.
        if (articles != null && articles.size() > 0) {
            articlesList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            articlesAdapter.setItems(articles);
        } else {
            if(CameraState.isCategoryLoaded(categoryId)) {
                articlesList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The chat button needs all four checks to pass. Its text reads "resume" when a
                // current session exists and "start" otherwise.
                if (ChatUtils.isLiveChatEnabled() && !ChatUtils.isChatEnded() && ChatUtils.isVisitorInfoSet() && ChatUtils.isSessionActive()) {
                    chatContainer.setVisibility(View.VISIBLE);
                    chatText.setText(ChatUtils.getCurrentChatSession() != null ? StringRes.resume_chat_text : StringRes.start_chat_text);
                } else {
                    chatContainer.setVisibility(View.GONE);
                }
            }else{
                articlesList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false leaves the back press to the caller.
        return false;
    }

    public boolean hasArticles(){
        // False before onActivityCreated, while the adapter is null, and also while the adapter
        // holds no items.
        return articlesAdapter != null && articlesAdapter.getItemCount() > 0;
    }

    public String getTitle(){
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            categoryId = b.getString("category_id");
            title = b.getString("title");
        }

        // A fetch for this category starts only when the category is not loaded and a refresh is
        // needed.
        if(!CameraState.isCategoryLoaded(categoryId) && ChatUtils.isArticlesRefreshNeeded()) {
            new ArticlesFetchTask(categoryId, 99).start();
        }

        // The adapter starts with null items and is filled by updateViewState and onResume.
        articlesAdapter = new ArticlesAdapter(null, new ArticleSelectListener() {
            @Override
            public void onArticleSelected(Article article) {
                Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                intent.putExtra("article_id", article.getId());
                startActivity(intent);
            }
        });
        articlesList.setAdapter(articlesAdapter);
        articlesList.setHasFixedSize(true);
        // Nested scrolling is left at its default here, unlike the lists on the categories screen.
        articlesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Runs after the adapter exists, so the null guard in updateViewState passes.
        updateViewState();

        chatContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatSession chatSession = ChatUtils.getCurrentChatSession();
                boolean validSession = ChatUtils.isValidSession(chatSession);
                // The chat opens with a valid session or an available network; otherwise the
                // offline toast is shown.
                if (validSession || AppUtils.isNetworkAvailable()) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // Falls back to "temp_chid" when there is no session or the session has no
                    // chat id.
                    intent.putExtra("chid", chatSession != null && chatSession.getChatId() != null ? chatSession.getChatId() : "temp_chid");
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), StringRes.offline_text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field used by onActivityCreated and updateViewState is bound here.
        View view = inflater.inflate(LayoutRes.fragment_category_articles, container, false);
        articlesList = view.findViewById(ViewIds.recycler_view);
        emptyLayout = view.findViewById(ViewIds.empty_layout);

        chatContainer = view.findViewById(ViewIds.chat_button);
        // The background is built from the chat_button_color theme attribute and 4dp converted to
        // pixels.
        chatContainer.setBackground(ColorUtils.createBackground(
                0,
                ColorUtils.getColor(chatContainer.getContext(), AttrIds.chat_button_color),
                AppUtils.dpToPx(4.0F),
                0,
                0
        ));

        icon = view.findViewById(ViewIds.chat_icon);
        icon.setColorFilter(ColorUtils.getColor(icon.getContext(), AttrIds.chat_icon_color));
        chatText = view.findViewById(ViewIds.chat_text);
        chatText.setTypeface(AppUtils.getRegularTypeface());

        progressBar = view.findViewById(ViewIds.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getTintColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver registered in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are reloaded on every onResume, before the receiver is registered, so changes made
        // meanwhile appear. Visibility is not recomputed here.
        articlesAdapter.setItems(ChatUtils.getArticles(categoryId));

        // When a screen has been pushed, the category title goes on the action bar; otherwise the
        // host restores its home title.
        if (((SalesIQActivity) getActivity()).hasPushedScreen()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } else {
            ((SalesIQActivity) getActivity()).restoreHomeTitle();
        }
        // Rebuilds the options menu each time the fragment resumes.
        getActivity().invalidateOptionsMenu();
        // Registration pairs with the removal in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
    }
}
