package app.dialcode;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles of chat text: `quoted` parts highlighted in the theme's colours, links coloured, and a
 * marker of underscores shown as a divider line.
 */
public class SpanUtils {

  private static final Pattern QUOTED = Pattern.compile("`([^`\\n]+)`");

  /**
   * Colours links with {@code linkColor} (0 keeps theirs) and gives `quoted` parts
   * {@code textColor} on {@code backgroundColor}; {@code dropMarks} removes the backquotes.
   */
  public static SpannableStringBuilder applyHighlight(Context context, SpannableStringBuilder text, int textColor,
      int linkColor, int backgroundColor, boolean dropMarks) {
    if (linkColor != 0) {
      for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
        text.setSpan(new ForegroundColorSpan(linkColor), text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    Matcher m = QUOTED.matcher(text.toString());
    int shift = 0;
    while (m.find()) {
      int start = m.start() - shift;
      int end = m.end() - shift;
      if (dropMarks) {
        text.delete(end - 1, end);
        text.delete(start, start + 1);
        end -= 2;
        shift += 2;
      }
      text.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new BackgroundColorSpan(backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return text;
  }

  /** Each run of {@code marker} becomes a struck-through blank line, a divider. */
  public static SpannableStringBuilder replaceMarkers(SpannableStringBuilder text, String marker) {
    int i;
    int from = 0;
    while ((i = text.toString().indexOf(marker, from)) >= 0) {
      int end = i + marker.length();
      while (end < text.length() && text.charAt(end) == '_') {
        end++;
      }
      String line = "\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003";
      text.replace(i, end, line);
      text.setSpan(new StrikethroughSpan(), i, i + line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      from = i + line.length();
    }
    return text;
  }
}
