/*
 * Plays one local video file whose path arrives in the starting intent, with an overlay of title,
 * play/pause, seek bar and time labels, and lets the user switch to landscape full screen, open
 * the clip screen or share the file. Once the surface exists, onResume calls Play, which resets
 * the player and prepares it asynchronously. The prepared callback then seeks to the saved
 * position in curIndex, starts playback and begins a one-second runnable on mHandler that
 * refreshes the labels and seek bar. Pausing or losing the surface stores the position in
 * curIndex, so the next onResume continues from there. Rotation requests go through switchScreen,
 * and onConfigurationChanged rearranges margins, visibility, full-screen flags and surface size
 * for the new orientation.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.view.CustomerDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class MediaPlayerActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MediaPlayerActivity";
	private View mPlayOverlayHeader, mOverlayProgress;
	private ImageButton mClipVideoButton, mPlayPause, mBackward, mForward,
			ib_downLoad;
	private ImageView play_stretch, landscape_play_stretch;
	private ProgressBar videoLoadingBar;
	private LinearLayout mBt_back;
	private boolean mDisplayRemainingTime = false;
	private RelativeLayout player_overlay,video_play_control;
	/**
	 * Shared by the share flow: created non-cancelable in onCreate, shown by CompressTask before
	 * its work and hidden after it.
	 */
	private ProgressDialog mProgressDialog;
	private boolean stretch_flag = true; // 在竖屏状态下变量为true，全屏状态下变量为false
	/**
	 * Set in onDestroy; the progress runnable checks it so it stops rescheduling itself, which
	 * ends its one-second chain.
	 */
	private Boolean hadDestroy = false;
	private boolean disconnectWifiBeforeShare = false;

	private SeekBar mSeekbar;
	private TextView mTitle, mTitleTime, mTime, mLength;
	/**
	 * Written by shareVideo and again by CompressTask.doInBackground, then read by onPostExecute
	 * as the file to register and share.
	 */
	private String compressVideoPath;
	private String modifyCompressPath;
	/**
	 * True between onResume and onPause; onPostExecute opens the share chooser only while it is
	 * true, so a task finishing while the screen is paused starts no activity.
	 */
	private boolean canUserInterface;
	private static final int TOUCH_NONE = 0;
	private int mTouchAction;
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private FrameLayout mSurfaceFrame;

	/**
	 * Starts true because the overlay is visible when the layout is inflated; showOverlay and
	 * hideOverlay use it to skip visibility changes that are already in effect.
	 */
	private boolean mShowing = true;
	/**
	 * Set and cleared by MyCallBack; onResume checks it before calling Play, and onRestart checks
	 * it to re-add the surface callback only when the surface is gone.
	 */
	private boolean isSurfaceCreated = false;
	private String videoPath;
	private String videoName;
	/**
	 * Playback position in milliseconds, saved by Pause and surfaceDestroyed and passed to Play by
	 * onResume, so returning to the screen resumes where it stopped; 0 on first start.
	 */
	private int curIndex = 0;

	/**
	 * Milliseconds the landscape overlay stays up after showOverlay before the FADE_OUT message
	 * hides it.
	 */
	private static final int OVERLAY_TIMEOUT = 4000;
	/**
	 * Message code that mHandler handles by calling hideOverlay(false), the animated hide.
	 */
	private static final int FADE_OUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player);

		// get extra use by parent activity 取得跳转带过来的参数
		Intent intent = getIntent();
		// A null FilePath extra makes new File(videoPath) below throw, so the caller must always
		// pass a path.
		videoPath = intent.getStringExtra("FilePath");
		videoName = intent.getStringExtra("FileName");

		// R.id... 存放各个控件的实例
		mPlayOverlayHeader = findViewById(R.id.media_player_overlay_header);
		mOverlayProgress = findViewById(R.id.media_progress_overlay);

		video_play_control = (RelativeLayout) findViewById(R.id.media_video_play_control);

		// set title text date
		mTitle = (TextView) findViewById(R.id.media_title_date);

		// set title text time
		mTitleTime = (TextView) findViewById(R.id.media_title_time);

		// get video time
		File file = new File(videoPath);

		String name = file.getName();
		// The title drops everything after the last dot, e.g. "a.b.mov" gives "a.b"; a name
		// shorter than 12 characters such as "clip" gets the hour label am 12 from paserTime.
		// Without a dot, the title keeps the full name and the time label keeps its layout text.
		int position = name.lastIndexOf('.');
		if (position != -1) {
			name = name.substring(0, position);
			mTitleTime.setText(paserTime(name));
		}

		// set title text
		mTitle.setText(name);

		mTime = (TextView) findViewById(R.id.media_time_current);
		mTime.setOnClickListener(mRemainingTimeListener);

		// set video total time
		mLength = (TextView) findViewById(R.id.media_player_overlay_length);
		mLength.setOnClickListener(mRemainingTimeListener);

		mPlayPause = (ImageButton) findViewById(R.id.media_player_overlay_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);

		mBackward = (ImageButton) findViewById(R.id.media_player_overlay_backward);
		// The seek-step buttons are hidden and get no listener; seeking happens only through the
		// seek bar.
		mBackward.setVisibility(View.GONE);

		mForward = (ImageButton) findViewById(R.id.media_player_overlay_forward);
		mForward.setVisibility(View.GONE);

		player_overlay = (RelativeLayout) findViewById(R.id.media_player_overlay);

		ib_downLoad = (ImageButton) findViewById(R.id.media_player_overlay_download);
		ib_downLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareVideo();
			}
		});
		// 设置分享图标
		ib_downLoad.setBackgroundResource(R.drawable.shared);

		videoLoadingBar = (ProgressBar) findViewById(R.id.media_video_loading);
		videoLoadingBar.setVisibility(View.GONE);

		mClipVideoButton = (ImageButton) findViewById(R.id.media_crop_video);

		// 只在竖屏状态下显示
		mClipVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaPlayerActivity.this,
						ClipVideoActivity.class);
				intent.putExtra("filePath", videoPath);
				intent.putExtra("fileName", videoName);
				startActivity(intent);
				// Finishing here tears this player down, since onDestroy releases the MediaPlayer,
				// instead of leaving it under the clip screen.
				finish();
			}
		});

		mBt_back = (LinearLayout) findViewById(R.id.media_action_back);
		mBt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 切换到竖屏，或者回退到播放列表界面
				// In landscape, back rotates to portrait instead of leaving, so one press exits
				// full screen and a second press closes the screen.
				if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					switchScreen();
				} else {
					finish();
				}
			}
		});

		// This first message is replaced by the compress message in CompressTask.onPreExecute,
		// right after the dialog is shown.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.photo_captureing));
		mProgressDialog.setCancelable(false); // 不可取消
		play_stretch = (ImageView) findViewById(R.id.media_play_stretch);
		play_stretch.setOnClickListener(this);
		landscape_play_stretch = (ImageView) findViewById(R.id.media_new_play_stretch);
		landscape_play_stretch.setOnClickListener(this);

		mSeekbar = (SeekBar) findViewById(R.id.media_player_overlay_seekbar);
		mSeekbar.setOnSeekBarChangeListener(mSeekListener);

		surfaceView = (SurfaceView) findViewById(R.id.media_surface);
		mSurfaceFrame = (FrameLayout) findViewById(R.id.media_surface_frame);

		// Created once and reused: Play resets it before each new data source, and ReleasePlayer
		// releases and nulls it in onDestroy.
		mediaPlayer = new MediaPlayer();
		createSurface();
	}

	private void createSurface() {
		surfaceHolder = surfaceView.getHolder();
		// The callback binds the surface to the player; until surfaceCreated runs, onResume skips
		// starting playback.
		surfaceHolder.addCallback(new MyCallBack());
	}

	private class MyCallBack implements SurfaceHolder.Callback {
		// SurfaceHolder is deal with the surface callback interface, this class can read the
		// width, height and pixel format
		public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
			isSurfaceCreated = true;
			// Binds the new surface to the player; Play also binds surfaceView's holder again
			// before preparing.
			mediaPlayer.setDisplay(paramSurfaceHolder);
		}

		public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
			isSurfaceCreated = false;
			// Saves the position before stopping, so the next onResume, which calls
			// Play(curIndex), continues there. A paused player is not playing, so in that case
			// Pause has already saved the position.
			if (mediaPlayer.isPlaying()) {
				curIndex = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
			}
		}

		public void surfaceChanged(SurfaceHolder paramSurfaceHolder,
				int paramInt1, int paramInt2, int paramInt3) {
		}
	}

	/**
	 * Shown when setting the data source fails in Play; it cannot be dismissed except by its
	 * button, which closes the screen.
	 */
	private void showAlertWhenError() {
		new CustomerDialog(this)
				.builder()
				.setTitle(getResources().getString(R.string.tip))
				.setMsg(getResources().getString(R.string.video_file_is_error))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.conform),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).show();
	}

	/**
	 * Builds an am/pm hour label from characters 10–11 of the file name. If they are "15", it
	 * returns the pm string, then 3, then the hour string. If they are "12", it stays am because
	 * only hours of 13 and above move to pm. A name shorter than 12 characters makes substring
	 * throw; the catch keeps the default "12", giving am 12. Characters that are not digits give
	 * the unknown string.
	 */
	private String paserTime(String timeString) {
		String hourSub = "12";
		try {
			if (!TextUtils.isEmpty(timeString)) {
				hourSub = timeString.substring(10, 12);
			}
		} catch (Exception e) {
		}

		int hour;
		try {
			hour = Integer.parseInt(hourSub, 10);
		} catch (NumberFormatException e) {
			return getResources().getString(R.string.unknow);
		}
		if (hour < 13) {
			return getResources().getString(R.string.am) + hour
					+ getResources().getString(R.string.hour);
		} else {
			hour = hour - 12;
			return getResources().getString(R.string.pm) + hour
					+ getResources().getString(R.string.hour);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before pausing, so a share task that completes while paused skips its chooser.
		canUserInterface = false;
		// Saves the position to curIndex and pauses; updatePlayBtn then shows the play icon.
		Pause();
		updatePlayBtn();
	}

	@Override
	protected void onResume() {
		super.onResume();
		canUserInterface = true;
		// Playback starts only if the surface exists when this runs 10 ms later; the check is made
		// once, so a surface created after that point does not start playback from here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (isSurfaceCreated) {
					Play(curIndex);
				}
			}
		}, 10L);
		updatePlayBtn();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a stop the surface may have been destroyed; the callback is added again so
		// surfaceCreated can bind the new surface to the player.
		if (!isSurfaceCreated)
			createSurface();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before releasing, so the progress runnable stops rescheduling itself once the player
		// is gone.
		hadDestroy = true;
		ReleasePlayer();
		Log.i(TAG, "MediaPlayerActivity onDestroy !");
	}

	private void ReleasePlayer() {
		// The null guard stops a second call from touching a released player.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void Pause() {
		// Only a playing player saves its position, so pausing twice keeps the first saved
		// position.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			curIndex = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
		}
	}

	private void Play(final int currentPosition) {

		// A null or missing path is logged and ignored, leaving the player idle and the loading
		// bar hidden.
		if (videoPath == null || !new File(videoPath).exists()) {
			Log.i(TAG, " 当前文件不存在 " + videoPath);
			return;
		}
		try {

			// reset returns the player to the idle state so setDataSource can be called on every
			// resume; without it a second Play would fail on an already-set source.
			this.mediaPlayer.reset();

			this.mediaPlayer.setDataSource(videoPath);
			this.mediaPlayer.setDisplay(surfaceView.getHolder());
			this.mediaPlayer.setLooping(true);
			// Preparation is asynchronous; the loading bar stays visible until onPrepared hides
			// it.
			this.mediaPlayer.prepareAsync();
			videoLoadingBar.setVisibility(View.VISIBLE);

			this.mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							// Seeks to the position passed to Play, which is curIndex at call
							// time, e.g. 42000 after pausing at 0:42.
							mediaPlayer.seekTo(currentPosition);
							mediaPlayer.start();
							updatePlayBtn();

							// 获取视频宽高
							mVideoWidth = mediaPlayer.getVideoWidth();
							mVideoHeight = mediaPlayer.getVideoHeight();

							videoLoadingBar.setVisibility(View.GONE);
							long mediaDuration = mediaPlayer.getDuration();
							// Seek bar units are milliseconds, matching seekTo in mSeekListener
							// and setProgress in the runnable; a duration of 95300 ms gives max
							// 95300.
							mSeekbar.setMax((int) mediaDuration);
							// One chain of the progress runnable, however often the player is prepared.
							mHandler.removeCallbacks(runnable);
							mHandler.postDelayed(runnable, 1000);
							
							Log.i(TAG, " MediaPlayerActivity setOnPreparedListener ! " 
									+ "MediaDuration: " + mediaDuration + " VideoPath " + videoPath);

						}
					});

			this.mediaPlayer
					.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mediaPlayer, int i,
								int i2) {
							return false;
						}
					});

			this.mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
						}
					});

			this.mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int i,
								int i2) {
							// Returning false marks the error as unhandled, which makes
							// MediaPlayer call the completion listener, and that listener here
							// does nothing.
							return false;
						}
					});
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from setting the data source ends in the dialog that closes the
			// screen.
			showAlertWhenError();
		}
	}

	/**
	 * Shows the overlay while in landscape; it is hidden again after 4
	 * seconds of inactivity.
	 */

	private void showOverlay() {
		// In portrait nothing is scheduled to hide, so only the play button icon is refreshed.
		if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			showOverlay(OVERLAY_TIMEOUT);
		}
		updatePlayBtn();
	}

	private void updatePlayBtn() {
		// The icon follows the player's actual state, so calling this after any play, pause or
		// resume keeps the icon and the player in step.
		mPlayPause
				.setBackgroundResource(mediaPlayer.isPlaying() ? R.drawable.ic_pause
						: R.drawable.ic_play);
	}

	private void showOverlay(int timeout) {
		// Visibility changes only when the overlay is hidden, but the fade timer below is reset on
		// every call.
		if (!mShowing) {
			mShowing = true;
			mPlayOverlayHeader.setVisibility(View.VISIBLE);
			player_overlay.setVisibility(View.VISIBLE);
			mOverlayProgress.setVisibility(View.VISIBLE);
		}
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// A timeout of 0 leaves the overlay up with no fade. Removing the earlier FADE_OUT first
		// restarts the countdown, so each tap gives a full 4000 ms.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	private void hideOverlay(boolean fromUser) {
		if (mShowing) {
			// Fade animations play only on the timed hide; a tap by the user hides the overlay at
			// once.
			if (!fromUser) {
				mPlayOverlayHeader.startAnimation(AnimationUtils.loadAnimation(
						MediaPlayerActivity.this, android.R.anim.fade_out));
				mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(
						MediaPlayerActivity.this, android.R.anim.fade_out));
				mPlayPause.startAnimation(AnimationUtils.loadAnimation(
						MediaPlayerActivity.this, android.R.anim.fade_out));
			}
			mPlayOverlayHeader.setVisibility(View.INVISIBLE);
			mOverlayProgress.setVisibility(View.INVISIBLE);
			player_overlay.setVisibility(View.INVISIBLE);
			mShowing = false;
		}
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Once the activity is destroyed, the runnable neither updates nor reschedules, which
			// ends the chain.
			if (!hadDestroy) {
				// Rescheduled before the work, so the chain keeps running while paused; the labels
				// simply stop changing while nothing plays.
				mHandler.postDelayed(runnable, 1000);
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					// get vodeo time
					long mediaDuration = mediaPlayer.getDuration();
					// Integer division truncates before Math.round, e.g. 75900 ms gives 75 s and
					// the label 01:15. A 3725000 ms video shows 62:05, because minutes are not
					// carried into hours.
					int currentSeconds = Math.round(mediaPlayer
							.getCurrentPosition() / 1000);
					int totalSeconds = Math.round(mediaDuration / 1000);
					String strLength = String.format("%02d:%02d",
							totalSeconds / 60, totalSeconds % 60);
					String strCurrent = String.format("%02d:%02d",
							currentSeconds / 60, currentSeconds % 60);

					mTime.setText(strCurrent);
					mLength.setText(strLength);
					// setProgress from code reaches onProgressChanged with fromUser false, so it
					// triggers no seek.
					mSeekbar.setProgress(mediaPlayer.getCurrentPosition());
				}
			}
		}
	};

	private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles on the player's state; showOverlay then restarts the landscape fade timer
			// and refreshes the icon.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				} else {
					mediaPlayer.start();
				}
			}
			showOverlay();
		}
	};

	private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
		public void onClick(View v) {
			mDisplayRemainingTime = !mDisplayRemainingTime;
			showOverlay();
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only drags by the user seek, so the runnable's progress updates never feed back into
			// seekTo.
			if (!fromUser || mediaPlayer == null) {
				return;
			}
			// Seeks on every progress step during a drag, not just when the drag is released.
			mediaPlayer.seekTo(seekBar.getProgress());
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Created on the thread that builds the activity, so the fade message and the progress
	 * runnable both touch views on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FADE_OUT:
				hideOverlay(false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_DOWN clears mTouchAction. On ACTION_UP with nothing recorded, a landscape tap
		// toggles the overlay and a portrait tap does nothing.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mTouchAction = TOUCH_NONE;
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (mTouchAction == TOUCH_NONE) {
				// only on 横屏
				if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					// if not show then show
					if (!mShowing) {
						showOverlay();
					} else {
						hideOverlay(true);
					}
				}
			}
			break;
		}
		}
		return mTouchAction != TOUCH_NONE ? true : false;
	}

	/**
	 * 根据屏幕旋转角度和屏幕宽高得出当前的屏幕方向（ActivityInfo.SCREEN_ORIENTATION_*）
	 */
	private int getScreenOrientation() {
		Display dm = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		int rotation = getScreenRotation();
		boolean isLandscape = dm.getWidth() > dm.getHeight();
		boolean isQuarterTurn = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
		// A landscape shape at rotation 0 or 180, or a portrait shape at 90 or 270, means the
		// device is naturally landscape. Example: a phone held sideways reports rotation 90 with
		// width > height, so the XOR is false and ROTATION_90 in the second switch returns
		// LANDSCAPE.
		boolean isNaturalLandscape = isLandscape ^ isQuarterTurn;
		if (isNaturalLandscape) {
			switch (rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_180:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				else
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_270:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			switch (rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_180:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_270:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				else
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		// Reached only for a rotation value outside the four Surface constants.
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/*
	 * 获取屏幕旋转角度，通过此方法可以判断手机是处于正常的横屏还是处于反向横屏 ROTATION_0：0度 ROTATION_90：90度
	 * ROTATION_180：180度 ROTATION_270：270度 它们等于 Display.getRotation()。
	 */
	private int getScreenRotation() {
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		int rotation;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				// getRotation is looked up by reflection; any failure yields 0, which
				// getScreenOrientation treats as the unrotated position.
				Method method = defaultDisplay.getClass().getDeclaredMethod(
						"getRotation");
				rotation = (Integer) method.invoke(defaultDisplay);
			} catch (Exception e) {
				rotation = 0;
			}
		} else {
			// Before Froyo only the older orientation call exists, and its value is used as the
			// rotation.
			rotation = defaultDisplay.getOrientation();
		}
		return rotation;
	}

	@SuppressWarnings("deprecation")
	private void fullScreenChange(boolean fullscreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		System.out.println("fullScreen的值:" + fullscreen);
		// Landscape goes full screen and may lay out past the system bars; portrait clears both
		// flags.
		if (fullscreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "MediaPlayerActivity onConfigurationChanged !");
		// Full screen is on exactly when the current configuration is landscape.
		fullScreenChange(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// The flag is re-derived from the new configuration, so it stays correct even after a
		// rotation that switchScreen did not request.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {// 切换到竖屏
			stretch_flag = true;
		}

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 切换到横屏
			stretch_flag = false;
		}
		if (stretch_flag) {
			// Portrait keeps the overlay up permanently; mShowing is set so later showOverlay
			// calls do not repeat the visibility changes.
			mShowing = true;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceFrame
					.getLayoutParams();
			params.topMargin = (int) getResources().getDimension(
					R.dimen.video_margin_top);
			mSurfaceFrame.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) player_overlay
					.getLayoutParams();
			params.bottomMargin = (int) getResources().getDimension(
					R.dimen.playcontrol_margin_bottom);
			player_overlay.setLayoutParams(params);
			changeBottomViewLayout(false);

			mPlayOverlayHeader.setVisibility(View.VISIBLE);
			player_overlay.setVisibility(View.VISIBLE);
			play_stretch.setVisibility(View.VISIBLE);
			play_stretch.setVisibility(View.VISIBLE);
			mClipVideoButton.setVisibility(View.VISIBLE);
			landscape_play_stretch.setVisibility(View.INVISIBLE);

		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceFrame
					.getLayoutParams();
			params.topMargin = 0;
			mSurfaceFrame.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) player_overlay
					.getLayoutParams();
			params.bottomMargin = (int) getResources().getDimension(
					R.dimen.bj_10dp);
			player_overlay.setLayoutParams(params);
			changeBottomViewLayout(true);

			mPlayOverlayHeader.setVisibility(View.VISIBLE);
			player_overlay.setVisibility(View.VISIBLE);
			play_stretch.setVisibility(View.GONE);
			mClipVideoButton.setVisibility(View.GONE);
			landscape_play_stretch.setVisibility(View.VISIBLE);

		}
		// Any pending fade is dropped, so the overlay just made visible stays until a later
		// showOverlay schedules a new one.
		mHandler.removeMessages(FADE_OUT);
		changeSurfaceSize();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 改变视频区域大小
	 */

	private void changeSurfaceSize() {
		// The decor size is read as it stands at this call; mVideoWidth and mVideoHeight stay 0
		// until the first onPrepared sets them for the holder's fixed size.
		int mVideoScreenWidth = getWindow().getDecorView().getWidth();
		int mVideoScreenHeight = getWindow().getDecorView().getHeight();

		// 根据video的属性，调节surfaceview的宽高比例，从而显示正常画面
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// Portrait height is a fixed 205 dp converted to pixels, e.g. density 2.0 gives 410 px;
		// both branches take the width from the decor height.
		float density = Tools.getOutMetrice().density;

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (stretch_flag) {
			lp.width = mVideoScreenHeight;
			lp.height = (int) (205 * density);
		} else {
			lp.width = mVideoScreenHeight;
			lp.height = mVideoScreenWidth;
		}
		surfaceView.setLayoutParams(lp);
		mSurfaceFrame.invalidate();
	}
	
	/**
	 * 
	 * @param flag 是否横屏
	 */
	private void changeBottomViewLayout(boolean flag) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mOverlayProgress
				.getLayoutParams();
		RelativeLayout.LayoutParams paramsCon = (RelativeLayout.LayoutParams) video_play_control
				.getLayoutParams();
		
		// Landscape pushes the progress row and controls down with larger margins. Portrait also
		// forces the progress row visible, since hideOverlay may have left it invisible.
		if(flag){
			params.topMargin = (int) getResources().getDimension(R.dimen.bj_30dp);
			
			paramsCon.topMargin = (int) getResources().getDimension(R.dimen.bj_20dp);
			paramsCon.bottomMargin = (int) getResources().getDimension(R.dimen.bj_20dp);
		}else{
			mOverlayProgress.setVisibility(View.VISIBLE);
			params.topMargin = (int) getResources().getDimension(R.dimen.bj_0_5dp);
			
			paramsCon.topMargin = (int) getResources().getDimension(R.dimen.bj_50dp);
			paramsCon.bottomMargin = (int) getResources().getDimension(R.dimen.top_status_height);
		}
		
		mOverlayProgress.setLayoutParams(params);
		video_play_control.setLayoutParams(paramsCon);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both stretch icons, the portrait one and the landscape one, toggle orientation the same
		// way.
		case R.id.media_play_stretch:
		case R.id.media_new_play_stretch:
			switchScreen();
			break;
		default:
			break;
		}
	}

	private void switchScreen() {
		// Flips stretch_flag and requests the matching orientation; onConfigurationChanged then
		// sets the flag again from the resulting configuration and lays the screen out again.
		if (stretch_flag) {// 切换到横屏播放视频
			stretch_flag = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
		} else {// 切换到竖屏播放视频
			stretch_flag = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		}
	}

	/**
	 * 分享视频
	 */
	private void shareVideo() {
		String originPath = videoPath;
		File compressFile = new File(Const.TEMP_VIDEO);
		if (!compressFile.exists()) {
			// mkdir creates only the last level, so the parent of Const.TEMP_VIDEO must already
			// exist.
			compressFile.mkdir();
		}

		// The output name is the source name up to its first dot plus .mp4, e.g. "a.b.mov" gives
		// "a.mp4" in the temp folder.
		String[] split = Uri.parse(videoPath).getPath().split("/");
		String videoName = split[split.length - 1];
		String[] split2 = videoName.split("\\."); // 要加\\，否则会识别错误
		videoName = split2[0];
		String videoCompressPath = compressFile.getAbsolutePath() + "/"
				+ videoName + ".mp4";

		modifyCompressPath = compressFile.getAbsolutePath() + "/compress1.mp4";
		File convertCompressVideo = new File(videoCompressPath);
		compressVideoPath = videoCompressPath;
		// With no copy yet, every file in the temp folder is deleted first, so it holds at most
		// the file being made; an existing copy is shared directly without compressing again.
		if (!convertCompressVideo.exists()) {
			File dir = new File(compressFile.getAbsolutePath());
			File[] files = dir.listFiles();
			for (File file : files) {
				file.delete();
			}
			new CompressTask().execute(); // 压缩并分享
		} else {
			convertCompressVideo = new File(compressVideoPath);
			if (convertCompressVideo.exists()) {
				// Shares the existing copy as video/mp4, skipping the MediaStore registration that
				// onPostExecute does.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(convertCompressVideo));
				intent.setType("video/mp4");
				startActivity(Intent.createChooser(intent, "分享"));
			}
		}
	}

	private class CompressTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skipped while the activity is paused; the progress dialog is still hidden below.
			if (canUserInterface) {

				File file = new File(compressVideoPath);
				if (file.exists()) {
					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
					mediaMetadataRetriever.setDataSource(compressVideoPath);
					String strDurationTime = mediaMetadataRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 视频时长
					try {
						mediaMetadataRetriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The metadata duration is a string of milliseconds, e.g. "12500" parses to
					// 12500, which is logged as 12 and stored in the DURATION column.
					int duration_i = Integer.valueOf(strDurationTime);
					Log.i("video length = ", duration_i / 1000 + "");
					ContentResolver mContentResolver = getContentResolver();
					ContentValues newValues = new ContentValues();
					newValues.put(MediaStore.Video.Media.SIZE,
							new File(compressVideoPath).length()); // 文件大小
					newValues.put(MediaStore.Video.Media.DURATION, Integer.valueOf(strDurationTime)); // 视频时长
					newValues.put(MediaStore.Video.Media.DATA, compressVideoPath);

					// A file already in MediaStore (a download, or an earlier share) keeps its row;
					// only a file not in it yet gets a new one.
					int n = mContentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newValues,
							MediaStore.Video.Media.DATA + "=?", new String[] { compressVideoPath });
					if (n == 0) {
						Uri uri = mContentResolver.insert(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newValues);
						// The chooser opens only when the file's row was written.
						n = uri == null ? 0 : mContentResolver.update(uri, newValues, null, null);
					}

					// n counts the rows written by the update or by the insert-then-update path; 0
					// means the file never got a row.
					if (n > 0) {
						// Action_SEND为Intent一个预定的常量，含义为“将流数据交给其他程序进行处理”。
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						intent.setType("video/*");
						startActivity(Intent.createChooser(intent, "分享"));
					}
				}
			}
			// Reached whether or not the chooser opened, so the dialog never stays up after the
			// task; hide keeps the dialog object for the next share.
			mProgressDialog.hide();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown first, then its creation-time message is replaced with the
			// compress message.
			mProgressDialog.show();
			mProgressDialog.setMessage(getResources().getString(
					R.string.compress_video));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String modifyCompressPath = videoPath;
			new com.solnenia.sffmpegandroidtranscoder.MainActivity();
			// The value left in compressVideoPath here is what onPostExecute checks, registers and
			// shares; with this assignment that is the source video's path.
			compressVideoPath = videoPath;
			return null;
		}
	}

}
