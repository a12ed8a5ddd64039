/*
 * Base for row tests that build the list without ChatActivity: setUpScreen makes a plain activity
 * with the chat theme and a chat session. store inserts messages into the local store, and show
 * reads the chat1/conv1 messages back into a ConversationAdapter on a RecyclerView. A Screen
 * instance receives every row callback and records it as a line in calls, and submitted form data
 * in answers. Subclasses assert on these. Messages must be stored before show, since the adapter
 * is built from what is stored when show runs.
 */
package app.chat3;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatSdk;
import app.chat.R;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.model.Agent;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

/** A chat screen stand-in for the row tests: stored messages shown through ConversationAdapter, newest first. */
public abstract class RowsTestBase {
  /**
   * Status value for delivered messages, for subclasses to pass to store.
   */
  protected static final int SENT = ChatContract.MessageStatus.SENT.getValue();

  protected Application app;
  protected Activity activity;
  protected RecyclerView list;
  protected ChatSession chat;
  /**
   * One line per callback in call order, such as "retry 2000" or "open notes.txt".
   */
  protected final List<String> calls = new ArrayList<>();
  /**
   * The data of each onSubmit call, in the same order as its "submit" line in calls.
   */
  protected final List<Hashtable> answers = new ArrayList<>();
  /**
   * Last timestamp used; store adds 1000 before each message, so the first message gets 2000, the
   * next 3000, and each time is also its message id.
   */
  protected long time = 1000L;

  /** The chat screen's side of the callbacks, recorded. */
  class Screen implements FormSubmitListener, ItemClickListener2 {
    public void onSubmit(String message, Hashtable data) { calls.add("submit " + message); answers.add(data); }
    public void onFormSubmit(String text, boolean showLoader) { calls.add("form " + text); }
    public void onContinueChat() { calls.add("continue"); }
    public void onAgentClick(Agent agent) { calls.add("agent"); }
    public void onImageClick(StoredMessage message) { calls.add("image " + message.getMsgId()); }
    public void onBotCardImageClick(StoredMessage message, int position) { calls.add("card image " + position); }
    public void openFile(File file) { calls.add("open " + file.getName()); }
    public void onMessageAction(StoredMessage message, int position) { calls.add("action " + message.getMsgId()); }
    public void onRetry(StoredMessage message, int position) { calls.add("retry " + message.getMsgId()); }
    public void sendSkipped() { calls.add("skipped"); }
    public void onDownloadFailure() { calls.add("download failed"); }
  }

  @Before
  public void setUpScreen() {
    app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:1");
    // Uses the conv1/chat1 ids that store writes and show reads.
    chat = new ChatSession("conv1", "chat1", "visitor1", 1000L, 2);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Applied before show inflates any row, so rows are created under the chat theme.
    activity.setTheme(R.style.ChatTheme);
  }

  protected StoredMessage store(int type, String sender, int status, String text, Hashtable msgMeta, Hashtable meta) {
    time += 1000;
    StoredMessageBuilder b = new StoredMessageBuilder("conv1", "chat1", type, sender, time, time, status)
        .withMsgId(String.valueOf(time)).withText(text).withDname(sender);
    // A null map leaves that part of the message unset.
    if (msgMeta != null) {
      b.withMsgMeta(new ChatMessage2(msgMeta));
    }
    if (meta != null) {
      b.withMeta(new MessageDetails(meta));
    }
    StoredMessage m = b.build();
    ChatDatabase.INSTANCE.insertMessage(app.getContentResolver(), m);
    return m;
  }

  /** Lays the stored conversation out as ChatFragment does (reverse layout, newest at position 0). */
  protected ConversationAdapter show() {
    Screen screen = new Screen();
    // Built from the messages in the store when show runs; screen is passed here and again as the
    // action listener, so all row callbacks end up in calls.
    ConversationAdapter adapter = new ConversationAdapter(ChatUtils.getMessages("chat1", "conv1"), chat, true, screen);
    adapter.setActionListener(screen);
    list = new RecyclerView(activity);
    // The third argument is reverseLayout, which draws position 0 at the bottom.
    list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, true));
    list.setAdapter(adapter);
    activity.setContentView(list);
    // Idling the main looper runs the pending layout pass, so row() finds bound holders as soon as
    // show returns.
    shadowOf(Looper.getMainLooper()).idle();
    return adapter;
  }

  protected RecyclerView.ViewHolder row(int position) {
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    // Fails with the position in its message when the row is not laid out, rather than with a
    // later NullPointerException.
    assertNotNull("row " + position, holder);
    return holder;
  }

  protected static String text(RecyclerView.ViewHolder holder, int id) {
    return ((TextView) holder.itemView.findViewById(id)).getText().toString();
  }

  protected static Hashtable map(Object... kv) {
    Hashtable t = new Hashtable();
    // Arguments alternate key and value; map("type", "star", "level", 5) gives {type=star,
    // level=5}. An odd count throws ArrayIndexOutOfBoundsException at the last key.
    for (int i = 0; i < kv.length; i += 2) {
      t.put(kv[i], kv[i + 1]);
    }
    return t;
  }
}
