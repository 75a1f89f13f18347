// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh, not
// served by any registry): a vertical LinearLayout holding a header line and the refreshable view.
// Dragging down while the view is at its top and releasing past a threshold (or autoRefresh-style
// setRefreshing) shows the header in refreshing state and calls onPullDownToRefresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /**
         * This stub handles only pull-down and never calls this; the library calls it when pulling
         * from the end in a mode that allows it.
         */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final TextView mHeader;
    private OnRefreshListener2<T> mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private final int mTouchSlop;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setText("Pull to refresh");
        mHeader.setVisibility(GONE);
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its top, so a downward drag means "refresh". */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows the header as refreshing; with doScroll (as the library does) the listener is called. */
    public final void setRefreshing(boolean doScroll) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mHeader.setText("Refreshing...");
        mHeader.setVisibility(VISIBLE);
        if (doScroll && mListener != null) {
            mListener.onPullDownToRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mDragging = false;
        mHeader.setText("Pull to refresh");
        mHeader.setVisibility(GONE);
    }

    private int threshold() {
        return Math.max(mTouchSlop * 4, 48);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mDownY > mTouchSlop && isReadyForPullStart()) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && isReadyForPullStart()) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Only the header text changes here; the library also slides the content down
                    // with the finger.
                    mHeader.setVisibility(VISIBLE);
                    mHeader.setText(dy > threshold() ? "Release to refresh" : "Pull to refresh");
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    if (ev.getY() - mDownY > threshold()) {
                        setRefreshing(true);
                    } else {
                        mHeader.setVisibility(GONE);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mHeader.setVisibility(GONE);
                return false;
            default:
                return mDragging;
        }
    }
}
