package app.dialcode;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import app.chat.ChatSdk;

/**
 * The library's files (attachments sent and received, avatars) in one folder of the app's
 * storage, named by the time or id they belong to so two files of one name do not clash.
 */
public enum FileStorage {
  INSTANCE;

  public File getDirectory() {
    Context context = ChatSdk.getInstance().getContext();
    File base = context.getExternalFilesDir(null);
    File dir = new File(base != null ? base : context.getFilesDir(), "chat_files");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /** The stored file of that name (it may not exist yet). */
  public File getFile(String name) {
    return new File(getDirectory(), name);
  }

  /** Stored name of a file that belongs to a message: its time or id, '_' and the name. */
  public String buildFileName(String fileName, Object stamp) {
    String name = fileName == null ? "file" : fileName.replace('/', '_').replace(' ', '_');
    return stamp + "_" + name;
  }

  /** Display name of a picked document, else the last part of its path. */
  public String getFileName(Uri uri) {
    if (uri == null) {
      return null;
    }
    if ("content".equals(uri.getScheme())) {
      try (Cursor cursor = ChatSdk.getInstance().getContext().getContentResolver()
          .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
          return cursor.getString(0);
        }
      } catch (Exception e) {
        ChatUtils.logException(e);
      }
    }
    return uri.getLastPathSegment();
  }

  /** Moves the file to the stored name; the stored file, or the old one if the move fails. */
  public File renameFile(File file, String newName) {
    File target = getFile(newName);
    if (file.renameTo(target)) {
      return target;
    }
    try {
      copy(new FileInputStream(file), target);
      return target;
    } catch (IOException e) {
      ChatUtils.logException(e);
      return file;
    }
  }

  /** Copies a captured image into the folder under {@code title}. */
  public File prepareImage(File image, String title) throws IOException {
    File target = getFile(title);
    if (!target.getAbsolutePath().equals(image.getAbsolutePath())) {
      copy(new FileInputStream(image), target);
    }
    return target;
  }

  /** Writes the stream to a stored file of that name and closes it. */
  public File saveToFile(InputStream in, String name) throws IOException {
    File target = getFile(name);
    copy(in, target);
    return target;
  }

  /** Image size as the "dim" of a file message. */
  public Hashtable<String, String> getDimensions(int width, int height) {
    Hashtable<String, String> dim = new Hashtable<>();
    dim.put("width", String.valueOf(width));
    dim.put("height", String.valueOf(height));
    return dim;
  }

  private static void copy(InputStream in, File target) throws IOException {
    try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    }
  }
}
