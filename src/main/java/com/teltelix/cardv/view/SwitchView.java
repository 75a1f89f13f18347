/*
 * Draws a pill-shaped switch, sized 52x30 dp unless the layout says otherwise. It is green with
 * the knob at the right when on, and grey with the knob at the left when off. A click only asks
 * the listener for the opposite of the shown state. The state changes only through toggleSwitch,
 * which also sets the selected flag and redraws.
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
 * On/off switch for the settings rows. A tap does not change the state by itself: it only tells
 * the listener which way the user wants to go, and the owner commits the state with toggleSwitch
 * once it knows the result (for a camera setting, after the camera has answered).
 */
public class SwitchView extends View {

	/** State values taken by toggleSwitch. */
	public static final int STATE_SWITCH_OFF = 1;
	public static final int STATE_SWITCH_ON = 4;

	public interface OnStateChangedListener {
		void toggleToOn(View v);

		void toggleToOff(View v);
	}

	/**
	 * Starts off; any value other than STATE_SWITCH_ON is drawn and treated as off.
	 */
	private int state = STATE_SWITCH_OFF;
	private OnStateChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the shown state: 4 is on, 1 is off. The on state is also the view's selected state.
	 */
	public void toggleSwitch(int state) {
		this.state = state;
		setSelected(state == STATE_SWITCH_ON);
		invalidate();
	}

	@Override
	public boolean performClick() {
		// super.performClick runs any OnClickListener first; the listener is then asked for the
		// opposite of the shown state, and with no listener a tap changes nothing.
		boolean handled = super.performClick();
		if (listener != null) {
			if (state == STATE_SWITCH_ON) {
				listener.toggleToOff(this);
			} else {
				listener.toggleToOn(this);
			}
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the preferred size under UNSPECIFIED, caps it at the parent's limit
		// under AT_MOST, and takes an EXACTLY size as given, so on a 3.0-density screen
		// wrap_content gives 156x90 pixels.
		int width = resolveSize((int) (52 * density), widthMeasureSpec);
		int height = resolveSize((int) (30 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		boolean on = state == STATE_SWITCH_ON;
		paint.setColor(on ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xBD, 0xBD, 0xBD));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
		paint.setColor(Color.WHITE);
		// The knob is 3 px smaller in radius than half the height and is centred half a height
		// from the chosen end; for a 156x90 view that is a radius of 42 and a centre at x 45 when
		// off or 111 when on.
		float radius = h / 2f - 3;
		float cx = on ? w - h / 2f : h / 2f;
		canvas.drawCircle(cx, h / 2f, radius, paint);
	}
}
