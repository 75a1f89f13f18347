/*
 * Shows a splash image for a three-second countdown, then opens FeatureSelectActivity and forwards
 * any notification_data bundle. The image is the application's home-page bitmap when one exists,
 * otherwise a built-in drawable chosen by VersionInfo. The countdown is driven by MyThread, posted
 * to the handler, which queues a delayed COUNTDOWN_MESSAGE; handleMessage decrements the counter
 * and reposts MyThread until it reaches zero. The interest button can open CarDvMallActivity
 * instead, which stops the countdown. The back key is swallowed.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.VersionInfo;

public class SplashActivity extends BaseActivity {
	private String mUri;
	private Button mInterest;
	private TextView mTimeView;
	private static final int COUNTDOWN_MESSAGE = 1;
	/**
	 * Starting at 3, the ticks show 2, 1 and then 0, at which point the activity navigates,
	 * roughly three seconds after init.
	 */
	private int secondsLeft = 3;
	private MyThread mCountDownThread; // 倒计时线程
	private boolean mStopCountDown = false;
	private ImageView fullscreen_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		init();
		CarDvApplication.getInstance().updateAdvertise();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending tick keeps it from starting FeatureSelectActivity after this
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		Drawable drawable = fullscreen_content.getDrawable();
		if (drawable != null)
			drawable.setCallback(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming the back key means the splash can only end through the countdown or the
			// mall button.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void init() {
		mTimeView = (TextView) findViewById(R.id.time_splash);
		fullscreen_content = (ImageView) findViewById(R.id.fullscreen_content);
		mTimeView.setText(secondsLeft + "s" + getResources().getString(R.string.splash_jump));
		mUri = CarDvApplication.getInstance().getHomePageUrl();
		Bitmap bitmap = CarDvApplication.getInstance().getHomePageBitmap();
		if (bitmap != null)
			fullscreen_content.setImageBitmap(bitmap);
		else {
			int resId;
			if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.LenovoVerion)
				resId = R.drawable.splash;
			else
				resId = R.drawable.homepage;

			fullscreen_content.setImageResource(resId);
		}

		mInterest = (Button) findViewById(R.id.bt_interest);
		mInterest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only a URL longer than Const.showShoppingMallLimit opens the mall. A shorter one
				// makes the tap do nothing, and the countdown keeps running.
				if (mUri.length() > Const.showShoppingMallLimit) {
					Intent in = new Intent(context, CarDvMallActivity.class);
					in.putExtra("adWebUrl", mUri);
					in.putExtra("jump_feature", true);
					// Both steps are needed: removeMessages drops a tick that is already queued,
					// and mStopCountDown stops MyThread from queueing another.
					handler.removeMessages(COUNTDOWN_MESSAGE);
					mStopCountDown = true;
					mInterest.setClickable(false);
					startActivity(in);
					finish();
				}
			}
		});

		mCountDownThread = new MyThread();
		// The first post only schedules the first tick, so the screen shows "3s" for a full
		// second.
		handler.post(mCountDownThread);
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == COUNTDOWN_MESSAGE) {
				secondsLeft--;
				mTimeView.setText(secondsLeft + "S" + getResources().getString(R.string.splash_jump));
				if (secondsLeft == 0) {
					Intent intent = new Intent(SplashActivity.this, FeatureSelectActivity.class);
					// The notification bundle is passed on under the same key.
					if (getIntent().getBundleExtra("notification_data") != null)
						intent.putExtra("notification_data", getIntent().getBundleExtra("notification_data"));
					startActivity(intent);
					finish();
				} else {
					// Reposting the same runnable schedules the next one-second tick.
					handler.post(mCountDownThread);
				}
			}
			super.handleMessage(msg);
		}
	};

	public class MyThread implements Runnable {
		public void run() {
			try {
				// The task runs on the handler's thread. It sends one tick one second later, without
				// waiting on that thread, unless the mall link was opened.
				Message message = new Message();
				message.what = COUNTDOWN_MESSAGE;
				if (!mStopCountDown)
					handler.sendMessageDelayed(message, 1000);
			} catch (Exception e) {
			}
		}
	}

}
