package app.chat.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import app.chat.ChatSdk;
import app.dialcode.ChatPushTask;
import app.dialcode.ChatUtils;
import app.model.ChatSession;
import app.model.StoredMessage;

import com.zoho.livechat.android.provider.ChatDatabase;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27: a trigger bot message before any chat is stored and notified; a pushed bot reply waits out its typing delay. */
@RunWith(RobolectricTestRunner.class)
public class TempChatTriggerTest {

  @Before
  public void setUp() {
    ChatSdk.init(RuntimeEnvironment.getApplication(), "appkey", "accesskey", "http://127.0.0.1:9");
  }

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
  public void triggerMessageIsStoredAndNotified() {
    new TempChatTrigger(message("t1", "Need help?", 0), "conv-t").run();
    shadowOf(Looper.getMainLooper()).idle();
    StoredMessage stored = ChatUtils.getMessage("t1");
    assertEquals("Need help?", stored.getText());
    assertEquals("trigger_temp_chid", stored.getChatId());
    assertTrue(stored.isBot());
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Need help?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void pushedReplyIsStoredAfterItsTypingDelay() {
    ChatDatabase.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), new ChatSession("c1", "ch1", "v1", 1000L, 2));
    Hashtable push = message("p1", "Hello there", 1);
    push.put("chid", "ch1");
    push.put("convid", "c1");
    push.put("time", 2000L);
    push.put("mtype", 20);
    new ChatPushTask(push).run();
    assertEquals("Hello there", ChatUtils.getMessage("p1").getText());
    // The typing placeholder shown during the delay is gone: only the reply is left.
    assertEquals(1, ChatUtils.getMessages("ch1", "c1").getCount());
  }
}
