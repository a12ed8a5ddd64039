/*
 * Holds a knowledge-base article read either from a parsed Hashtable, with nested category and
 * stats tables, or from a database Cursor row, and turns it into ContentValues for storage. The
 * Cursor constructor and toContentValues use the same upper-case column names for the fields they
 * both cover.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.dialcode.ChatUtils;

import java.util.Hashtable;

public class Article {
  private String id, categoryId, categoryName;
  private int likes, dislikes;
  private int viewedCount;
  private String deptId;
  private long createdTime, modifiedTime;
  private String message;
  private String info;
  /**
   * Only the Cursor constructor sets this. Articles built from a Hashtable keep 0, and
   * toContentValues does not write it.
   */
  private int ratedType =0;

  /**
   * Each key is read only when present, so missing keys leave fields at null or 0. The category
   * and stats values are cast to Hashtable, so they must be tables when present.
   */
  public Article(Hashtable hashtable) {
    if (hashtable.containsKey("id"))
      id = ChatUtils.asString(hashtable.get("id"));
    if (hashtable.containsKey("category")) {
      // A missing nested id or name is left null.
      Hashtable category = (Hashtable) hashtable.get("category");
      if (category.containsKey("id"))
        categoryId = ChatUtils.asString(category.get("id"));
      if (category.containsKey("name"))
        categoryName = ChatUtils.asString(category.get("name"));
    }
    if (hashtable.containsKey("stats")) {
      Hashtable stats = (Hashtable) hashtable.get("stats");
      if (stats.containsKey("viewed"))
        viewedCount = ChatUtils.asInt(stats.get("viewed"));
      if (stats.containsKey("liked"))
        likes = ChatUtils.asInt(stats.get("liked"));
      if (stats.containsKey("disliked"))
        dislikes = ChatUtils.asInt(stats.get("disliked"));
    }
    if (hashtable.containsKey("department_id"))
      deptId = ChatUtils.asString(hashtable.get("department_id"));
    if (hashtable.containsKey("created_time"))
      createdTime = ChatUtils.asLong(hashtable.get("created_time"));
    if (hashtable.containsKey("modified_time"))
      modifiedTime = ChatUtils.asLong(hashtable.get("modified_time"));
    if (hashtable.containsKey("title"))
      message = ChatUtils.asString(hashtable.get("title"));
    if (hashtable.containsKey("content"))
      info = ChatUtils.asString(hashtable.get("content"));
  }
  
  /**
   * The cursor must already be on a row that has every column read here.
   */
  public Article(Cursor cursor) {
	  id = cursor.getString(cursor.getColumnIndex("ARTICLE_ID"));
	  categoryId = cursor.getString(cursor.getColumnIndex("CATEGORY_ID"));
      categoryName = cursor.getString(cursor.getColumnIndex("CATEGORY_NAME"));
      viewedCount = cursor.getInt(cursor.getColumnIndex("VISITORS_VIEWED"));
      likes = cursor.getInt(cursor.getColumnIndex("LIKES"));
      dislikes = cursor.getInt(cursor.getColumnIndex("DISLIKES"));
      deptId = cursor.getString(cursor.getColumnIndex("DEPT_ID"));
      createdTime = cursor.getLong(cursor.getColumnIndex("CTIME"));
      modifiedTime = cursor.getLong(cursor.getColumnIndex("MTIME"));
      message = cursor.getString(cursor.getColumnIndex("ARTICLE_MESSAGE"));
      ratedType = cursor.getInt(cursor.getColumnIndex("RATED_TYPE"));
      info = cursor.getString(cursor.getColumnIndex("ARTICLE_INFO"));
  }

  public String getCategoryName() {
    return categoryName;
  }

  public String getCategoryId() {
    return categoryId;
  }

  public String getInfo() {
    return info;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public String getDeptId() {
    return deptId;
  }

  public int getDislikes() {
    return dislikes;
  }

  public String getId() {
    return id;
  }

  public int getLikes() {
    return likes;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }
  
  public int getRatedType() {
	    return ratedType;
  }

  public String getMessage() {
    return message;
  }

  public int getViewedCount() {
    return viewedCount;
  }
  
  /**
   * Writes every field except ratedType under the column names the Cursor constructor reads.
   */
  public ContentValues toContentValues(){
	  ContentValues cv = new ContentValues();
	  cv.put("ARTICLE_ID", id);
	  // When info is null the ARTICLE_INFO key is left out entirely rather than being put as null.
	  if(info!=null)
		  cv.put("ARTICLE_INFO", info);
	  cv.put("CATEGORY_ID", categoryId);
	  cv.put("CATEGORY_NAME", categoryName);
	  cv.put("LIKES", likes);
	  cv.put("DISLIKES", dislikes);
	  cv.put("VISITORS_VIEWED", viewedCount);
	  cv.put("DEPT_ID", deptId);
	  cv.put("CTIME", createdTime);
	  cv.put("MTIME", modifiedTime);
	  cv.put("ARTICLE_MESSAGE", message);
	  return cv;
  }
}
