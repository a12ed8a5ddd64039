/*
 * Draws a stroked ring arc. With known progress the arc grows clockwise from the top, sweeping
 * 360·progress/max degrees. In indeterminate mode a ValueAnimator turns a fixed quarter arc once
 * per second. The setters store a value and call invalidate, so the next onDraw reads the shared
 * paint and fields. setIndeterminate starts or stops the animator, and detaching from the window
 * also stops it.
 */
package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that shows progress out of a maximum, or spins while the progress is unknown
 * (indeterminate).
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float maxProgress = 100;
    private float progress;
    private boolean indeterminate;
    private float startAngle;
    private ValueAnimator spinner;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3dp converted to pixels, so a density of 2 gives 6px; onDraw also uses
        // this width as the inset.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setMaxProgress(float max) {
        maxProgress = max;
        invalidate();
    }

    public void setProgress(float value) {
        progress = value;
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean value) {
        indeterminate = value;
        if (value) {
            startAnimation();
        } else {
            stopAnimation();
        }
        invalidate();
    }

    public void startAnimation() {
        // Cancelling any earlier animator first means repeated calls leave only one animator
        // updating startAngle.
        stopAnimation();
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(animation -> {
            // Each frame stores an angle running linearly from 0 to 360 over 1000 ms; onDraw adds
            // the -90 offset.
            startAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        spinner.start();
    }

    public void stopAnimation() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the infinitely repeating animator would keep invalidating a view that is
        // no longer attached.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is drawn centred on the oval's edge, so insetting the oval keeps the stroke
        // inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (indeterminate) {
            // This draws a 90-degree arc starting at startAngle-90. With startAngle 0 it runs from
            // the top to three o'clock.
            canvas.drawArc(bounds, startAngle - 90, 90, false, paint);
        } else {
            // Canvas angles start at three o'clock and run clockwise, so -90 starts at the top. A
            // progress of 25 out of 100 sweeps 90 degrees, and a max of zero or below draws
            // nothing instead of dividing by zero.
            canvas.drawArc(bounds, -90, maxProgress <= 0 ? 0 : 360 * progress / maxProgress, false, paint);
        }
    }
}
