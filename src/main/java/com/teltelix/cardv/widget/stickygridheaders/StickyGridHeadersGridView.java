/*
 * Places a Wrapper adapter between GridView and the StickyGridHeadersSimpleAdapter.
 * Wrapper.rebuild lays the delegate's items out in a cells table of grid positions. getView then
 * turns header positions into HeaderCell views, padding positions into FillerCell views and item
 * positions into the delegate's own views. dispatchDraw draws the current group's header again
 * over the top of the grid, fetched from the delegate into stickyHeader. A change to the column
 * count or to the delegate's data rebuilds the table before the grid is notified.
 */
package com.teltelix.cardv.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows a StickyGridHeadersSimpleAdapter's items under group headers. Each group
 * starts on a row of its own whose first cell holds the header, stretched over the whole row, and
 * whose other cells are empty; the group's last row is filled up with empty cells. The header of the
 * group at the top stays pinned while the group scrolls. Item cells are the adapter's own views,
 * and item click listeners get the adapter's positions.
 */
public class StickyGridHeadersGridView extends GridView {

	private static final int KIND_ITEM = 0;
	private static final int KIND_HEADER = 1;
	private static final int KIND_FILLER = 2;

	/** Set from the layout's numColumns while GridView's constructor runs, so it has no initializer. */
	private int requestedColumns;
	private Wrapper wrapper;
	/**
	 * The view last drawn as the pinned header, handed back to the delegate as convertView on the
	 * next draw.
	 */
	private View stickyHeader;

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// Non-positive values, such as GridView's auto-fit constant, leave requestedColumns alone,
		// and rebuild then falls back to getNumColumns.
		if (numColumns > 0) {
			requestedColumns = numColumns;
			if (wrapper != null) {
				wrapper.rebuild();
				wrapper.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (wrapper != null) {
			// The old wrapper stops listening to its delegate, and the pinned view is dropped so
			// that a view from the old adapter is never passed to the new one.
			wrapper.detach();
			wrapper = null;
		}
		stickyHeader = null;
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			wrapper = new Wrapper((StickyGridHeadersSimpleAdapter) adapter);
			super.setAdapter(wrapper);
		} else {
			// An adapter without headers is shown as a plain GridView.
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (wrapper == null) {
					listener.onItemClick(parent, view, position, id);
				} else if (wrapper.kind(position) == KIND_ITEM) {
					int item = wrapper.itemAt(position);
					listener.onItemClick(parent, view, item, wrapper.delegate.getItemId(item));
				}
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (wrapper == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		View firstChild = getChildAt(0);
		// When a header row starts the visible area it already shows its own header, so nothing is
		// pinned.
		if (wrapper.kind(first) == KIND_HEADER && firstChild.getTop() >= getPaddingTop()) {
			return; // the group's own header is fully in view
		}
		// Any other first visible row, whether items or padding, belongs to the group whose header
		// row lies above it.
		int groupStart = wrapper.groupStartItem(first);
		if (groupStart < 0) {
			return;
		}
		stickyHeader = wrapper.delegate.getHeaderView(groupStart, stickyHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		stickyHeader.layout(0, 0, width, stickyHeader.getMeasuredHeight());

		// The next group's header pushes the pinned one up.
		int top = getPaddingTop();
		int columns = wrapper.columns;
		// GridView's children begin at a row's first cell, so stepping by columns visits the first
		// cell of each visible row; the first header row below the top is the next group's.
		for (int i = 0; i < getChildCount(); i += columns) {
			if (wrapper.kind(first + i) == KIND_HEADER && i > 0) {
				int nextTop = getChildAt(i).getTop();
				// With a 40 px header and top padding 0, a next header row at top 25 gives top =
				// 25 - 40 = -15, so the pinned header slides up as the next one arrives.
				if (nextTop < top + stickyHeader.getMeasuredHeight()) {
					top = nextTop - stickyHeader.getMeasuredHeight();
				}
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		stickyHeader.draw(canvas);
		canvas.restore();
	}

	/** Holds a header in the first cell of a header row, measured over the whole row. */
	private class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The cell takes the grid's content width instead of the column width, so the header
			// spreads over the empty cells beside it; before the grid has a width, the offered
			// width is used.
			int width = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
					- StickyGridHeadersGridView.this.getPaddingRight();
			if (width <= 0) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/** An empty cell as high as the header (or the last item) of its row. */
	private class FillerCell extends View {
		View reference;

		FillerCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// With no first cell recorded for the row yet, the filler is 0 high.
			int height = reference == null ? 0 : reference.getMeasuredHeight();
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	private class Wrapper extends BaseAdapter {
		final StickyGridHeadersSimpleAdapter delegate;
		/**
		 * Copied at each rebuild; cells is split into rows of this length, and getView and
		 * dispatchDraw do their row arithmetic with it.
		 */
		int columns;
		/** Per grid position: the item index, or -(start item of the group + 1) for header rows, or
		 * Integer.MIN_VALUE for row padding after a group. */
		final List<Integer> cells = new ArrayList<Integer>();
		/** The view last given for each row's first cell, which the row's fillers take their height from. */
		final List<View> rowFirst = new ArrayList<View>();

		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				// The table is rebuilt before the grid is notified, so the grid reads the new
				// count and cells.
				rebuild();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				rebuild();
				notifyDataSetInvalidated();
			}
		};

		Wrapper(StickyGridHeadersSimpleAdapter delegate) {
			this.delegate = delegate;
			delegate.registerDataSetObserver(observer);
			rebuild();
		}

		void detach() {
			delegate.unregisterDataSetObserver(observer);
		}

		void rebuild() {
			// With 3 columns and header ids A, A, A, A, B, cells becomes -1, MIN, MIN, 0, 1, 2, 3,
			// MIN, MIN, -5, MIN, MIN, 4, MIN, MIN: each group gets a header row, and its items are
			// padded to a full row.
			columns = requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
			cells.clear();
			int count = delegate.getCount();
			int i = 0;
			while (i < count) {
				long id = delegate.getHeaderId(i);
				// Header entries are -(i + 1), so the group starting at item 0 gets -1 and can't
				// be taken for item 0.
				cells.add(-(i + 1));
				for (int c = 1; c < columns; c++) {
					cells.add(Integer.MIN_VALUE);
				}
				int inGroup = 0;
				// Only consecutive equal ids join a group; an id that comes back later starts a
				// new group with its own header.
				while (i < count && delegate.getHeaderId(i) == id) {
					cells.add(i);
					i++;
					inGroup++;
				}
				// Padding to whole rows makes every group's header row start a new grid row.
				while (inGroup % columns != 0) {
					cells.add(Integer.MIN_VALUE);
					inGroup++;
				}
			}
			rowFirst.clear();
			// One null slot per position; getView fills in the first-column slots.
			for (int p = 0; p < cells.size(); p++) {
				rowFirst.add(null);
			}
		}

		int kind(int position) {
			if (position < 0 || position >= cells.size()) {
				return KIND_FILLER;
			}
			int v = cells.get(position);
			// Integer.MIN_VALUE is checked before the sign, since it is negative too.
			if (v == Integer.MIN_VALUE) {
				return KIND_FILLER;
			}
			return v < 0 ? KIND_HEADER : KIND_ITEM;
		}

		int itemAt(int position) {
			return cells.get(position);
		}

		/** The first item of the group that the grid position belongs to, or -1. */
		int groupStartItem(int position) {
			// Walks back to the nearest header entry, starting from the last cell for a position
			// past the end; since cells always begins with a header, -1 comes only for an empty
			// table or a negative position.
			for (int p = Math.min(position, cells.size() - 1); p >= 0; p--) {
				int v = cells.get(p);
				if (v != Integer.MIN_VALUE && v < 0) {
					return -v - 1;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			return kind(position) == KIND_ITEM ? delegate.getItem(itemAt(position)) : null;
		}

		@Override
		public long getItemId(int position) {
			return kind(position) == KIND_ITEM ? delegate.getItemId(itemAt(position)) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Headers and fillers are not selectable, so not all items are enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return kind(position) == KIND_ITEM && delegate.isEnabled(itemAt(position));
		}

		@Override
		public int getViewTypeCount() {
			// Header and filler add two view types, numbered just after the delegate's own types,
			// so recycled views are only offered back to cells of the same kind.
			return delegate.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			switch (kind(position)) {
			case KIND_HEADER:
				return delegate.getViewTypeCount();
			case KIND_FILLER:
				return delegate.getViewTypeCount() + 1;
			default:
				return delegate.getItemViewType(itemAt(position));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			switch (kind(position)) {
			case KIND_HEADER:
				HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView
						: new HeaderCell(getContext());
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				// -itemAt(position) - 1 turns the header entry back into its group's first item;
				// the delegate's view replaces the cell's content only when it differs from the
				// view already inside.
				View header = delegate.getHeaderView(-itemAt(position) - 1, old, cell);
				if (header != old) {
					cell.removeAllViews();
					cell.addView(header);
				}
				view = cell;
				break;
			case KIND_FILLER:
				FillerCell filler = convertView instanceof FillerCell ? (FillerCell) convertView
						: new FillerCell(getContext());
				// as high as the row's first cell (the header, or the group's last row's first item)
				filler.reference = rowFirst.get(position - position % columns);
				view = filler;
				break;
			default:
				view = delegate.getView(itemAt(position), convertView, parent);
				break;
			}
			// The first cell's view is recorded so that fillers later in the row take its height.
			if (position % columns == 0 && position < rowFirst.size()) {
				rowFirst.set(position, view);
			}
			return view;
		}
	}
}
