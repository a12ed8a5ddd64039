/*
 * Robolectric tests that serve chat data from a local server built on a JSON file, point the chat
 * SDK at it, seed stored conversations and build the home activity to check what its fragments
 * show. setUp keeps an order: the server must run before ChatSdk.init, since the URL needs its
 * port, and ChatsFetchTask must finish before the activity is built. Most checks that wait on
 * background work go through await, which gives both real threads and the main looper time to
 * progress.
 */
package app.chat4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.common.AppUtils;
import app.dialcode.ChatsFetchTask;
import app.model.ChatSession;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import localserver.Json;
import localserver.LocalChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J19-J21, J24: the home screen lists conversations, the server's categories, a category's articles and search results. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
  /**
   * Reassigned by the last test, so tearDown stops whichever server was started most recently.
   */
  private LocalChatServer server;
  private SalesIQActivity activity;

  @Before
  public void setUp() throws Exception {
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    Application app = RuntimeEnvironment.getApplication();
    // The URL is built from getPort() only after start(), so the port is read back from the
    // running server rather than fixed here.
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
    AppUtils.getPreferences().edit().putString("screenname", "demo").apply();
    // Two chats are stored but conversationRowReopensItsChat expects one row, the ch1 one; ch2 is
    // saved with status 4, the status setConversationInvalid writes in ChatStoreTest.
    ChatSession open = new ChatSession("c1", "ch1", "v1", 1000L, 2);
    open.setAttender("Ann");
    ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), open);
    ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), new ChatSession("c2", "ch2", "v1", 500L, 4));
    // The categories screen starts this fetch only once per process; run it here so every test has them.
    new ChatsFetchTask().run();
    activity = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Polls up to 200 times; each try sleeps 25 ms of real time for background threads and advances
   * the main looper by 100 ms to run posted tasks, so it gives up after about 5 s real or 20 s
   * looper time. The final assert fails the test if the condition never held.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    assertTrue(condition.getAsBoolean());
  }

  private Fragment articles() {
    // Idling first lets pending fragment transactions commit, so the lookup sees the fragment
    // currently in the container; callers cast the result and get a ClassCastException if another
    // fragment is shown.
    shadowOf(Looper.getMainLooper()).idle();
    return activity.getSupportFragmentManager().findFragmentById(ViewIds.fragment_container);
  }

  private RecyclerView list(Fragment fragment) {
    // getView() is null for a fragment without a view, which would throw here.
    return fragment.getView().findViewById(ViewIds.recycler_view);
  }

  @Test
  public void conversationRowReopensItsChat() {
    // get() throws if no ChatTabFragment has been added to the activity.
    Fragment chats = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getClass() == ChatTabFragment.class).findFirst().get();
    RecyclerView rows = list(chats);
    assertEquals(1, rows.getAdapter().getItemCount());
    rows.findViewHolderForAdapterPosition(0).itemView.performClick();
    // Robolectric records started intents instead of launching them, so the intent from the row
    // click is read back here.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("ch1", started.getStringExtra("chid"));
  }

  @Test
  public void categoriesThenACategorysArticles() throws Exception {
    ArticleCategoriesFragment categories = (ArticleCategoriesFragment) articles();
    await(categories::hasCategories);
    RecyclerView rows = list(categories);
    assertEquals(2, rows.getAdapter().getItemCount());
    // A view holder exists only once the list has been laid out after its data arrived, so
    // clicking before this wait could hit null.
    await(() -> rows.findViewHolderForAdapterPosition(0) != null);
    rows.findViewHolderForAdapterPosition(0).itemView.performClick();
    // Fetched again because the click replaces the fragment in the container.
    CategoryArticlesFragment category = (CategoryArticlesFragment) articles();
    await(category::hasArticles);
    assertEquals(2, list(category).getAdapter().getItemCount());
    assertEquals("Getting started", activity.getSupportActionBar().getTitle());
  }

  @Test
  public void searchListsMatchesOrTheEmptyState() throws Exception {
    activity.search("password");
    // Each search may put a new fragment in the container, so it is looked up after each call.
    Fragment results = articles();
    await(() -> list(results).getVisibility() == View.VISIBLE);
    assertEquals(1, list(results).getAdapter().getItemCount());
    activity.search("nothing like this");
    Fragment none = articles();
    await(() -> none.getView().findViewById(ViewIds.empty_layout).getVisibility() == View.VISIBLE);
  }

  @Test
  public void aVisitorWithNoChatStartsOneFromTheEmptyArticlesScreenAndAnOpenChatResumes() throws Exception {
    // Replaces setUp's server with one serving a copy of the data file whose articles and
    // categories are emptied, so the empty articles screen with its chat button appears.
    server.stop();
    // Json.parse returns a raw object; the top level of the data file is read as a Hashtable.
    Hashtable data = (Hashtable) Json.parse(Files.readString(Paths.get("stubs/localserver/data.json")));
    data.put("articles", new ArrayList<>());
    data.put("categories", new ArrayList<>());
    Path file = Files.createTempFile("data", ".json");
    Files.writeString(file, Json.write(data));
    server = new LocalChatServer(0, file);
    server.start();
    Application app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
    // The null selection and arguments remove the c1 and c2 rows from setUp, leaving the visitor
    // with no chat.
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.ChatsTable.CONTENT_URI, null, null);
    ChatSdk.VisitorInfo.setName("Ann");
    new ChatsFetchTask().run();
    activity = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
    View button = articles().getView().findViewById(ViewIds.chat_button);
    await(() -> button.getVisibility() == View.VISIBLE);
    assertEquals(app.getString(StringRes.start_chat_text), ((TextView) button.findViewById(ViewIds.chat_text)).getText().toString());
    button.performClick();
    // temp_chid is the placeholder chat id that ChatStoreTest also stores before the server gives
    // a real one.
    assertEquals("temp_chid", shadowOf(activity).getNextStartedActivity().getStringExtra("chid"));
    ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), new ChatSession("c3", "ch3", "v1", 2000L, 2));
    // A new activity is built so the screen reads the newly stored open chat and offers to resume
    // it.
    activity = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
    View resume = articles().getView().findViewById(ViewIds.chat_button);
    await(() -> resume.getVisibility() == View.VISIBLE);
    assertEquals(app.getString(StringRes.resume_chat_text), ((TextView) resume.findViewById(ViewIds.chat_text)).getText().toString());
  }
}
