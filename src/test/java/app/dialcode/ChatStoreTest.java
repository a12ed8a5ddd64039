/*
 * Robolectric tests that write conversations, messages and articles through ChatDatabase.INSTANCE
 * into the content provider and read them back with ChatUtils' static look-ups. No server is
 * started; the SDK is initialised only so the store and its content resolver are usable. The tests
 * cover a chat whose placeholder id is replaced, message status updates matched by row or by
 * message id, typing rows and deletes, marking a chat invalid, and articles whose re-fetch keeps
 * the visitor's rating.
 */
package app.dialcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.chat.ChatSdk;
import app.model.Article;
import app.model.Category;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;

import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store (ChatProvider through ChatDatabase) read back through ChatUtils' look-ups. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
  /**
   * The application's resolver, set in setUp and used by every test for direct provider calls.
   */
  private ContentResolver cr;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:1");
    cr = app.getContentResolver();
  }

  /**
   * Uses time for both timestamps, the message id and the text, so 1000L gives message id "1000"
   * and text "text 1000", the values the assertions look up.
   */
  private StoredMessage message(String chatId, int type, String sender, long time, int status) {
    return new StoredMessageBuilder("conv1", chatId, type, sender, time, time, status).withMsgId(String.valueOf(time)).withText("text " + time).build();
  }

  @Test
  public void conversationAndMessagesReadBackAsTheChatScreenDoes() {
    ChatSession chat = new ChatSession("conv1", "temp_chid", "visitor1", 1000L, 1);
    chat.setQuestion("hello");
    chat.setShowQueue(true);
    ChatDatabase.INSTANCE.saveChat(cr, chat);
    ChatDatabase.INSTANCE.insertMessage(cr, message("temp_chid", 1, "visitor1", 1000L, ChatContract.MessageStatus.NOTSENT.getValue()));
    Hashtable meta = new Hashtable();
    meta.put("form_msg", true);
    Hashtable details = new Hashtable();
    details.put("fName", "a.png");
    Hashtable responded = new Hashtable();
    responded.put("type", "like");
    // A type 9 bot message at 2000 carrying form meta, file details and a responded value, so
    // every serialised field is checked after reading it back.
    ChatDatabase.INSTANCE.insertMessage(cr, new StoredMessageBuilder("conv1", "temp_chid", 9, "$bot", 2000L, 2000L, ChatContract.MessageStatus.DELIVERED.getValue())
        .withMsgId("2000").withBot(true).withMsgMeta(new ChatMessage2(meta)).withMeta(new MessageDetails(details)).withRespondedValue(responded).build());

    // The server's answer gives the real chat id; the same row is updated, not a second one added.
    ChatSession stored = ChatUtils.getChat("temp_chid");
    stored.setChatId("chat1");
    ChatDatabase.INSTANCE.saveChat(cr, stored);
    assertNull(ChatUtils.getChat("temp_chid"));
    ChatSession chat1 = ChatUtils.getChatByConvId("conv1");
    assertEquals("chat1", chat1.getChatId());
    assertEquals("hello", chat1.getQuestion());
    assertTrue(chat1.isShowQueue());
    assertEquals(chat1.getRowId(), ChatUtils.getChat("chat1").getRowId());

    // ChatFragment onResume reloads the row with its given SQL.
    Cursor raw = ChatDatabase.INSTANCE.rawQuery("SELECT * FROM SIQ_CONVERSATIONS WHERE _id = " + DatabaseUtils.sqlEscapeString(chat1.getRowId()));
    assertTrue(raw.moveToFirst());
    assertEquals("visitor1", new ChatSession(raw).getVisitorId());
    raw.close();

    // The messages still carry temp_chid; the conversation id finds them, newest first.
    Cursor cursor = ChatUtils.getMessages(chat1.getChatId(), chat1.getConvId());
    assertEquals(2, cursor.getCount());
    cursor.moveToFirst();
    StoredMessage bot = new StoredMessage(cursor);
    assertEquals("2000", bot.getMsgId());
    assertTrue(bot.isBot());
    assertTrue(bot.getMsgMeta().isFormMsg());
    assertEquals("a.png", bot.getMeta().getFileName());
    assertEquals("like", bot.getRespondedValue().get("type"));
    cursor.moveToNext();
    assertEquals("text 1000", new StoredMessage(cursor).getText());
    cursor.close();
    assertEquals("2000", ChatUtils.getLastMessageByConvId("conv1").getMsgId());
    // By chat id the pending form message is the bot's at 2000, while getFormMessage by
    // conversation returns the visitor's message at 1000.
    assertEquals("2000", ChatUtils.getPendingFormMessage("temp_chid").getMsgId());
    assertEquals("1000", ChatUtils.getFormMessage("conv1").getMsgId());
  }

  @Test
  public void statusUpdatesRewriteTheSameRow() {
    ChatDatabase.INSTANCE.insertMessage(cr, message("chat1", 1, "visitor1", 1000L, ChatContract.MessageStatus.FAILURE.getValue()));
    StoredMessage failed = ChatUtils.getLastMessage("chat1");
    failed.setStatus(ChatContract.MessageStatus.SENDING.getValue());
    // failed was read from the store, so it carries its row id and that row is updated in place.
    ChatDatabase.INSTANCE.updateMessage(cr, failed);
    // A message built anew (no row id) is matched by its message id within the conversation.
    ChatDatabase.INSTANCE.updateMessage(cr, message("chat1", 1, "visitor1", 1000L, ChatContract.MessageStatus.SENT.getValue()));
    Cursor cursor = ChatUtils.getMessages("chat1", null);
    // After two updates there is still only the one row, now SENT.
    assertEquals(1, cursor.getCount());
    cursor.close();
    assertEquals(ChatContract.MessageStatus.SENT.getValue(), ChatUtils.getMessage("1000").getStatus());

    // SendMessageTask's own update by MSGID.
    ContentValues values = new ContentValues();
    values.put("STATUS", ChatContract.MessageStatus.DELIVERED.getValue());
    // Column names are given directly, as SendMessageTask does, bypassing ChatDatabase.
    cr.update(ChatContract.MessagesTable.CONTENT_URI, values, "MSGID=?", new String[]{"1000"});
    assertEquals(ChatContract.MessageStatus.DELIVERED.getValue(), ChatUtils.getLastMessage("chat1").getStatus());
  }

  @Test
  public void deletesAndInvalidChatsLeaveTheRest() {
    ChatSession chat = new ChatSession("conv1", "chat1", "visitor1", 1000L, 2);
    ChatDatabase.INSTANCE.saveChat(cr, chat);
    ChatDatabase.INSTANCE.insertMessage(cr, message("chat1", 1, "visitor1", 1000L, ChatContract.MessageStatus.SENT.getValue()));
    ChatDatabase.INSTANCE.insertMessage(cr, message("chat1", 2, "visitor1", 2000L, ChatContract.MessageStatus.SENT.getValue()));
    ChatUtils.addTypingMessage("conv1", "chat1", 3000L, "$bot", "Bot", null, true);
    // Type 23 is the typing row, newest at 3000, until it is removed by chat id.
    assertEquals(23, ChatUtils.getLastMessage("chat1").getType());
    ChatUtils.removeTypingMessage("chat1");
    // Deletes only the type 1 message; with the typing row gone, the single remaining row is the
    // type 2 one.
    ChatDatabase.INSTANCE.delete(cr, ChatContract.MessagesTable.CONTENT_URI, "CHATID=? AND TYPE =? ", new String[]{"chat1", "1"});
    Cursor cursor = ChatUtils.getMessages("chat1", null);
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    assertEquals(2, new StoredMessage(cursor).getType());
    cursor.close();

    assertEquals("chat1", ChatUtils.getCurrentChatSession().getChatId());
    // After this the chat has status 4, is no longer the current session, but getChatHistory still
    // returns its id.
    ChatDatabase.INSTANCE.setConversationInvalid(cr, "visitor1", "chat1", true);
    assertEquals(4, ChatUtils.getChat("chat1").getStatus());
    assertNull(ChatUtils.getCurrentChatSession());
    assertEquals("chat1", ChatUtils.getChatHistory());
  }

  @Test
  public void articlesKeepTheirRatingAndFormCategories() {
    ChatDatabase.INSTANCE.saveArticle(cr, new Article(article("a1", "c1", "Intro")));
    ChatDatabase.INSTANCE.saveArticle(cr, new Article(article("a2", "c1", "Setup")));
    ChatDatabase.INSTANCE.saveArticle(cr, new Article(article("a3", "c2", "Billing")));
    ContentValues rated = new ContentValues();
    rated.put("RATED_TYPE", 3);
    // Sets the visitor's vote straight in the provider so the later re-save of a1 can be checked
    // for keeping it.
    cr.update(ChatContract.ArticlesTable.CONTENT_URI, rated, "ARTICLE_ID =? ", new String[]{"a1"});
    // A later fetch of the same article updates it; the visitor's vote stays.
    ChatDatabase.INSTANCE.saveArticle(cr, new Article(article("a1", "c1", "Intro v2")));
    // a1 and a2 share c1; a1 comes first and shows the updated title with rating 3 still set.
    ArrayList<Article> c1 = ChatUtils.getArticles("c1");
    assertEquals(2, c1.size());
    assertEquals("Intro v2", c1.get(0).getMessage());
    assertEquals(3, c1.get(0).getRatedType());

    ArrayList<Category> categories = ChatUtils.getCategories();
    // Categories are derived from the stored articles: c1 has count 2 from a1 and a2.
    assertEquals(2, categories.size());
    assertEquals("c1", categories.get(0).getCategoryId());
    assertEquals(2, categories.get(0).getCount());

    ChatUtils.deleteArticles("c1");
    assertFalse(ChatUtils.isValidCategory("c1"));
    assertTrue(ChatUtils.isValidCategory("c2"));
    // With c1's articles deleted, only a3 remains when getArticles is called with no category.
    assertEquals(1, ChatUtils.getArticles(null).size());
  }

  /**
   * Builds the map Article parses: id, a nested category with id and name "Category " plus its id,
   * and a title that Article returns from getMessage().
   */
  private static Hashtable article(String id, String categoryId, String title) {
    Hashtable category = new Hashtable();
    category.put("id", categoryId);
    category.put("name", "Category " + categoryId);
    Hashtable article = new Hashtable();
    article.put("id", id);
    article.put("category", category);
    article.put("title", title);
    return article;
  }
}
