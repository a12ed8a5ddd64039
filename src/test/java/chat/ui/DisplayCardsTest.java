package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import app.chat3.RowsTestBase;
import app.common.AppUtils;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bot display cards in the conversation list, and the client actions on their buttons. */
@RunWith(RobolectricTestRunner.class)
public class DisplayCardsTest extends RowsTestBase {
  final List<ActionData> handled = new ArrayList<>();
  final List<SalesIQCustomActionListener> results = new ArrayList<>();

  @Before
  public void registerAction() {
    ActionCache.saveActions(null);
    ChatSdk.ActionRegistry.register("addToCart");
    ChatSdk.ActionRegistry.setActionHandler((action, listener) -> {
      handled.add(action);
      results.add(listener);
    });
  }

  private View child(RecyclerView.ViewHolder holder, int listId, int position) {
    RecyclerView inner = holder.itemView.findViewById(listId);
    RecyclerView.ViewHolder item = inner.findViewHolderForAdapterPosition(position);
    assertNotNull(item);
    return item.itemView;
  }

  private TextView actionRow() {
    return (TextView) child(row(0), ViewIds.actionsList, 0).findViewById(ViewIds.actionItemText);
  }

  private void tapAction() {
    child(row(0), ViewIds.actionsList, 0).findViewById(ViewIds.actionItemLayout).performClick();
  }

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
    assertEquals(1, ((RecyclerView) row(0).itemView.findViewById(ViewIds.actionsList)).getAdapter().getItemCount());
  }

  @Test
  public void articlesCardOpensTheArticle() {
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
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, actionRow().getVisibility());
    // A second tap while pending starts nothing; a new list (the screen reopened) still shows progress.
    tapAction();
    assertEquals(1, handled.size());
    show();
    assertEquals(View.GONE, actionRow().getVisibility());

    results.get(0).onSuccess("Added");
    list.getAdapter().notifyDataSetChanged();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Added", actionRow().getText().toString());
    assertEquals(Color.GREEN, actionRow().getCurrentTextColor());

    tapAction();
    results.get(1).onFailure("Out of stock");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Out of stock", actionRow().getText().toString());
    assertEquals(Color.RED, actionRow().getCurrentTextColor());
  }

  @Test
  public void clientActionTimesOutAfterThePreferenceTimeout() {
    AppUtils.getPreferences().edit().putLong("timeout", 5000L).commit();
    linksCard();
    show();
    tapAction();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, actionRow().getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(app.getString(StringRes.actionTimeout), actionRow().getText().toString());
    assertEquals(Color.RED, actionRow().getCurrentTextColor());
    assertNull(handled.get(0).id);
  }

  /** The conversation holds just this bot message. */
  private void only(int type, String text, Hashtable msgMeta) {
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, null, null);
    store(type, "$bot", SENT, text, msgMeta, null);
    show();
  }

  @Test
  public void productImageLocationAndArticleCardsShowTheirContent() {
    only(33, "Our picks", map("display_card", map("type", "multiple-product", "elements", list(map("id", "p2",
        "title", "Chair", "subtitle", "Oak", "actions", list(map("type", "url", "label", "View", "link", "https://example.org/chair")))))));
    View chair = child(row(0), ViewIds.actionCardList, 0);
    assertEquals("Chair", ((TextView) chair.findViewById(ViewIds.cardTitle)).getText().toString());
    RecyclerView.ViewHolder card = ((RecyclerView) row(0).itemView.findViewById(ViewIds.actionCardList)).findViewHolderForAdapterPosition(0);
    View view = ((RecyclerView) card.itemView.findViewById(ViewIds.cardButtonsList)).findViewHolderForAdapterPosition(0).itemView;
    view.findViewById(ViewIds.actionButtonLayout).performClick();
    assertEquals("https://example.org/chair", shadowOf(app).getNextStartedActivity().getDataString());

    only(32, "", map("display_card", map("type", "single-product", "title", "Lamp", "subtitle", "Warm light",
        "elements", list(map("id", "p1", "image", "https://example.org/lamp.png")))));
    assertEquals("Lamp", text(row(0), ViewIds.e2));
    assertEquals(1, ((RecyclerView) row(0).itemView.findViewById(ViewIds.W0)).getAdapter().getItemCount());

    only(8, "A photo", map("display_card", map("type", "images", "image", "https://example.org/p.png")));
    assertEquals("A photo", text(row(0), ViewIds.messageText));
    assertEquals(View.VISIBLE, row(0).itemView.findViewById(ViewIds.messageImage).getVisibility());

    only(24, "Main street 1", map("card_data", map("type", "location", "value", map("lat", "52.5", "lng", "13.4"))));
    assertEquals("Main street 1", text(row(0), ViewIds.locationText));

    only(37, "", map("resource_type", "article", "id", "a7", "title", "Getting started"));
    assertEquals("Getting started", text(row(0), ViewIds.ARTICLE_SUBTITLE));
    row(0).itemView.findViewById(ViewIds.ARTICLE_CARD).performClick();
    assertEquals("a7", shadowOf(app).getNextStartedActivity().getStringExtra("article_id"));
  }

  private static ArrayList<Object> list(Object... items) {
    return new ArrayList<>(Arrays.asList(items));
  }
}
