/*
 * Touches on a link are split by action: ACTION_DOWN highlights the link and posts a delayed
 * long-press runnable, and ACTION_UP cancels that runnable and either ends the gesture (when the
 * long press was taken) or offers the tap to clickListener before the span's own click. The
 * pending runnable and the longClicked flag carry the state from ACTION_DOWN to ACTION_UP. One
 * shared instance holds the listeners for every text view that uses it.
 */
package app.dialcode;

import android.os.Handler;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * The movement method of message texts: a tap on a link goes to the click listener, a long press
 * to the long-click listener; a link no listener takes opens as usual.
 */
public class LinkUtils extends LinkMovementMethod {

  /** Returns true when it handled the link. */
  public interface OnLinkClickListener {
    /**
     * Returning false lets the link fall through to its span's own onClick.
     */
    boolean onClick(TextView view, String url);
  }

  private static LinkUtils instance;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private OnLinkClickListener clickListener;
  private OnLinkClickListener longClickListener;
  private Runnable pendingLongClick;
  /**
   * Set only by the long-press runnable, true when the long-click listener took the link; reset on
   * each ACTION_DOWN.
   */
  private boolean longClicked;

  public static synchronized LinkUtils getInstance() {
    if (instance == null) {
      instance = new LinkUtils();
    }
    return instance;
  }

  public void setOnLinkClickListener(OnLinkClickListener listener) {
    this.clickListener = listener;
  }

  public void setOnLinkLongClickListener(OnLinkClickListener listener) {
    this.longClickListener = listener;
  }

  @Override
  public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
    int action = event.getAction();
    // Moves and every other action keep the default handling.
    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
      return super.onTouchEvent(widget, buffer, event);
    }
    if (action == MotionEvent.ACTION_CANCEL) {
      cancelLongClick();
      return super.onTouchEvent(widget, buffer, event);
    }
    // Turns the touch point into layout coordinates: padding removed, scroll added.
    int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
    int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
    int offset = widget.getLayout() == null ? -1
        : widget.getLayout().getOffsetForHorizontal(widget.getLayout().getLineForVertical(y), x);
    // With no layout the offset is -1, which counts as touching no link.
    URLSpan[] links = offset < 0 ? new URLSpan[0] : buffer.getSpans(offset, offset, URLSpan.class);
    if (links.length == 0) {
      cancelLongClick();
      Selection.removeSelection(buffer);
      return super.onTouchEvent(widget, buffer, event);
    }
    final String url = links[0].getURL();
    if (action == MotionEvent.ACTION_DOWN) {
      longClicked = false;
      Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
      if (longClickListener != null) {
        // Runs after the long-press timeout unless ACTION_UP, ACTION_CANCEL or a touch off the
        // link removes it first.
        pendingLongClick = () -> longClicked = longClickListener.onClick(widget, url);
        handler.postDelayed(pendingLongClick, ViewConfiguration.getLongPressTimeout());
      }
      return true;
    }
    cancelLongClick();
    Selection.removeSelection(buffer);
    // A long press already handled swallows the release, so no tap follows.
    if (longClicked) {
      return true;
    }
    if (clickListener != null && clickListener.onClick(widget, url)) {
      return true;
    }
    links[0].onClick(widget);
    return true;
  }

  private void cancelLongClick() {
    if (pendingLongClick != null) {
      handler.removeCallbacks(pendingLongClick);
      pendingLongClick = null;
    }
  }
}
