package app.dialcode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times and counts as the conversation list shows them.
 */
public class TimeUtils {

  /** A count for a badge: "99+" above 99. */
  public static String formatCount(int count) {
    return count > 99 ? "99+" : String.valueOf(count);
  }

  /** The time for a message of today, else the day and month (and year when not this year). */
  public static String formatTime(long time) {
    Calendar now = Calendar.getInstance();
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(time);
    String pattern;
    if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
      pattern = "dd MMM yyyy";
    } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
      pattern = "dd MMM";
    } else {
      pattern = "hh:mm a";
    }
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
  }
}
