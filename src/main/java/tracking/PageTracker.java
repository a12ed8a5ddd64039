package tracking;

import android.app.Activity;

/**
 * The host screen the visitor is on, reported with a left message.
 */
public class PageTracker {

  public static class PageTitleProvider {
    /** The activity's title, null without an activity or title. */
    public static String getPageTitle(Activity activity) {
      if (activity == null || activity.getTitle() == null) {
        return null;
      }
      return activity.getTitle().toString();
    }
  }
}
