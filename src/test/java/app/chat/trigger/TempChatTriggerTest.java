/*
 * Runs the chat SDK against a local chat server that is started on a free port for each test and
 * stopped afterwards. Operator actions are sent to the server through HTTP calls, and await polls
 * until the app's state catches up. The first test posts two trigger messages before any chat
 * exists. It then checks them in the home chat list and in a notification, opens the chat from the
 * notification and answers it. Finally it waits for the temporary chat id to give way to a server
 * conversation. The second test runs a push task directly and reads the stored message back.
 */
package app.chat.trigger;

import static localserver.ServerCalls.await;
import static localserver.ServerCalls.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatSdk;
import app.chat.ViewIds;
import app.chat4.ChatTabFragment;
import app.dialcode.ChatPushTask;
import app.dialcode.ChatUtils;
import app.livechat.net.PexConnection;
import app.model.ChatSession;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.nio.file.Paths;
import java.util.Hashtable;

import localserver.LocalChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** J27: a trigger bot message before any chat leaves a chat the visitor opens and answers; a pushed bot reply waits out its typing delay. */
@RunWith(RobolectricTestRunner.class)
public class TempChatTriggerTest {
  private LocalChatServer server;
  private Application app;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server pick a free port. init reads that port through getPort, so the server
    // is started first.
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
  }

  @After
  public void tearDown() {
    // Closes the push connection opened under init, before the server it talks to goes away.
    PexConnection.disconnect();
    server.stop();
  }

  /**
   * Builds the parameters of a bot message, with the typing delay nested in a meta table. Only the
   * second test uses it.
   */
  private static Hashtable message(String msgid, String text, int typingDelay) {
    Hashtable params = new Hashtable();
    params.put("sender", "bot");
    params.put("dname", "Assistant");
    params.put("msg", text);
    params.put("msgid", msgid);
    Hashtable meta = new Hashtable();
    meta.put("typing_delay", typingDelay);
    params.put("meta", meta);
    return params;
  }

  @Test
  public void triggerChatOpensFromTheNotificationAndTheHomeListAndTheReplyBecomesAChat() throws Exception {
    // Nothing is posted to the server until the push connection reports CONNECTED.
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    ChatUtils.clearActiveChat(); // no chat screen is open (an earlier test's may still count as open)
    call(server, "POST", "/operator/trigger", "text=Looking+for+express+shipping%3F&dname=Concierge");
    // Waiting for the first trigger to be stored under the temporary chat id keeps the two
    // triggers in order.
    await(() -> ChatUtils.getLastMessage("trigger_temp_chid") != null);
    call(server, "POST", "/operator/trigger", "text=It+ships+in+a+day&dname=Concierge&typing_delay=1");
    // The second trigger carries a typing delay of 1, so its text becomes the last message only
    // later; await polls until it does.
    await(() -> "It ships in a day".equals(ChatUtils.getLastMessage("trigger_temp_chid").getText()));

    SalesIQActivity home = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
    // The chats tab is found by its exact class among the home screen's fragments.
    Fragment chats = home.getSupportFragmentManager().getFragments().stream().filter(f -> f.getClass() == ChatTabFragment.class).findFirst().get();
    RecyclerView list = chats.getView().findViewById(ViewIds.recycler_view);
    // Both triggers belong to one temporary chat, so the list has a single row showing the newer
    // text.
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("It ships in a day", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.chatMessage)).getText().toString());
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    // Tapping the row starts a screen whose chid extra is the temporary chat id.
    assertEquals("trigger_temp_chid", shadowOf(home).getNextStartedActivity().getStringExtra("chid"));

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Concierge", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
    // The chat screen is built from the intent saved in the notification's content intent, as a
    // tap on the notification would deliver it.
    ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, tapped).setup();
    ChatActivity activity = screen.get();
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    // The two rows are the two trigger messages.
    assertEquals(2, rows.getAdapter().getItemCount());

    ((EditText) activity.findViewById(ViewIds.messageInput)).setText("Yes, to Berlin");
    activity.findViewById(ViewIds.sendButton).performClick();
    // Idling the main looper runs the work posted by the send click before the server is polled.
    shadowOf(Looper.getMainLooper()).idle();
    await(() -> call(server, "GET", "/operator/conversations", null).contains("\"question\":\"Yes, to Berlin\""));
    // Waits until the newest chat no longer carries the temporary id, that is, until the server's
    // conversation id has replaced it.
    await(() -> !"trigger_temp_chid".equals(ChatUtils.getChats().get(0).getChatId()));
    String chid = ChatUtils.getChats().get(0).getChatId();
    call(server, "POST", "/operator/message", "conv=" + chid + "&text=Express+it+is");
    // Four rows: the two triggers, the visitor's answer and the operator's reply.
    await(() -> rows.getAdapter().getItemCount() == 4 && "Express it is".equals(ChatUtils.getLastMessage(chid).getText()));
    screen.pause().stop().destroy();
  }

  @Test
  public void pushedReplyIsStoredAfterItsTypingDelay() {
    // The chat is saved first, so the pushed message has a stored chat with the same ids.
    ChatDatabase.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), new ChatSession("c1", "ch1", "v1", 1000L, 2));
    Hashtable push = message("p1", "Hello there", 1);
    push.put("chid", "ch1");
    push.put("convid", "c1");
    push.put("time", 2000L);
    push.put("mtype", 20);
    // run is called on the test thread. The stored reply is checked right after it returns,
    // one-second typing delay included.
    new ChatPushTask(push).run();
    assertEquals("Hello there", ChatUtils.getMessage("p1").getText());
    // The typing placeholder shown during the delay is gone: only the reply is left.
    assertEquals(1, ChatUtils.getMessages("ch1", "c1").getCount());
  }
}
