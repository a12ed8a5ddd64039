/*
 * Runs an article search on a background thread: it fetches results for the query from the search
 * URL, saves each returned article through the chat database, then sends a local broadcast so
 * listeners can reload. The broadcast goes out whenever the request finishes without an exception,
 * including non-200 responses where nothing was saved. Receivers should therefore read the stored
 * articles rather than assume new rows arrived.
 */
package app.dialcode;

import android.content.Intent;
import android.text.TextUtils;

import app.chat.ChatSdk;
import app.model.Article;
import com.zoho.livechat.android.provider.ChatDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.ServerConfig;
import json.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArticleSearchThread extends Thread {
  private String query;

  public ArticleSearchThread(String query) {
    this.query = query;
  }

  public void run() {
    // Without a screen name or a non-empty query, no request is made and no broadcast is sent.
    if (ChatUtils.getScreenName() == null || TextUtils.isEmpty(query)) {
      return;
    }
    InputStream inputStream = null;
    try {
      String urlString = ServerConfig.getArticleSearchUrl(query);
      URL url = new URL(urlString);
      HttpURLConnection con = ChatUtils.prepareConnection((HttpURLConnection) url.openConnection());
      con.setConnectTimeout(30000);
      con.setReadTimeout(30000);
      con.setInstanceFollowRedirects(true);
      int responseCode = con.getResponseCode();
      StringBuilder stringBuilder = new StringBuilder();
      if (responseCode == HttpURLConnection.HTTP_OK) {
        inputStream = con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        for (String line; (line = reader.readLine()) != null; ) {
          stringBuilder.append(line);
        }
        ArrayList<Hashtable> articles = (ArrayList<Hashtable>) JsonParser.parse(stringBuilder.toString());
        for (int i = 0; articles != null && i < articles.size(); i++) {
          Hashtable articleMap = articles.get(i);
          // Entries carrying a res_count key are skipped rather than saved as articles.
          if (!articleMap.containsKey("res_count")) {
            Article article = new Article(articleMap);
            ChatDatabase.INSTANCE.saveArticle(ChatSdk.getInstance().getApplication().getContentResolver(), article);
          }
        }
      }
      Intent intent = new Intent("receivearticles");
      intent.putExtra("message", "search_articles");
      intent.putExtra("search_query", query);
      LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
    } catch (Exception e) {
      ChatUtils.logException(e);
    } finally {
      // Only the response stream is closed here, and any failure while closing it is swallowed.
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (IOException ex) {
        }
    }
  }
}
