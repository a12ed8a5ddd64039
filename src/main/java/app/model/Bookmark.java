/*
 * Holds a saved bookmark's id, title, timestamps and encoded slug.
 */
package app.model;

import app.dialcode.ChatUtils;
import app.text.Encoder;

public class Bookmark {

  long created;
  String slug;
  int id;
  String title;
  long modified;


  public Bookmark(int id, String slug, long created, long modified, String title) {
    this.created = created;
    this.slug = slug;
    this.id = id;
    this.title = title;
    this.modified = modified;

  }

  public String getTitle() {
    return title;
  }
  
  public int getId() {
	    return id;
  }
  
  /**
   * Normalizes the stored slug with ChatUtils, then decodes it with the shared Encoder instance
   * and returns the result as a String.
   */
  public String getDecodedSlug(){
	  return Encoder.getInstance().decode(ChatUtils.normalizeText(slug)).toString();
  }

  public long getModified() {
    return modified;
  }

  public long getCreated() {
    return created;
  }
}
