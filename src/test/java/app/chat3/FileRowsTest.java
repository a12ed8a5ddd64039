/*
 * Drives the real chat activity against a local chat server: setUp starts the server, points the
 * SDK at its port, has the server hold a conversation for this visitor, and opens ChatActivity on
 * the matching local chat id. Each test then works on the newest row of the message list (adapter
 * position 0). It uses await to wait until the download, playback or upload shows in the views,
 * the local store or the server's listing. holdChat must run before the activity is built, and
 * moveChat changes which server conversation the open screen talks to.
 */
package app.chat3;

import static localserver.ServerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat4.ChatFragment;
import app.dialcode.AudioPlayer;
import app.dialcode.ChatUtils;
import app.dialcode.FileStorage;
import app.dialcode.ProgressCache;
import app.livechat.net.PexConnection;
import app.model.ChatSession;
import app.model.StoredMessage;
import chat.ui.AttachmentViewHolder;
import chat.ui.FileMessageViewHolder;
import chat.ui.FileMessageViewHolder2;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Hashtable;

import json.JsonParser;
import localserver.LocalChatServer;
import localserver.ServerCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Files in the running chat screen: operator files download and open, audio plays, a failed upload retries. */
@RunWith(RobolectricTestRunner.class)
public class FileRowsTest {
  /**
   * A new server is started for each test, and its port is read back after start so the SDK's base
   * URL matches it.
   */
  private LocalChatServer server;
  private Application app;
  /**
   * The server's conversation id from holdChat; operatorFile posts to it, and moveChat points the
   * chat back at it.
   */
  private String conversation;
  /**
   * Local chat id derived in holdChat; the intent extra "chid" carries it, so it must be set
   * before the activity is built.
   */
  private String chid;
  private ChatActivity activity;
  private RecyclerView rows;

  @Before
  public void setUp() throws Exception {
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
    conversation = holdChat();
    // setup() takes the activity through its lifecycle to resumed, so the message list exists and
    // rows can be looked up at once.
    activity = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chid", chid)).setup().get();
    rows = activity.findViewById(ViewIds.messageList);
  }

  @After
  public void tearDown() {
    // PexConnection keeps its state in static members, so it is disconnected while the server is
    // still up; otherwise a live connection would carry over into the next test.
    PexConnection.disconnect();
    server.stop();
  }

