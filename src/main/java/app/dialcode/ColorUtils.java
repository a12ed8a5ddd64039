package app.dialcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import app.chat.AttrIds;

/**
 * Colours of the chat theme: a theme attribute resolved to a colour, the theme's light or dark
 * kind, and the plain shape backgrounds the rows and buttons use.
 */
public class ColorUtils {

  /** The colour a theme attribute (AttrIds, android.R.attr) holds in the context's theme. */
  public static int getColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return Color.GRAY;
    }
    if (value.resourceId != 0 && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    if (value.resourceId != 0) {
      try {
        return context.getResources().getColor(value.resourceId, context.getTheme());
      } catch (Exception e) {
        return value.data;
      }
    }
    return value.data;
  }

  public static int getAccentColor(Context context) {
    return getColor(context, AttrIds.accent_color);
  }

  /** Tint of progress indicators and plain icons. */
  public static int getTintColor(Context context) {
    return getColor(context, AttrIds.accent_color);
  }

  public static int getIconTint(Context context) {
    return getColor(context, AttrIds.ICON_TINT);
  }

  public static int getReceiverBubbleColor(Context context) {
    return getColor(context, AttrIds.receiverBubbleColor);
  }

  /** "DARK" or "LIGHT", from the brightness of the theme's window background. */
  public static String getThemeName(Context context) {
    return getThemeType(context) == 1 ? "DARK" : "LIGHT";
  }

  /** 0 for a light theme, 1 for a dark one. */
  public static int getThemeType(Context context) {
    int background = getColor(context, android.R.attr.colorBackground);
    double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
    return luminance < 0.5 ? 1 : 0;
  }

  /** "VERTICAL" in portrait, where card buttons stack, else "HORIZONTAL". */
  public static String getOrientation(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "HORIZONTAL" : "VERTICAL";
  }

  /** The colour with {@code percent} (0-100) opacity. */
  public static int withAlpha(int color, int percent) {
    return Color.argb(Math.round(255 * percent / 100f), Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * A filled shape: {@code shape} is GradientDrawable.RECTANGLE (0) or OVAL (1), with corner
   * radius and an optional stroke (width 0 for none), all in pixels.
   */
  public static GradientDrawable createBackground(int shape, int color, int radius, int strokeWidth, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(shape == GradientDrawable.OVAL ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
    drawable.setColor(color);
    if (radius > 0) {
      drawable.setCornerRadius(radius);
    }
    if (strokeWidth > 0) {
      drawable.setStroke(strokeWidth, strokeColor);
    }
    return drawable;
  }

  public static GradientDrawable createBackground(int shape, int color) {
    return createBackground(shape, color, 0, 0, 0);
  }
}
