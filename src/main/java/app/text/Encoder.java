/*
 * Converts chat text to a Spannable in two passes. First, every emoticon or code in the table is
 * replaced by its emoji. Then paired markers become bold, italic or strikethrough spans, and the
 * markers themselves are removed. format turns HTML into spans first and then does the same.
 */
package app.text;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns chat text into what a text view shows: text emoticons and ":name:" codes become emoji,
 * and the chat markup *bold*, _italic_ and ~strike~ becomes styled spans.
 */
public class Encoder {

  private static Encoder instance;

  /**
   * Insertion order is the replacement order; every occurrence of one key is replaced before the
   * next key is tried.
   */
  private static final Map<String, String> EMOJI = new LinkedHashMap<>();

  static {
    EMOJI.put(":smile:", "\uD83D\uDE04");
    EMOJI.put(":laughing:", "\uD83D\uDE06");
    EMOJI.put(":wink:", "\uD83D\uDE09");
    EMOJI.put(":heart:", "\u2764\uFE0F");
    EMOJI.put(":thumbsup:", "\uD83D\uDC4D");
    EMOJI.put(":thumbsdown:", "\uD83D\uDC4E");
    EMOJI.put(":cry:", "\uD83D\uDE22");
    EMOJI.put(":angry:", "\uD83D\uDE20");
    EMOJI.put(":D", "\uD83D\uDE03");
    EMOJI.put(":-)", "\uD83D\uDE42");
    EMOJI.put(":)", "\uD83D\uDE42");
    EMOJI.put(";)", "\uD83D\uDE09");
    EMOJI.put(":(", "\uD83D\uDE41");
    EMOJI.put(":P", "\uD83D\uDE1B");
    EMOJI.put("<3", "\u2764\uFE0F");
  }

  /**
   * A marker counts only when it touches no word character or other marker outside, the enclosed
   * text starts and ends with a non-space, and the same marker closes it; '.' stops at line
   * breaks, so "snake_case_x" stays plain.
   */
  private static final Pattern MARKUP = Pattern.compile("(?<![\\w*_~])([*_~])(?=\\S)(.+?)(?<=\\S)\\1(?![\\w*_~])");

  public static synchronized Encoder getInstance() {
    if (instance == null) {
      instance = new Encoder();
    }
    return instance;
  }

  /** Plain chat text as styled text with emoji. */
  public Spannable decode(CharSequence text) {
    SpannableStringBuilder out = new SpannableStringBuilder(text == null ? "" : text);
    for (Map.Entry<String, String> e : EMOJI.entrySet()) {
      int i;
      while ((i = out.toString().indexOf(e.getKey())) >= 0) {
        out.replace(i, i + e.getKey().length(), e.getValue());
      }
    }
    Matcher m = MARKUP.matcher(out.toString());
    int removed = 0;
    while (m.find()) {
      // Match positions come from the string before editing, so each earlier match's two deleted
      // markers shift this one left by two. Example: "a *b* c" matches 2..5; the closing and then
      // the opening marker go, leaving "a b c" with bold on 2..3.
      int start = m.start() - removed;
      int end = m.end() - removed;
      out.delete(end - 1, end);
      out.delete(start, start + 1);
      removed += 2;
      Object span;
      switch (m.group(1)) {
        case "*":
          span = new StyleSpan(Typeface.BOLD);
          break;
        case "_":
          span = new StyleSpan(Typeface.ITALIC);
          break;
        default:
          span = new StrikethroughSpan();
      }
      out.setSpan(span, start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return out;
  }

  /** HTML text (as ChatUtils.toHtml gives it) as styled text with emoji. */
  public Spannable format(String html) {
    Spanned spanned = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY)
        : Html.fromHtml(html == null ? "" : html);
    return decode(spanned);
  }
}
