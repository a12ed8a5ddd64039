/*
 * Backs the store's content uris with one SQLite file, chat.db, whose tables and category view
 * DbHelper creates on first open. Query, insert, update and delete each take their table from the
 * uri's first path segment through table(). table() accepts only the five ChatContract names and
 * throws for anything else. The raw uri skips that check and runs its selection as full SQL. The
 * helper is made in onCreate, and the database opens on first use.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The ContentProvider over the store's SQLite database. Each content uri of ChatContract names
 * its table in its one path segment; the "raw" uri runs the query given as its selection.
 */
public class ChatProvider extends ContentProvider {
  static final String RAW = "raw";

  private DbHelper helper;

  @Override
  public boolean onCreate() {
    helper = new DbHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteDatabase db = helper.getReadableDatabase();
    if (RAW.equals(uri.getLastPathSegment())) {
      // The selection is the complete SQL and selectionArgs bind its ? marks; projection and
      // sortOrder are not used here.
      return db.rawQuery(selection, selectionArgs);
    }
    return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = helper.getWritableDatabase().insert(table(uri), null, values);
    // SQLiteDatabase.insert gives -1 on failure, which maps to null; otherwise the new row id is
    // appended, as in .../SIQ_MESSAGES/42.
    return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
  }

  @Override
  public String getType(Uri uri) {
    // For example, "vnd.android.cursor.dir/SIQ_MESSAGES".
    return "vnd.android.cursor.dir/" + table(uri);
  }

  private static String table(Uri uri) {
    // A uri with no path gives null here, which fails the check below and throws.
    String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
    // SIQ_CATEGORIES is a view, and SQLite views without triggers cannot be written; none are
    // created, so only queries work on it.
    if (ChatContract.ChatsTable.TABLE.equals(table) || ChatContract.MessagesTable.TABLE.equals(table)
        || ChatContract.ArticlesTable.TABLE.equals(table) || ChatContract.CategoriesTable.TABLE.equals(table)
        || ChatContract.NotificationsTable.TABLE.equals(table)) {
      return table;
    }
    throw new IllegalArgumentException("Unknown uri " + uri);
  }

  static class DbHelper extends SQLiteOpenHelper {
    DbHelper(Context context) {
      // Version 1; SQLiteOpenHelper calls onCreate only when the file does not exist yet.
      super(context, "chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + ChatContract.ChatsTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " CHATID TEXT, VISITORID TEXT, TIME INTEGER, ATTENDER TEXT, QUESTION TEXT, ATTENDER_IMGKEY TEXT,"
          + " LASTMSG TEXT, ISBOTATTENDER INTEGER, VISITID TEXT, DEPTID TEXT, STATUS INTEGER, ATTENDER_ID TEXT,"
          + " LMTIME INTEGER, ATTENDER_EMAIL TEXT, DEPTNAME TEXT, DRAFT TEXT, SHOW_FEEDBACK INTEGER,"
          + " SHOW_CONTINUE_CHAT INTEGER, RCHATID TEXT, UNREAD_COUNT INTEGER, TIMER_START_TIME INTEGER,"
          + " TIMER_END_TIME INTEGER, FEEDBACK TEXT, RATING INTEGER, QUEUEPOSITION INTEGER, SHOW_QUEUE INTEGER,"
          + " QUEUE_START_TIME INTEGER, QUEUE_END_TIME INTEGER, WAITING_TIMER_START_TIME INTEGER, CONVID TEXT,"
          + " AVG_RESPONSE_TIME INTEGER)");
      db.execSQL("CREATE TABLE " + ChatContract.MessagesTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " CHATID TEXT, CONVID TEXT, SENDER TEXT, DNAME TEXT, MSGID TEXT, STIME INTEGER, CTIME INTEGER,"
          + " TYPE INTEGER, STATUS INTEGER, TEXT TEXT, IS_BOT INTEGER, RESPONDED_VALUE TEXT, META TEXT, MSGMETA TEXT)");
      db.execSQL("CREATE TABLE " + ChatContract.ArticlesTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " ARTICLE_ID TEXT, CATEGORY_ID TEXT, CATEGORY_NAME TEXT, VISITORS_VIEWED INTEGER, LIKES INTEGER,"
          + " DISLIKES INTEGER, DEPT_ID TEXT, CTIME INTEGER, MTIME INTEGER, ARTICLE_MESSAGE TEXT, ARTICLE_INFO TEXT,"
          + " RATED_TYPE INTEGER DEFAULT 0)");
      // One row per CATEGORY_ID with its article count, so three stored articles in a category
      // give COUNT 3.
      db.execSQL("CREATE VIEW " + ChatContract.CategoriesTable.TABLE + " AS SELECT CATEGORY_ID, CATEGORY_NAME,"
          + " COUNT(*) AS COUNT FROM " + ChatContract.ArticlesTable.TABLE + " GROUP BY CATEGORY_ID");
      db.execSQL("CREATE TABLE " + ChatContract.NotificationsTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " CHATID TEXT, SENDER TEXT, DNAME TEXT, TYPE TEXT, CONVID TEXT, VISITORID TEXT, TEXT TEXT, META TEXT,"
          + " FNAME TEXT, TIME INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
