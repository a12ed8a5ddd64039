/*
 * Two end-to-end checks of screen callbacks against a local chat server that start creates with
 * the given settings JSON. In the first, an opened new chat puts the email set through
 * ChatSdk.VisitorInfo into the message input. In the second, a queued chat on the home screen
 * becomes status 3, locally and on the server, once the queue timeout has passed on the main
 * looper clock. Each test calls start itself because the settings differ, and tearDown drops the
 * push connection before stopping the server.
 */
package app.chat4;

import static localserver.ServerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import app.chat.ChatSdk;
import app.chat.ViewIds;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.livechat.net.PexConnection;
import app.model.ChatSession;
import app.util.Clock;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.time.Duration;
import java.util.Hashtable;

import json.JsonParser;
import localserver.LocalChatServer;
import localserver.ServerCalls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' own callbacks, joined to what reports them: a form question arriving, a conversation row's waiting timer. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
  private LocalChatServer server;
  private Application app;

  /**
   * Called first in every test; tearDown uses the server set here.
   */
  private void start(String settings) throws Exception {
    server = ServerCalls.withSettings(settings);
    app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
  }

  @After
  public void tearDown() {
    PexConnection.disconnect();
    server.stop();
  }

  @Test
  public void theFormsQuestionAboutTheVisitorArrivesFilledWithWhatTheHostGave() throws Exception {
    start("{}");
    ChatSdk.VisitorInfo.setEmail("ann@example.org");
    // CameraState is static, so a form message left by an earlier test is cleared and the screen
    // loads its own.
    CameraState.setLastFormMessage(null);
    ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
        new Intent(app, ChatActivity.class).putExtra("chid", "temp_chid")).setup();
    EditText input = screen.get().findViewById(ViewIds.messageInput);
    // The question arrives asynchronously and is expected prefilled with the email set above.
    await(() -> "ann@example.org".equals(input.getText().toString()));
    // The screen is taken through pause, stop and destroy before tearDown stops the server.
    screen.pause().stop().destroy();
  }

  @Test
  public void aWaitingChatOnTheHomeScreenIsTakenOutAsMissedWhenItsWaitRunsOut() throws Exception {
    start("{\"queue_timeout\": 30}");
    // A chat the server holds in its queue (a message left, then handed to a department)
    String reply = ServerCalls.call(server, "PUT", "/visitor/v2/demo/conversations/leavemessage",
        "{\"visitor\":{\"user_id\":\"v1\"},\"message\":\"hi\",\"department_id\":\"2\"}");
    String conversation = ChatUtils.asString(((Hashtable) ((Hashtable) JsonParser.parse(reply)).get("data")).get("id"));
    ServerCalls.call(server, "POST", "/visitor/v2/demo/conversations/" + conversation + "/handoff", "{\"department_id\":\"1\"}");
    // Waits until the SDK has loaded the 30-second queue timeout from the settings, before the
    // waiting chat is stored.
    await(() -> ChatUtils.getQueueTimeout() == 30);
    // Status 1, with the waiting timer started now, so the wait runs out 30 seconds of clock time
    // later.
    ChatSession waiting = new ChatSession(conversation, "ch1", conversation, Clock.now(), 1);
    waiting.setQuestion("hi");
    waiting.setWaitingTimerStartTime(Clock.now());
    ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), waiting);

    Robolectric.buildActivity(SalesIQActivity.class).setup();
    // The chat is still waiting right after the home screen opens.
    assertEquals(1, ChatUtils.getChat("ch1").getStatus());
    // Moves the main looper clock 31 seconds, one past the 30-second timeout, so the timer can
    // fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    await(() -> ChatUtils.getChat("ch1").getStatus() == 3);
    // The server also reports status 3, so the change was sent as well as stored.
    assertTrue(ServerCalls.call(server, "GET", "/operator/conversations", null).contains("\"status\":3"));
  }
}
