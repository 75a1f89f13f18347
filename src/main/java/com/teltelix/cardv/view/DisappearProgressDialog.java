/*
 * A ProgressDialog that arms a main-thread timer each time it starts showing and disarms it when
 * it stops. If the timer fires while the dialog is still showing, it dismisses the dialog and
 * calls the listener. A dialog dismissed before the time is up therefore never reports a timeout.
 */
package com.teltelix.cardv.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that goes away by itself: if it is still showing when the time is up, it
 * dismisses itself and then tells its OnTimeOutListener.
 */
public class DisappearProgressDialog extends ProgressDialog {

	public interface OnTimeOutListener {
		public void onTimeOut(ProgressDialog dialog);
	}

	/**
	 * Bound to the main looper, so the timeout runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long timeOut;
	private final OnTimeOutListener listener;

	private final Runnable timeOutTask = new Runnable() {
		@Override
		public void run() {
			// Skips the dismiss and the listener when the dialog is no longer showing.
			if (isShowing()) {
				// Dismissing first means the listener sees a closed dialog; onStop then removes a
				// task that is already running, which has no effect.
				dismiss();
				if (listener != null) {
					listener.onTimeOut(DisappearProgressDialog.this);
				}
			}
		}
	};

	public DisappearProgressDialog(Context context, long timeOut, OnTimeOutListener listener) {
		super(context);
		this.timeOut = timeOut;
		this.listener = listener;
	}

	/**
	 * timeOut is in milliseconds because it is passed to postDelayed; the int widens to long.
	 */
	public static ProgressDialog show(Context context, int timeOut, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, OnTimeOutListener listener) {
		DisappearProgressDialog dialog = new DisappearProgressDialog(context, timeOut, listener);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start posts a fresh countdown, so a dialog shown again waits the full time again.
		handler.postDelayed(timeOutTask, timeOut);
	}

	@Override
	protected void onStop() {
		handler.removeCallbacks(timeOutTask);
		super.onStop();
	}
}
