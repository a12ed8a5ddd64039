/*
 * Exercises ChatActivity end to end against a LocalChatServer loaded from a data file. Each test
 * opens the screen through open, types through the input and send button, and taps rows, menus and
 * dialogs. It then awaits the effect in the local store, the views, or the server's
 * /operator/conversations listing. Operator actions are simulated by posting to /operator
 * endpoints, which reach the open screen through the push connection. restartWith swaps in a
 * server with other portal settings. Every opened screen is kept in screens so tearDown can
 * destroy it before the connection is dropped and the server stopped.
 */
package app.chat4;

import static localserver.ServerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.List;
import java.util.ArrayList;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.database.Cursor;
import android.app.Dialog;
import android.content.ContextWrapper;
import java.util.ArrayList;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatSdk;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.livechat.net.PexConnection;
import app.model.ChatMessage;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import chat.ui.MessageViewHolder;
import chat.ui.TypingViewHolder;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.ChatProvider;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import json.JsonParser;
import localserver.LocalChatServer;
import localserver.ServerCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J1-J13: the chat screen as the host opens it (ChatActivity, extra chid) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
  private LocalChatServer server;
  private Application app;
  /**
   * Every controller created by open, in order, so tearDown can close each of them.
   */
  private final List<ActivityController<ChatActivity>> screens = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
  }

  @After
  public void tearDown() {
    // Closed screens stop hearing the broadcasts of the next test.
    screens.forEach(screen -> screen.pause().stop().destroy());
    PexConnection.disconnect();
    server.stop();
  }

  /** The app starts again against a stand-in server whose data file turns these portal settings on. */
  private void restartWith(String settings) throws Exception {
    // The old server is stopped first, and the SDK is initialised again with the new server's port
    // so later calls reach it.
    server.stop();
    server = ServerCalls.withSettings(settings);
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
  }

  private ChatActivity open(String chid) {
    ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chid", chid));
    screens.add(screen);
    // setup() takes the activity to resumed, with its first layout done.
    return screen.setup().get();
  }

  /**
   * Sets the text, taps send, then idles the main looper so the main-thread work of the send runs
   * before the caller checks anything.
   */
  private static void type(ChatActivity activity, String text) {
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText(text);
    activity.findViewById(ViewIds.sendButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String server(String method, String path, String form) {
    return ServerCalls.call(server, method, path, form);
  }

  /**
   * Depth-first search from root, root included, returning the first view of the given class, or
   * null if none; it reaches dialog views that the tests have no id for.
   */
  private static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    // The loop condition stops at once for a view that is not a ViewGroup, so leaves return null.
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      T found = find(((ViewGroup) root).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** A chat the server holds (a message left, then handed to an operator), stored locally with the given status. */
  private ChatSession heldChat(int status) {
    String reply = server("PUT", "/visitor/v2/demo/conversations/leavemessage",
        "{\"visitor\":{\"user_id\":\"v1\"},\"message\":\"hi\",\"department_id\":\"2\"}");
    String conversation = ChatUtils.asString(((Hashtable) ((Hashtable) JsonParser.parse(reply)).get("data")).get("id"));
    server("POST", "/visitor/v2/demo/conversations/" + conversation + "/handoff", "{\"department_id\":\"1\"}");
    // Local chat ch1 stores the server's conversation id as both its conversation and visitor id,
    // with the status the test passes (1, 2 or 4).
    ChatSession chat = new ChatSession(conversation, "ch1", conversation, 1000L, status);
    chat.setAttender("Ann");
    chat.setAttenderId("op1");
    ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), chat);
    // One sent visitor message, "Hello there" (id m1, time 2000), gives the screen a row; several
    // tests check the last message against it.
    StoredMessage hello = new StoredMessageBuilder(conversation, "ch1", 1, ChatUtils.getSenderId(), 2000L, 2000L,
        ChatContract.MessageStatus.SENT.getValue()).withMsgId("m1").withText("Hello there").build();
    ChatDatabase.INSTANCE.insertMessage(app.getContentResolver(), hello);
    // Returns the chat as read back from the store, not the object built here.
    return ChatUtils.getChat("ch1");
  }

  /** The operator Ana answers the chat the visitor started (chatStartedWith) with "Welcome"; its id. */
  private String answeredChat() throws Exception {
    // The only stored chat's id is posted as conv, so chatStartedWith must have run first.
    String chid = ChatUtils.getChats().get(0).getChatId();
    server("POST", "/operator/message", "conv=" + chid + "&dname=Ana&text=Welcome");
    // Status 2 together with "Welcome" as the last message shows the push reached the store.
    await(() -> ChatUtils.getChat(chid).getStatus() == 2 && "Welcome".equals(ChatUtils.getLastMessage(chid).getText()));
    return chid;
  }

  /** The dialogs shown over this activity, oldest first (screens of earlier tests still get the broadcasts). */
  private static List<Dialog> dialogsOf(Activity activity) {
    List<Dialog> shown = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      Context context = dialog.getContext();
      // Unwraps each dialog's context through its ContextWrapper chain until it reaches this
      // activity or something that is not a wrapper; only dialogs whose chain reaches the activity
      // are kept.
      while (context instanceof ContextWrapper && context != activity) {
        context = ((ContextWrapper) context).getBaseContext();
      }
      if (context == activity) {
        shown.add(dialog);
      }
    }
    return shown;
  }

  /** The texts of the rows' views with this id, one a line, each row bound as the list binds it. */
  private static String rowTexts(RecyclerView rows, int textId) {
    StringBuilder texts = new StringBuilder();
    RecyclerView.Adapter adapter = rows.getAdapter();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      // Each row is created and bound straight from the adapter rather than read from the laid-out
      // list, so rows outside the visible area are included.
      RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
      adapter.bindViewHolder(row, i);
      TextView text = row.itemView.findViewById(textId);
      // A row without such a view adds nothing, not even a line break.
      texts.append(text == null ? "" : text.getText() + "\n");
    }
    return texts.toString();
  }

  @Test
  public void opensAnEmptyNewChatReadyToType() {
    // temp_chid opens the screen with no chat started yet.
    ChatActivity activity = open("temp_chid");
    assertEquals(View.VISIBLE, activity.findViewById(ViewIds.emptyView).getVisibility());
    assertTrue(activity.findViewById(ViewIds.messageInput).isEnabled());
    assertEquals(app.getString(StringRes.titleDefault), activity.getSupportActionBar().getTitle());
  }

  @Test
  public void firstMessageStartsTheChatThenASecondAndTheOperatorsReply() throws Exception {
    ChatActivity activity = open("temp_chid");
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText("Hel");
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    type(activity, "Hello");
    // The first message brings up a department picker; the data file gives two departments, and
    // the first is picked.
    ListView departments = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    assertEquals(2, departments.getCount());
    departments.performItemClick(null, 0, 0);
    await(() -> server("GET", "/operator/conversations", null).contains("Hello"));
    // After the start, the only stored chat has an id other than temp_chid.
    await(() -> ChatUtils.getChats().size() == 1 && !"temp_chid".equals(ChatUtils.getChats().get(0).getChatId()));
    String chid = ChatUtils.getChats().get(0).getChatId();
    // The second message is typed only once the input is enabled again after the start.
    await(() -> activity.findViewById(ViewIds.messageInput).isEnabled());
    type(activity, "Second");
    await(() -> server("GET", "/operator/conversations", null).contains("Second"));
    server("POST", "/operator/message", "conv=" + chid + "&text=Welcome");
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    // At least three rows: the two visitor messages and the operator's reply.
    await(() -> rows.getAdapter().getItemCount() >= 3 && "Welcome".equals(ChatUtils.getLastMessage(chid).getText()));
    server("POST", "/operator/typing", "conv=" + chid + "&typing=true");
    // A typing push shows in the action bar subtitle.
    await(() -> app.getString(StringRes.typing).equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
  }

  @Test
  public void emptyTextOrNoNetworkSendsNothing() {
    ChatActivity activity = open(heldChat(2).getChatId());
    // Whitespace-only text is typed first; the last-message check at the end covers it as well as
    // the send made offline.
    type(activity, "   ");
    // Clearing the active network and broadcasting networkstatus makes the screen check
    // connectivity again and show its no-network view.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("receivelivechat").putExtra("message", "networkstatus"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, activity.findViewById(ViewIds.noNetworkView).getVisibility());
    type(activity, "offline words");
    // The held chat's only message is still the last one, so neither send stored anything.
    assertEquals("Hello there", ChatUtils.getLastMessage("ch1").getText());
  }

  @Test
  public void messageOptionsCopyThenDelete() {
    ChatActivity activity = open(heldChat(2).getChatId());
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    shadowOf(Looper.getMainLooper()).idle();
    ((MessageViewHolder) rows.findViewHolderForAdapterPosition(0)).getRootLayout().performLongClick();
    ShadowDialog.getLatestDialog().findViewById(ViewIds.copy_layout).performClick();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    ((MessageViewHolder) rows.findViewHolderForAdapterPosition(0)).getRootLayout().performLongClick();
    ShadowDialog.getLatestDialog().findViewById(ViewIds.delete_layout).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Deleting the only message leaves ch1 with no last message.
    assertNull(ChatUtils.getLastMessage("ch1"));
  }

  @Test
  public void endChatFromTheMenuAfterConfirming() throws Exception {
    ChatActivity activity = open(heldChat(2).getChatId());
    // Clicks menu item 2, then confirms with the positive button; the store then holds status 4
    // for the chat.
    assertTrue(shadowOf(activity).clickMenuItem(2));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> ChatUtils.getChat("ch1").getStatus() == 4);
    // The end-chat broadcast that hides the composer is handled on the main looper.
    await(() -> activity.findViewById(ViewIds.inputArea).getVisibility() == View.GONE);
  }

  @Test
  public void mailTheTranscriptOfAnEndedChat() throws Exception {
    ChatActivity activity = chatStartedWith("Hello");
    String chid = answeredChat();
    server("POST", "/operator/end", "conv=" + chid);
    // The menu offers the transcript once the chat that an operator answered has ended.
    await(() -> find(activity.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(1) != null);
    // The first address, "ann@", is rejected with the invalid-email toast, so the menu must be
    // opened again for a second try.
    assertTrue(shadowOf(activity).clickMenuItem(1));
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    find(prompt.getWindow().getDecorView(), EditText.class).setText("ann@");
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(StringRes.invalidEmail), ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(activity).clickMenuItem(1));
    prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText email = find(prompt.getWindow().getDecorView(), EditText.class);
    email.setText("ann@example.org");
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> app.getString(StringRes.mail_sent).equals(ShadowToast.getTextOfLatestToast()));
    // The listing must show the address the transcript was mailed to.
    assertTrue(server("GET", "/operator/conversations", null).contains("ann@example.org"));
  }

  @Test
  public void translationPromptSendsTheVisitorsChoice() throws Exception {
    // The portal's settings ask the visitor before translating (mode 2).
    restartWith("{\"translation_mode\":2}");
    ChatActivity activity = chatStartedWith("Hello");
    String chid = answeredChat();
    // Mode 2 must be in effect before the operator sends a marked message.
    assertEquals(2, ChatUtils.getTranslationMode());
    server("POST", "/operator/message", "conv=" + chid + "&text=Bonjour&lang=fr");
    // dialogsOf counts only this activity's dialogs; the department picker is the first.
    await(() -> dialogsOf(activity).size() > 1);
    // Besides the department picker, only the marked message (not the operator's welcome, pushed before it) brought up a prompt.
    assertEquals(2, dialogsOf(activity).size());
    ((AlertDialog) dialogsOf(activity).get(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Keys may come in either order in the listing, so the pattern accepts language before allow
    // or allow before language.
    await(() -> server("GET", "/operator/conversations", null).matches(".*\"language\":\"fr\".*\"allow\":true.*|.*\"allow\":true.*\"language\":\"fr\".*"));
    server("POST", "/operator/message", "conv=" + chid + "&text=Bonjour&lang=fr");
    await(() -> dialogsOf(activity).size() > 2);
    ((AlertDialog) dialogsOf(activity).get(2)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    await(() -> server("GET", "/operator/conversations", null).contains("\"allow\":false"));
  }

  @Test
  public void anEndedChatWithoutLocalRowsFetchesItsTranscript() throws Exception {
    heldChat(4);
    // The chat is stored as status 4 and then every local message is deleted, so the screen has no
    // rows and must load them from the server.
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, null, null);
    // The transcript request names the portal, which the push registration stores.
    await(() -> ChatUtils.getScreenName() != null);
    ChatActivity activity = open("ch1");
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    // The transcript holds one message, the "hi" that was left.
    await(() -> rows.getAdapter().getItemCount() == 1);
    assertEquals("hi", ChatUtils.getLastMessage("ch1").getText());
    // The loaded transcript ends the loading, with no failure shown.
    await(() -> activity.findViewById(ViewIds.loadingView).getVisibility() == View.GONE);
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void anImagePickedFromTheAttachMenuIsPreviewedThenUploaded() throws Exception {
    ChatActivity activity = open(heldChat(2).getChatId());
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    activity.findViewById(ViewIds.attachButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The attach options are rows of a RecyclerView in the dialog; the test picks the last one.
    RecyclerView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
    options.findViewHolderForAdapterPosition(options.getAdapter().getItemCount() - 1).itemView.performClick();
    File image = new File(app.getFilesDir(), "photo.png");
    // A real 4x4 PNG is written so that the returned URI points at an image that can be decoded.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
    // receiveResult answers the intent the click started with RESULT_OK and the file URI.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(image)));
    shadowOf(Looper.getMainLooper()).idle();
    // The preview shows in its own window, so the newest view the window manager holds is searched
    // for the accept button.
    List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
    windows.get(windows.size() - 1).findViewById(ViewIds.previewAccept).performClick();
    await(() -> server("GET", "/operator/conversations", null).contains("photo.png"));
  }

  @Test
  public void holdingTheMicRecordsAVoiceMessageAndReleasingSendsIt() throws Exception {
    ChatActivity activity = open(heldChat(2).getChatId());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    View mic = activity.findViewById(ViewIds.sendButton);
    // Touch down at (10, 10) shows the recording layout; 1.5 seconds of looper time pass, then
    // touch up at event time 1500 ends the recording and sends it.
    mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertEquals(View.VISIBLE, activity.findViewById(ViewIds.recordingLayout).getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    mic.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10, 10, 0));
    // The uploaded file's name starts with "Voice_message-".
    await(() -> server("GET", "/operator/conversations", null).contains("Voice_message-"));
  }

  @Test
  public void aMessageToAnOfflineDepartmentIsLeftForLater() throws Exception {
    ChatActivity activity = open("temp_chid");
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText("Call");
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    type(activity, "Call me back");
    // Picking position 1, the second department, instead of the first leaves the message; the
    // server records it as the question of a status 3 chat.
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
    await(() -> server("GET", "/operator/conversations", null).matches(".*\"status\":3.*\"question\":\"Call me back\".*|.*\"question\":\"Call me back\".*\"status\":3.*"));
  }

  @Test
  public void aNewChatLoadsTheServersFormQuestionAndTheAnswerStartsTheChat() throws Exception {
    restartWith("{\"reply_prompt\":true}");
    CameraState.setLastFormMessage(null);
    ChatActivity activity = open("temp_chid");
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText("Hel");
    // Waits for both the server's form and the reply-prompt setting to load before the first
    // message is typed.
    await(() -> CameraState.getMessageForm() != null && ChatUtils.isReplyPromptEnabled());
    type(activity, "Hello");
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    // The question's card follows its typing placeholder.
    await(() -> rows.findViewHolderForAdapterPosition(0) != null
        && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.emailInput) != null
        && app.getString(StringRes.askEmail).equals(((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.messageText)).getText().toString()));
    View card = rows.findViewHolderForAdapterPosition(0).itemView;
    ((EditText) card.findViewById(ViewIds.emailInput)).setText("ann");
    card.findViewById(ViewIds.emailSubmitButton).performClick();
    // "ann" is rejected: the error shows and the chat does not start, so "Hello" is not yet on the
    // server.
    assertEquals(View.VISIBLE, card.findViewById(ViewIds.emailErrorText).getVisibility());
    assertTrue(!server("GET", "/operator/conversations", null).contains("Hello"));
    ((EditText) card.findViewById(ViewIds.emailInput)).setText("ann@example.org");
    card.findViewById(ViewIds.emailSubmitButton).performClick();
    // A valid address starts the chat with "Hello" as its question, sends the email, and stores it
    // as the visitor's email.
    await(() -> server("GET", "/operator/conversations", null).contains("\"question\":\"Hello\"")
        && server("GET", "/operator/conversations", null).contains("\"email\":\"ann@example.org\""));
    assertEquals("ann@example.org", ChatSdk.VisitorInfo.getEmail());
    await(() -> activity.findViewById(ViewIds.messageInput).isEnabled());
  }

  @Test
  public void aRatingCardInAnEndedChatRatesIt() throws Exception {
    heldChat(4);
    // A star-rating card with five levels, stored in the ended chat as a bot message at time 3000,
    // after "Hello there"; ChatMessage2 gives its row type.
    String card = "{\"input_card\":{\"type\":\"star-rating\",\"level\":5}}";
    ChatDatabase.INSTANCE.insertMessage(app.getContentResolver(), new StoredMessageBuilder(ChatUtils.getChat("ch1").getConvId(), "ch1",
        new ChatMessage2((Hashtable) JsonParser.parse(card)).getViewType(2), "bot", 3000L, 3000L, ChatContract.MessageStatus.SENT.getValue())
        .withMsgId("m2").withText("How did we do?").withBot(true).withMsgMeta(new ChatMessage2((Hashtable) JsonParser.parse(card))).build());
    ChatActivity activity = open("ch1");
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    await(() -> rows.findViewHolderForAdapterPosition(0) != null);
    // Taps starLayout4, then lets half a second of looper time pass before waiting for rating "4"
    // on the server.
    rows.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.starLayout4).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    await(() -> server("GET", "/operator/conversations", null).contains("\"rating\":\"4\""));
  }

  @Test
  public void withConsentOnTheTermsComeBeforeTheFirstMessageAndTheQueueShowsItsTimer() throws Exception {
    // Consent is on and the queue timeout is 60, so the terms dialog follows the department pick
    // and the timer can show later.
    restartWith("{\"gdpr_enabled\":true,\"queue_timeout\":60}");
    ChatActivity activity = open("temp_chid");
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED && ChatUtils.isConsentEnabled());
    type(activity, "Hello");
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Hello", ((EditText) activity.findViewById(ViewIds.messageInput)).getText().toString());
    assertTrue(!server("GET", "/operator/conversations", null).contains("Hello"));
    type(activity, "Hello");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> server("GET", "/operator/conversations", null).contains("Hello"));
    await(() -> activity.findViewById(ViewIds.timerLayout).getVisibility() == View.VISIBLE);
  }

  @Test
  public void systemMessagesShowAsRowsAndARatedChatShowsItsSummaryUntilReopened() throws Exception {
    ChatActivity activity = chatStartedWith("Hello");
    String chid = answeredChat();
    // A join, a transfer to Ben and a bot happiness-rating card; with "Hello" and "Welcome" that
    // makes the five rows awaited below.
    server("POST", "/operator/message", "conv=" + chid + "&mtype=12&dname=Ana&mode=JOIN_SUPPORT");
    server("POST", "/operator/message", "conv=" + chid + "&mtype=12&dname=Ana&mode=TRANSFER&to=Ben");
    server("POST", "/operator/message", "conv=" + chid + "&bot=true&text=How was it&meta={\"input_card\":{\"type\":\"happiness-rating\"}}");
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    await(() -> "How was it".equals(ChatUtils.getLastMessage(chid).getText()) && rows.getAdapter().getItemCount() == 5);
    String systemRows = rowTexts(rows, ViewIds.chatActionText);
    // rowTexts ends every line with a line break, so each text is matched as a whole line.
    assertTrue(systemRows.contains("Ana joined the chat\n") && systemRows.contains("Chat transferred from Ana to Ben\n"));
    server("POST", "/operator/end", "conv=" + chid);
    // The screen has taken the end (its composer hidden) before the card rates the chat.
    await(() -> ChatUtils.getChat(chid).getStatus() == 4 && activity.findViewById(ViewIds.inputArea).getVisibility() == View.GONE);
    // rows.findViewById returns the first happy button among the laid-out rows.
    rows.findViewById(ViewIds.chatCardHappy).performClick();
    await(() -> rowTexts(rows, ViewIds.ACTION_TITLE).contains(app.getString(StringRes.chat_rating_happy)));
    // The happy choice is sent as rating "3".
    assertTrue(server("GET", "/operator/conversations", null).contains("\"rating\":\"3\""));
    activity.findViewById(ViewIds.reopenButton).performClick();
    type(activity, "Again");
    // After reopening and sending "Again", no message with id feedback_message_id is left in the
    // store.
    try (Cursor summary = app.getContentResolver().query(ChatContract.MessagesTable.CONTENT_URI, null, "MSGID=?",
        new String[]{"feedback_message_id"}, null)) {
      assertEquals(0, summary.getCount());
    }
  }

  @Test
  public void grantingStorageAfterAttachOpensTheChooserAndADeniedCameraAsksForSettings() throws Exception {
    ChatActivity activity = open(heldChat(2).getChatId());
    activity.findViewById(ViewIds.attachButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
    options.findViewHolderForAdapterPosition(options.getAdapter().getItemCount() - 1).itemView.performClick();
    // The last attach option asks for storage; granting it and passing the result to the activity
    // opens a chooser that wraps ACTION_GET_CONTENT.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    shadowOf(app).grantPermissions(asked.requestedPermissions);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    activity.findViewById(ViewIds.attachButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
    // The option before the last one asks for CAMERA; after a denial, choosing it again shows a
    // dialog with the permission-denied text.
    options.findViewHolderForAdapterPosition(options.getAdapter().getItemCount() - 2).itemView.performClick();
    asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    activity.findViewById(ViewIds.attachButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
    options.findViewHolderForAdapterPosition(options.getAdapter().getItemCount() - 2).itemView.performClick();
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(app.getString(StringRes.camera_permission_denied), message.getText().toString());
  }

  /** A new chat started with a first message in the online department; its first row is bound. */
  private ChatActivity chatStartedWith(String text) throws Exception {
    ChatActivity activity = open("temp_chid");
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText(text);
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    type(activity, text);
    // Position 0 is the department that starts a live chat.
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
    await(() -> ChatUtils.getChats().size() == 1 && !"temp_chid".equals(ChatUtils.getChats().get(0).getChatId()));
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    // Waits until row 0 is bound, so callers can use the list at once.
    await(() -> rows.findViewHolderForAdapterPosition(0) != null);
    return activity;
  }

  @Test
  public void aBotsTypingRowShowsDuringItsDelayThenTheMessage() throws Exception {
    ChatActivity activity = chatStartedWith("Hello");
    RecyclerView rows = activity.findViewById(ViewIds.messageList);
    // The typing row's dots animate without end, so the main looper is not idle while it shows.
    AtomicBoolean typingShown = new AtomicBoolean();
    // The looper cannot be idled while the typing row shows, so a listener records whether a
    // TypingViewHolder was ever attached.
    rows.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
      @Override
      public void onChildViewAttachedToWindow(View view) {
        // compareAndSet from false only, so once a typing row has attached the flag stays true
        // after that row is replaced.
        typingShown.compareAndSet(false, rows.getChildViewHolder(view) instanceof TypingViewHolder);
      }

      @Override
      public void onChildViewDetachedFromWindow(View view) {
      }
    });
    // A bot message with a typing delay of 3.
    server("POST", "/operator/message", "conv=" + ChatUtils.getChats().get(0).getChatId() + "&text=Hi+there&bot=true&typing_delay=3");
    // Two rows, "Hello" and "Hi there", with row 0 no longer the typing row.
    await(() -> rows.getAdapter().getItemCount() == 2 && !(rows.findViewHolderForAdapterPosition(0) instanceof TypingViewHolder)
        && rows.findViewHolderForAdapterPosition(0) != null);
    assertTrue(typingShown.get());
    assertEquals("Hi there", ChatUtils.getLastMessage(ChatUtils.getChats().get(0).getChatId()).getText());
  }

  @Test
  public void afterAReconnectTheRowsRestoredFromTheServerAllShow() throws Exception {
    heldChat(2);
    server("POST", "/operator/message", "conv=" + ChatUtils.getChat("ch1").getConvId() + "&text=Welcome");
    // The operator's "Welcome" is on the server; deleting every local message leaves only a fetch
    // to bring both rows back.
    ChatDatabase.INSTANCE.delete(app.getContentResolver(), ChatContract.MessagesTable.CONTENT_URI, null, null);
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    // Reconnecting the push is what should restore the rows; the screen opened afterwards must
    // show both "Hello there" and "Welcome".
    PexConnection.disconnect();
    PexConnection.connect();
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    RecyclerView rows = open("ch1").findViewById(ViewIds.messageList);
    await(() -> rows.getAdapter().getItemCount() == 2);
  }

  @Test
  public void aChatQueuedBehindAnotherShowsItsPlaceAndTheEstimateCountingDown() throws Exception {
    // Another chat is queued in department 1 first, so the new chat is second in line, shown as
    // "02".
    String other = server("PUT", "/visitor/v2/demo/conversations/leavemessage",
        "{\"visitor\":{\"user_id\":\"v1\"},\"message\":\"hi\",\"department_id\":\"2\"}");
    server("POST", "/visitor/v2/demo/conversations/" + ((Hashtable) ((Hashtable) JsonParser.parse(other)).get("data")).get("id")
        + "/handoff", "{\"department_id\":\"1\"}");
    ChatActivity activity = chatStartedWith("Hello");
    await(() -> activity.findViewById(ViewIds.waitTimerLayout).getVisibility() == View.VISIBLE);
    assertEquals("02", ((TextView) activity.findViewById(ViewIds.waitTimerText)).getText().toString());
    TextView estimate = activity.findViewById(ViewIds.statusView);
    await(() -> estimate.getText().toString().contains("01:"));
    String before = estimate.getText().toString();
    // Two seconds of looper time must change the estimate while it still reads "01:", so it is
    // counting down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(!before.equals(estimate.getText().toString()) && estimate.getText().toString().contains("01:"));
  }

  // The chat screen's own faults, each on plain input.

  @Test
  public void aNewChatStartedWhileATriggerWaitsTakesTheFormsDepartment() throws Exception {
    restartWith("{\"reply_prompt\":true}");
    CameraState.setLastFormMessage(null);
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    // A trigger from the operator side that leaves CameraState with a trigger pending before the
    // screen opens.
    server("POST", "/operator/trigger", "text=Need+help");
    await(CameraState::isTriggerPending);
    ChatActivity activity = open("temp_chid");
    await(() -> CameraState.getMessageForm() != null && ChatUtils.isReplyPromptEnabled());
    type(activity, "Hello");
    // The temp chat takes its department name, "Assistant", from the form.
    assertEquals("Assistant", ChatUtils.getChat("temp_chid").getDeptName());
  }

  /** The store's provider, keeping each cursor it hands out. */
  public static class CountingProvider extends ChatProvider {
    static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
      cursors.add(cursor);
      return cursor;
    }
  }

  @Test
  public void typingInAnOpenChatLeavesNoCursorOfTheStoreOpen() throws Exception {
    ChatActivity activity = open(heldChat(2).getChatId());
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    // Registered under the store's authority after the screen is open, so later queries under it
    // go through the counting provider.
    Robolectric.setupContentProvider(CountingProvider.class, "app.chat.provider");
    CountingProvider.cursors.clear();
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText("Hel");
    ((EditText) activity.findViewById(ViewIds.messageInput)).setText("Hello");
    shadowOf(Looper.getMainLooper()).idle();
    // A non-empty list shows that typing queried the store; every cursor it got must be closed by
    // then.
    assertTrue(!CountingProvider.cursors.isEmpty() && CountingProvider.cursors.stream().allMatch(Cursor::isClosed));
  }

  @Test
  public void withTheFormFlowAnAnswerToAnOptionQuestionIsSent() throws Exception {
    restartWith("{\"form_flow\":true}");
    ChatActivity activity = open(heldChat(1).getChatId());
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED && ChatUtils.isFormFlowEnabled());
    // A select-type question is set as the last form message, so the text typed next answers it.
    CameraState.setLastFormMessage(new ChatMessage((Hashtable) JsonParser.parse("{\"msg\":\"Pick one\",\"meta\":{\"input_card\":{\"type\":\"select\"}}}")));
    type(activity, "Hello");
    await(() -> server("GET", "/operator/conversations", null).contains("\"Hello\""));
  }

  @Test
  public void aMessageInAChatNotYetStartedIsStoredAsItsQuestion() throws Exception {
    ChatActivity activity = open(heldChat(1).getChatId());
    await(() -> PexConnection.getState() == PexConnection.ConnectionState.CONNECTED);
    type(activity, "Hello");
    // With status 1 the chat has not started, so the text is stored as the form message of its
    // conversation.
    assertEquals("Hello", ChatUtils.getFormMessage(ChatUtils.getChat("ch1").getConvId()).getText());
  }

  @Test
  public void aRecreatedChatScreenShowsItsTitleAgain() {
    open("temp_chid");
    // recreate() replaces the activity in the same controller, which stays in screens for
    // tearDown.
    ActivityController<ChatActivity> screen = screens.get(screens.size() - 1).recreate();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(StringRes.titleDefault), screen.get().getSupportActionBar().getTitle());
  }
}
