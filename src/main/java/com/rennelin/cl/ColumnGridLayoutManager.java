/*
 * A GridLayoutManager that, on multi-pane displays, replaces the requested span count with the
 * nearby count whose column width best matches the screen width divided by that count. The
 * RecyclerView is held weakly from attach to detach. If the view has no width yet, a one-shot
 * global-layout listener repeats the calculation after layout. The setSpanCount override remembers
 * the last count, which seeds each recalculation.
 */
package com.rennelin.cl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerRef;
	/**
	 * Kept in step with the superclass by the setSpanCount override and used as the starting count
	 * for calculateSpanCount.
	 */
	protected int spanCount;
	
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first, so each registration triggers exactly one
			// recalculation.
			RecyclerView view = recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}
	
	protected final int calculateSpanCount(int defaultSpanCount) {
		int result = defaultSpanCount;
		
		RecyclerView view = recyclerRef.get();
		if (view == null) {
			return result;
		}
		
		// A zero width means the view is not laid out yet; the default is returned now and the
		// listener recomputes after layout.
		if (view.getWidth() == 0) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
			return result;
		}
		
		Context context = view.getContext();
		boolean multiPane = DisplayUtils.isMultiPane(context);
		
		if (multiPane) {
			final int contentWidth = view.getWidth();
			// defaultSpanCount must be positive, since both divisions use it. With screen 1200,
			// default 2 and content 1800, the target is 600: span 2 gives 900 (off by 300), 3
			// gives 600 (off by 0), 4 gives 450 (off by 150), which grows, so the loop stops at 3.
			final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
			
			int bestSpanCount = result;
			int bestSpanCountDifference = Integer.MAX_VALUE;
			int previousSpanCountDifference = Integer.MAX_VALUE;
			
			// Tries at most nine counts, from the default to default+8, and stops early once the
			// difference starts rising.
			for (int spanCount = result, limit = result + 9; spanCount < limit; spanCount += 1) {
				int actualColumnWidth = contentWidth / spanCount;
				int spanCountDifference = Math.abs(actualColumnWidth - targetColumnWidth);
				
				if (spanCountDifference < bestSpanCountDifference) {
					// Closer to the target column width than any span count so far
					bestSpanCount = spanCount;
					bestSpanCountDifference = spanCountDifference;
				} else if (spanCountDifference > previousSpanCountDifference) {
					// Use the previously-calculated span count
					result = bestSpanCount;
					break;
				}
				
				previousSpanCountDifference = spanCountDifference;
			}
			
			result = bestSpanCount;
		}
		
		return result;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		
		recyclerRef = new WeakReference<RecyclerView>(view);
		// Recomputed on every attach, starting from the last count set, now that a view is
		// available.
		setSpanCount(calculateSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		
		// Cleared so a later calculation returns the default, and this manager keeps no reference
		// to a detached view.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
