/*
 * Tests bot display cards in the conversation list built by RowsTestBase (store, show, row, map
 * and text come from there). Covered cards are links, articles, product, image, location and
 * article rows, plus the client actions on their buttons. Before each test, only addToCart is
 * registered, and its handler records each ActionData with its result listener, so a test can
 * later report success or failure. child reaches items of nested RecyclerViews. replace rebinds
 * the same row holder to a new card, to show that nothing from the earlier card leaks in and that
 * actions, timeouts and avatar loads follow the current card.
 */
package chat.ui;

import static localserver.ServerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.ActionCache;
import app.chat.ActionData;
import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.chat3.RowsTestBase;
import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.dialcode.DownloadManager;
import app.model.ChatMessage2;
import config.ServerConfig;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bot display cards in the conversation list, and the client actions on their buttons. */
@RunWith(RobolectricTestRunner.class)
public class DisplayCardsTest extends RowsTestBase {
  /**
   * The handler appends to both lists together, so handled.get(i) and results.get(i) belong to the
   * i-th run of an action. For example, results.get(1) answers the second tap.
   */
  final List<ActionData> handled = new ArrayList<>();
  final List<SalesIQCustomActionListener> results = new ArrayList<>();

  @Before
  public void registerAction() {
    // Only addToCart is registered, so a card action that names another client action is left out
    // of the card's list.
    ActionCache.saveActions(null);
    ChatSdk.ActionRegistry.register("addToCart");
    ChatSdk.ActionRegistry.setActionHandler((action, listener) -> {
      handled.add(action);
      results.add(listener);
    });
  }

  /**
   * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
   * assertion fails clearly instead of throwing on itemView.
   */
  private View child(RecyclerView.ViewHolder holder, int listId, int position) {
    RecyclerView inner = holder.itemView.findViewById(listId);
    RecyclerView.ViewHolder item = inner.findViewHolderForAdapterPosition(position);
    assertNotNull(item);
    return item.itemView;
  }

  /**
   * This is the label of the first action of the first row. While the action is pending, the tests
   * expect it to be GONE.
   */
  private TextView actionRow() {
    return (TextView) child(row(0), ViewIds.actionsList, 0).findViewById(ViewIds.actionItemText);
  }

  private void tapAction() {
    child(row(0), ViewIds.actionsList, 0).findViewById(ViewIds.actionItemLayout).performClick();
  }

  /**
   * The first action is registered and the second (notRegistered) is not, so only one should be
   * listed.
   */
  private void linksCard() {
    store(10, "$bot", SENT, "Useful links", map("display_card", map("type", "links",
        "links", new ArrayList<>(Arrays.asList(map("text", "Docs", "url", "https://example.org/docs"))),
        "actions", new ArrayList<>(Arrays.asList(map("type", "client_action", "label", "Add to cart", "name", "cart",
            "clientaction_name", "addToCart"), map("type", "client_action", "label", "Hidden", "name", "x",
            "clientaction_name", "notRegistered"))))), null);
  }

  @Test
  public void linksCardOpensItsLinkAndListsOnlyRegisteredActions() {
    linksCard();
    show();
    View link = child(row(0), ViewIds.linksList, 0);
    assertEquals("Docs", ((TextView) link.findViewById(ViewIds.linkItemText)).getText().toString());
    link.findViewById(ViewIds.linkItemLayout).performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.org/docs", opened.getDataString());
    // Two actions are stored but only one is listed, since notRegistered has no registration.
    assertEquals(1, ((RecyclerView) row(0).itemView.findViewById(ViewIds.actionsList)).getAdapter().getItemCount());
  }

