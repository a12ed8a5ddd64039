/*
 * Runs chat HTTP tasks against a local chat server and reads their results back through ChatUtils
 * and ChatDatabase. setUp stores a screen name and sid in the preferences before any task runs.
 * finish runs a task thread, waits up to ten seconds, then idles the main looper. leaveMessage is
 * shared setup: it saves a temporary chat and its question, runs LeaveMessageTask, and returns the
 * chat now linked to message q1. The send and upload tests build on the conversation it yields.
 */
package app.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatSdk;
import app.common.AppUtils;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.UploadManager;
import app.dialcode.VisitorTranscriptTask;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;

import localserver.LocalChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The chat HTTP tasks against the stand-in server, their results read back from the store. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
  private LocalChatServer server;
  private ContentResolver cr;

  @Before
  public void setUp() throws Exception {
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    Application app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
    AppUtils.getPreferences().edit().putString("screenname", "demo").putString("sid", "s1").apply();
    cr = app.getContentResolver();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * join with a timeout does not fail when the time runs out. A task still running after ten
   * seconds is left alone, and the assertions that follow see its unfinished state.
   */
  private static void finish(Thread task) throws InterruptedException {
    task.start();
    task.join(10000);
    // Runs whatever the task posted to the main looper, so its results are stored before they are
    // checked.
    ShadowLooper.idleMainLooper();
  }

  /**
   * Stores the message as NOTSENT, so a test can see a task change its status.
   */
  private StoredMessage store(String convId, String chatId, String msgId, String text) {
    StoredMessage message = new StoredMessageBuilder(convId, chatId, 1, ChatUtils.getSenderId(), 5L, 5L,
        ChatContract.MessageStatus.NOTSENT.getValue()).withMsgId(msgId).withText(text).build();
    ChatDatabase.INSTANCE.insertMessage(cr, message);
    return message;
  }

  /** J10: a message left for an offline department becomes the server's conversation, its message SENT. */
  private ChatSession leaveMessage() throws Exception {
    ChatSession local = new ChatSession("local1", "temp_chid", null, 1L, 1);
    ChatDatabase.INSTANCE.saveChat(cr, local);
    store("local1", "temp_chid", "q1", "Is anyone there?");
    finish(new LeaveMessageTask(ChatUtils.getAnnonId(), "Is anyone there?", "2", "local1"));
    StoredMessage question = ChatUtils.getMessage("q1");
    // The chat is looked up through the question's current chat id, because after the task it may
    // no longer be temp_chid.
    return ChatUtils.getChat(question.getChatId());
  }

  @Test
  public void leftMessageCreatesTheConversation() throws Exception {
    ChatSession chat = leaveMessage();
    assertNotNull(chat);
    // The server's conversation id begins with "cv", and the chat's status is 3.
    assertTrue(chat.getConvId().startsWith("cv"));
    assertEquals(3, chat.getStatus());
    assertEquals(ChatContract.MessageStatus.SENT.getValue(), ChatUtils.getMessage("q1").getStatus());
  }

  @Test
  public void leftMessageThatCannotReachTheServerIsReported() throws Exception {
    ArrayList<String> told = new ArrayList<>();
    // Collects the message extra of every local broadcast with action receivelivechat.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        told.add(intent.getStringExtra("message"));
      }
    }, new IntentFilter("receivelivechat"));
    // The server is stopped before the task runs, so its request cannot connect.
    server.stop();
    finish(new LeaveMessageTask(ChatUtils.getAnnonId(), "Is anyone there?", "2", "local1"));
    assertTrue(told.contains("onInvalidOperation"));
  }

  @Test
  public void conversationFormSetsItsLastQuestion() throws Exception {
    // The form is fetched with the visitor's avuid and lsid. Its last question is expected to be
    // the visitor_email field.
    finish(new VisitorFormFetcher(ChatUtils.getAvuid(), ChatUtils.getLsid()));
    assertEquals("visitor_email", CameraState.getMessageForm().getMessageMeta().getFieldName());
  }

  /** J3: 204 marks the message SENT, anything else FAILURE. */
  @Test
  public void textMessageSentOrFailed() throws Exception {
    String conv = leaveMessage().getConvId();
    // m1 belongs to the conversation created by leaveMessage; m2 belongs to an unknown
    // conversation, "nope".
    finish(new SendMessageTask("ch", store(conv, "ch", "m1", "hello"), null, conv));
    assertEquals(ChatContract.MessageStatus.SENT.getValue(), ChatUtils.getMessage("m1").getStatus());
    finish(new SendMessageTask("ch", store("nope", "ch", "m2", "hello"), null, "nope"));
    assertEquals(ChatContract.MessageStatus.FAILURE.getValue(), ChatUtils.getMessage("m2").getStatus());
  }

  /** J6 and J13: an uploaded file reaches the conversation and comes back with its transcript. */
  @Test
  public void uploadedFileComesBackInTheTranscript() throws Exception {
    ChatSession chat = leaveMessage();
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
    Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
    Hashtable meta = new Hashtable();
    meta.put("fName", "note.txt");
    // The size is the file's length in bytes, 9 for "file body".
    meta.put("size", file.length());
    StoredMessage upload = new StoredMessageBuilder(chat.getConvId(), chat.getChatId(), 3, ChatUtils.getSenderId(), 7L, 7L,
        ChatContract.MessageStatus.SENDING.getValue()).withMsgId("f1").withDname(ChatUtils.getVisitorName()).withMeta(new MessageDetails(meta)).build();
    ChatDatabase.INSTANCE.insertMessage(cr, upload);
    UploadManager.getInstance().startUpload(chat, file.getPath(), upload, false);
    // Polls for at most 100 × 50 ms = 5 s. The assertFalse that follows catches an upload that
    // never ends.
    for (int i = 0; i < 100 && UploadManager.getInstance().isUploading(file.getPath()); i++) {
      Thread.sleep(50);
    }
    assertFalse(UploadManager.getInstance().isUploading(file.getPath()));
    assertEquals(ChatContract.MessageStatus.SENT.getValue(), ChatUtils.getMessage("f1").getStatus());

    // All messages are deleted, so only the transcript can bring the file message back.
    ChatDatabase.INSTANCE.delete(cr, ChatContract.MessagesTable.CONTENT_URI, null, null);
    finish(new VisitorTranscriptTask(chat.getConvId(), chat.getChatId(), chat.getVisitorId(), null, 0, true, null));
    // The file message's text is the file name.
    assertEquals("note.txt", ChatUtils.getLastMessage(chat.getChatId()).getText());
  }
}
