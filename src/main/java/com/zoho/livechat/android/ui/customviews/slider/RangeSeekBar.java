/*
 * Draws a horizontal track with one dot per tick text and one or two thumbs, and turns touches
 * into tick indexes. left and right are indexes into ticks: in mode 1 only left is a value, while
 * in mode 2 they bound the selected range. A touch picks the nearest tick and the thumb to drag.
 * moveTo clamps and stores the index, redraws, and calls the listener with getValues when an index
 * changed. Setting the ticks or the mode resets the thumbs to the ends.
 */
package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A slider over a fixed list of tick texts. Mode 1 has one thumb, mode 2 two thumbs that keep at
 * least the range interval (in ticks) between them. The values are the tick texts under the thumbs.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangeListener {
        void onRangeChange(ArrayList<String> values);
    }

    /**
     * This is never null, because the setter substitutes an empty array; the methods that draw and
     * handle touches check its length.
     */
    private String[] ticks = new String[0];
    private int mode = 1;
    private int rangeInterval = 0;
    private int indicatorShowMode = 0;
    private int indicatorBackgroundColor = Color.DKGRAY;
    private int progressDefaultColor = Color.LTGRAY;
    private int progressColor = Color.DKGRAY;
    private int dotColor = Color.GRAY;
    private int dotColorLight = Color.WHITE;
    private int progressHeight;
    private Drawable thumbDrawable;
    private int thumbSize;
    /**
     * These are tick indexes, not pixel positions.
     */
    private int left = 0, right = 0;
    /**
     * It is -1 when nothing is dragged, 0 while the left thumb drags and 1 for the right thumb;
     * drawThumb uses it to decide where the indicator goes.
     */
    private int dragging = -1;
    private OnRangeChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressHeight = dp(4);
        thumbSize = dp(24);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setSeekBarMode(int mode) {
        this.mode = mode;
        reset();
    }

    public void setTickMarkTextArray(String[] ticks) {
        this.ticks = ticks == null ? new String[0] : ticks;
        reset();
    }

    private void reset() {
        left = 0;
        // Mode 2 spans the whole list, so 5 ticks give right 4; the max keeps 0 when there are no
        // ticks.
        right = mode == 2 ? Math.max(ticks.length - 1, 0) : 0;
        invalidate();
    }

    public void setRangeInterval(int rangeInterval) {
        this.rangeInterval = rangeInterval;
    }

    public void setIndicatorShowMode(int indicatorShowMode) {
        this.indicatorShowMode = indicatorShowMode;
    }

    public void setIndicatorBackgroundColor(int color) {
        this.indicatorBackgroundColor = color;
    }

    public void setProgressColor(int defaultColor, int progressColor) {
        this.progressDefaultColor = defaultColor;
        this.progressColor = progressColor;
        invalidate();
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
    }

    public void setDotColorLight(int dotColorLight) {
        this.dotColorLight = dotColorLight;
    }

    public void setProgressHeight(int progressHeight) {
        this.progressHeight = progressHeight;
        requestLayout();
    }

    public void setThumbDrawable(Drawable thumbDrawable) {
        this.thumbDrawable = thumbDrawable;
        invalidate();
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The tick texts under the thumbs: one in mode 1, the lower and upper in mode 2; empty
     * without ticks.
     */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        if (ticks.length == 0) return values;
        values.add(ticks[left]);
        if (mode == 2) values.add(ticks[right]);
        return values;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This reserves room for the thumb plus two text heights for the indicator drawn above it.
        int height = thumbSize + (int) paint.getTextSize() * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float tickX(int index) {
        // Ticks are spread evenly between the centres of thumbs at each end. With width 300, no
        // padding and a 24px thumb, start is 12 and end is 288, so with 5 ticks index 2 sits at
        // 12+276·2/4=150. With fewer than two ticks every tick sits at start, which also avoids
        // dividing by zero.
        float start = getPaddingLeft() + thumbSize / 2f;
        float end = getWidth() - getPaddingRight() - thumbSize / 2f;
        return ticks.length < 2 ? start : start + (end - start) * index / (ticks.length - 1);
    }

    private float centerY() {
        // The track and the thumbs are centred one half-thumb above the bottom padding.
        return getHeight() - getPaddingBottom() - thumbSize / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = centerY();
        // In mode 1 the filled span runs from the first tick to the single thumb; in mode 2 it
        // runs between the two thumbs.
        float from = mode == 2 ? tickX(left) : tickX(0);
        float to = mode == 2 ? tickX(right) : tickX(left);
        paint.setColor(progressDefaultColor);
        // The background track runs from the first tick's x to the last tick's x.
        canvas.drawRoundRect(new RectF(tickX(0), cy - progressHeight / 2f, tickX(Math.max(ticks.length - 1, 0)), cy + progressHeight / 2f), progressHeight, progressHeight, paint);
        paint.setColor(progressColor);
        canvas.drawRect(from, cy - progressHeight / 2f, to, cy + progressHeight / 2f, paint);
        for (int i = 0; i < ticks.length; i++) {
            float x = tickX(i);
            // Dots inside the filled span take the light colour.
            paint.setColor(x >= from && x <= to ? dotColorLight : dotColor);
            canvas.drawCircle(x, cy, progressHeight / 2f, paint);
        }
        drawThumb(canvas, left, cy);
        if (mode == 2) drawThumb(canvas, right, cy);
    }

    private void drawThumb(Canvas canvas, int index, float cy) {
        float x = tickX(index);
        int half = thumbSize / 2;
        if (thumbDrawable != null) {
            thumbDrawable.setBounds((int) x - half, (int) cy - half, (int) x + half, (int) cy + half);
            thumbDrawable.draw(canvas);
        } else {
            paint.setColor(progressColor);
            canvas.drawCircle(x, cy, half, paint);
        }
        // Mode 1 hides the indicator; otherwise it shows the value above the thumb being dragged.
        if (indicatorShowMode != 1 && dragging >= 0 && ticks.length > 0 && (dragging == 0 ? left : right) == index) {
            String text = ticks[index];
            // The box is the text width plus 8dp. It sits 1.8 text heights above the thumb's top
            // and is 1.5 text heights tall, with the baseline at 1.1 text heights.
            float w = paint.measureText(text) + dp(8);
            float top = cy - half - paint.getTextSize() * 1.8f;
            paint.setColor(indicatorBackgroundColor);
            canvas.drawRoundRect(new RectF(x - w / 2, top, x + w / 2, top + paint.getTextSize() * 1.5f), dp(4), dp(4), paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, x - paint.measureText(text) / 2, top + paint.getTextSize() * 1.1f, paint);
        }
    }

    private int nearestTick(float x) {
        int best = 0;
        for (int i = 1; i < ticks.length; i++) {
            // The strict < keeps the lower index when two ticks are equally near.
            if (Math.abs(tickX(i) - x) < Math.abs(tickX(best) - x)) best = i;
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled or without ticks leaves the event to others.
        if (!isEnabled() || ticks.length == 0) return false;
        int tick = nearestTick(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This keeps a scrolling parent from taking over the horizontal drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // The thumb nearer the touch drags, and a tie picks the left thumb. With left at x
                // 50, right at x 200 and a touch at 140, 60 < 90, so the right thumb drags.
                dragging = mode == 2 && Math.abs(tickX(right) - event.getX()) < Math.abs(tickX(left) - event.getX()) ? 1 : 0;
                moveTo(tick);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(tick);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(int tick) {
        int oldLeft = left, oldRight = right;
        if (mode != 2) {
            left = tick;
        } else if (dragging == 0) {
            // left stays between 0 and right - rangeInterval. With right 6 and interval 2,
            // dragging to tick 5 leaves left at 4.
            left = Math.max(0, Math.min(tick, right - rangeInterval));
        } else {
            // right stays between left + rangeInterval and the last index.
            right = Math.min(ticks.length - 1, Math.max(tick, left + rangeInterval));
        }
        invalidate();
        // The listener fires only when an index really changed, so movement within the same tick
        // sends nothing.
        if ((oldLeft != left || oldRight != right) && listener != null) {
            listener.onRangeChange(getValues());
        }
    }
}
