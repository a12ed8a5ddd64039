/*
 * Shows a screen of article categories above a list of articles read with a null category id,
 * switching between the content, an empty layout with an optional chat button, and a progress bar.
 * onCreateView binds and styles the views. onActivityCreated then reads the title argument, may
 * start a ChatsFetchTask, builds both adapters and calls updateViewState. Between onResume and
 * onPause, a local receiver for "receivearticles" reruns updateViewState and refreshes the options
 * menu. Tapping a category pushes a CategoryArticlesFragment onto the back stack, tapping an
 * article opens ArticlesActivity, and the chat button opens ChatActivity or shows an offline
 * toast.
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
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.AttrIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.CategoriesAdapter;
import app.chat3.SimpleListAdapter;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.ChatsFetchTask;
import app.model.Category;
import app.model.ChatSession;
import app.model.Article;
import app.listeners.ItemClickListener;
import listeners.OptionClickListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.AppUtils;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;

public class ArticleCategoriesFragment extends ArticlesBaseFragment {

    /**
     * Stays null until onActivityCreated, and updateViewState and hasCategories both treat null as
     * "not ready yet".
     */
    private CategoriesAdapter categoriesAdapter;
    private RecyclerView categoriesList;
    private LinearLayout emptyLayout;
    /**
     * Taken from the "title" argument and null when there are no arguments; onResume puts it on
     * the action bar.
     */
    private String title;

    private RelativeLayout chatContainer;
    private ImageView icon;
    private TextView chatText;
    private ProgressBar progressBar;
    private NestedScrollView contentScrollView;
    private RecyclerView articlesList;
    /**
     * Created only when getArticles(null) returns at least one article, so it stays null when the
     * article list is hidden.
     */
    private SimpleListAdapter articlesAdapter;

    /**
     * Acts only on broadcasts whose "message" extra equals "articles", ignoring case. It is
     * registered in onResume and unregistered in onPause, so it runs only between those two calls.
     */
    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equalsIgnoreCase("articles")) {
                updateViewState();
                try {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    Log.e("Mobilisten", e.getMessage(), e);
                }
            }
        }

    };


    private void updateViewState() {
        // The adapter is assigned only in onActivityCreated, so a call before that leaves the views untouched.
        if(categoriesAdapter == null){
            return;
        }
        ArrayList<Category> categories = ChatUtils.getCategories();
        // Picks one of three states. Non-empty categories show the scroll view. Null or empty
        // categories show the empty layout once CameraState.isLoaded() is true, and the progress
        // bar before that; for example, null categories with isLoaded() false show only the
        // spinner.
        if(categories != null && categories.size() > 0){
            contentScrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            categoriesAdapter.setItems(categories);
        }else{
            if(CameraState.isLoaded()) {
                contentScrollView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The chat button needs all four checks to pass. Its text reads "resume" when a
                // current chat session exists and "start" otherwise.
                if (ChatUtils.isLiveChatEnabled() && !ChatUtils.isChatEnded() && ChatUtils.isVisitorInfoSet() && ChatUtils.isSessionActive()) {
                    chatContainer.setVisibility(View.VISIBLE);
                    chatText.setText(ChatUtils.getCurrentChatSession() != null ? StringRes.resume_chat_text : StringRes.start_chat_text);
                } else {
                    chatContainer.setVisibility(View.GONE);
                }
            }else{
                contentScrollView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false reports that this screen did not handle back, so the press is left to
        // the caller.
        return false;
    }

    public boolean hasCategories(){
        // False both before onActivityCreated, while the adapter is null, and while the adapter
        // holds no items.
        return categoriesAdapter != null && categoriesAdapter.getItemCount() > 0;
    }

    public String getTitle(){
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fetch starts only while data is not yet loaded and a refresh is needed. Until
        // updateViewState runs again, for example from the receiver, the empty or loading state
        // stays as computed below.
        if(!CameraState.isLoaded() && ChatUtils.isArticlesRefreshNeeded()){
            new ChatsFetchTask().start();
        }

        Bundle b = getArguments();
        if (b != null) {
            title = b.getString("title");
        }

        // The adapter starts with null items; updateViewState fills it through setItems.
        categoriesAdapter = new CategoriesAdapter(null, new ItemClickListener() {
            @Override
            public void onItemClick(Category category) {
                Bundle b = new Bundle();
                b.putString("category_id", category.getCategoryId());
                b.putString("title", category.getCategoryName());
                Fragment newFragment = new CategoryArticlesFragment();
                newFragment.setArguments(b);
                // Uses the class name as both the fragment tag and the back stack entry name, so
                // popping the back stack returns to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragment_container, newFragment, CategoryArticlesFragment.class.getName()).addToBackStack(CategoryArticlesFragment.class.getName()).commit();
            }
        });
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setHasFixedSize(true);
        // Nested scrolling is turned off so the list does not scroll on its own inside its
        // scrolling parent.
        categoriesList.setNestedScrollingEnabled(false);
        categoriesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Runs after the adapter is assigned, so the null guard in updateViewState lets it
        // through.
        updateViewState();

        ArrayList<Article> articles = ChatUtils.getArticles(null);
        // The article list's visibility is decided only here; updateViewState and the receiver
        // never revisit it.
        if (articles.size() > 0) {
            articlesList.setVisibility(View.VISIBLE);
            articlesAdapter = new SimpleListAdapter(null, new OptionClickListener() {
                @Override
                public void onOptionClick(Article article) {
                    // The article id is both stored through setArticleId and passed as the
                    // "article_id" extra.
                    ChatUtils.setArticleId(article.getId());
                    Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                    intent.putExtra("article_id", article.getId());
                    startActivity(intent);
                }
            });
            articlesList.setAdapter(articlesAdapter);
            articlesList.setHasFixedSize(true);
            articlesList.setNestedScrollingEnabled(false);
            articlesList.setLayoutManager(new LinearLayoutManager(getActivity()));
            articlesAdapter.setItemsWithBadge(articles);
        } else {
            articlesList.setVisibility(View.GONE);
        }

        chatContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatSession chatSession = ChatUtils.getCurrentChatSession();
                boolean validSession = ChatUtils.isValidSession(chatSession);
                // The chat opens when the current session is valid or the network is available;
                // only when both fail is the offline toast shown.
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
        View view = inflater.inflate(LayoutRes.fragment_article_categories, container, false);

        contentScrollView = view.findViewById(ViewIds.scroll_view);
        categoriesList = view.findViewById(ViewIds.recycler_view);
        articlesList = view.findViewById(ViewIds.articles_list);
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
        // SRC_ATOP tints the spinner's own pixels with the tint color and leaves transparent areas
        // clear.
        progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getTintColor(getContext()), PorterDuff.Mode.SRC_ATOP);

        return view;
    }

    @Override
    public void onPause() {
        // The receiver is removed only when getActivity() returns non-null.
        super.onPause();
        if(getActivity() != null) {
            // Pairs with the registration in onResume, so no broadcast reaches the views while the
            // fragment is paused.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depending on hasPushedScreen(), either this fragment's title goes to the support action bar, when
        // there is one, or restoreHomeTitle() is called.
        if (getActivity() != null && ((SalesIQActivity) getActivity()).hasPushedScreen()) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } else if (getActivity() != null) {
            ((SalesIQActivity) getActivity()).restoreHomeTitle();
        }
        if (getActivity() != null) {
            // Rebuilds the options menu so it matches this screen each time the fragment returns
            // to the foreground.
            getActivity().invalidateOptionsMenu();
            // Registration pairs with the removal in onPause.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
        }
    }
}
