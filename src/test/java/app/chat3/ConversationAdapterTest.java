/*
 * Tests ConversationAdapter through the helpers of RowsTestBase. Messages are stored, show binds
 * them to the list, and rows are read back by position; row 0 holds the message stored last. Each
 * test checks a holder's class, texts and visibilities, then clicks views and compares the
 * recorded calls or answers. Two tests rebind a holder to another message while a download is in
 * progress, once against a local HttpServer and once with nothing listening.
 */
package app.chat3;

import static localserver.ServerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.model.StoredMessage;

import chat.ui.AttachmentViewHolder;
import chat.ui.ChatActionMessageHolder;
import chat.ui.ChatCardHolder;
import chat.ui.FeedbackHolder;
import chat.ui.FileMessageViewHolder;
import chat.ui.FileMessageViewHolder2;
import chat.ui.MessageViewHolder2;
import chat.ui.TypingViewHolder;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message rows: text with status and retry, system events, typing, files, like and happiness cards. */
@RunWith(RobolectricTestRunner.class)
public class ConversationAdapterTest extends RowsTestBase {
  /**
   * The failure status value is kept as a constant; SENT comes from the base class.
   */
  private static final int FAILURE = ChatContract.MessageStatus.FAILURE.getValue();

  @Test
  public void textRowsShowTheTextAndTheVisitorsFailedMessageRetries() {
    // The failed message is stored first, so it lands at row 1 and the agent reply at row 0.
    StoredMessage failed = store(1, "$visitor1", ChatContract.MessageStatus.FAILURE.getValue(), "hello there", null, null);
    store(2, "agent7", SENT, "Hi, how can I help?", null, null);
    show();

    RecyclerView.ViewHolder answer = row(0);
    assertTrue(answer instanceof MessageViewHolder2);
    assertEquals("Hi, how can I help?", text(answer, ViewIds.MESSAGE_TEXT));
    // The agent's text row shows its footer.
    assertEquals(View.VISIBLE, answer.itemView.findViewById(ViewIds.footer_layout).getVisibility());

    RecyclerView.ViewHolder own = row(1);
    assertEquals("hello there", text(own, ViewIds.MESSAGE_TEXT));
    View failure = own.itemView.findViewById(ViewIds.failure_icon);
    assertEquals(View.VISIBLE, failure.getVisibility());
    failure.performClick();
    own.itemView.findViewById(ViewIds.message_root).performLongClick();
    // A click on the failure icon records retry, and a long press on the row records action. Both
    // use the failed message's id, in that order.
    assertEquals(List.of("retry " + failed.getMsgId(), "action " + failed.getMsgId()), calls);
  }

  @Test
  public void systemEventAndFileRows() {
    store(5, "$bot", SENT, "", null, map("mode", "ADDSUPPORTREP", "userlist", map("dname", "Ann")));
    store(4, "agent7", SENT, "", null, map("fName", "report.pdf", "size", 2048L, "url", "f1"));
    show();

    RecyclerView.ViewHolder file = row(0);
    assertTrue(file instanceof FileMessageViewHolder);
    assertEquals("report.pdf", text(file, ViewIds.NAME_TEXT));
    // 2048 bytes are shown as "2.0 KB", while 1000 bytes in the media test stay "1000 B".
    assertEquals("2.0 KB", text(file, ViewIds.SIZE_TEXT));
    RecyclerView.ViewHolder event = row(1);
    assertTrue(event instanceof ChatActionMessageHolder);
    // The event text includes the dname from the user list.
    assertTrue(text(event, ViewIds.chatActionText).contains("Ann"));
  }

