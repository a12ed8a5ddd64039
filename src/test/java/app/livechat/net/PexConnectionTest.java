/*
 * Runs the push connection and the chat request callbacks end to end against a LocalChatServer on
 * a loopback port, filled from a JSON stub. setUp starts the server, points ChatSdk at it, records
 * every "receivelivechat" local broadcast, saves the static retry delay list, then connects and
 * waits until registered. tearDown disconnects, stops the server and puts the delays back, because
 * PexConnection keeps its client, state, retry delays and retry index in static fields that
 * outlive each test. Tests drive chats through the content provider, operator endpoints over HTTP
 * and reflection on those statics, and poll with await, which runs the main looper between checks
 * so posted broadcasts arrive.
 */
package app.livechat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatSdk;
import app.chat2.SendMessageTask;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.util.Clock;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalChatServer;

import params.PexConnectParams;

import pex.PexClient;
import pex.PexException;
import pex.PexFailure;
import pex.PexResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PexConnectionTest {
  /**
   * Started fresh in setUp; the retry tests replace it with a new instance on the same port so the
   * client finds it at the address it already uses.
   */
  private LocalChatServer server;
  /**
   * The port the server picked; restarted servers and the http helper reuse it.
   */
  private int port;
  /**
   * Every intent broadcast with action "receivelivechat", in order; it is filled on the main
   * looper, so every check runs idle() first.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * The static retry delay list as found before the test, restored in tearDown since some tests
   * install short delays.
   */
  private List<Long> delays;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server choose a free port, read back just below.
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    port = server.getPort();
    ChatSdk.init(RuntimeEnvironment.getApplication(), "appkey", "accesskey", "http://127.0.0.1:" + port);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, new IntentFilter("receivelivechat"));
    delays = retryDelays();
    // Connecting is asynchronous; the await needs both the CONNECTED state and the screen name
    // "demo" before any test starts.
    PexConnection.connect();
    await("registered", () -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED
        && "demo".equals(ChatUtils.getScreenName()));
  }

  @After
  public void tearDown() throws Exception {
    PexConnection.disconnect();
    server.stop();
    setRetryDelays(delays);
  }

  /**
   * A visit turns the placeholder chat into a server chat, a follow-up goes out directly, and an
   * operator reply posted on the server is stored and broadcast.
   */
  @Test
  public void firstMessageAddsVisitFollowUpIsSentAndOperatorReplyIsStored() throws Exception {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    long t = startChat("1", "Hello");
    // The visit answer moves the first message from "temp_chid" to a server chat id starting with
    // "ch" and marks it SENT; until then msg returns "" and the check stays false.
    await("visit stored", () -> msg("MSGID", "" + t, "CHATID").startsWith("ch") && msg("MSGID", "" + t, "STATUS").equals(SENT));
    String chid = msg("MSGID", "" + t, "CHATID");
    String convId = msg("MSGID", "" + t, "CONVID");
    await("visit broadcast", () -> hasRefresh(chid, null));

    StoredMessage followUp = message(convId, chid, "Are you there?", t + 1);
    ChatDatabase.INSTANCE.insertMessage(cr, followUp);
    // run() executes on the test thread, so the SENT status can be asserted at once without
    // awaiting.
    new SendMessageTask(chid, followUp, null, convId).run();
    assertEquals(SENT, msg("MSGID", "" + (t + 1), "STATUS"));

    http("POST", "/operator/message", "conv=" + chid + "&text=How+can+I+help%3F");
    await("operator reply stored", () -> "How can I help?".equals(msg("CHATID", chid, "TEXT", "SENDER=?", "operator")));
    await("reply broadcast", () -> broadcasts.size() > 0 && hasRefresh(chid, null));
    // The server's own copy of the conversation must hold both visitor messages and the reply.
    String held = http("GET", "/operator/conversations", null);
    assertTrue(held.contains("\"Hello\"") && held.contains("\"Are you there?\"") && held.contains("How can I help?"));
  }

  @Test
  public void offlineDepartmentTurnsTheFirstMessageIntoALeftMessage() throws Exception {
    // Department "2" is offline in the stub data, so the visit still sends the message but stores
    // the chat as a left message.
    long t = startChat("2", "Please call me back");
    await("left message stored", () -> msg("MSGID", "" + t, "CHATID").startsWith("ch") && msg("MSGID", "" + t, "STATUS").equals(SENT));
    String chid = msg("MSGID", "" + t, "CHATID");
    // Chat STATUS "3" is the value the chat row gets for a left message; the refresh broadcast
    // then carries an "offlinecase" extra.
    assertEquals("3", chat(chid, "STATUS"));
    await("offline refresh", () -> hasRefresh(chid, "offlinecase"));
  }

  @Test
  public void transcriptRestoresMessagesAndOperatorEndIsStored() throws Exception {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    long t = startChat("1", "Hello");
    await("visit stored", () -> msg("MSGID", "" + t, "CHATID").startsWith("ch"));
    String chid = msg("MSGID", "" + t, "CHATID");
    http("POST", "/operator/message", "conv=" + chid + "&text=Hi&bot=true");
    await("bot reply stored", () -> "Hi".equals(msg("CHATID", chid, "TEXT", "SENDER=?", "bot")));
    // Every stored message of the chat is deleted, so the only way they come back is the
    // transcript fetch below.
    cr.delete(ChatContract.MessagesTable.CONTENT_URI, "CHATID=?", new String[] {chid});

    new TranscriptCallback(chid, chat(chid, "CONVID"), chat(chid, "VISITORID"), null, 0L).fetchTranscript();
    // The restored visitor message must read SENT and the bot's message DELIVERED, and the chat
    // row STATUS "2".
    await("transcript synced", () -> SENT.equals(msg("MSGID", "" + t, "STATUS"))
        && ("" + ChatContract.MessageStatus.DELIVERED.getValue()).equals(msg("CHATID", chid, "STATUS", "SENDER=?", "bot")));
    assertEquals("2", chat(chid, "STATUS"));

    // the operator's end-chat countdown is shown, and the chat ends when it runs out
    http("POST", "/operator/endtimer", "conv=" + chid + "&seconds=1");
    // TIMER_END_TIME reads back as "1", the seconds posted, and a "chattimerstart" broadcast
    // announces the countdown.
    await("countdown", () -> "1".equals(chat(chid, "TIMER_END_TIME")) && hasMessage("chattimerstart"));
    await("ended", () -> "4".equals(chat(chid, "STATUS")) && hasRefresh(chid, "endchat"));
  }

  @Test
  public void dropIsRetriedWithGrowingDelaysUntilTheServerIsBack() throws Exception {
    // Replaces the static list for this test only; tearDown puts the saved list back.
    setRetryDelays(Arrays.asList(200L, 400L, 800L, 1600L, 3200L));
    long dropped = System.currentTimeMillis();
    server.stop();
    // Stopping the server drops the push connection, which moves PexConnection into RECONNECT.
    await("retrying", () -> PexConnection.getState() == PexConnection.ConnectionState.RECONNECT);
    // the server is back once the attempts at 0.2, 0.6 and 1.4 s have failed
    await("three attempts", () -> retryIndex() == 3);
    // Time from the drop until the third attempt has failed.
    long failed = System.currentTimeMillis() - dropped;
    // Reuses the saved port because the client keeps retrying the address given to ChatSdk in
    // setUp.
    server = new LocalChatServer(port, Paths.get("stubs/localserver/data.json"));
    server.start();
    // the fourth attempt comes 1.6 s after the third, at 3 s (a fifth would come at 6.2 s)
    await("reconnected", () -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    long after = System.currentTimeMillis() - dropped;
    // The third attempt cannot fail before 1.4 s, the sum of the first three delays.
    assertTrue("three attempts after " + failed + " ms", failed >= 1400);
    // An upper bound under 6 s shows the fourth attempt, not a later one, reconnected.
    assertTrue("reconnected after " + after + " ms", after >= 3000 && after < 6000);
  }

  @Test
  public void heldConnectionGetsPushesOnResumeAndStopIsNotRetried() throws Exception {
    setRetryDelays(Arrays.asList(200L, 400L, 800L, 1600L, 3200L));
    PexConnection.hold();
    // The pause lets the hold settle before the department change; the 500 ms after it gives a
    // push time to arrive if one were delivered while held.
    Thread.sleep(300);
    http("POST", "/operator/department", "id=2&status=available");
    Thread.sleep(500);
    idle();
    assertFalse(hasMessage("appstatus"));

    // Cleared so the await below only sees broadcasts sent after resume.
    broadcasts.clear();
    PexConnection.resume();
    await("resumed", () -> hasMessage("wmsconnect") && hasMessage("appstatus"));

    PexConnection.disconnect();
    server.stop();
    // 800 ms covers the first two delays, 200 and 400 ms, so a retry after a plain disconnect
    // would already have changed the state.
    Thread.sleep(800);
    assertEquals(PexConnection.ConnectionState.DISCONNECTED, PexConnection.getState());
  }

  @Test
  public void aConnectThatThrowsAndRetriesCutByHoldAndResumeAreTakenUpAgain() throws Exception {
    // The client's connect throws: the next connect() tries again.
    PexConnection.disconnect();
    // The private static client is read and swapped by reflection; the working client is kept to
    // put back.
    Field client = PexConnection.class.getDeclaredField("client");
    client.setAccessible(true);
    // connect is static, so get and set take null as the instance.
    Object working = client.get(null);
    client.set(null, new PexClient() {
      @Override
      public void connect(String url, PexConnectParams params, HashMap<String, String> headers) {
        throw new PexException("refused");
      }
    });
    PexConnection.connect();
    client.set(null, working);
    // After the throwing connect, a second connect with the working client must still reach
    // CONNECTED.
    PexConnection.connect();
    await("connected again", () -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);

    // A hold and resume while retrying: the next drop the client reports is retried again.
    setRetryDelays(Arrays.asList(200L, 400L, 800L, 1600L, 3200L));
    server.stop();
    // At least one retry has started before the hold and resume cut in.
    await("retrying", () -> retryIndex() >= 1);
    PexConnection.hold();
    PexConnection.resume();
    server = new LocalChatServer(port, Paths.get("stubs/localserver/data.json"));
    server.start();
    // A new listener reports a drop as the client would; after the hold and resume it must start
    // retrying again and reconnect to the restarted server.
    new PexConnection.PexListener().onDisconnect();
    await("reconnected", () -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
  }

  @Test
  public void aFailedVisitEndsTheRequestWithOrWithoutItsMessage() throws Exception {
    long t = Clock.now();
    ChatSession chat = new ChatSession("local-" + t, "temp_chid", null, t, 1);
    chat.setDeptId("9");
    chat.setQuestion("Hello");
    // The server knows no department 9 and answers with an exception; there is no message to mark.
    broadcasts.clear();
    // No message is passed, so the exception from the server only shows as an "onInvalidOperation"
    // broadcast.
    new AddVisitCallback(chat, null, false, false).execute();
    await("exception answered", () -> hasMessage("onInvalidOperation"));

    // An ERROR other than the offline one fails the visit and marks its message.
    StoredMessage first = message("local-" + t, "temp_chid", "Hello", t);
    ChatDatabase.INSTANCE.insertMessage(RuntimeEnvironment.getApplication().getContentResolver(), first);
    // Builds the answer shape the callback reads: a "d" list whose first entry holds an
    // "objString" table with an ERROR key, here NOT_ALLOWED.
    Hashtable answer = new Hashtable();
    answer.put("objString", new Hashtable(Collections.singletonMap("ERROR", "NOT_ALLOWED")));
    // Each callback below starts with the request flag raised, so isChatStarting turning false
    // shows that the callback ended the request.
    CameraState.setChatRequestInProgress(true);
    new AddVisitCallback(chat, first, false, false).onSuccess(new PexResponse(new Hashtable(Collections.singletonMap("d", new ArrayList(Arrays.asList(answer))))), true);
    assertFalse(CameraState.isChatStarting());
    // With a message given, the failed visit marks it FAILURE in the messages table.
    assertEquals("" + ChatContract.MessageStatus.FAILURE.getValue(), msg("MSGID", "" + t, "STATUS"));

    // A timeout or a failure without a message.
    CameraState.setChatRequestInProgress(true);
    new AddVisitCallback(chat, null, false, false).onTimeout(null);
    assertFalse(CameraState.isChatStarting());
    CameraState.setChatRequestInProgress(true);
    // Cleared so hasMessage only finds what onFailure broadcasts.
    broadcasts.clear();
    new AddVisitCallback(chat, null, false, false).onFailure(new PexFailure("HTTP 500"));
    assertFalse(CameraState.isChatStarting());
    assertTrue(hasMessage("onInvalidOperation"));
  }

  /**
   * The SENT status as the text a cursor returns, for comparing with msg results.
   */
  private static final String SENT = "" + ChatContract.MessageStatus.SENT.getValue();

  /** A new chat as the chat screen stores it (placeholder id, first message NOTSENT), then its visit. */
  private static long startChat(String department, String text) {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    // t is the conversation suffix, the message id and its time, so callers find the first message
    // by MSGID "" + t.
    long t = Clock.now();
    ChatSession chat = new ChatSession("local-" + t, "temp_chid", null, t, 1);
    chat.setDeptId(department);
    chat.setQuestion(text);
    ChatDatabase.INSTANCE.saveChat(cr, chat);
    StoredMessage first = message("local-" + t, "temp_chid", text, t);
    ChatDatabase.INSTANCE.insertMessage(cr, first);
    // The visit answer arrives later, so callers await its effects on the stored rows.
    new AddVisitCallback(chat, first, false, false).execute();
    return t;
  }

  /**
   * Message from the current sender with both times and the message id set to time; it starts
   * NOTSENT like an unsent message.
   */
  private static StoredMessage message(String convId, String chatId, String text, long time) {
    return new StoredMessageBuilder(convId, chatId, 2, ChatUtils.getSenderId(), time, time,
        ChatContract.MessageStatus.NOTSENT.getValue()).withText(text).withMsgId("" + time).build();
  }

  /**
   * Reads column wanted from the first message row whose column equals key.
   */
  private static String msg(String column, String key, String wanted) {
    return msg(column, key, wanted, null, null);
  }

  /**
   * With an extra clause, for example msg("CHATID", chid, "TEXT", "SENDER=?", "bot") queries
   * "CHATID=? AND SENDER=?" with {chid, "bot"}.
   */
  private static String msg(String column, String key, String wanted, String where, String arg) {
    return value(ChatContract.MessagesTable.CONTENT_URI, column + "=?" + (where == null ? "" : " AND " + where),
        where == null ? new String[] {key} : new String[] {key, arg}, wanted);
  }

  /**
   * Reads column wanted from the chat row with the given CHATID.
   */
  private static String chat(String chid, String wanted) {
    return value(ChatContract.ChatsTable.CONTENT_URI, "CHATID=?", new String[] {chid}, wanted);
  }

  /**
   * Returns "" when no row matches; String.valueOf makes a null column read "null", so equals and
   * startsWith checks fail until a real value is stored.
   */
  private static String value(Uri uri, String where, String[] args, String wanted) {
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null)) {
      return c != null && c.moveToFirst() ? String.valueOf(c.getString(c.getColumnIndex(wanted))) : "";
    }
  }

  /**
   * Runs the looper first, then looks for a "refreshchat" broadcast for chid that, when extra is
   * not null, also has that extra key.
   */
  private boolean hasRefresh(String chid, String extra) {
    idle();
    for (Intent i : broadcasts) {
      if ("refreshchat".equals(i.getStringExtra("message")) && chid.equals(i.getStringExtra("chid"))
          && (extra == null || i.hasExtra(extra))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs the looper first, then looks for any broadcast whose "message" extra equals message.
   */
  private boolean hasMessage(String message) {
    idle();
    for (Intent i : broadcasts) {
      if (message.equals(i.getStringExtra("message"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calls a server endpoint, sending form as a URL-encoded body when not null; a non-200 answer
   * fails the test, otherwise the body is returned as UTF-8 text.
   */
  private String http(String method, String path, String form) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    con.setRequestMethod(method);
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Runs the tasks queued on the Robolectric main looper, which is where LocalBroadcastManager
   * delivers to the receiver registered in setUp.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Checks done every 20 ms, idling the looper between checks, for up to 10 s; a condition already
   * true returns at once, and fail throws so the loop ends.
   */
  private static void await(String what, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out: " + what);
      }
      idle();
      Thread.sleep(20);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Long> retryDelays() throws Exception {
    Field f = PexConnection.class.getDeclaredField("retryDelays");
    f.setAccessible(true);
    return (List<Long>) f.get(null);
  }

  /**
   * Wraps reflection errors in AssertionError so it can be called inside BooleanSupplier lambdas,
   * which cannot throw checked exceptions.
   */
  private static int retryIndex() {
    try {
      Field f = PexConnection.class.getDeclaredField("retryIndex");
      f.setAccessible(true);
      return f.getInt(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Replaces the private static retry delay list; the next retry reads the new values.
   */
  private static void setRetryDelays(List<Long> delays) throws Exception {
    Field f = PexConnection.class.getDeclaredField("retryDelays");
    f.setAccessible(true);
    f.set(null, delays);
  }
}
