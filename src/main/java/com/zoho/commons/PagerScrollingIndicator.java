/*
 * Draws page dots for a RecyclerView and keeps them in step with its scrolling.
 * attachToRecyclerView hooks a scroll listener, and each scroll runs update. update re-reads the
 * adapter's item count, asking for a new layout only when the count changes, and the first fully
 * visible position, then redraws. onMeasure and onDraw share the same 8dp unit, with each item
 * taking a slot twice that wide.
 */
package com.zoho.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of dots under a paging RecyclerView: one per item, the current page's dot filled.
 */
public class PagerScrollingIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private int count;
    /**
     * Keeps the last known page; it does not change while no item is fully visible.
     */
    private int current;

    public PagerScrollingIndicator(Context context) {
        this(context, null);
    }

    public PagerScrollingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            update();
        }
    };

    /** Follows that list from now on; a list it followed before is let go. */
    public void attachToRecyclerView(RecyclerView view) {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = view;
        // view must be non-null, and update reads recyclerView, so update can only run after this
        // assignment.
        view.addOnScrollListener(scrollListener);
        update();
    }

    private void update() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int items = adapter == null ? 0 : adapter.getItemCount();
        if (items != count) {
            count = items;
            // The measured width depends on count, so a change in the item count needs a new
            // layout and not just a redraw.
            requestLayout();
        }
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            // Mid-swipe no item is fully visible and NO_POSITION comes back; keeping the old page
            // stops the dot from jumping. Other layout managers leave current unchanged.
            if (first != RecyclerView.NO_POSITION) {
                current = first;
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = (int) (8 * getResources().getDisplayMetrics().density);
        // Math.max keeps one slot of width for an empty list. At density 2 the unit is 16px, so 5
        // items ask for 160px by 32px.
        setMeasuredDimension(resolveSize(Math.max(count, 1) * dot * 2, widthMeasureSpec), resolveSize(dot * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dot = 8 * getResources().getDisplayMetrics().density;
        // Centres the row and moves to the middle of the first slot: width 200, 5 items and a 16px
        // unit give (200 - 160) / 2 + 16 = 36, with dots at 36, 68, ... 164.
        float start = (getWidth() - count * dot * 2) / 2f + dot;
        for (int i = 0; i < count; i++) {
            // The current page is dark grey and the others light grey; the radius dot / 2.5 is
            // 6.4px for a 16px unit.
            paint.setColor(i == current ? 0xFF616161 : 0xFFBDBDBD);
            canvas.drawCircle(start + i * dot * 2, getHeight() / 2f, dot / 2.5f, paint);
        }
    }
}