  @Test
  public void articlesCardOpensTheArticle() {
    // Each articles entry maps an article id to its title. A tap opens ArticlesActivity with that
    // id in article_id.
    store(22, "$bot", SENT, "Read these", map("display_card", map("type", "articles",
        "articles", new ArrayList<>(Arrays.asList(map("a42", "Resetting a password"))))), null);
    show();
    View article = child(row(0), ViewIds.articles_list, 0);
    assertEquals("Resetting a password", ((TextView) article.findViewById(ViewIds.article_title)).getText().toString());
    article.performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(ArticlesActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("a42", opened.getStringExtra("article_id"));
  }

  @Test
  public void clientActionIsPendingUntilTheHostReportsAndKeepsItsStateAcrossRebinds() {
    linksCard();
    show();
    tapAction();
    assertEquals(1, handled.size());
    assertEquals("cart", handled.get(0).name);
    assertEquals("Add to cart", handled.get(0).label);
    assertEquals("addToCart", handled.get(0).clientActionName);
    // After idling, the pending action hides its label.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, actionRow().getVisibility());
    // A second tap while pending starts nothing; a new list (the screen reopened) still shows progress.
    tapAction();
    assertEquals(1, handled.size());
    // show builds a new list, and the new row still has the label hidden, so pending state
    // outlives the old holder.
    show();
    assertEquals(View.GONE, actionRow().getVisibility());

    // After the first result is reported, the list is rebound, and the row then shows "Added" in
    // green.
    results.get(0).onSuccess("Added");
    list.getAdapter().notifyDataSetChanged();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Added", actionRow().getText().toString());
    assertEquals(Color.GREEN, actionRow().getCurrentTextColor());

    // A tap after a result starts a second run, answered through results.get(1). Its failure shows
    // in red after idling, with no rebind.
    tapAction();
    results.get(1).onFailure("Out of stock");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Out of stock", actionRow().getText().toString());
    assertEquals(Color.RED, actionRow().getCurrentTextColor());
  }

  @Test
  public void clientActionTimesOutAfterThePreferenceTimeout() {
    // The timeout preference is 5000 ms. At 4 s the action is still pending, and at 6 s the label
    // shows actionTimeout in red.
    AppUtils.getPreferences().edit().putLong("timeout", 5000L).commit();
    linksCard();
    show();
    tapAction();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, actionRow().getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(app.getString(StringRes.actionTimeout), actionRow().getText().toString());
    assertEquals(Color.RED, actionRow().getCurrentTextColor());
    // The links card's action belongs to no product element, so its id is null.
    assertNull(handled.get(0).id);
  }

  /** The conversation holds just this bot message. */
  private void only(int type, String text, Hashtable msgMeta) {
    // All stored messages are deleted first, so row(0) is the one stored next.
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, null, null);
    store(type, "$bot", SENT, text, msgMeta, null);
    show();
  }

  @Test
  public void productImageLocationAndArticleCardsShowTheirContent() {
    // Each only call below replaces the conversation with a single message of the given stored
    // type. A multiple-product card lists its elements in actionCardList and each element's
    // buttons in cardButtonsList.
    only(33, "Our picks", map("display_card", map("type", "multiple-product", "elements", list(map("id", "p2",
        "title", "Chair", "subtitle", "Oak", "actions", list(map("type", "url", "label", "View", "link", "https://example.org/chair")))))));
    View chair = child(row(0), ViewIds.actionCardList, 0);
    assertEquals("Chair", ((TextView) chair.findViewById(ViewIds.cardTitle)).getText().toString());
    RecyclerView.ViewHolder card = ((RecyclerView) row(0).itemView.findViewById(ViewIds.actionCardList)).findViewHolderForAdapterPosition(0);
    View view = ((RecyclerView) card.itemView.findViewById(ViewIds.cardButtonsList)).findViewHolderForAdapterPosition(0).itemView;
    view.findViewById(ViewIds.actionButtonLayout).performClick();
    assertEquals("https://example.org/chair", shadowOf(app).getNextStartedActivity().getDataString());

    // The single-product title goes to actionCard2MessageText, and each element becomes one
    // carousel item, here one.
    only(32, "", map("display_card", map("type", "single-product", "title", "Lamp", "subtitle", "Warm light",
        "elements", list(map("id", "p1", "image", "https://example.org/lamp.png")))));
    assertEquals("Lamp", text(row(0), ViewIds.actionCard2MessageText));
    assertEquals(1, ((RecyclerView) row(0).itemView.findViewById(ViewIds.actionCard2Carousel)).getAdapter().getItemCount());

    only(8, "A photo", map("display_card", map("type", "images", "image", "https://example.org/p.png")));
    assertEquals("A photo", text(row(0), ViewIds.messageText));
    assertEquals(View.VISIBLE, row(0).itemView.findViewById(ViewIds.messageImage).getVisibility());

    // The location card comes from card_data, not display_card, and the message text shows in
    // locationText.
    only(24, "Main street 1", map("card_data", map("type", "location", "value", map("lat", "52.5", "lng", "13.4"))));
    assertEquals("Main street 1", text(row(0), ViewIds.locationText));

    // This article row has no display_card. The title shows in ARTICLE_SUBTITLE, and a tap sends
    // the id a7 in article_id.
    only(37, "", map("resource_type", "article", "id", "a7", "title", "Getting started"));
    assertEquals("Getting started", text(row(0), ViewIds.ARTICLE_SUBTITLE));
    row(0).itemView.findViewById(ViewIds.ARTICLE_CARD).performClick();
    assertEquals("a7", shadowOf(app).getNextStartedActivity().getStringExtra("article_id"));
  }