  /** A conversation the server holds for this visitor, handed to an operator, stored with the server's chat id. */
  private String holdChat() {
    // Leaves a message in department 2 as this visitor; the reply's data.id is the new
    // conversation id.
    String reply = server("PUT", "/visitor/v2/demo/conversations/leavemessage",
        "{\"visitor\":{\"user_id\":\"" + ChatUtils.getAnnonId() + "\"},\"message\":\"hi\",\"department_id\":\"2\"}");
    String id = ChatUtils.asString(((Hashtable) ((Hashtable) JsonParser.parse(reply)).get("data")).get("id"));
    server("POST", "/visitor/v2/demo/conversations/" + id + "/handoff", "{\"department_id\":\"1\"}");
    // The chat id is "ch" plus the id without its first two characters; for example an id "cv42"
    // gives "ch42".
    chid = "ch" + id.substring(2);
    // A local chat is saved only when none exists under chid, so an existing row is kept; a new
    // one gets status 2 and operator Ann (op1).
    if (ChatUtils.getChat(chid) == null) {
      ChatSession chat = new ChatSession(id, chid, id, 1000L, 2);
      chat.setAttender("Ann");
      chat.setAttenderId("op1");
      ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), chat);
    }
    return id;
  }

  private String server(String method, String path, String form) {
    return ServerCalls.call(server, method, path, form);
  }

  /** The operator sends a file; the push stores it and the chat shows it as the newest row. */
  private void operatorFile(String name, String type, Class<?> row) throws Exception {
    // The file reaches the store and the list through the push connection, so the connection must
    // be up before the operator posts.
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    // An empty text with the file's name and type and the form-encoded content "some bytes" ('+'
    // for space); later checks compare against that string and its 10-byte length.
    server("POST", "/operator/message", "conv=" + conversation + "&text=&file_name=" + name + "&file_content=some+bytes&file_type=" + type);
    // Waiting on the holder class of row 0 also checks that the file type chose the expected row
    // kind.
    await(() -> row.isInstance(rows.findViewHolderForAdapterPosition(0)));
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  /**
   * Returns null while row 0 is not laid out, so await conditions can test for null instead of
   * throwing.
   */
  private View view(int id) {
    RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
    return row != null ? row.itemView.findViewById(id) : null;
  }

  @Test
  public void anOperatorsFileAndImageDownloadThenOpen() throws Exception {
    operatorFile("report.pdf", "application/pdf", FileMessageViewHolder.class);
    assertEquals("report.pdf", text(ViewIds.NAME_TEXT));
    // Tapping the action area starts the download; the open layout turning visible is taken as the
    // download done.
    view(ViewIds.ACTION_LAYOUT).performClick();
    await(() -> view(ViewIds.OPEN_LAYOUT) != null && view(ViewIds.OPEN_LAYOUT).getVisibility() == View.VISIBLE);
    view(ViewIds.BUBBLE_LAYOUT).performClick();
    // getNextStartedActivity removes the intent it returns, so each check reads the launch caused
    // by the click just before it.
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    // The file is served through the app's file provider authority, and reading that URI must give
    // back exactly the bytes the operator sent.
    assertEquals("app.chat.siqfileprovider", open.getData().getAuthority());
    assertEquals("some bytes", new String(app.getContentResolver().openInputStream(open.getData()).readAllBytes(), StandardCharsets.UTF_8));

    operatorFile("photo.png", "image/png", AttachmentViewHolder.class);
    // The first tap on an image downloads it and hides the overlay when done; only the second tap
    // opens the image viewer.
    view(ViewIds.media_content_layout).performClick();
    await(() -> view(ViewIds.media_overlay) != null && view(ViewIds.media_overlay).getVisibility() == View.GONE);
    view(ViewIds.media_content_layout).performClick();
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(ViewChatImagesActivity.class.getName(), viewer.getComponent().getClassName());
    assertEquals("photo.png", viewer.getStringExtra("IMAGEFNAME"));
  }

  @Test
  public void anAudioMessageDownloadsThenPlaysAndPauses() throws Exception {
    operatorFile("voice.mp3", "audio/mpeg", FileMessageViewHolder2.class);
    // The stored file name is built from the name and the message's send time, so the test
    // rebuilds the exact path the download writes.
    StoredMessage voice = ChatUtils.getLastMessage(chid);
    File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName("voice.mp3", voice.getSendTime()));
    // Robolectric decodes no media, so a 5000 ms duration is registered for that file's data
    // source before the row reads it.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
    view(ViewIds.audioActionLayout).performClick();
    // 10 is the byte length of "some bytes", so this waits for the whole file and for the progress
    // layout to hide.
    await(() -> file.length() == 10 && view(ViewIds.audioProgressLayout).getVisibility() == View.GONE);
    // 5000 ms is shown as 0:05.
    assertEquals("0:05", text(ViewIds.audioDuration));
    assertEquals(activity.getString(StringRes.play), text(ViewIds.audioActionText));
    // ShadowMediaPlayer needs media info for a source before it can play it: a 5000 ms duration
    // and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(5000, 0));

    view(ViewIds.audioActionLayout).performClick();
    // The second tap starts playback; a cached position of 1000 ms or more shows the player has
    // moved at least a second.
    await(() -> AudioPlayer.getCurrentSource() != null && ProgressCache.getPosition(AudioPlayer.getCurrentSource()) >= 1000);
    String source = AudioPlayer.getCurrentSource();
    assertTrue(AudioPlayer.isPlaying(source));
    // The player's ticks reach the row through ProgressCache.
    await(() -> ((SeekBar) view(ViewIds.audioSeekBar)).getProgress() >= 1000);
    // The third tap pauses the same source.
    view(ViewIds.audioActionLayout).performClick();
    await(() -> !AudioPlayer.isPlaying(source));
    // AudioPlayer is static, so playback is stopped here and does not run on into the next test.
    AudioPlayer.stop();
  }

  /** Stores the chat under another conversation id and tells the screen, as the add-visit reply does. */
  private void moveChat(String convId) {
    ContentValues values = new ContentValues();
    // A new CONVID points the local chat at another server conversation; the refreshchat broadcast
    // makes the screen reload it, and idling the main looper delivers that broadcast before
    // moveChat returns.
    values.put("CONVID", convId);
    app.getContentResolver().update(ChatContract.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chid});
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chid));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aFailedUploadShowsRetryAndTheRetrySendsIt() throws Exception {
    // The server answers 404 for a conversation it does not hold.
    moveChat("cv0");
    // The fragment is found by its class-name tag so the upload can be started directly, without
    // the attach menu.
    ChatFragment screen = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
    // Uploads the 8 bytes of "my notes" while the chat points at cv0, so the server's 404 fails
    // it.
    screen.uploadFile("notes.txt", "text/plain", new ByteArrayInputStream("my notes".getBytes(StandardCharsets.UTF_8)), 8, false);
    // The upload stores its message first, so the newest message of the chat is the one being
    // uploaded.
    String id = ChatUtils.getLastMessage(chid).getMsgId();
    await(() -> ChatUtils.getMessage(id).getStatus() == ChatContract.MessageStatus.FAILURE.getValue());
    await(() -> view(ViewIds.ACTION_LAYOUT) != null && view(ViewIds.ACTION_LAYOUT).getVisibility() == View.VISIBLE);

    // The chat is pointed back at the held conversation before retry is tapped, so the resend
    // reaches a conversation the server knows.
    moveChat(conversation);
    view(ViewIds.ACTION_ICON).performClick();
    await(() -> ChatUtils.getMessage(id).getStatus() == ChatContract.MessageStatus.SENT.getValue());
    // The server's listing must now name the file.
    assertTrue(server("GET", "/operator/conversations", null).contains("notes.txt"));
  }
}
