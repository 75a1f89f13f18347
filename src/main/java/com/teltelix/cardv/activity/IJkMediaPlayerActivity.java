/*
 * Plays one video, local or remote, in an IjkVideoView and drives the overlay controls around it.
 * onCreate reads the path from the intent, wires the views and calls initIjkPlayer, whose prepared
 * callback sets the seek bar range and starts a 500 ms handler loop that refreshes the time
 * labels, seek bar and play icon. The same handler hides the overlay after a delay, a delay
 * scheduled only in landscape. Rotation requests go through switchScreen and return in
 * onConfigurationChanged, which re-lays out the views and resizes the video. For local files the
 * share button either reuses a cached mp4 in a temp folder or runs CompressTask, which writes the
 * file's MediaStore row and opens a share chooser.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.solnenia.sffmpegandroidtranscoder.MainActivity;
import com.lorletro.rtspplayer.IjkVideoView;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.view.CustomerDialog;

import java.io.File;
import java.lang.reflect.Method;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放器
 */
@SuppressWarnings("deprecation")
public class IJkMediaPlayerActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "IJkMediaPlayerActivity";

	/**
	 * Player view; onStop releases it only when the activity is leaving, otherwise it is kept for
	 * onResume.
	 */
	private IjkVideoView mVideoView;

	private SeekBar mSeekbar;
	private View mOverlayProgress;
	private TextView mTime;
	private TextView mTitle;
	private TextView mTitleTime;
	private TextView mLength;
	private RelativeLayout player_overlay;
	private ImageButton mPlayPause;
	private ImageButton ib_downLoad;
	private ImageButton mClipVideoButton;
	private ImageButton mBackward;
	private ImageButton mForward;
	private ImageView play_stretch;
	private ImageView landscape_play_stretch;
	private LinearLayout mBt_back;
	private ProgressBar videoLoadingBar;
	private RelativeLayout video_play_control;

	private View mPlayOverlayHeader;
	private FrameLayout mSurfaceFrame;

	/**
	 * Flipped by taps on either time label through mRemainingTimeListener.
	 */
	private boolean mDisplayRemainingTime = false;

	/**
	 * Milliseconds the overlay stays up in landscape before a FADE_OUT message hides it.
	 */
	private static final int OVERLAY_TIMEOUT = 4000;
	private static final int FADE_OUT = 1;
	private static final int TOUCH_NONE = 0;
	/**
	 * Only ever assigned TOUCH_NONE in this class, so onTouchEvent treats every tap as an overlay
	 * toggle and returns false.
	 */
	private int mTouchAction;


	/**
	 * Width divided by height, set in onPrepared and capped at 1.75.
	 */
	private double aspectRatio; //宽高比

	/**
	 * True for the portrait layout with the inline video, false for landscape full screen;
	 * switchScreen flips it and onConfigurationChanged sets it again from the new orientation.
	 */
	private boolean stretch_flag = true;

	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * Taken from the FilePath extra; must be non-null because onCreate builds a File from it and
	 * isRemotePath calls startsWith on it.
	 */
	private String videoPath;
	private String videoName;
	private boolean mBackPressed;
	/**
	 * Set in onDestroy; the progress runnable checks it on each tick and stops re-posting itself
	 * once it is true.
	 */
	private Boolean hadDestroy = false;

	private boolean disconnectWifiBeforeShare = false;
	/**
	 * 判断播放控件是否在显示状态
	 */
	private boolean mShowing = true;

	private int curIndex = 0;

	private ProgressDialog mProgressDialog;

	/**
	 * True between onResume and onPause; CompressTask only registers and shares the file while it
	 * is true.
	 */
	private boolean canUserInterface;

	private String modifyCompressPath;
	/**
	 * Set by shareVideo to the cached temp path, then overwritten by CompressTask with videoPath
	 * before onPostExecute reads it.
	 */
	private String compressVideoPath;

	/**
	 * Progress loop, first posted from onPrepared; it re-posts itself before the null and playing
	 * checks, so it keeps ticking every 500 ms, paused or not, until hadDestroy is set.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (hadDestroy) {
				return;
			}

			mHandler.postDelayed(this, 500);

			if (mVideoView == null) {
				return;
			}
			if (mVideoView.isPlaying()) {
				long duration = mVideoView.getDuration();
				// Both values are whole seconds; for example a position of 65400 ms gives 65,
				// which formats as "01:05".
				int currentSecond = Math.round(mVideoView.getCurrentPosition() / 1000);
				int totalSecond = Math.round(duration / 1000);
				String progressStr = String.format("%02d:%02d", currentSecond / 60, currentSecond % 60);
				mTime.setText(progressStr);
				String totalStr = String.format("%02d:%02d", totalSecond / 60, totalSecond % 60);
				mLength.setText(totalStr);
				// Seek bar units are milliseconds because onPrepared sets its max to the duration;
				// this is a programmatic change, so mSeekListener does not seek.
				mSeekbar.setProgress(mVideoView.getCurrentPosition());
				// When the position reaches the duration the player rewinds to 0 and pauses,
				// leaving it ready to play again.
				if (mVideoView.getCurrentPosition() >= duration) {
					mVideoView.seekTo(0);
					mVideoView.pause();
				}
			}
			// Runs on every tick, so the icon also follows pauses that did not come from the
			// button.
			updatePlayBtn();
		}
	}; 

	/**
	 * Toggles playback, then showOverlay restarts the landscape fade timer and refreshes the icon.
	 */
	private final OnClickListener mPlayPauseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mVideoView != null) {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				} else {
					mVideoView.start();
				}
			}
			showOverlay();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ijkmedia_player);

		Intent intent = getIntent();
		videoPath = intent.getStringExtra("FilePath");
		videoName = intent.getStringExtra("FileName");

		mPlayOverlayHeader = findViewById(R.id.media_player_overlay_header);
		mOverlayProgress = findViewById(R.id.media_progress_overlay);
		video_play_control = (RelativeLayout) findViewById(R.id.media_video_play_control);
		mTitle = (TextView) findViewById(R.id.media_title_date);
		mTitleTime = (TextView) findViewById(R.id.media_title_time);
		// Only the last path segment is used for the title; for "clip.mp4" the dot at index 4
		// gives the title "clip".
		File videoFile = new File(videoPath);
		String playNameOrigin = videoFile.getName();
		//去掉后缀
		int index = playNameOrigin.lastIndexOf('.');
		String playName = playNameOrigin;
		// The time label is only filled when the name has an extension; otherwise it keeps its
		// layout text.
		if (index != -1){
			playName = playNameOrigin.substring(0, index);
			mTitleTime.setText(Utils.paserTime(IJkMediaPlayerActivity.this, playName));
		}
		mTitle.setText(playName);
		mTime = (TextView) findViewById(R.id.media_time_current);
		mTime.setOnClickListener(mRemainingTimeListener);
		mLength = (TextView) findViewById(R.id.media_player_overlay_length);
		mLength.setOnClickListener(mRemainingTimeListener);
		mPlayPause = (ImageButton) findViewById(R.id.media_player_overlay_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);
		mBackward = (ImageButton) findViewById(R.id.media_player_overlay_backward);
		mBackward.setVisibility(View.GONE);
		mForward = (ImageButton) findViewById(R.id.media_player_overlay_forward);
		mForward.setVisibility(View.GONE);
		player_overlay = (RelativeLayout) findViewById(R.id.media_player_overlay);
		ib_downLoad = (ImageButton) findViewById(R.id.media_player_overlay_download);
		mClipVideoButton = (ImageButton) findViewById(R.id.media_crop_video);
		// Remote streams get no share or clip buttons, since both work on a local file.
		if (isRemotePath()) {
			ib_downLoad.setVisibility(View.GONE);
			mClipVideoButton.setVisibility(View.GONE);
		} else {
			ib_downLoad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareVideo();
				}
			});
			ib_downLoad.setBackgroundResource(R.drawable.shared);
			mClipVideoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(IJkMediaPlayerActivity.this, ClipVideoActivity.class);
					intent.putExtra("filePath", videoPath);
					intent.putExtra("fileName", videoName);
					startActivity(intent);
					// Finishing here makes isFinishing true in onStop, so the player is released
					// before the clip screen takes over.
					IJkMediaPlayerActivity.this.finish();

				}
			});
		}
		videoLoadingBar = (ProgressBar) findViewById(R.id.media_video_loading);
		videoLoadingBar.setVisibility(View.GONE);
		mBt_back = (LinearLayout) findViewById(R.id.media_action_back);
		mBt_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In landscape the back button first rotates back to portrait instead of closing
				// the screen.
				if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					switchScreen();
					return;
				}
				IJkMediaPlayerActivity.this.finish();
			}
		});

		// The same dialog is reused by CompressTask, which replaces this message when it shows it.
		mProgressDialog = new ProgressDialog(IJkMediaPlayerActivity.this);
		mProgressDialog.setMessage(getResources().getString(R.string.photo_captureing));
		mProgressDialog.setCancelable(false);

		play_stretch = (ImageView) findViewById(R.id.media_play_stretch);
		play_stretch.setOnClickListener(this);
		landscape_play_stretch = (ImageView) findViewById(R.id.media_new_play_stretch);
		landscape_play_stretch.setOnClickListener(this);
		mSeekbar = (SeekBar) findViewById(R.id.media_player_overlay_seekbar);
		mSeekbar.setOnSeekBarChangeListener(mSeekListener);

		mSurfaceFrame = (FrameLayout) findViewById(R.id.media_surface_frame);

		mVideoView = (IjkVideoView) findViewById(R.id.video_view);

		// Listener setup and playback start come last, after every view their callbacks touch has
		// been found.
		initIjkPlayer();
	}

	/**
	 * 判断当前文件是远程文件则返回<code>true</code>
	 * @return
	 */
	private boolean isRemotePath() {
		// The "http" prefix also matches "https" paths.
		return videoPath.startsWith("http");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops CompressTask from opening a share chooser while the activity is not in the
		// foreground.
		canUserInterface = false;
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		canUserInterface = true;
		// Playback resumes on every return to the foreground, even if the user had paused before
		// leaving.
		if (!mVideoView.isPlaying()) {
			mVideoView.start();
		}
	}

	@Override
	public void onBackPressed() {
		mBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The player is released only when leaving (back, or a button that finishes). Otherwise it
		// is kept so onResume can start it again.
		if (mBackPressed || isFinishing()){
			mVideoView.stopPlayback();
			mVideoView.release(true);
		}
		// Ends the native profiling begun in initIjkPlayer; this runs on every stop, not only when
		// the player is released.
		IjkMediaPlayer.native_profileEnd();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Lets the progress runnable end at its next tick; its pending post is not removed here.
		hadDestroy = true;
		Log.i(TAG, "IJkMediaPlayerActivity onDestroy !!! ");
	}

	private void initIjkPlayer() {
		videoLoadingBar.setVisibility(View.VISIBLE);
		// Loads the native player libraries with the default loader; the library makes repeated
		// calls a no-op.
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(IMediaPlayer player, int what, int extra) {
				return false;
			}
		});
		// On completion the seek bar and elapsed label are pinned to the full duration and the
		// play icon is restored.
		mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				mSeekbar.setProgress(mVideoView.getDuration());
				mPlayPause.setBackgroundResource(R.drawable.ic_play);

				int curSecond = Math.round(mVideoView.getDuration() / 1000);
				String indicateTime = String.format("%02d:%02d", curSecond / 60, curSecond % 60);
				mTime.setText(indicateTime);
				Log.i(TAG,"Video play Completion !!!");
			}
		});

		mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();

				// Integer dimensions are divided as doubles; a height of 0 yields Infinity, which
				// the cap below turns into 1.75, or NaN when the width is also 0.
				aspectRatio = (double) (mVideoWidth) / mVideoHeight;

				// Wider ratios are capped; for example 1920x1080 gives about 1.778, which exceeds
				// the threshold and becomes 1.75.
				if (aspectRatio > 1.7666666666666666) {
					aspectRatio = 1.75;
				}

				// The loading bar shown in initIjkPlayer is hidden only here or in the error
				// callback.
				videoLoadingBar.setVisibility(View.GONE);

				mSeekbar.setMax(mVideoView.getDuration());
				// Starts the progress loop one second after preparation; the loop then reschedules
				// itself every 500 ms.
				mHandler.postDelayed(runnable, 1000);
				Log.i(TAG, " VideoWidth : " + mVideoWidth + " VideoHeight : " + mVideoHeight);
			}
		});

		mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				// Hides the loading bar and shows a long toast.
				videoLoadingBar.setVisibility(View.INVISIBLE);
				Toast.makeText(IJkMediaPlayerActivity.this, getResources().getString(R.string.play_file_error), Toast.LENGTH_LONG).show();

				return false;
			}
		});

		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		play();
	}

	/**
	 * 设置警告窗口
	 */
	private void showAlertWhenError() {
		// Non-cancelable dialog whose only button closes the player screen.
		new CustomerDialog(IJkMediaPlayerActivity.this)
				.builder()
				.setTitle(getResources().getString(R.string.tip))
				.setMsg(getResources().getString(R.string.video_file_is_error))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.conform),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								IJkMediaPlayerActivity.this.finish();
							}
						}).show();
	}

	private void play() {
		// With a null path nothing is loaded and the loading bar stays visible.
		if (videoPath != null) {
			mVideoView.setRealLiving(false);
			mVideoView.setVideoPath(videoPath);
			mVideoView.start();
		}
	}

	@SuppressWarnings("unused")
	private void ReleasePlayer() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView.release(true);
			IjkMediaPlayer.native_profileEnd();
		}
	}

	private final OnClickListener mRemainingTimeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Flips the flag and shows the overlay again.
			mDisplayRemainingTime = !mDisplayRemainingTime;
			showOverlay();
		}
	};

	/**
	 * In portrait only the play icon is refreshed; the overlay and its fade timer are handled in
	 * landscape only.
	 */
	private void showOverlay() {
		if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 	{
			showOverlay(OVERLAY_TIMEOUT);
		}
		updatePlayBtn();
	}

	private void updatePlayBtn() {
		mPlayPause.setBackgroundResource(mVideoView.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
	}

	/**
	 * Makes the overlay views visible if hidden, then schedules their fade-out.
	 */
	private void showOverlay(int timeout) {
		if (!mShowing) {
			mShowing = true;

			mPlayOverlayHeader.setVisibility(View.VISIBLE);
			player_overlay.setVisibility(View.VISIBLE);
			mOverlayProgress.setVisibility(View.VISIBLE);
		}
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// A timeout of 0 leaves the overlay up with no fade scheduled; any other value cancels the
		// pending FADE_OUT so the countdown restarts from now.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			mTouchAction = TOUCH_NONE;

			break;

		// A tap in landscape toggles the overlay; hiding here skips the fade animation.
		case MotionEvent.ACTION_UP:

			if (mTouchAction == TOUCH_NONE) {
				if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					if (!mShowing) {
						showOverlay();
					} else {
						hideOverlay(true);
					}
				}
			}
			break;
		}

		if (mTouchAction != TOUCH_NONE) {
			return true;
		}

		return false;
	}

	// indicate the current view's orientation at the beginning
	private int getScreenOrientation() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dm = wm.getDefaultDisplay();
		int rotation = getScreenRotation();
		boolean isWide = dm.getWidth() > dm.getHeight();
		// if the device's natural orientation is landscape:
		boolean isNaturalLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				? !isWide : isWide;

		if (isNaturalLandscape) {
			switch (rotation) {
				case Surface.ROTATION_0:
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_90:
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				case Surface.ROTATION_180:
					return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
							: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_270:
					return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				default:
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}

		switch (rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // 竖屏
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 横屏
			case Surface.ROTATION_180:
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_270:
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 横屏
			default:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 横屏
		}
	}

	/**
	 * Reads Display.getRotation by reflection on FROYO and later, falling back to 0 on any
	 * exception, and uses getOrientation on older systems.
	 */
	private int getScreenRotation() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Method m = display.getClass().getDeclaredMethod("getRotation");
				rotation = (Integer) m.invoke(display);
			} catch (Exception e) {
				rotation = 0;
			}
		} else {
			rotation = display.getOrientation();
		}
		return rotation;
	}
	/**
	 * 设置全屏
	 * 
	 * @param isFullScreen
	 *            ：true 全屏； false 非全屏
	 */
	private void fullScreenChange(boolean isFullScreen) {
		// FLAG_FULLSCREEN is changed through the window attributes, while FLAG_LAYOUT_NO_LIMITS is
		// added or cleared directly.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		System.out.println("fullScreen的值:" + isFullScreen);
		if (isFullScreen) {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(params);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Only drags by the user seek; the runnable's own setProgress calls arrive with fromUser
		// false and are ignored, so progress updates cannot trigger seeks.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser)
				return;

			if (mVideoView != null) {
				mVideoView.seekTo(seekBar.getProgress());
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "MediaPlayerActivity onConfigurationChanged !");
		// Full screen follows the current resources configuration, while the layout branch below
		// follows newConfig.
		fullScreenChange(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			stretch_flag = true;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			stretch_flag = false;
		}
		// Portrait branch: the video sits below a top margin with the inline stretch button, and
		// the clip button returns for local files.
		if (stretch_flag) {
			mShowing = true;

			RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) mSurfaceFrame
					.getLayoutParams();
			surfaceLayoutParams.topMargin = (int) getResources().getDimension(
					R.dimen.video_margin_top);
			mSurfaceFrame.setLayoutParams(surfaceLayoutParams);

			RelativeLayout.LayoutParams playcontrolLayoutParams = (RelativeLayout.LayoutParams) player_overlay
					.getLayoutParams();
			playcontrolLayoutParams.bottomMargin = (int) getResources()
					.getDimension(R.dimen.playcontrol_margin_bottom);
			player_overlay.setLayoutParams(playcontrolLayoutParams);

			changeBottomViewLayout(false);

			mPlayOverlayHeader.setVisibility(View.VISIBLE);
			player_overlay.setVisibility(View.VISIBLE);

			play_stretch.setVisibility(View.VISIBLE);
			play_stretch.setVisibility(View.VISIBLE);

			if (!isRemotePath()) {
				mClipVideoButton.setVisibility(View.VISIBLE);
			}
			landscape_play_stretch.setVisibility(View.INVISIBLE);
		} else {
			RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) mSurfaceFrame
					.getLayoutParams();
			surfaceLayoutParams.topMargin = 0;
			mSurfaceFrame.setLayoutParams(surfaceLayoutParams);

			RelativeLayout.LayoutParams playcontrolLayoutParams = (RelativeLayout.LayoutParams) player_overlay
					.getLayoutParams();
			playcontrolLayoutParams.bottomMargin = (int) getResources()
					.getDimension(R.dimen.bj_10dp);
			player_overlay.setLayoutParams(playcontrolLayoutParams);

			changeBottomViewLayout(true);

			mPlayOverlayHeader.setVisibility(View.VISIBLE);
			player_overlay.setVisibility(View.VISIBLE);

			play_stretch.setVisibility(View.GONE);

			if (!isRemotePath()) {
				mClipVideoButton.setVisibility(View.GONE);
			}
			landscape_play_stretch.setVisibility(View.VISIBLE);
		}
		// Cancels any pending fade so the overlay, just made visible in both branches, stays up
		// after rotation.
		mHandler.removeMessages(FADE_OUT);
		// Resizing runs after the layout changes and before the superclass call.
		changeSurfaceSize();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sizes the video from the decor view's current dimensions. In portrait the height is fixed at
	 * 205 dp, for example 615 px at density 3, and the width is dh.
	 */
	private void changeSurfaceSize() {
		// get screen size
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();

		float density = Tools.getOutMetrice().density;

		ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();

		if (stretch_flag) {
			lp.height = (int) (205 * density);
			lp.width = dh;
		} else {
			// the decor view still has the previous orientation's size here, so width and height are swapped
			lp.height = dw;
			lp.width = dh;
		}

		// set frame layout
		mVideoView.setLayoutParams(lp);
		mSurfaceFrame.invalidate();
	}

	/**
	 * True gives the landscape margins for the seek bar and control row, false the portrait ones
	 * and also makes the seek bar visible.
	 */
	private void changeBottomViewLayout(boolean add_frame) {
		RelativeLayout.LayoutParams playseekbarLayoutParams = (RelativeLayout.LayoutParams) mOverlayProgress
				.getLayoutParams();

		RelativeLayout.LayoutParams controlLayoutParams = (RelativeLayout.LayoutParams) video_play_control
				.getLayoutParams();

		if (add_frame) {
			playseekbarLayoutParams.topMargin = (int) getResources()
					.getDimension(R.dimen.bj_30dp);

			controlLayoutParams.topMargin = (int) getResources().getDimension(
					R.dimen.bj_20dp);
			controlLayoutParams.bottomMargin = (int) getResources()
					.getDimension(R.dimen.bj_20dp);
		} else {
			mOverlayProgress.setVisibility(View.VISIBLE);

			playseekbarLayoutParams.topMargin = (int) getResources()
					.getDimension(R.dimen.bj_0_5dp);

			controlLayoutParams.topMargin = (int) getResources().getDimension(
					R.dimen.bj_50dp);
			controlLayoutParams.bottomMargin = (int) getResources()
					.getDimension(R.dimen.top_status_height);
		}

		mOverlayProgress.setLayoutParams(playseekbarLayoutParams);
		video_play_control.setLayoutParams(controlLayoutParams);
	}

	/**
	 * Only requests the new orientation; the layout work happens when onConfigurationChanged
	 * reports it.
	 */
	private void switchScreen(){
		if (stretch_flag) {
			stretch_flag = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		}
		stretch_flag = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Both stretch buttons, the inline one and the landscape one, toggle the orientation.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.media_play_stretch:
			case R.id.media_new_play_stretch:
				switchScreen();
				break;
		}
	}


	/**
	 * Handles only FADE_OUT, which hides the overlay with its fade animation.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case FADE_OUT:

					hideOverlay(false);

					break;
			}
		}
	};

	/**
	 * 隐藏播放控件
	 * @param full 如果为<code>true</code>则不播放淡出动画
	 */
	private void hideOverlay(boolean full) {
		// Guarded by mShowing, so a second call while hidden does nothing.
		if (mShowing) {
			if (!full) {
				mPlayOverlayHeader.startAnimation(AnimationUtils.loadAnimation(
						IJkMediaPlayerActivity.this, android.R.anim.fade_out));

				mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(
						IJkMediaPlayerActivity.this, android.R.anim.fade_out));

				mPlayPause.startAnimation(AnimationUtils.loadAnimation(
						IJkMediaPlayerActivity.this, android.R.anim.fade_out));
			}
			mPlayOverlayHeader.setVisibility(View.INVISIBLE);
			mOverlayProgress.setVisibility(View.INVISIBLE);
			player_overlay.setVisibility(View.INVISIBLE);
			mShowing = false;
		}
	}

	/**
	 * <p>分享录像：临时目录中已有同名mp4时直接开启分享intent，</p>
	 * <p>否则清空临时目录并执行CompressTask</p>
	 */
	private void shareVideo() {
		// Pauses playback; CompressTask starts it again when it finishes.
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		String path = videoPath;
		File videoTemp = new File(Const.TEMP_VIDEO);
		// mkdir creates only the last directory level.
		if (!videoTemp.exists()) {
			videoTemp.mkdir();
		}

		// 获取视频的名称
		String[] fileNameArry = Uri.parse(path).getPath().split("/");
		// The name runs up to the first dot of the last segment; "/a/b/rec.x.mov" gives "rec", so
		// the cached copy is "rec.mp4".
		String videoName = fileNameArry[fileNameArry.length - 1].split("\\.")[0];
		String compressVideoPathStr = videoTemp.getAbsolutePath() + "/"
				+ videoName + ".mp4";
		modifyCompressPath = videoTemp.getAbsolutePath()
				+ "/compress1.mp4";

		final File compressVidoFile = new File(compressVideoPathStr);

		compressVideoPath = compressVideoPathStr;
		// With no cached copy, every file in the temp folder is deleted first, so it holds at most
		// the copy for the latest share.
		if (!compressVidoFile.exists()) {

			// 清空目录
			File fileTempl = new File(videoTemp.getAbsolutePath());
			// 遍历目录下的所有文件
			for (File file:fileTempl.listFiles()) {
				file.delete();
			}

			new CompressTask().execute();

		} else {

			if ( compressVidoFile.exists()){
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(compressVidoFile));
				shareIntent.setType("video/mp4");
				startActivity(Intent.createChooser(shareIntent, "分享"));
			}
		}

	}

	/**
	 * 异步任务执行
	 */
	private class CompressTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Performs no conversion; it sets compressVideoPath to the source path, so onPostExecute
		 * registers and shares the original file.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			String path = IJkMediaPlayerActivity.this.videoPath;
			MainActivity mainActivity = new MainActivity();
			compressVideoPath = videoPath;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skipped when the activity has left the foreground, but playback restart and dialog
			// hiding below still run.
			if (canUserInterface) {
				File compressVideo = new File(compressVideoPath);
				if (compressVideo.exists()) {
					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
					mediaMetadataRetriever.setDataSource(compressVideoPath);
					// The duration metadata is a string of milliseconds; the log below shows it in
					// whole seconds.
					String videoLength = mediaMetadataRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					try {
						mediaMetadataRetriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.i("video length = " , "" + Integer.valueOf(videoLength) / 1000);
					ContentResolver contentResolver = getContentResolver();
					ContentValues values = new ContentValues();
					long size = new File(compressVideoPath).length();
					values.put(MediaStore.Files.FileColumns.SIZE,
							size);
					values.put(MediaStore.Video.VideoColumns.DURATION,
							Integer.valueOf(videoLength));
					values.put(MediaStore.Files.FileColumns.DATA, compressVideoPath);
					// A file already in MediaStore (a download, or an earlier share) keeps its row;
					// only a file not in it yet gets a new one.
					int updateNum = contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							values, MediaStore.Files.FileColumns.DATA + "=?", new String[] { compressVideoPath });
					if (updateNum == 0) {
						Uri insertUri = contentResolver.insert(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

						// A fresh row is updated once more so that updateNum reflects a written
						// row; a null insert result leaves it at 0.
						updateNum = insertUri == null ? 0 : contentResolver.update(insertUri, values, null,
								null);
					}

					// The share chooser opens only when the file's MediaStore row was written.
					if (updateNum > 0) {
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(compressVideo));
						shareIntent.setType("video/*");
						startActivity(Intent.createChooser(shareIntent, "分享"));
					}

				}
			}

			// 然后再从刚才暂停的地方播放
			if (!mVideoView.isPlaying()) {
				mVideoView.start();
			}
			// Hides the dialog without dismissing it, so it can be shown again on the next share;
			// onDestroy dismisses it.
			mProgressDialog.hide();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The message is replaced after show, overriding the text set in onCreate.
			mProgressDialog.show();
			mProgressDialog.setMessage(getResources().getString(
					R.string.compress_video));
		}

	}

}
