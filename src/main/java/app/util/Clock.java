package app.util;

import app.chat.ChatSdk;
import app.common.AppUtils;
import app.dialcode.ChatUtils;

/**
 * The library's time source: the device clock corrected by the offset to the server's clock that
 * the push connection stores on registration (preference "stime" = local minus server time, ms).
 * Message times made here sort with the times the server sends.
 */
public class Clock {

  public static long now() {
    long offset = 0;
    if (ChatSdk.isInitialized()) {
      offset = ChatUtils.asLong(AppUtils.getPreferences().getString("stime", null));
    }
    return System.currentTimeMillis() - offset;
  }
}
