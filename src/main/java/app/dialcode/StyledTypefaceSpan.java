/*
 * Applies a fixed Typeface to a span for both drawing and measuring. Bold or italic that the paint
 * already had but the new typeface lacks is simulated. The empty family passed to the superclass
 * leaves the stored typeface to decide the font.
 */
package app.dialcode;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {

  private static void applyTypefaceStyle(Paint paint, Typeface tf) {

    int oldStyle;
    int fake;

    Typeface old = paint.getTypeface();
    if (old == null) {
      oldStyle = 0;
    } else {
      oldStyle = old.getStyle();
    }

    // Keeps style bits present in the old typeface but missing from tf: an old BOLD_ITALIC with tf
    // ITALIC leaves BOLD, which turns on fake bold.
    fake = oldStyle & ~tf.getStyle();
    if ((fake & Typeface.BOLD) != 0) {
      paint.setFakeBoldText(true);
    }

    if ((fake & Typeface.ITALIC) != 0) {
      paint.setTextSkewX(-0.25f);
    }

    paint.setTypeface(tf);
  }

  private final Typeface typeface;

  public StyledTypefaceSpan(Typeface tf) {
    super("");
    typeface = tf;
  }

  @Override
  public Typeface getTypeface() {
    return this.typeface;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    applyTypefaceStyle(ds, typeface);
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    applyTypefaceStyle(paint, typeface);
  }
}