  @Test
  public void aRecycledFileRowDownloadsItsOwnFileAndNoLongerRetriesTheOldOne() throws Exception {
    String[] query = new String[1];
    // Bound to port 0, this server records the raw query of whatever request arrives and answers
    // it with 404.
    HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    files.createContext("/", exchange -> {
      query[0] = exchange.getRequestURI().getRawQuery();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    files.start();
    // Re-initialising points the SDK at this server, so the download request reaches it.
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + files.getAddress().getPort());
    StoredMessage failed = store(4, "$visitor1", FAILURE, "", null, map("fName", "notes.txt", "size", 8L, "url", "u1"));
    // The url contains ? and &, to check that it travels as one escaped query value.
    store(4, "$visitor1", SENT, "", null, map("fName", "report.pdf", "size", 2048L, "url", "files/1?v=2&x=y"));
    ConversationAdapter adapter = show();
    // The failed row is recycled for the sent file.
    RecyclerView.ViewHolder holder = row(1);
    // Binding row 1's holder to position 0 does what recycling would.
    adapter.onBindViewHolder(holder, 0);
    holder.itemView.findViewById(ViewIds.ACTION_ICON).performClick();
    // After the rebind the action icon no longer retries the old message, so its status stays
    // FAILURE.
    assertEquals(FAILURE, ChatUtils.getMessage(failed.getMsgId()).getStatus());
    holder.itemView.findViewById(ViewIds.ACTION_LAYOUT).performClick();
    await(() -> query[0] != null);
    files.stop(0);
    // Drops the first four characters of the first query parameter and decodes the rest. The
    // result must equal the whole stored url, so its ? and & arrived escaped.
    assertEquals("files/1?v=2&x=y", URLDecoder.decode(query[0].split("&")[0].substring(4), StandardCharsets.UTF_8));
  }

  @Test
  public void anImageDownloadThatFailsLeavesARecycledRowAloneAndNeedsNoListener() throws Exception {
    store(3, "agent7", SENT, "", null, map("fName", "a.png", "size", 1000L, "url", "i1", "content", "image/png", "comment", "First"));
    store(3, "agent7", SENT, "", null, map("fName", "b.png", "size", 1000L, "url", "i2", "content", "image/png", "comment", "Second"));
    ConversationAdapter adapter = show();
    RecyclerView.ViewHolder first = row(1);
    // The first image's download starts, then its holder is rebound to the other image before the
    // request fails.
    first.itemView.findViewById(ViewIds.media_action_layout).performClick();
    // The row is recycled for the other image before the download fails (nothing listens on the server's port).
    adapter.onBindViewHolder(first, 0);
    await(() -> calls.contains("download failed"));
    // The failed download leaves the rebound row showing the second image's caption.
    assertEquals("Second", text(first, ViewIds.media_text));

    // A new adapter with a null listener checks that a failing download needs no listener. The
    // action text then returns to the download label.
    list.setAdapter(new ConversationAdapter(ChatUtils.getMessages("chat1", "conv1"), chat, true, null));
    shadowOf(Looper.getMainLooper()).idle();
    row(1).itemView.findViewById(ViewIds.media_action_layout).performClick();
    await(() -> text(row(1), ViewIds.media_action_text).equals(activity.getString(StringRes.download)));
  }

  @Test
  public void aBotRowWithAnIconAndNoSenderShows() {
    // The sender is null, and the second map carries the icon "bot".
    store(35, null, SENT, "Pick one", map("icon", "bot"), null);
    show();
    assertEquals("Pick one", text(row(0), ViewIds.optionsText));
  }

  @Test
  public void mediaRowsOfferTheDownloadOfFilesNotYetStored() {
    store(7, "agent7", SENT, "", null, map("fName", "voice.mp3", "size", 4000L, "url", "a1"));
    store(3, "agent7", SENT, "", null, map("fName", "photo.png", "size", 1000L, "url", "i1", "content", "image/png", "comment", "Look"));
    show();

    RecyclerView.ViewHolder image = row(0);
    assertTrue(image instanceof AttachmentViewHolder);
    assertEquals("1000 B", text(image, ViewIds.media_size_text));
    assertEquals("Look", text(image, ViewIds.media_text));
    // The overlay is visible because the image has not been downloaded.
    assertEquals(View.VISIBLE, image.itemView.findViewById(ViewIds.media_overlay).getVisibility());
    assertTrue(row(1) instanceof FileMessageViewHolder2);
    // The audio file's progress layout is hidden until it is downloaded.
    assertEquals(View.GONE, row(1).itemView.findViewById(ViewIds.audioProgressLayout).getVisibility());
  }

  @Test
  public void ratingSummaryAndFooterActionRows() {
    store(25, "$bot", SENT, "", null, map("rating", 3));
    store(31, "$bot", SENT, "Anything else?", null, null);
    show();

    RecyclerView.ViewHolder footer = row(0);
    assertEquals("Anything else?", text(footer, ViewIds.footerTitle));
    footer.itemView.findViewById(ViewIds.footerActionLayout).performClick();
    // A click on the footer action records "skipped".
    assertEquals(List.of("skipped"), calls);
    RecyclerView.ViewHolder rating = row(1);
    assertEquals(ChatUtils.getRatingText(activity, 3), text(rating, ViewIds.ACTION_TITLE));
    // The rating row shows its text and banner but hides the action button.
    assertEquals(View.GONE, rating.itemView.findViewById(ViewIds.ACTION_BUTTON).getVisibility());
    assertEquals(View.VISIBLE, rating.itemView.findViewById(ViewIds.banner_layout).getVisibility());
  }

  @Test
  public void typingRowHasNoFooterAndStopsWhenRecycled() {
    store(23, "agent7", SENT, "", null, null);
    ConversationAdapter adapter = new ConversationAdapter(ChatUtils.getMessages("chat1", "conv1"), chat, true, new Screen());
    RecyclerView parent = new RecyclerView(activity);
    parent.setLayoutManager(new LinearLayoutManager(activity));
    // The holder is created and bound by hand, using the view type of position 0, without show.
    RecyclerView.ViewHolder typing = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
    adapter.onBindViewHolder(typing, 0);
    assertTrue(typing instanceof TypingViewHolder);
    assertEquals(View.GONE, typing.itemView.findViewById(ViewIds.footer_layout).getVisibility());
    // The dots pulse in an endless loop; recycling must end it (idling would not return otherwise).
    adapter.onViewRecycled(typing);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // A scale of 1 after two seconds of idle time shows the dot has stopped and been reset.
    assertEquals(1f, typing.itemView.findViewById(ViewIds.DOT_ONE).getScaleX(), 0f);
  }

  @Test
  public void likeAndHappinessCardsSendTheAnswer() {
    StoredMessage like = store(12, "$bot", SENT, "Was this helpful?", map("input_card", map("type", "like")), null);
    store(11, "$bot", SENT, "How was your chat?", map("input_card", map("type", "happiness-rating")), null);
    show();

    RecyclerView.ViewHolder happiness = row(0);
    assertTrue(happiness instanceof ChatCardHolder);
    assertEquals("How was your chat?", text(happiness, ViewIds.chatCardText));
    happiness.itemView.findViewById(ViewIds.chatCardHappy).performClick();
    // The happy face sends the value "3" with the card's type.
    assertEquals(map("type", "happiness-rating", "value", "3"), answers.get(0));

    RecyclerView.ViewHolder feedback = row(1);
    assertTrue(feedback instanceof FeedbackHolder);
    // Only the newest row takes an answer; the like row below it shows no buttons.
    assertEquals(View.GONE, feedback.itemView.findViewById(ViewIds.feedbackRow).getVisibility());
    // Deleting the message whose MSGID equals time leaves the like card as the newest row, so its
    // like button shows at row(0).
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, "MSGID=?", new String[]{String.valueOf(time)});
    show();
    row(0).itemView.findViewById(ViewIds.likeButton).performClick();
    // The second recorded call is the thumbs-up submission.
    assertEquals("submit :thumbsup:", calls.get(1));
    assertEquals(map("type", "like", "value", "true"), answers.get(1));
    // The answer is also stored on the like message as its responded value.
    assertEquals("true", ChatUtils.getMessage(like.getMsgId()).getRespondedValue().get("value"));
  }
}
