/*
 * A Gallery in which each child gets a static transformation. The child's distance from the
 * gallery centre, measured in child widths, sets a rotation about the vertical axis, capped at
 * mMaxRotationAngle, and a camera depth. Every constructor enables static transformations, without
 * which getChildStaticTransformation is never called. The centre is cached in onSizeChanged and
 * read for every child on each draw.
 */
package com.teltelix.cardv.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 视频时间轴的画面画廊：居中的画面正对屏幕，两侧的画面绕竖轴转开并推远。
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	/** 两侧画面最大旋转角度 */
	private int mMaxRotationAngle = 60;
	/** 两侧画面最多推远的距离 */
	private int mMaxZoom = -120;
	private final Camera mCamera = new Camera();
	/**
	 * Set in onSizeChanged and read by getChildStaticTransformation for each child.
	 */
	private int mCoveflowCenter;

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	private int getCenterOfCoverflow() {
		// The centre of the content area. For example, a width of 1080 with 20 px padding on each
		// side gives 520+20 = 540.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = getCenterOfView(child);
		int childWidth = child.getWidth();
		// The Transformation object is reused between draws, so it is cleared before a new matrix
		// is written.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int rotationAngle = 0;
		if (childWidth > 0 && childCenter != mCoveflowCenter) {
			// The offset is measured in child widths and multiplied by the maximum angle. A child
			// 100 px wide whose centre is 50 px left of the gallery centre turns +30 degrees. Once
			// it is a full width away or more, the angle is clamped to ±60.
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = rotationAngle < 0 ? -mMaxRotationAngle : mMaxRotationAngle;
			}
		}
		transformImageBitmap(child, t, rotationAngle);
		// Returning true tells Gallery to apply the transformation.
		return true;
	}

	private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
		mCamera.save();
		Matrix imageMatrix = t.getMatrix();
		int height = child.getLayoutParams() != null ? child.getLayoutParams().height : child.getHeight();
		int width = child.getLayoutParams() != null ? child.getLayoutParams().width : child.getWidth();
		int rotation = Math.abs(rotationAngle);
		// 离中心越远推得越远
		mCamera.translate(0.0f, 0.0f, 100.0f);
		if (rotation < mMaxRotationAngle) {
			mCamera.translate(0.0f, 0.0f, (float) (mMaxZoom + rotation * 1.5));
		}
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Camera rotates about the origin, so the matrix moves the child's centre to the origin
		// and back, turning it about its own vertical middle.
		imageMatrix.preTranslate(-(width / 2), -(height / 2));
		imageMatrix.postTranslate(width / 2, height / 2);
		// restore undoes the translate and rotate calls, so the next child starts from an
		// unchanged camera.
		mCamera.restore();
	}
}
