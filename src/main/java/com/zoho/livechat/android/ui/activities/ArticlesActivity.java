/*
 * Displays one stored article and keeps the screen in step with background fetches and votes.
 * onCreate wires the like and dislike buttons, registers a local broadcast receiver and a
 * preference listener, and renders whatever is already stored. It then starts the stylesheet fetch
 * and, on its own thread, the view count followed by the article fetch. Each later broadcast for
 * this article, or change to the stored stylesheet, re-runs showArticle, which reads the article
 * fresh from the store. onDestroy undoes both registrations.
 */
package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.common.AppUtils;
import app.dialcode.ArticleCssFetcher;
import app.dialcode.ArticleInfoFetcher;
import app.dialcode.ArticleVoteThread;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.Article;
import config.ServerConfig;

import java.util.Locale;

/**
 * Shows the article given by the "article_id" extra with the stored article stylesheet, counts a
 * view of it, and lets the visitor like or dislike it.
 */
public class ArticlesActivity extends AppCompatActivity {

    private String articleId;
    private TextView titleView;
    private TextView statsView;
    private WebView contentView;

    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // The two broadcasts carry the id under different extra keys, "article_id" for a fetch
            // and "articleId" for a vote.
            if (("articles".equals(message) && articleId.equals(intent.getStringExtra("article_id")))
                    || ("articles_vote".equals(message) && articleId.equals(intent.getStringExtra("articleId")))) {
                showArticle();
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener cssListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if ("article_css".equals(key)) {
                showArticle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_article);
        articleId = getIntent().getStringExtra("article_id");
        titleView = findViewById(ViewIds.article_title);
        statsView = findViewById(ViewIds.article_stats);
        contentView = findViewById(ViewIds.article_content);
        findViewById(ViewIds.article_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote("liked");
            }
        });
        findViewById(ViewIds.article_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote("disliked");
            }
        });
        // Registered for the whole life of the screen and removed in onDestroy, so updates arrive
        // even while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
        AppUtils.getPreferences().registerOnSharedPreferenceChangeListener(cssListener);
        showArticle();

        // Locale.ROOT keeps the lowercased theme name the same whatever the device language is.
        new ArticleCssFetcher(ColorUtils.getThemeName(this).toLowerCase(Locale.ROOT)).start();
        // The view is counted before the article is fetched, so the counts shown include it.
        final ArticleVoteThread viewed = new ArticleVoteThread(articleId, "viewed", 0);
        final ArticleInfoFetcher info = new ArticleInfoFetcher(articleId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run() is called directly, not start(), so the view count finishes on this one
                // thread before the fetch begins.
                viewed.run();
                info.run();
            }
        }).start();
    }

    private void vote(String action) {
        Article article = ChatUtils.getArticle(articleId);
        // Passes the count stored now for the chosen vote, or 0 when the article isn't stored; a
        // like with 12 stored likes passes 12.
        int count = article == null ? 0 : "liked".equals(action) ? article.getLikes() : article.getDislikes();
        new ArticleVoteThread(articleId, action, count).start();
    }

    private void showArticle() {
        Article article = ChatUtils.getArticle(articleId);
        if (article == null) {
            // With nothing stored yet the screen stays empty until a broadcast announces the
            // article.
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(article.getCategoryName());
        }
        titleView.setText(article.getMessage());
        statsView.setText(getString(StringRes.articleStatsFormat, article.getViewedCount(), article.getLikes(), article.getDislikes()));
        // Falls back to no styles until the stylesheet fetch stores "article_css", which then
        // triggers cssListener.
        String css = AppUtils.getPreferences().getString("article_css", "");
        String html = "<html><head><style>" + css + "</style></head><body>"
                + (article.getInfo() != null ? article.getInfo() : "") + "</body></html>";
        // The server url is the base, so relative links and images in the article resolve against
        // it.
        contentView.loadDataWithBaseURL(ServerConfig.getServerUrl(), html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onDestroy() {
        // Both listeners hold this activity, so they must be removed before it goes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(articlesReceiver);
        AppUtils.getPreferences().unregisterOnSharedPreferenceChangeListener(cssListener);
        super.onDestroy();
    }
}
