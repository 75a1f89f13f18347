/*
 * Puts a StickyGridHeadersGridView inside the PullToRefreshBase library view. It tells that view a
 * pull may start when the grid is empty or its first row is fully shown at the top.
 */
package com.teltelix.cardv.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A StickyGridHeadersGridView that refreshes when pulled down from its top. The grid takes the
 * layout's grid attributes (numColumns, spacing, ...).
 */
public class PullToRefreshGridHeadersView extends PullToRefreshBase<StickyGridHeadersGridView> {

	public PullToRefreshGridHeadersView(Context context) {
		super(context);
	}

	public PullToRefreshGridHeadersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected StickyGridHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's attributes go to the grid, and its id is cleared so that the grid and this
		// view don't carry the same id.
		StickyGridHeadersGridView gridView = new StickyGridHeadersGridView(context, attrs);
		gridView.setId(View.NO_ID);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		StickyGridHeadersGridView grid = getRefreshableView();
		if (grid.getAdapter() == null || grid.getChildCount() == 0) {
			return true;
		}
		// A first child whose top is at or below the top padding means the grid is not scrolled
		// past its start.
		return grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0).getTop() >= grid.getPaddingTop();
	}

	/**
	 * Starts a refresh as if the user had pulled: shows the header refreshing and calls the
	 * listener's onPullDownToRefresh.
	 */
	public void autoRefresh() {
		setRefreshing(true);
	}
}
