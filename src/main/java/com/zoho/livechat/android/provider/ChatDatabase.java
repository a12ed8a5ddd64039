/*
 * Turns conversations, messages, articles and notification rows into ContentValues and writes them
 * through a ContentResolver, mostly as update-then-insert upserts keyed by the best id the object
 * has. The column names in toValues match the schemas ChatProvider creates. rawQuery goes through
 * the provider's raw uri. Every method takes its resolver from the caller except rawQuery, which
 * takes it from the SDK's context. The instance holds no state.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.chat.ChatSdk;
import app.model.Article;
import app.model.ChatSession;
import app.model.StoredMessage;
import json.JsonParser;

/**
 * Reads and writes the store's rows through the ContentResolver and ChatProvider.
 */
public final class ChatDatabase {
  /**
   * The single shared instance; the private constructor stops others from being made.
   */
  public static final ChatDatabase INSTANCE = new ChatDatabase();

  private ChatDatabase() {
  }

  /**
   * Updates the conversation row (found by row id, else conversation id, else chat id) or
   * inserts it when there is none.
   */
  public void saveChat(ContentResolver cr, ChatSession chat) {
    ContentValues values = toValues(chat);
    String where;
    String arg;
    if (chat.getRowId() != null) {
      where = "_id=?";
      arg = chat.getRowId();
    } else if (chat.getConvId() != null) {
      where = "CONVID=?";
      arg = chat.getConvId();
    } else {
      where = "CHATID=?";
      arg = chat.getChatId();
    }
    // When no id is known, the update is skipped and the row is inserted. Otherwise an update that
    // touches zero rows also inserts. A match on CHATID alone updates every row with that chat id.
    if (arg == null || cr.update(ChatContract.ChatsTable.CONTENT_URI, values, where, new String[]{arg}) == 0) {
      cr.insert(ChatContract.ChatsTable.CONTENT_URI, values);
    }
  }

  public void insertMessage(ContentResolver cr, StoredMessage message) {
    cr.insert(ChatContract.MessagesTable.CONTENT_URI, toValues(message));
  }

