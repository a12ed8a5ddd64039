/*
 * Helpers that need a context take it from ChatSdk.getInstance(), so they only work once the SDK
 * holds one. Typefaces are created on first use and cached in static fields. The info methods
 * assemble strings and a table from Build fields, the package manager and ChatUtils for the
 * server.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Hashtable;

import app.chat.ChatSdk;
import app.debug.DebugFlags;
import app.dialcode.ChatUtils;

/**
 * Device-side helpers: the library's preferences file, the typefaces of its screens, dp to pixels,
 * network state and the device and app description sent to the server.
 */
public class AppUtils {

  private static final String PREFS_NAME = "livechat_prefs";

  private static Typeface regular, medium, bold;

  /**
   * The context is asked for the "livechat_prefs" file on every call; MODE_PRIVATE keeps it to the
   * host app.
   */
  public static SharedPreferences getPreferences() {
    return ChatSdk.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static Typeface getRegularTypeface() {
    if (regular == null) {
      regular = Typeface.create("sans-serif", Typeface.NORMAL);
    }
    return regular;
  }

  public static Typeface getMediumTypeface() {
    if (medium == null) {
      medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }
    return medium;
  }

  public static Typeface getBoldTypeface() {
    if (bold == null) {
      bold = Typeface.create("sans-serif", Typeface.BOLD);
    }
    return bold;
  }

  public static int dpToPx(float dp) {
    DisplayMetrics metrics = ChatSdk.getInstance().getContext().getResources().getDisplayMetrics();
    // Rounds to the nearest pixel; for example, 14dp at density 2.75 is 38.5, which becomes 39.
    return Math.round(dp * metrics.density);
  }

  public static int getScreenWidth() {
    return ChatSdk.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight() {
    return ChatSdk.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
  }

  public static boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) ChatSdk.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service, or no active network, counts as offline.
    if (cm == null) {
      return false;
    }
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** "Android 14;Pixel 7" */
  public static String getDeviceInfo() {
    return "Android " + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + " " + Build.MODEL;
  }

  /** "host.package 1.2;sdk 1.0.0" */
  public static String getAppInfo() {
    Context context = ChatSdk.getInstance().getContext();
    String version = "";
    try {
      // If the package lookup throws, the error is logged and the version part is left empty.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = info.versionName;
    } catch (Exception e) {
      ChatUtils.logException(e);
    }
    return context.getPackageName() + " " + version + ";sdk " + ChatUtils.getVersionName();
  }

  /** The agent header of push and API requests. */
  public static String getPexAgent() {
    // Produces a header such as "android-sdk/<sdk version> (34)", where the number is the API
    // level, not the release name used in getDeviceInfo.
    return "android-sdk/" + ChatUtils.getVersionName() + " (" + Build.VERSION.SDK_INT + ")";
  }

  /** Device and app details sent when the push connection opens. */
  public static Hashtable<String, String> getClientInfo() {
    Hashtable<String, String> info = new Hashtable<>();
    info.put("platform", ChatUtils.getPlatform());
    // Hashtable rejects null values, so String.valueOf turns a null release into the text "null".
    info.put("os_version", String.valueOf(Build.VERSION.RELEASE));
    info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
    info.put("app", ChatSdk.getInstance().getContext().getPackageName());
    info.put("sdk_version", ChatUtils.getVersionName());
    return info;
  }

  public static String getLogTag() {
    return DebugFlags.tag;
  }
}
