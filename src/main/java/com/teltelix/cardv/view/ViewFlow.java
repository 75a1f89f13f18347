/*
 * Lays the loaded adapter views side by side, each as wide as the flow, and shows one of them by
 * scrolling horizontally to it. fill keeps a window of views around the current adapter position
 * in mLoadedViews and mLoadedIndexes. Every finished drag, fling, timer step or selection ends in
 * fill at the new position, which rebuilds the window around it and jumps the scroll so the same
 * view stays in place. Drags go through handleTouch, animated moves through snapToScreen and the
 * mScrollStep runnable on the main-looper handler, and a FlowIndicator is told of scrolls and
 * switches.
 */
package com.teltelix.cardv.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A horizontally paged AdapterView: one adapter view fills the width at a time, the user flings
 * left or right, and an optional timer flows to the next view every time span. Only the views
 * around the current one are kept (mSideBuffer on each side). mSideBuffer is also the number of
 * real pictures behind an endlessly looping adapter, so the indicator shows that many dots.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/** Told whenever another view becomes the current one. */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private static final int SNAP_VELOCITY = 600;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * mLoadedViews and mLoadedIndexes run in parallel: entry k is the child laid out k widths from
	 * the left and the adapter position it shows.
	 */
	private final LinkedList<View> mLoadedViews = new LinkedList<View>();
	private final List<Integer> mLoadedIndexes = new ArrayList<Integer>();
	private Adapter mAdapter;
	private int mSideBuffer = 2;
	private int mCurrentAdapterIndex;
	/**
	 * The current view's place in mLoadedViews; at rest scrollX equals this index times the width.
	 */
	private int mCurrentBufferIndex;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private int mTouchSlop;
	private int mMaximumVelocity;
	/**
	 * Set by fill so that the next layout moves the scroll to the new current view once the
	 * children have their places.
	 */
	private boolean mScrollPending;
	private FlowIndicator mIndicator;
	private ScrollView mScrollParent;
	private long mTimeSpan = 3000;
	private boolean mAutoFlow;
	/**
	 * Timer and animation steps run on the main looper, the thread that also handles touch and
	 * layout.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mAutoFlowTask = new Runnable() {
		@Override
		public void run() {
			if (!mAutoFlow) {
				return;
			}
			// The timer advances only when no drag or animation is running, the width is known and
			// a loaded view lies to the right; at the adapter's last position nothing follows, so
			// it keeps ticking without moving.
			if (mTouchState == TOUCH_STATE_REST && mScroller.isFinished() && getWidth() > 0
					&& mCurrentBufferIndex < mLoadedViews.size() - 1) {
				snapToScreen(mCurrentBufferIndex + 1);
			}
			// Reposted on every tick while mAutoFlow is set, whether or not the flow moved.
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rebuilds the window at the same adapter position, which fill clamps to the new
			// count.
			fill(mCurrentAdapterIndex, true);
		}
	};

	public ViewFlow(Context context) {
		super(context);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setmSideBuffer(int sideBuffer) {
		// Non-positive values are ignored and the previous buffer size stays.
		if (sideBuffer > 0) {
			mSideBuffer = sideBuffer;
		}
	}

	/** Number of real views, as the indicator counts them. */
	public int getViewsCount() {
		return mSideBuffer;
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void setScrollParent(ScrollView scrollParent) {
		mScrollParent = scrollParent;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		if (mIndicator != null) {
			mIndicator.setViewFlow(this);
		}
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		// Removing first keeps repeated calls from running two timers at once.
		mHandler.removeCallbacks(mAutoFlowTask);
		mHandler.postDelayed(mAutoFlowTask, mTimeSpan);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending steps are dropped on detach, but mAutoFlow stays set, so onAttachedToWindow
		// starts the timer again.
		mHandler.removeCallbacks(mAutoFlowTask);
		mHandler.removeCallbacks(mScrollStep);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoFlow) {
			startAutoFlowTimer();
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		fill(0, true);
	}

	@Override
	public View getSelectedView() {
		return mCurrentBufferIndex < mLoadedViews.size() ? mLoadedViews.get(mCurrentBufferIndex) : null;
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentAdapterIndex;
	}

	@Override
	public void setSelection(int position) {
		// Stopping a running animation lets onLayout jump straight to the selected view.
		mScroller.forceFinished(true);
		fill(position, true);
	}

	/**
	 * Keeps the views from position - mSideBuffer to position + mSideBuffer (reusing those already
	 * loaded) and makes position the current one.
	 */
	private void fill(int position, boolean notify) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// The old views are set aside so that a view for a position still inside the window goes
		// back to the adapter as convertView; views left out of the window are dropped.
		List<View> oldViews = new ArrayList<View>(mLoadedViews);
		List<Integer> oldIndexes = new ArrayList<Integer>(mLoadedIndexes);
		mLoadedViews.clear();
		mLoadedIndexes.clear();
		// The in-layout remove and add calls skip a layout request for each child; the single
		// requestLayout at the end covers them.
		removeAllViewsInLayout();
		if (count == 0) {
			mCurrentAdapterIndex = 0;
			mCurrentBufferIndex = 0;
			requestLayout();
			return;
		}
		// Example with count 10 and mSideBuffer 2: position 5 gives window 3..7 and buffer index
		// 2, position 0 gives 0..2 and buffer index 0, and position 12 is clamped to 9 and gives
		// 7..9 with buffer index 2.
		position = Math.max(0, Math.min(position, count - 1));
		int start = Math.max(0, position - mSideBuffer);
		// The long arithmetic keeps position + mSideBuffer from overflowing when the adapter's
		// count is near Integer.MAX_VALUE.
		int end = (int) Math.min((long) count - 1, (long) position + mSideBuffer);
		for (int i = start; i <= end; i++) {
			int old = oldIndexes.indexOf(i);
			View convert = null;
			if (old >= 0) {
				convert = oldViews.get(old);
				oldViews.remove(old);
				oldIndexes.remove(old);
			}
			View child = mAdapter.getView(i, convert, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
			mLoadedViews.add(child);
			mLoadedIndexes.add(i);
		}
		mCurrentAdapterIndex = position;
		mCurrentBufferIndex = position - start;
		mScrollPending = true;
		requestLayout();
		if (notify) {
			notifySwitched();
		}
	}

	private void notifySwitched() {
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), mCurrentAdapterIndex);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (View child : mLoadedViews) {
			// Every child gets exactly the flow's measured size, so one child is one page.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (View child : mLoadedViews) {
			child.layout(left, 0, left + width, b - t);
			left += width;
		}
		// The jump waits until animations and drags have ended so it doesn't cut them off; a size
		// change also re-aligns the scroll to the new width.
		if ((mScrollPending || changed) && mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
			scrollTo(mCurrentBufferIndex * width, 0);
			mScrollPending = false;
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag has started, moves go straight to this view's onTouchEvent and the children
		// no longer see them.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_SCROLLING) {
			return true;
		}
		// Earlier events are tracked here as well, so a drag that starts over a child is taken
		// over once it passes the touch slop.
		handleTouch(ev);
		return mTouchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleTouch(ev);
		return true;
	}

	private void handleTouch(MotionEvent ev) {
		// There is nothing to scroll without views or before the first layout.
		if (mLoadedViews.isEmpty() || getWidth() == 0) {
			return;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch stops the animation and its pending step and clears mNextScreen, so
				// an interrupted snap doesn't refill the window at its old target.
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mHandler.removeCallbacks(mScrollStep);
				mNextScreen = -1;
				mLastMotionX = x;
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves left, which scrolls toward the next view.
				int deltaX = (int) (mLastMotionX - x);
				if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(deltaX) > mTouchSlop) {
					mTouchState = TOUCH_STATE_SCROLLING;
					if (mScrollParent != null) {
						// From here the parent ScrollView can't take the gesture over for vertical
						// scrolling until releaseTouch lets it go.
						mScrollParent.requestDisallowInterceptTouchEvent(true);
					}
				}
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					mLastMotionX = x;
					int maxX = (mLoadedViews.size() - 1) * getWidth();
					// The scroll stays between the first and the last loaded view.
					int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
					scrollTo(newX, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					// Velocity is in pixels per second, capped at the system's fling maximum; a
					// positive value is a rightward fling, which goes back one view.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocityX = (int) mVelocityTracker.getXVelocity();
					if (velocityX > SNAP_VELOCITY && mCurrentBufferIndex > 0) {
						snapToScreen(mCurrentBufferIndex - 1);
					} else if (velocityX < -SNAP_VELOCITY && mCurrentBufferIndex < mLoadedViews.size() - 1) {
						snapToScreen(mCurrentBufferIndex + 1);
					} else {
						// A slower release settles on the nearest view: with width 720, scrollX
						// 1100 gives (1100 + 360) / 720 = 2, and scrollX 1000 gives 1.
						snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
					}
				}
				releaseTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
				}
				releaseTouch();
				break;
		}
	}

	private void releaseTouch() {
		mTouchState = TOUCH_STATE_REST;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		if (mScrollParent != null) {
			mScrollParent.requestDisallowInterceptTouchEvent(false);
		}
	}

	/**
	 * The buffer index the running snap ends on, or -1 when no snap is pending.
	 */
	private int mNextScreen = -1;

	/** Moves the scroll on every 16 ms until the scroller is done, then makes that view current. */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				mHandler.postDelayed(this, 16);
			} else if (mNextScreen != -1) {
				int next = mNextScreen;
				mNextScreen = -1;
				// Landing on another view makes its adapter position current through fill; landing
				// on the current one only aligns the scroll exactly.
				if (next != mCurrentBufferIndex && next < mLoadedIndexes.size()) {
					fill(mLoadedIndexes.get(next), true);
				} else {
					scrollTo(mCurrentBufferIndex * getWidth(), 0);
				}
			}
		}
	};

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, mLoadedViews.size() - 1));
		mNextScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is one millisecond per pixel and at least 200: a full 720 px page takes 720
		// ms, and a 50 px settle takes 200 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.max(200, Math.abs(delta)));
		mHandler.removeCallbacks(mScrollStep);
		mHandler.post(mScrollStep);
	}
}
