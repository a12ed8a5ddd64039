/*
 * Requests one article's details from the visitor v2 API on a background thread, keyed by the
 * visitor's screen name and the article id. A 200 reply is read in full and parsed as JSON, and
 * its "data" object becomes an Article. Any other status ends the thread without further action.
 * Every failure, from building the URL to the database write, is caught and logged, so the
 * broadcast goes out only when the save has completed without throwing.
 */
package app.dialcode;

import android.content.ContentResolver;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import app.chat.ChatSdk;
import app.model.Article;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zoho.livechat.android.provider.ChatDatabase;
import config.ServerConfig;
import json.JsonParser;

/**
 * Fetches one article and stores it through ChatDatabase. It then broadcasts "receivearticles" with the
 * article id.
 */
public class ArticleInfoFetcher extends Thread {

    private String articleId;

    public ArticleInfoFetcher(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public void run() {
        String screenName = ChatUtils.getScreenName();
        // Without a screen name or article id, no request is made.
        if (screenName == null) return;
        if (articleId == null) return;

        BufferedReader br;
        InputStream is = null;
        // Server URL, screen name and article id fill the three slots in order, so screen name "s"
        // and id "42" give the path "/visitor/v2/s/articles/42".
        String urlFormat = "%1$s/visitor/v2/%2$s/articles/%3$s";
        try {
            String requestURL = String.format(urlFormat, ServerConfig.getServerUrl(), screenName, articleId);
            URL url = new URL(requestURL);
            ChatUtils.log("Get article info | url: " + requestURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The connection returned by ChatUtils.prepareConnection replaces the original, so the
            // timeouts and redirect flag below apply to the returned object.
            connection = ChatUtils.prepareConnection(connection);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            ChatUtils.log("Get article info | status code: " + responseCode);
            String response;
            String line;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                response = "";
                while ((line = br.readLine()) != null) {
                    response = response + line;
                }
                ChatUtils.log("Get article info | response: " + response);
                // If the parsed form is not a Hashtable, the cast throws here, and the catch logs
                // it without saving or broadcasting.
                Hashtable res = (Hashtable) JsonParser.parse(response);
                Hashtable data = (Hashtable) res.get("data");
                ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
                ChatDatabase.INSTANCE.saveArticle(contentResolver,new Article(data));

                Intent i = new Intent("receivearticles");
                i.putExtra("message", "articles");
                i.putExtra("article_id", articleId);
                // The broadcast follows the save, so a receiver reacting to the article id can
                // read the stored article.
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(i);
            }

        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                // A failure closing the stream is logged, not propagated, because the thread has
                // no caller to report to.
                ChatUtils.logException(e);
            }
        }
    }
}
