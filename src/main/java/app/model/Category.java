/*
 * Holds a category's id, name and count, built from either a Hashtable with lower-case keys or a
 * database Cursor row.
 */
package app.model;

import android.database.Cursor;

import app.dialcode.ChatUtils;

import java.util.Hashtable;

public class Category {
  private String categoryId;
  private String categoryName;
  private int count;
  
  public Category(Hashtable categoryHashtable) {
    // The Hashtable keys are lower case with no separator, unlike the cursor's CATEGORY_ID-style
    // columns.
    categoryId = ChatUtils.asString(categoryHashtable.get("categoryid"));
    count = ChatUtils.asInt(categoryHashtable.get("count"));
    categoryName = ChatUtils.asString(categoryHashtable.get("categoryname"));
  }
  
  /**
   * The cursor must be on a row holding CATEGORY_ID, COUNT and CATEGORY_NAME.
   */
  public Category(Cursor cursor) {
	  categoryId = cursor.getString(cursor.getColumnIndex("CATEGORY_ID"));
	  count = cursor.getInt(cursor.getColumnIndex("COUNT"));
	  categoryName = cursor.getString(cursor.getColumnIndex("CATEGORY_NAME"));
	}

  public String getCategoryId() {
    return categoryId;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public int getCount() {
    return count;
  }
}
