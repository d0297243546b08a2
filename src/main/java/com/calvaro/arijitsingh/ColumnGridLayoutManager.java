/*
 * Grid layout manager that can raise the span count to fit the attached RecyclerView's width.
 * setSpanCount records the requested count. On attach, and again after the first layout if the
 * width was still 0, computeSpanCount adapts that count when ScreenUtils.useAdaptiveColumns
 * allows. The result is applied through super.setSpanCount, so the requested count stays the base
 * for every recomputation.
 */
package com.calvaro.arijitsingh;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a view alive. It is cleared on detach, after which
     * computeSpanCount returns the default unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);

    protected int lastSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        super.setSpanCount(computeSpanCount(lastSpanCount));

        return;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);

        return;
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        // Records the span count asked for. Adapted counts are set through super.setSpanCount and
        // not recorded, so every recomputation starts from the count asked for.
        lastSpanCount = spanCount;

        return;
    }

    /**
     * Returns the default when no view is attached or adaptive columns are off. Otherwise it picks
     * the span count whose column width is closest to the reference width divided by the default.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return (defaultSpanCount);
        } else if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

            SpanCountLayoutListener globalLayoutListener
                    = new SpanCountLayoutListener(recyclerView);

            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

            return (defaultSpanCount);
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(context)) {
            int newSpanCount = defaultSpanCount;
            int minError = Integer.MAX_VALUE;
            int prevError = Integer.MAX_VALUE;
            int error;

            // For example, with a default of 2 and a reference width of 720, the target is 360. At
            // a width of 1080, span 2 gives error 180 and span 3 gives 0. Span 4 gives 90, which
            // is larger than the previous error, so the loop stops and returns 3.
            final int recyclerViewWidth = recyclerView.getWidth();

            /**
             * Target display column width.
             */
            final int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;

            /*
             * Try up to 9 span counts, stopping once the error starts growing.
             */
            for (int spanCount = defaultSpanCount;
                 spanCount < defaultSpanCount + 9; ++spanCount) {
                int columnWidth = recyclerViewWidth / spanCount;
                error = Math.abs(columnWidth - targetColumnWidth);

                if (error < minError) {
                    newSpanCount = spanCount;
                    minError = error;
                } else if (error > prevError) {
                    break;
                }
                prevError = error;
            }

            return (newSpanCount);
        }

        return (defaultSpanCount);
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            /**
             * Request span count recomputation when GridLayoutManager layout is available.
             */
            // The listener removes itself first so it runs only once. The removal method was
            // renamed at JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The adapted count is not recorded in lastSpanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(lastSpanCount));

            return;
        }
    }
}
