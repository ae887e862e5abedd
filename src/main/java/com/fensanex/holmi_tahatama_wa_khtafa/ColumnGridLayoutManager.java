package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, when attached, recalculates its span count from the recycler view's
 * width so columns come close to a target width.
 */
public class ColumnGridLayoutManager  extends GridLayoutManager {

    /** The reference to the target recycler view to get the width. */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /** The span count that will potentially change. */
    protected int spanCount;

    /** The span count given at construction, the estimate every recalculation starts from. */
    private final int estimatedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.estimatedSpanCount = spanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Each attach starts from the constructor's estimate, so a re-attach gives the same count.
        setSpanCount(calculateSpanCount(estimatedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /*
     * Finds the span count such that columns are as close as possible to the
     * target column width. At most, the number of columns goes up by
     * 8 from the initial estimated span count.
     */
    protected final int calculateSpanCount(final int estimatedSpanCount) {

        int spanCount = estimatedSpanCount;
        RecyclerView recyclerView = recyclerRef.get();

        // Can't do anything without a recycler view.
        if (recyclerView == null) {
            return spanCount;
        }

        // Check the width of the recycler.
        if (recyclerView.getWidth() == 0) {

            // Wait for the width to be set because it could be zero because the
            // layout is inflated but not yet finalized.
            // The listener removes itself after the first layout pass and then recalculates. Each
            // call made while the width is 0 registers a new listener.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdjustColumns(context)) {

            final int totalWidth = recyclerView.getWidth();
            // The estimate must be at least 1, because the screen width is divided by it. Example:
            // screen 1080 and span 3 give a target of 360. On a 1440-wide recycler, spans 3, 4 and
            // 5 give widths 480, 360 and 288, with diffs 120, 0 and 72. The loop stops at span 5
            // and keeps 4.
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int minimumDiff = Integer.MAX_VALUE;
            int minAttainingSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Tries spans from the estimate to the estimate + 8. The result is never below the
            // estimate.
            for (int i = 0; i < 9; i++) {

                // Try the next increment of the span count and see if it
                // makes the columns closer to the target column width.
                final int estimatedSpan = spanCount + i;
                final int actualWidth = totalWidth / estimatedSpan;
                final int diff = Math.abs(actualWidth - targetColumnWidth);
                if (diff < minimumDiff) {
                    minimumDiff = diff;
                    minAttainingSpanCount = estimatedSpan;
                } else if (diff > previousDiff) {

                    // Is the difference getting worse or better? If worse, then take
                    // the best span count so far and return.
                    break;
                }

                // Update the previous difference.
                previousDiff = diff;
            }

            spanCount = minAttainingSpanCount;
        }

        return spanCount;
    }

    /**
     * Resets the span count of the associated layout manager
     * after the layout of the recycler view is finalized.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Don't use this view tree observer anymore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Uses the constructor's estimate as the starting point, not the span of the manager
            // fetched above.
            layoutManager.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.estimatedSpanCount));
        }
    }
}
