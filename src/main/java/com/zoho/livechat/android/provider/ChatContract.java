package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * The store's contract: the authority, one table per kind of row with its content uri, and the
 * message status and type codes kept in the rows. Column names are the ones the model classes
 * read from their cursors and write in their ContentValues.
 */
public final class ChatContract {
  public static final String AUTHORITY = "app.chat.provider";
  public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

  private ChatContract() {
  }

  /**
   * Conversations, one row per ChatSession.
   */
  public static final class ChatsTable {
    public static final String TABLE = "SIQ_CONVERSATIONS";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
  }

  /**
   * Chat messages, one row per StoredMessage.
   */
  public static final class MessagesTable {
    public static final String TABLE = "SIQ_MESSAGES";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
  }

  /**
   * Articles as the article fetchers store them.
   */
  public static final class ArticlesTable {
    public static final String TABLE = "SIQ_ARTICLES";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
  }

  /**
   * Read only: one row per category of the stored articles, with their count.
   */
  public static final class CategoriesTable {
    public static final String TABLE = "SIQ_CATEGORIES";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
  }

  /**
   * Received messages that are waiting in a notification; cleared when the chat is opened.
   */
  public static final class NotificationsTable {
    public static final String TABLE = "SIQ_NOTIFICATIONS";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
  }

  /**
   * The STATUS code of a message row.
   */
  public enum MessageStatus {
    SENDING(1), NOTSENT(2), ONPROGRESS(3), SENT(4), DELIVERED(5), FAILURE(6);

    private final int value;

    MessageStatus(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The kind of a received message row.
   */
  public enum MessageType {
    WMS
  }
}