  /**
   * Updates the message row (found by row id, else by message id within its conversation, or
   * its chat when it has no conversation id) or inserts it when there is none.
   */
  public void updateMessage(ContentResolver cr, StoredMessage message) {
    ContentValues values = toValues(message);
    int updated;
    // -1 stands for a message never read from the store, so it has no row id to match.
    if (message.getRowId() != -1) {
      updated = cr.update(ChatContract.MessagesTable.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(message.getRowId())});
    } else if (message.getConvId() != null) {
      updated = cr.update(ChatContract.MessagesTable.CONTENT_URI, values, "MSGID=? AND CONVID=?", new String[]{message.getMsgId(), message.getConvId()});
    } else {
      updated = cr.update(ChatContract.MessagesTable.CONTENT_URI, values, "MSGID=? AND CHATID=?", new String[]{message.getMsgId(), message.getChatId()});
    }
    // Only a zero count inserts; an update that matched several rows leaves them all rewritten.
    if (updated == 0) {
      cr.insert(ChatContract.MessagesTable.CONTENT_URI, values);
    }
  }

  public int delete(ContentResolver cr, Uri uri, String where, String[] whereArgs) {
    // Passes straight through; the uri picks the table in ChatProvider.
    return cr.delete(uri, where, whereArgs);
  }

  /**
   * Updates the article row with the same article id, or inserts it. A stored RATED_TYPE stays.
   */
  public void saveArticle(ContentResolver cr, Article article) {
    ContentValues values = article.toContentValues();
    // Like the other upserts, an update that touches no row falls through to an insert.
    if (cr.update(ChatContract.ArticlesTable.CONTENT_URI, values, "ARTICLE_ID=?", new String[]{article.getId()}) == 0) {
      cr.insert(ChatContract.ArticlesTable.CONTENT_URI, values);
    }
  }

  /**
   * Runs a read-only SQL query on the store; the caller closes the cursor.
   */
  public Cursor rawQuery(String sql) {
    ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
    // The whole SQL rides in the selection, and the provider runs it through rawQuery.
    // ContentResolver.query returns null when the provider cannot be reached, so callers must
    // check.
    return cr.query(Uri.withAppendedPath(ChatContract.BASE_URI, ChatProvider.RAW), null, sql, null, null);
  }

  /**
   * An invalid conversation gets status 4, which the chat screen neither writes back nor reloads.
   */
  public void setConversationInvalid(ContentResolver cr, String visitorKey, String chatId, boolean invalid) {
    // Only a true value writes anything; the update is keyed by chat id alone.
    if (invalid) {
      ContentValues values = new ContentValues();
      values.put("STATUS", 4);
      cr.update(ChatContract.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
    }
  }

  /**
   * Keeps a received message for its notification until the chat is opened.
   */
  public void insertReceivedMessage(ContentResolver cr, String chatId, String sender, String dname, ChatContract.MessageType type,
                                    String convId, String visitorId, String text, String meta, String fileName, long time) {
    ContentValues values = new ContentValues();
    values.put("CHATID", chatId);
    values.put("SENDER", sender);
    values.put("DNAME", dname);
    // Stored as the enum's name in the TEXT column, for example "WMS".
    values.put("TYPE", type.name());
    values.put("CONVID", convId);
    values.put("VISITORID", visitorId);
    values.put("TEXT", text);
    values.put("META", meta);
    values.put("FNAME", fileName);
    values.put("TIME", time);
    cr.insert(ChatContract.NotificationsTable.CONTENT_URI, values);
  }

  private static ContentValues toValues(ChatSession chat) {
    ContentValues values = new ContentValues();
    values.put("CHATID", chat.getChatId());
    values.put("VISITORID", chat.getVisitorId());
    values.put("TIME", chat.getTime());
    values.put("ATTENDER", chat.getAttender());
    values.put("QUESTION", chat.getQuestion());
    values.put("ATTENDER_IMGKEY", chat.getAttenderImgKey());
    values.put("LASTMSG", chat.getLastMsg());
    // Booleans go into INTEGER columns as 1 or 0.
    values.put("ISBOTATTENDER", chat.isBotAttender() ? 1 : 0);
    values.put("VISITID", chat.getVisitId());
    values.put("DEPTID", chat.getDeptId());
    values.put("STATUS", chat.getStatus());
    values.put("ATTENDER_ID", chat.getAttenderId());
    values.put("LMTIME", chat.getLmTime());
    values.put("ATTENDER_EMAIL", chat.getAttenderEmail());
    values.put("DEPTNAME", chat.getDeptName());
    values.put("DRAFT", chat.getDraft());
    values.put("SHOW_FEEDBACK", chat.isShowFeedback() ? 1 : 0);
    values.put("SHOW_CONTINUE_CHAT", chat.isShowContinueChat() ? 1 : 0);
    values.put("RCHATID", chat.getRchatId());
    values.put("UNREAD_COUNT", chat.getUnreadCount());
    values.put("TIMER_START_TIME", chat.getTimerStartTime());
    values.put("TIMER_END_TIME", chat.getTimerEndTime());
    values.put("FEEDBACK", chat.getFeedback());
    values.put("RATING", chat.getRating());
    values.put("QUEUEPOSITION", chat.getQueuePosition());
    values.put("SHOW_QUEUE", chat.isShowQueue() ? 1 : 0);
    values.put("QUEUE_START_TIME", chat.getQueueStartTime());
    values.put("QUEUE_END_TIME", chat.getQueueEndTime());
    values.put("WAITING_TIMER_START_TIME", chat.getWaitingTimerStartTime());
    values.put("CONVID", chat.getConvId());
    values.put("AVG_RESPONSE_TIME", chat.getAverageResponseTime());
    return values;
  }

  private static ContentValues toValues(StoredMessage message) {
    ContentValues values = new ContentValues();
    values.put("CHATID", message.getChatId());
    values.put("CONVID", message.getConvId());
    values.put("SENDER", message.getSender());
    values.put("DNAME", message.getDname());
    values.put("MSGID", message.getMsgId());
    values.put("STIME", message.getSendTime());
    values.put("CTIME", message.getCreateTime());
    values.put("TYPE", message.getType());
    values.put("STATUS", message.getStatus());
    values.put("TEXT", message.getText());
    values.put("IS_BOT", message.isBot() ? 1 : 0);
    // Each nested value is saved as text, with RESPONDED_VALUE as JSON and the metas through
    // toString; a missing one becomes SQL NULL.
    values.put("RESPONDED_VALUE", message.getRespondedValue() != null ? JsonParser.toJson(message.getRespondedValue()) : null);
    values.put("META", message.getMeta() != null ? message.getMeta().toString() : null);
    values.put("MSGMETA", message.getMsgMeta() != null ? message.getMsgMeta().toString() : null);
    return values;
  }
}
