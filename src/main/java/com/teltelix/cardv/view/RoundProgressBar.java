/*
 * A circular progress view. setProgress clamps the value to 0..100 and asks for a redraw. onDraw
 * draws the grey ring, an arc clockwise from the top in proportion to the progress, and the
 * centred percentage, all sized from the view's smaller side.
 */
package com.teltelix.cardv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress ring: a grey circle, a coloured arc for the progress (0..100) and the
 * percentage in the middle.
 */
public class RoundProgressBar extends View {

	private static final int MAX = 100;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Synchronized, and uses postInvalidate instead of invalidate, so it may be called from a
	 * worker thread.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > MAX) {
			progress = MAX;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the smaller side but at least 4 px; a 240 px view gets a 20
		// px stroke.
		float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
		float centre = getWidth() / 2f;
		// The radius is pulled in by the stroke width, for example 120-20 = 100.
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(centre, getHeight() / 2f, radius, paint);

		paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
		oval.set(centre - radius, getHeight() / 2f - radius, centre + radius, getHeight() / 2f + radius);
		// -90 starts the arc at the top. The sweep is 360*progress/100 in float, so 25 gives 90
		// degrees, a quarter turn clockwise.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(Color.WHITE);
		paint.setTextSize(radius * 0.6f);
		String text = progress + "%";
		float textWidth = paint.measureText(text);
		// Lowering the baseline by a third of the text size roughly centres the digits vertically
		// on the ring.
		canvas.drawText(text, centre - textWidth / 2, getHeight() / 2f + paint.getTextSize() / 3, paint);
	}
}
