/*
 * Draws one dot per view of the attached ViewFlow and fills the dot at the current position.
 * ViewFlow drives it through setViewFlow, onScrolled and onSwitched, each of which asks for a
 * redraw. The measured size and the dot positions all follow from a radius of 4 dp.
 */
package com.teltelix.cardv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots under a ViewFlow, one a real view; the current one is filled.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Null until setViewFlow is called; until then the count is 0 and nothing is drawn.
	 */
	private ViewFlow mViewFlow;
	private int mCurrent;
	private float mRadius;

	public CircleFlowIndicator(Context context) {
		super(context);
		init();
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Four dp in pixels, for example 12 px at density 3.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mPaintActive.setStyle(Paint.Style.FILL);
		mPaintActive.setColor(0xFFFFFFFF);
		// Stroke style makes every dot except the current one a ring.
		mPaintInactive.setStyle(Paint.Style.STROKE);
		mPaintInactive.setColor(0xFFFFFFFF);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		int count = mViewFlow == null ? 0 : mViewFlow.getViewsCount();
		// The modulo keeps the index inside the dots; for example, position 7 with 5 views marks
		// dot 2.
		mCurrent = count > 0 ? position % count : 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = mViewFlow == null ? 0 : mViewFlow.getViewsCount();
		// Each dot takes a slot of four radii: its own diameter plus an equal gap. Five dots of
		// radius 12 need 240 px plus padding.
		int width = (int) (count * mRadius * 4 + getPaddingLeft() + getPaddingRight());
		int height = (int) (mRadius * 2 + getPaddingTop() + getPaddingBottom() + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mViewFlow == null ? 0 : mViewFlow.getViewsCount();
		float step = mRadius * 4;
		// Centres the row, then moves half a slot in to the first dot's centre. For example, a
		// width of 300 with 5 dots and a step of 48 gives (300-240)/2+24 = 54.
		float left = (getWidth() - count * step) / 2 + mRadius * 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrent ? mPaintActive : mPaintInactive);
		}
	}
}