  private static ArrayList<Object> list(Object... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  /** The stored conversation becomes just this bot card, shown again in the same row as the screen's list does. */
  private RecyclerView.ViewHolder replace(Hashtable msgMeta) {
    // The new message is stored with the view type ChatMessage2 computes for the meta, so the
    // adapter can rebind the same holder. assertSame checks that it did, rather than creating a
    // new row.
    RecyclerView.ViewHolder before = row(0);
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, null, null);
    store(new ChatMessage2(msgMeta).getViewType(2), "$bot", SENT, "Card", msgMeta, null);
    ((ConversationAdapter) list.getAdapter()).updateCursor(ChatUtils.getMessages("chat1", "conv1"), chat, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(before, row(0));
    return before;
  }

  private TextView label(String text) {
    return CardRig.find(row(0).itemView, TextView.class, text);
  }

  /** Taps the button whose label is text in the first row. */
  private void tap(String text) {
    // The walk goes up from the label to the nearest ancestor that has a click listener, and
    // clicks that. It then idles so the row's response runs.
    View view = label(text);
    assertNotNull(text, view);
    while (!view.hasOnClickListeners()) {
      view = (View) view.getParent();
    }
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static int count(RecyclerView.ViewHolder holder, int listId) {
    RecyclerView.Adapter adapter = ((RecyclerView) holder.itemView.findViewById(listId)).getAdapter();
    // A list with no adapter counts as 0 items.
    return adapter == null ? 0 : adapter.getItemCount();
  }

  /**
   * Timeline per card, with a 5 s timeout: the first tap at 0 s, a rebind, success, then a tap on
   * "Added" at 2 s. At 6 s (4 s after the second tap) the label is still hidden, and at 8 s it
   * shows the timeout. So the second run's timer starts at its own tap, not at the first.
   */
  @Test
  public void aClientActionRunAfterAResultGetsItsWholeTimeoutOnEveryCard() {
    AppUtils.getPreferences().edit().putLong("timeout", 5000L).commit();
    Hashtable action = map("type", "client_action", "label", "Add to cart", "name", "cart", "clientaction_name", "addToCart");
    // Each card type is used as the assertion message, so a failure names the card.
    for (Hashtable card : Arrays.asList(
        map("type", "articles", "articles", list(map("a1", "Help")), "actions", list(action)),
        map("type", "multiple-product", "elements", list(map("id", "p1", "title", "Chair", "actions", list(action)))),
        map("type", "single-product", "title", "Lamp", "elements", list(map("id", "p2")), "actions", list(action)),
        map("type", "images", "image", "https://example.org/p.png", "actions", list(action)))) {
      Hashtable meta = map("display_card", card);
      only(new ChatMessage2(meta).getViewType(2), "Card", meta);
      tap("Add to cart");
      // A rebind while pending, then the host's result, then the action once more 2 s later.
      list.getAdapter().notifyDataSetChanged();
      shadowOf(Looper.getMainLooper()).idle();
      results.get(results.size() - 1).onSuccess("Added");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      tap("Added");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
      assertEquals(card.get("type").toString(), View.GONE, label("Add to cart").getVisibility());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertNotNull(card.get("type").toString(), label(app.getString(StringRes.actionTimeout)));
    }
  }

  @Test
  public void aRecycledCardRowDropsWhatTheEarlierCardShowed() {
    Hashtable url = map("type", "url", "label", "View", "link", "https://example.org/a");
    linksCard();
    show();
    // A links card without actions hides actionsLayout, even though the holder just showed the
    // earlier card's actions.
    assertEquals(View.GONE, replace(map("display_card", map("type", "links",
        "links", list(map("text", "Docs", "url", "https://example.org/docs"))))).itemView.findViewById(ViewIds.actionsLayout).getVisibility());

    only(8, "A photo", map("display_card", map("type", "images", "image", "https://example.org/p.png")));
    // An images card with no image hides messageImage.
    assertEquals(View.GONE, replace(map("display_card", map("type", "images"))).itemView.findViewById(ViewIds.messageImage).getVisibility());

    only(33, "Our picks", map("display_card", map("type", "multiple-product", "elements", list(map("id", "p1", "title", "Chair",
        "actions", list(url, map("type", "url", "label", "Buy", "link", "https://example.org/b"), map("type", "url", "label", "Share", "link", "https://example.org/c")))))));
    // A product with three buttons is replaced by one with a single button, and the rebound card
    // lists 1, not 3. A card with no elements then lists 0 cards.
    RecyclerView.ViewHolder row = replace(map("display_card", map("type", "multiple-product", "elements", list(map("id", "p2", "title", "Desk", "actions", list(url))))));
    RecyclerView.ViewHolder card = ((RecyclerView) row.itemView.findViewById(ViewIds.actionCardList)).findViewHolderForAdapterPosition(0);
    assertEquals(1, count(card, ViewIds.cardButtonsList));
    assertEquals(0, count(replace(map("display_card", map("type", "multiple-product"))), ViewIds.actionCardList));

    // Scrolling the cards sideways puts the first card's view to use for a card without buttons.
    ArrayList<Object> cards = list(map("id", "p0", "title", "Chair", "actions", list(url)));
    for (int i = 1; i < 8; i++) {
      cards.add(map("id", "p" + i, "title", "Card " + i));
    }
    only(33, "Our picks", map("display_card", map("type", "multiple-product", "elements", cards)));
    RecyclerView inner = row(0).itemView.findViewById(ViewIds.actionCardList);
    for (int i = 1; i < 8; i++) {
      inner.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("card " + i, 0, count(inner.findViewHolderForAdapterPosition(i), ViewIds.cardButtonsList));
    }
  }

  @Test
  public void aRecycledProductCardActsOnItsOwnElements() {
    Hashtable action = map("type", "client_action", "label", "Add to cart", "name", "cart", "clientaction_name", "addToCart");
    // The carousel is scrolled to its third element (p3) and then rebound to a card whose single
    // element is d1.
    only(32, "", map("display_card", map("type", "single-product", "title", "Lamp", "actions", list(action),
        "elements", list(map("id", "p1", "image", "https://example.org/1.png"), map("id", "p2", "image", "https://example.org/2.png"), map("id", "p3", "image", "https://example.org/3.png")))));
    RecyclerView carousel = row(0).itemView.findViewById(ViewIds.actionCard2Carousel);
    carousel.smoothScrollToPosition(2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    replace(map("display_card", map("type", "single-product", "title", "Desk", "actions", list(action), "elements", list(map("id", "d1")))));
    tap("Add to cart");
    // The action reports d1, the element of the current card, not p3 from the earlier scroll
    // position.
    assertEquals("d1", handled.get(0).id);

    // A card with neither elements nor actions leaves both its carousel and its action list empty.
    RecyclerView.ViewHolder row = replace(map("display_card", map("type", "single-product", "title", "Note")));
    assertEquals(0, count(row, ViewIds.actionCard2Carousel));
    assertEquals(0, count(row, ViewIds.actionCard2ActionList));
  }

  /** What the avatar view was last asked to show. */
  private String avatarRequest() {
    // String.valueOf turns a missing tag into "null", so the contains checks fail rather than
    // throw.
    return String.valueOf(row(0).itemView.findViewById(ViewIds.ARTICLE_AVATAR).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
  }

  @Test
  public void anArticleRowReboundBeforeItsAvatarArrivesKeepsTheNewAvatar() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    // The server uses the loopback address and a free port. Requests for paths ending in /writerA
    // wait up to 10 s for release, and all others go on at once.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      try {
        // The first sender's avatar comes only once the test lets it.
        release.await(path.endsWith("/writerA") ? 10 : 0, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // Paths containing /avatar/ get status 200 and others 404. Each reply declares a length of 1
      // and writes one byte.
      exchange.sendResponseHeaders(path.contains("/avatar/") ? 200 : 404, 1);
      exchange.getResponseBody().write(1);
      exchange.close();
    });
    // With a cached thread pool, the held writerA request does not block the writerB request.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    try {
      ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getAddress().getPort());
      // The row shows writerA's article, then is rebound to writerB's while writerA's avatar is
      // still held by the server.
      only(37, "", map("resource_type", "article", "id", "a7", "title", "Start", "creator", map("id", "writerA", "name", "Ann")));
      replace(map("resource_type", "article", "id", "a8", "title", "Billing", "creator", map("id", "writerB", "name", "Bob")));
      await(() -> avatarRequest().contains("writerB"));
      // writerA's avatar is released only after the view has asked for writerB's. The test then
      // waits for that download to end, and the view must still name writerB.
      release.countDown();
      await(() -> !DownloadManager.getInstance().isDownloading(ServerConfig.getAvatarUrl("writerA")));
      assertTrue(avatarRequest(), avatarRequest().contains("writerB"));
    } finally {
      // The server stops in finally, so the port is freed even when an assertion fails.
      server.stop(0);
    }
  }
}
