/*
 * Downloads FAQ articles for the current screen name on a background thread, optionally narrowed
 * to one category and capped by a limit, and replaces the locally stored articles for that
 * category with the result. run builds the query URL and opens a connection prepared by ChatUtils.
 * On HTTP 200 with a "list" object it deletes the old rows, saves each returned item as an
 * Article, then reports the stored articles to the optional FAQListener. Every HTTP 200 also marks
 * the category synced and sends a local "receivearticles" broadcast, while other statuses only
 * turn certain server error codes into listener failure 608.
 */
package app.dialcode;

import android.content.Intent;

import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.provider.ChatDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.chat.ChatSdk;
import config.ServerConfig;
import json.JsonParser;
import app.model.Article;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArticlesFetchTask extends Thread {

    private String categoryId;
    private int limit;
    /**
     * Stays null with the two-argument constructor, so results then reach callers only through the
     * database and the broadcast.
     */
    private FAQListener listener = null;

    public ArticlesFetchTask(String categoryId, int limit) {
        this.categoryId = categoryId;
        this.limit = limit;
    }

    public ArticlesFetchTask(String categoryId, int limit, FAQListener listener) {
        this.categoryId = categoryId;
        this.limit = limit;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Without a screen name run returns before any network work, and the listener is never
        // called.
        if (ChatUtils.getScreenName() == null) return;
        InputStream is = null;
        try {
            String urlString = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/articles", ChatUtils.getScreenName());
            urlString = urlString + "?app_id=" + ChatUtils.getAppId();

            // A null or empty category omits the filter; for example category "12" with limit 5
            // gives "?app_id=...&category_id=12&limit=5".
            if (categoryId != null && categoryId.length() > 0) {
                urlString = urlString + "&category_id=" + categoryId;
            }
            // A zero limit leaves the parameter off, so no cap is requested.
            if (limit != 0) {
                urlString = urlString + "&limit=" + limit;
            }
            ChatUtils.log("Get articles | url: " + urlString);

            final URL url = new URL(urlString);
            HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) url.openConnection());
            // Both the connect and read waits are capped at 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);


            int statusCode = conn.getResponseCode();
            ChatUtils.log("Get articles | status code: " + statusCode);

            if (statusCode == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String response = "";
                String temp;

                // readLine strips line breaks, so the lines are joined without separators before
                // parsing.
                while ((temp = r.readLine()) != null)
                    response += temp;

                Hashtable resultSet = (Hashtable) JsonParser.parse(response);

                String objectType = ChatUtils.asString(resultSet.get("object"));
                ChatUtils.log("Get articles | object type: " + objectType);

                if ("list".equalsIgnoreCase(objectType)) {
                    // Old rows for this category are deleted before the inserts so stale articles
                    // do not survive, even when "data" is absent and the category ends up empty.
                    ChatUtils.deleteArticles(categoryId);
                    ChatUtils.log("Deleting previous articles | category_id : " + categoryId);

                    ArrayList<Hashtable> data = (ArrayList<Hashtable>) resultSet.get("data");
                    if (data != null) {
                        ChatUtils.log("Get articles | total_count : " + data.size());
                        for (int i = 0; i < data.size(); i++) {
                            Hashtable article = data.get(i);
                            ChatDatabase.INSTANCE.saveArticle(ChatSdk.getInstance().getApplication().getContentResolver(), new Article(article));
                        }
                    }

                    if (listener != null) {
                        // A null category reads back all stored articles. A non-null one is
                        // checked with isValidCategory first, so an unknown one yields failure 608
                        // although the request succeeded.
                        if (categoryId == null) {
                            listener.onSuccess(ChatUtils.getArticles(null));
                        } else {
                            if (!ChatUtils.isValidCategory(categoryId)) {
                                listener.onFailure(608, "invalid category id");
                            } else {
                                listener.onSuccess(ChatUtils.getArticles(categoryId));
                            }
                        }

                    }

                }
                // Runs for every 200 response, including ones whose object is not "list", where
                // the listener is not called.
                CameraState.markSynced(categoryId);
                Intent i = new Intent("receivearticles");
                i.putExtra("message", "articles");
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(i);


            } else {
                InputStream errorStream = conn.getErrorStream();
                is = errorStream;
                BufferedReader r = new BufferedReader(new InputStreamReader(errorStream));
                String response = "";
                String temp;

                while ((temp = r.readLine()) != null) {
                    response += temp;
                }

                //noinspection unchecked
                Hashtable<String, Hashtable> resultSet = (Hashtable) JsonParser.parse(response);
                // Only code 17001 with message "Invalid Category Id", or code 1007 whose param is
                // "category_id", reaches the listener as 608; any other error leaves it uncalled.
                if (resultSet.containsKey("error")) {
                    Hashtable error = resultSet.get("error");
                    if (error.containsKey("code")) {
                        if (17001 == ChatUtils.asInt(error.get("code"))) {
                            if (error.containsKey("message")
                                    && "Invalid Category Id".equalsIgnoreCase(ChatUtils.asString(error.get("message")))) {
                                if (listener != null) {
                                    listener.onFailure(608, "invalid category id");
                                }
                            }
                        } else if (1007 == ChatUtils.asInt(error.get("code"))) {
                            if ("category_id".equalsIgnoreCase(ChatUtils.asString(error.get("param")))) {
                                if (listener != null) {
                                    listener.onFailure(608, "invalid category id");
                                }
                            }
                        }
                    }
                }


                r.close();
            }
        } catch (Exception e) {
            // Parse errors, cast failures and I/O errors are only logged, and the listener gets no
            // callback.
            ChatUtils.logException(e);
        } finally {
            // is holds whichever stream was opened, so closing it here also covers exits through
            // an exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
