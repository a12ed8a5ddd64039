package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.chat.LayoutIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ChatPagerAdapter;
import app.chat4.ArticleCategoriesFragment;
import app.chat4.ArticleSearchFragment;

/**
 * The home screen: the conversations in the chat and history tabs, and the articles in
 * fragment_container (categories, then a category's articles or search results on the back stack).
 */
public class SalesIQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_home);

        ChatPagerAdapter pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(), true, true);
        ViewPager viewPager = findViewById(ViewIds.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(ViewIds.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        if (pagerAdapter.getHasChatTab()) {
            tabLayout.getTabAt(0).setText(StringRes.chats_tab);
        }
        if (pagerAdapter.getHasHistoryTab()) {
            tabLayout.getTabAt(pagerAdapter.getCount() - 1).setText(StringRes.history_tab);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(ViewIds.fragment_container, new ArticleCategoriesFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(LayoutIds.searchMenu, menu);
        MenuItem item = menu.findItem(ViewIds.actionSearch);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    /** Shows the articles matching {@code query} in fragment_container. */
    public void search(String query) {
        Bundle args = new Bundle();
        args.putString("search_query", query);
        ArticleSearchFragment fragment = new ArticleSearchFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragment_container, fragment, ArticleSearchFragment.class.getName())
                .addToBackStack(ArticleSearchFragment.class.getName()).commit();
    }

    /**
     * True while an article screen was pushed over the categories, so that screen's title goes
     * on the action bar.
     */
    public boolean hasPushedScreen() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /** Puts the home screen's own title back on the action bar. */
    public void restoreHomeTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringRes.app_name);
        }
    }
}
