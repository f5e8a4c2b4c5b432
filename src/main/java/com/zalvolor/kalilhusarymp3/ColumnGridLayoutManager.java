/*
 * Chooses the column count of a RecyclerView grid so that each column's width comes closest to a
 * reference width taken from ThemeUtils. The count is computed when the manager is attached to a
 * view. If the view has not been measured yet, a one-shot global layout listener recomputes the
 * count after layout. The view is held through a weak reference that is cleared on detach.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This copy is kept in step by the setSpanCount override.
     */
    protected int spanCount; // last span count set
    private final int initialSpanCount; // the count at the reference grid width
    /**
     * The reference starts empty and stays empty until onAttachedToWindow sets it.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        // spanCount is the initial span count for the grid
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * The parameter doubles as the loop counter; it is returned unchanged when there is no view,
     * the width is 0, or adaptive columns are off.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = viewRef.get();
        if (view == null) return spanCount;
        if (view.getWidth() == 0) { // not had chance to measure recycler view
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        // picks the span count whose column width is closest to the expected one
        if (ThemeUtils.useAdaptiveColumns(context)) {
            int actual = view.getWidth();
            // Example: a reference width of 1200 with an initial count of 4 gives an expected
            // column width of 300.
            int expected = ThemeUtils.getReferenceGridWidth(context) / spanCount;
            int spanLimit = spanCount + 9;

            int res = spanCount;
            int prevDiff = Integer.MAX_VALUE;
            int diff = Integer.MAX_VALUE;
            // Only the initial count and up to 8 more are tried; with actual 1800 and expected
            // 300, spans 4, 5, 6 and 7 give diffs 150, 60, 0 and 43, so the loop stops at 7 and 6
            // is chosen, while equal diffs keep searching.
            for (; spanCount < spanLimit; spanCount++) {
                int childSize = actual / spanCount;
                prevDiff = diff;
                diff = Math.abs(childSize - expected);
                if (diff < prevDiff) {
                    res = spanCount;
                } else if (diff > prevDiff) {
                    // we don't have to go any further, already got place
                    break;
                }
            }
            spanCount = res;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        viewRef = new WeakReference<>(view);
        // The count is always recomputed from initialSpanCount, so repeated attaches do not drift.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        viewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once; older platforms have only the
                // deprecated removal method.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // This recomputes from initialSpanCount and applies it to the view's current layout
            // manager.
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
