/*
 * Posts message notifications that are keyed per chat. The hash of the chat id, or else the
 * conversation id, serves as the notification id under a fixed tag. Each posted id goes into a
 * shared static set, so clearNotifications can cancel exactly those. The tap intent opens
 * ChatActivity with the chat id as its "chid" extra. On Android O and later the channel is
 * registered before every post.
 */
package app.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts one notification per chat for messages that arrive while the chat is not on screen, and
 * clears them when the chat is opened. Tapping a notification opens that chat.
 */
public class NotificationHelper {
  private static final String CHANNEL_ID = "chat_messages";
  private static final String TAG = "livechat";
  private static final Set<Integer> posted = new HashSet<>();

  public static void showNotification(Context context, String chid, String convId, String title, String message, String unreadCount) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(StringRes.chatTitle), NotificationManager.IMPORTANCE_HIGH));
    }
    // A later message of the same chat replaces its notification instead of adding another.
    String key = chid != null ? chid : convId;
    // With both ids null every such message shares id 0, so they replace one another in a single
    // notification.
    int id = key != null ? key.hashCode() : 0;
    Intent intent = new Intent(context, ChatActivity.class);
    intent.putExtra("chid", chid);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code is the per-chat id, so each chat gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes the "chid" extra when the same chat posts again.
    PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(title != null ? title : context.getString(StringRes.chatTitle))
        .setContentText(message)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(contentIntent);
    // A null, empty or non-numeric unreadCount makes parseInt throw. A count of zero or less
    // leaves the badge number unset.
    try {
      int count = Integer.parseInt(unreadCount);
      if (count > 0) {
        builder.setNumber(count);
      }
    } catch (NumberFormatException e) {
      // no count shown
    }
    manager.notify(TAG, id, builder.build());
    // The set is shared with clearNotifications, which may run on another thread, so both lock on
    // it.
    synchronized (posted) {
      posted.add(id);
    }
  }

  public static void clearNotifications(Context context) {
    if (context == null) {
      return;
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    synchronized (posted) {
      for (int id : posted) {
        manager.cancel(TAG, id);
      }
      // Emptying after cancelling keeps later calls from cancelling ids that were already removed.
      posted.clear();
    }
  }
}
