/*
 * Posts a visitor's action on one article on a background thread. When the server confirms the
 * vote, it updates the stored article's rating and counts, then reports the outcome by local
 * broadcast. The request body is a JSON object holding only the action. The reply's type list and
 * id field decide whether the vote counts. The database is touched only on a confirmed vote, while
 * the broadcast goes out for every action except viewed, carrying status false whenever
 * confirmation fails.
 */
package app.dialcode;

import android.content.ContentValues;
import android.content.Intent;

import app.chat.ChatSdk;
import com.zoho.livechat.android.provider.ChatContract;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.ServerConfig;
import json.JsonParser;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class ArticleVoteThread extends Thread {
  private String articleId;
  private String action;
  /**
   * The caller's current like or dislike total; a confirmed like or dislike stores count + 1.
   */
  private int count;

  public ArticleVoteThread(String articleId, String action, int count) {
    this.articleId = articleId;
    this.action = action;
    this.count = count;
  }

  public void run() {
    if (ChatUtils.getScreenName() == null) {
      return;
    }
    try {
      String urlString = ServerConfig.getServerUrl() + String.format("/visitor/v2/%1$s/articles/%2$s/vote", ChatUtils.getScreenName(), articleId);
      URL url = new URL(urlString);
      // Stays false unless the reply names this article with a rated type other than 2.
      boolean status = false;
      ChatUtils.log("Articles vote | url: " + urlString);
      HttpURLConnection con = ChatUtils.prepareConnection((HttpURLConnection) url.openConnection());
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestMethod("POST");
      con.setConnectTimeout(10000);
      con.setReadTimeout(30000);
      JSONObject requestObject = new JSONObject();
      requestObject.put("action", action);
      OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
      writer.write(requestObject.toString());
      writer.flush();
      // The body is flushed and closed before the response code is read, so the full JSON is sent
      // with the request.
      writer.close();
      int responseCode = con.getResponseCode();
      ChatUtils.log("Articles vote | status code: " + responseCode);
      if (responseCode == HttpURLConnection.HTTP_OK) {
        try {
          InputStream is = con.getInputStream();
          StringBuilder sb = new StringBuilder();
          int ch;
          // Each byte is cast straight to a char, so the reply is assembled one byte per
          // character.
          while ((ch = is.read()) != -1) {
            sb.append((char) ch);
          }
          is.close();
          String response = sb.toString().trim();
          if (response.length() > 0) {
            ChatUtils.log("Articles vote | response: " + response);
            Hashtable respMap = (Hashtable) JsonParser.parse(response);
            if (respMap != null) {
              // Only the first element of "type" counts. When "type" is missing, ratedType stays
              // 0.
              ArrayList type = (ArrayList) respMap.get("type");
              int ratedType = 0;
              if (type != null) {
                ratedType = ChatUtils.asInt(type.get(0));
              }
              Object id = respMap.get("id");
              // The id value is turned into a string and parsed again as JSON, expecting an array
              // whose first element, as a string, must equal articleId.
              ArrayList ids = (ArrayList) JsonParser.parse(ChatUtils.asString(id));
              if (ids != null) {
                // A ratedType of 2 is not treated as success.
                if (String.valueOf(ids.get(0)).equals(articleId) && ratedType != 2) {
                  status = true;
                  try {
                    ContentValues cv = new ContentValues();
                    cv.put("RATED_TYPE", ratedType);
                    // Type 3 writes count + 1 to LIKES and type 4 writes it to DISLIKES; any other
                    // type only sets RATED_TYPE. For example, count 5 with type 3 stores LIKES as
                    // 6.
                    if (ratedType == 3) {
                      cv.put("LIKES", (count + 1));
                    } else if (ratedType == 4) {
                      cv.put("DISLIKES", (count + 1));
                    }
                    ChatSdk.getInstance().getApplication().getContentResolver().update(ChatContract.ArticlesTable.CONTENT_URI, cv, "ARTICLE_ID =? ", new String[]{articleId});
                  } catch (Exception e) {
                    ChatUtils.logException(e);
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          ChatUtils.logException(e);
        }
      }
      // Viewed actions update storage silently; every other action notifies listeners, even when
      // status is false.
      if (!action.equalsIgnoreCase("viewed")) {
        Intent intent = new Intent("receivearticles");
        intent.putExtra("message", "articles_vote");
        intent.putExtra("articleId", articleId);
        intent.putExtra("action", action);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
      }
    } catch (Exception e) {
      ChatUtils.logException(e);
    }
  }
}
