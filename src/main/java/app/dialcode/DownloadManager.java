/*
 * Each call to download registers a Task thread under its url in tasks, and that thread streams
 * the response into a ".part" file beside the target, then renames it onto the target. Every
 * callback call is posted to the main looper, so listeners run on the main thread even though the
 * work runs on the Task thread. Cancelling only sets the task's flag and drops its entry; the
 * thread notices the flag between buffer reads, deletes its partial file and stays silent. A url
 * can be fetched again once its entry is gone, even while the old thread is still winding down.
 */
package app.dialcode;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import listeners.DownloadCallback;

/**
 * Downloads files by url into FileStorage, one thread per url, and reports start, progress, the
 * end or a failure to the callback set for that url (on the main thread).
 */
public class DownloadManager {

  private static DownloadManager instance;

  /**
   * One entry per url, from download until finish or cancel; every access goes through this
   * object's monitor.
   */
  private final Map<String, Task> tasks = new HashMap<>();
  private final Handler handler = new Handler(Looper.getMainLooper());

  public static synchronized DownloadManager getInstance() {
    if (instance == null) {
      instance = new DownloadManager();
    }
    return instance;
  }

  /** Starts fetching {@code url} into the stored file {@code fileName}; a running url is left alone. */
  public synchronized void download(String url, String fileName, long size, DownloadCallback callback) {
    // For a url already running, fileName and size are ignored, and the callback is replaced only
    // when a non-null one is given.
    if (tasks.containsKey(url)) {
      if (callback != null) {
        tasks.get(url).callback = callback;
      }
      return;
    }
    Task task = new Task(url, FileStorage.INSTANCE.getFile(fileName), size, callback);
    tasks.put(url, task);
    task.start();
  }

  public synchronized boolean isDownloading(String url) {
    return tasks.containsKey(url);
  }

  /** The callback of a running download. */
  public synchronized void setCallback(String url, DownloadCallback callback) {
    Task task = tasks.get(url);
    if (task != null) {
      task.callback = callback;
    }
  }

  public synchronized void cancelDownload(String url) {
    // Removing the entry at once lets a new download of the same url start while the old thread is
    // still finishing.
    Task task = tasks.remove(url);
    if (task != null) {
      task.cancelled = true;
    }
  }

  public synchronized void cancelAll() {
    for (Task task : tasks.values()) {
      task.cancelled = true;
    }
    tasks.clear();
  }

  private synchronized void finish(Task task) {
    // The identity check keeps a finished, cancelled task from removing a newer task registered
    // under the same url.
    if (tasks.get(task.url) == task) {
      tasks.remove(task.url);
    }
  }

  private class Task extends Thread {
    final String url;
    final File target;
    final long size;
    /**
     * Volatile because the callback is swapped under the manager's lock from any thread and read
     * inside runnables posted to the main thread.
     */
    volatile DownloadCallback callback;
    volatile boolean cancelled;

    Task(String url, File target, long size, DownloadCallback callback) {
      this.url = url;
      this.target = target;
      this.size = size;
      this.callback = callback;
    }

    private void post(Runnable r) {
      handler.post(r);
    }

    @Override
    public void run() {
      post(() -> {
        if (callback != null) {
          callback.onStart();
        }
      });
      // Writing to a sibling ".part" file means the target name holds either the old file or a
      // whole new one, never a half-written one.
      File partial = new File(target.getPath() + ".part");
      boolean ok = false;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // getContentLength returns -1 when the server sends no length, so the caller's size is
          // used; with no header and size 5000, progress reads as done/5000.
          long total = connection.getContentLength() > 0 ? connection.getContentLength() : size;
          try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while (!cancelled && (read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
              done += read;
              final int downloaded = (int) done;
              final int totalBytes = (int) total;
              post(() -> {
                if (callback != null) {
                  callback.onProgress(downloaded, totalBytes);
                }
              });
            }
          }
          // Success needs all three: not cancelled, no old target left (deleted or never there),
          // and the rename done; a non-200 reply leaves ok false and ends in onFailure.
          ok = !cancelled && (target.delete() || !target.exists()) && partial.renameTo(target);
        }
        connection.disconnect();
      } catch (Exception e) {
        ChatUtils.logException(e);
      }
      if (!ok) {
        partial.delete();
      }
      final boolean success = ok;
      post(() -> {
        // Leaves the list on the main thread: a bind there either still finds the task (and its
        // callback hears the end) or finds the finished file.
        finish(this);
        // A cancelled task reports neither success nor failure.
        if (callback != null && !cancelled) {
          if (success) {
            callback.onSuccess();
          } else {
            callback.onFailure();
          }
        }
      });
    }
  }
}
