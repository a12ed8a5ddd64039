/*
 * Tests the article screen and the host's FAQ calls with Robolectric against a fresh local chat
 * server per test, which listens on a port the system picks and that ChatSdk is initialised to
 * use. setUp and tearDown both call PexConnection.disconnect, so each test starts and ends without
 * a push connection held over. The first test opens article 101, waits for its view count and
 * stylesheet, clicks like and reads the counts back from the server. The second fetches articles
 * by category through FAQListener, then opens one and checks the Intent it starts.
 */
package com.zoho.livechat.android.ui.activities;

import static localserver.ServerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.chat.ChatSdk;
import app.chat.ViewIds;
import app.common.AppUtils;
import app.dialcode.ArticlesFetchTask;
import app.dialcode.ChatUtils;
import app.livechat.net.PexConnection;
import app.model.Article;

import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.listeners.OpenArticleListener;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;

import localserver.LocalChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J22, J23, J26: an article opens with its content and stylesheet, a like counts on the server; the host's FAQ calls. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {
  private LocalChatServer server;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port; getPort then gives the real one, which init
    // receives.
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    PexConnection.disconnect();
    Application app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
    // "demo" is the screen name that appears in the article URL the first test reads back from the
    // server.
    AppUtils.getPreferences().edit().putString("screenname", "demo").apply();
  }

  @After
  public void tearDown() {
    PexConnection.disconnect();
    server.stop();
  }

  @Test
  public void articleOpensCountsTheViewAndALike() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class).putExtra("article_id", "101");
    ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
    TextView title = activity.findViewById(ViewIds.article_title);
    TextView stats = activity.findViewById(ViewIds.article_stats);
    WebView content = activity.findViewById(ViewIds.article_content);
    // await idles the main looper every 25 ms for up to 20 s and fails the test if the condition
    // never holds; "1 views" means opening the article counted once.
    await(() -> stats.getText().toString().startsWith("1 views"));
    assertEquals("Creating an account", title.getText().toString());
    // The shadow records the HTML last passed to loadDataWithBaseURL, so this checks the article
    // body that was loaded into the page.
    assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<b>Sign up</b>"));
    // The stylesheet of the screen's theme comes from the server and styles the page.
    await(() -> shadowOf(content).getLastLoadDataWithBaseURL().data.contains("/* theme: light */body { color: #212121;"));

    activity.findViewById(ViewIds.article_like).performClick();
    await(() -> stats.getText().toString().contains("1 likes"));
    // Reads the article straight from the server over HTTP, so the like count comes from the
    // server's state, not from the screen.
    String served = new String(new URL(ChatUtils.getServerUrl() + "/visitor/v2/demo/articles/101").openStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(served, served.contains("\"liked\":1"));
  }

  @Test
  public void faqArticlesThenOpenOne() throws Exception {
    ArrayList<Article> found = new ArrayList<>();
    // One-element arrays let the anonymous listener write results, since a local captured by an
    // inner class must be effectively final.
    int[] failure = {0};
    FAQListener listener = new FAQListener() {
      @Override
      public void onSuccess(ArrayList<Article> articles) {
        found.addAll(articles);
      }

      @Override
      public void onFailure(int code, String message) {
        failure[0] = code;
      }
    };
    // the fetch of every article that the connection's registration starts is done first
    await(() -> ChatUtils.getArticles(null).size() == 3);
    // The asserts follow run() at once, so the test expects the listener to have been called
    // before run returns; category "20" yields one article and "99" gives failure code 608.
    new ArticlesFetchTask("20", 0, listener).run();
    assertEquals(1, found.size());
    assertEquals("Changing your plan", found.get(0).getMessage());
    new ArticlesFetchTask("99", 0, listener).run();
    assertEquals(608, failure[0]);

    boolean[] opened = {false};
    ChatUtils.openArticle(ChatSdk.getInstance().getConfig(), "201", "Changing your plan", 0, 0, new OpenArticleListener() {
      @Override
      public void onSuccess() {
        opened[0] = true;
      }

      @Override
      public void onFailure(int code, String message) {
      }
    });
    assertTrue(opened[0]);
    // Robolectric records each started Intent on the application's shadow; this takes the one the
    // openArticle call started.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(ArticlesActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("201", started.getStringExtra("article_id"));
  }
}
