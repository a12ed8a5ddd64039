package app.debug;

/**
 * The library's debug switch: with {@code enabled}, ChatUtils.log writes to logcat under {@code tag}.
 */
public class DebugFlags {
  public static boolean enabled = false;
  public static String tag = "LiveChat";
}
