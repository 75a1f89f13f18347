/*
 * Draws the picture through one Matrix. fitToView resets the matrix to fit and centre the picture
 * whenever the drawable or the view size changes. The ScaleGestureDetector scales it around the
 * pinch focus, and single-finger moves translate it. scale tracks the zoom relative to the fitted
 * size, with 1 meaning fitted, so panning works only once the picture is zoomed in.
 */
package com.teltelix.cardv.view.touchImageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView showing its picture fitted to the view, that zooms with a pinch (1x to 4x) and pans
 * with one finger while zoomed.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;
	private float scale = 1f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// With the MATRIX scale type, the matrix given to setImageMatrix alone decides how the
		// drawable is placed.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The gesture's factor is reduced so the total stays within 1 to 4: at scale 3.5 a
				// factor of 1.5 becomes 4 / 3.5, about 1.14.
				float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
				factor = target / scale;
				scale = target;
				// Scaling about the focus keeps the point between the fingers in place.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	/** Centres the picture and scales it to fit the view. */
	private void fitToView() {
		Drawable d = getDrawable();
		// This can run from ImageView's constructor, before this class's field initializers, while
		// matrix is still null; unsized views and drawables without an intrinsic size are left as
		// they are.
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// A 1920x1080 picture in a 1080x1920 view gives fit = min(0.5625, 1.78) = 0.5625, so the
		// picture becomes 1080x607.5 and moves down (1920 - 607.5) / 2 = 656.25 to sit centred.
		float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.reset();
		matrix.postScale(fit, fit);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2, (getHeight() - d.getIntrinsicHeight() * fit) / 2);
		scale = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so it can begin a pinch when a second finger lands.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (scale > MIN_SCALE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			// last follows every move, including unzoomed ones, so the next pan step is measured
			// from the latest point.
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (scale <= MIN_SCALE) {
				// Lifting the finger at 1x puts the picture back in its fitted place.
				fitToView();
			}
			performClick();
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
