/*
 * Plays the device's live RTSP stream in an IjkVideoView and sends record, photo-capture and
 * capture-mode commands through NetworkGet, keeping the on-screen status in step with
 * DeviceSingleton. onCreate reads the live address on a background thread and posts play() to
 * playHandler. onResume queries the device, starts recording if needed, and then rebuilds the
 * player. onStop stops the one-second status ticker and the "recordState" receiver, and releases
 * the player only after back was pressed. Capture and mode requests chain their callbacks and end
 * by rebuilding the player, while rotation, swipes and taps resize the video, change window
 * brightness and show or hide the control bar.
 */
package com.lorletro.rtspplayer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.mocyx.tcpproxy.LocalVPNService;
import com.teltelix.cardv.activity.BaseActivity;
import com.teltelix.cardv.activity.CarDvMallActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.activity.WifiSelectActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.fragment.LeftSlidingMenuFragment;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.view.CustomerDialog;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RtspPlayerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RtspPlayerActivity";

    /**
     * Event strings matched in onEventMainThread; posting any of these three to EventBus while the
     * stream plays stops playback.
     */
    public static final String CHANGE_RECORD_MOVIE_SIZE = "Change_Moive_Size";

    public static final String CHANGE_RECORD_TIME = "Change_Record_Time";

    public static final String VIDEO_MODEL_NOT_MOVIE = "Not_Movie";

    /**
     * True while the configuration is landscape, as set by onConfigurationChanged; the back key,
     * the stretch button and the enlarge button branch on it.
     */
    private boolean isFullScreen;

    private ImageButton captureBtn;

    private ImageButton resourceBtn, settingBtn;

    private TextView titleTextView;

    private RelativeLayout splashView; // 加载的图片容器
    private ImageView tvIconView; // 摄像头图标
    private TextView statusTextView; // 录制状态（一般有录制，暂停录制，无卡）


    // 切换采集的图标
    private ImageView switchView;

    /**
     * Starts this activity from the given context, copying any extras from param. Returns null
     * without starting anything when the context is null; otherwise returns the intent it
     * launched.
     */
    public static Intent openRtspActivity(Context activity, Bundle param) {
        Intent i = null;
        if (activity == null)
            return i;
        i = new Intent(activity, RtspPlayerActivity.class);
        if (null != param)
            i.putExtras(param);

        activity.startActivity(i);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtsp_player_acitivty);

        Log.i(TAG, " TargetPath : " + Environment.getExternalStorageDirectory().getAbsolutePath());
        // The Runnable handed over here asks for VPN permission and then starts LocalVPNService
        // through startVpn.
        Utils.cellularNetworkAvailable(this, new Runnable() {
            @Override
            public void run() {
                startVpn();
            }
        });
        // One dialog is reused for every blocking request in this screen, and each caller sets its
        // own message before or after show().
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.photo_captureing));
        mProgressDialog.setCancelable(false);

        mThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // The live address is read on a background thread, and play() is then posted to
                // playHandler so the player is touched on the main thread. If the address is
                // null, play() does nothing.
                mVideoPath = DeviceSingleton.getSingleton().livingAddress();

                // begainPlaying is checked and set under begainPlayingLock here and in
                // openTimeoutRunable, so whichever path gets there first posts play() and the
                // other does nothing.
                synchronized (begainPlayingLock) {
                    if (!begainPlaying) {
                        playHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                play();
                            }
                        });
                        begainPlaying = true;
                    }
                }
            }
        });
        mThread.start();

        titleTextView = (TextView)findViewById(R.id.tv_qzsx);
        bottomVideoView = (FrameLayout) findViewById(R.id.video_view_layout);
        mVideoView = (IjkVideoView) findViewById(R.id.video_view);

        // 全屏控制条目
        bottomLayoutView = (RelativeLayout) findViewById(R.id.rtsp_ijk_control_vertical);
        videoLoadingBar = (ProgressBar)findViewById(R.id.video_loading);
        buttonEnlarge = (ImageView) findViewById(R.id.iv_buttom_enlarge);
        buttonEnlarge.setOnClickListener(this);

        buttonStretch = (ImageView) findViewById(R.id.iv_buttom_stretch);
        buttonStretch.setOnClickListener(this);

        captureBtn = (ImageButton) findViewById(R.id.capture);
        resourceBtn = (ImageButton) findViewById(R.id.resources_icon);
        settingBtn  = (ImageButton) findViewById(R.id.settings_icon);

        captureBtn.setOnClickListener(this);
        resourceBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);

        splashView = (RelativeLayout) findViewById(R.id.splash_view);
        tvIconView = (ImageView) findViewById(R.id.tv_icon);
        statusTextView = (TextView) findViewById(R.id.tv_time);
        // 摄像采集模式切换
        switchView = (ImageView)findViewById(R.id.iv_qh);
        switchView.setOnClickListener(this);

        showOverlay();

        // Each "recordState" broadcast refreshes the status text from DeviceSingleton. The
        // receiver is registered in onResume and removed in onStop.
        recordStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateRecordState();
                if (DeviceSingleton.getSingleton().motion_detection == 1) {
                    Log.i(TAG, "record socket");
                }
            }
        };

        mDialog = new CustomerDialog(this).builder().setTitle(getResources().getString(R.string.title_tip)).
                setMsg(getResources().getString(R.string.select_connect_content)).setCancelable(false).
                setPositiveButton(getResources().getString(R.string.select_connect), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(RtspPlayerActivity.this, WifiSelectActivity.class));
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CarDvApplication.instance.close(false);
                    }
                });

        // Registers for onEventMainThread; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver();
        // The blinking ticker runs only while the activity is resumed; stopCountDown in onStop
        // ends it.
        startToCountDown();

        // Asks the device for its current state first. If it is not recording, this shows a wait
        // dialog, switches to video mode on 8036-type devices, starts recording, and rebuilds the
        // player once recording has begun. If it is already recording and nothing is playing, it
        // rebuilds the player straight away.
        NetworkGet.netword(this, Const.queryCurrent, new Success() {
            @Override
            public void run(String resultXML) {
                if (!DeviceSingleton.getSingleton().isRecording) {
                    mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
                    if (!isFinishing())
                        mProgressDialog.show();
                    if (Utils.isSupport8036) {
                        NetworkGet.netword(CarDvApplication.instance, Const.videoModeChange, new Success() {
                            @Override
                            public void run(String resultXML) {
                            }
                        });
                    }
                    NetworkGet.begainRecording(new Success() {
                        @Override
                        public void run(String resultXML) {
                            // The player is rebuilt only when it is not already playing, so a
                            // stream that is still running is left alone.
                            if (!mVideoView.isPlaying()) {
                                mVideoView.stopPlayback();
                                initIjkPlayer();
                            }
                            mProgressDialog.hide();
                        }
                    });
                } else if (!mVideoView.isPlaying()) {
                    initIjkPlayer();
                }
            }
        });
    }

    /**
     * Storage status takes priority: any non-zero storgeStatus shows the no-card text whatever the
     * recording flag says.
     */
    private void updateRecordState() {
        if (DeviceSingleton.getSingleton().storgeStatus != 0) {
            statusTextView.setText(R.string.no_sdcard);
            return;
        }
        if (DeviceSingleton.getSingleton().isRecording) {
            statusTextView.setText(R.string.is_recording);
        } else {
           statusTextView.setText(R.string.record_pause);
        }
    }

    /**
     * VpnService.prepare returns an intent only when the user still has to grant consent. When
     * consent is already held, calling onActivityResult directly with RESULT_OK reuses the same
     * service-start path.
     */
    private void startVpn() {
        Intent intent = VpnService.prepare(RtspPlayerActivity.this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a granted VPN request starts LocalVPNService; a refused one, or one with another
        // request code, is ignored here.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                Intent serviceIntent = new Intent(this, LocalVPNService.class);
                startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, " onDestroy !!! ");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // This flag tells onStop whether to fully release the player; leaving by any other route
        // keeps the player alive.
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that exception is caught so onStop can continue.
        if (recordStateReceiver != null) {
            try {
                unregisterReceiver(recordStateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        stopCountDown();
        // Full teardown happens only after a back press; a plain stop, such as opening another
        // screen, keeps the view for resume.
        if (mBackPressed) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            try {
                IjkMediaPlayer.native_profileEnd();
            } catch (UnsatisfiedLinkError e) {
                Log.i(TAG, "native_profileEnd UnsatisfiedLinkError");
            }
        }

    }

    /**
     * 录像模式发生改变
     *
     * @param value
     */
    public void onEventMainThread(String value) {
        // Stops the stream when one of the three mode-change events arrives while playing. Other
        // strings, or these strings while already stopped, only log.
        if ((value.equals(VIDEO_MODEL_NOT_MOVIE) || value.equals(CHANGE_RECORD_MOVIE_SIZE) || value.equals(CHANGE_RECORD_TIME)) && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
        Log.i(TAG, " Video mode change !!! ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, back rotates to portrait and consumes the key instead of leaving the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerReceiver() {
        if (recordStateReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("recordState");
            registerReceiver(recordStateReceiver, intentFilter);
        }
    }

    /**
     * Shows the loading bar, loads the native player libraries, attaches listeners, and then
     * starts the current mVideoPath through play(). Every restart after capture, mode change or
     * resume goes through here.
     */
    private void initIjkPlayer() {
        videoLoadingBar.setVisibility(View.VISIBLE);

        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.i(TAG, "Video play Completion !!!");
            }
        });

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                // For example, a 1280x720 stream gives about 1.778, which is above the threshold,
                // so aspectRatio becomes 1.75 and the layout is reset. A 640x480 stream gives
                // about 1.333, which is kept as is.
                aspectRatio = (double)mVideoWidth / (double)mVideoHeight;
                // 宽高比超过阈值时按 1.75 显示
                if (aspectRatio > 1.7666666666666666) {
                    aspectRatio = 1.75;
                    mVideoView.setmCurrentAspectRatio(IjkVideoView.AR_MATCH_PARENT);
                    setDefaultVideoLayout();
                }

                videoLoadingBar.setVisibility(View.INVISIBLE);

                // After the first prepare, the loading bar is re-centred with no top margin for
                // later loads.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoLoadingBar.getLayoutParams();
                params.topMargin = 0;
                params.gravity = Gravity.CENTER;
                videoLoadingBar.setLayoutParams(params);

                Log.i(TAG, " VideoWidth : " + mVideoWidth + " VideoHeight : " + mVideoHeight);
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Hides the loading bar and shows a toast. Returning false leaves the error
                // unconsumed for the player.
                videoLoadingBar.setVisibility(View.INVISIBLE);

                Toast.makeText(RtspPlayerActivity.this, getResources().getString(R.string.rtsp_play_error), Toast.LENGTH_LONG).show();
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
     * Does nothing while mVideoPath is null, for example before the background thread has stored
     * the live address.
     */
    private void play () {
        if (mVideoPath != null) {
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
        }
    }

    /**
     * 恢复直播
     */
    public void resumeLiving() {

        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    /**
     * Removing pending callbacks before posting keeps a single one-second chain even if onResume
     * runs repeatedly.
     */
    private void startToCountDown() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, 1000);
        }
    }

    private void stopCountDown() {
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.capture:
                startToCapture();
                break;
            case R.id.resources_icon:
                // Stops the stream before opening the resources screen.
                if (mVideoView.isPlaying())
                    mVideoView.stopPlayback();
                intent = new Intent(RtspPlayerActivity.this, MainSlidingDrawerActivity.class);
                intent.putExtra("fragment", LeftSlidingMenuFragment.RES_FRAGMENT); // 页面资源
                RtspPlayerActivity.this.startActivity(intent);
                break;
            case R.id.settings_icon:
                // When the device reports web-based settings, opens CarDvMallActivity on
                // settingUrl, or on Const.defaultLink() when that URL is empty. Otherwise it opens
                // the settings fragment.
                if (DeviceSingleton.getSingleton().settingByWeb) {
                    intent = new Intent(RtspPlayerActivity.this, CarDvMallActivity.class);
                    String desUrl = DeviceSingleton.getSingleton().settingUrl;
                    intent.putExtra("adWebUrl", TextUtils.isEmpty(desUrl) ? Const.defaultLink() : desUrl);
                    intent.putExtra("SETTING_FLAG", true);
                    RtspPlayerActivity.this.startActivity(intent);
                } else {
                    intent = new Intent(RtspPlayerActivity.this, MainSlidingDrawerActivity.class);
                    intent.putExtra("fragment", LeftSlidingMenuFragment.SETTING_FRAGMENT); // 设置
                    RtspPlayerActivity.this.startActivity(intent);
                }
                break;

            case R.id.iv_buttom_stretch:  // 缩小恢复竖屏
                if (isFullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            case R.id.iv_buttom_enlarge:
                // 启动横屏
                if (isFullScreen == false) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case R.id.action_back:
                finish();
                break;
            case R.id.iv_qh:  // 切换采集模式
                changeCaptureMode();
                break;
            default:
                break;
        }
    }

    /**
     * Works out the next capture mode, sends it, and stores it in DeviceSingleton only when the
     * reply's status is "0". A negative current state aborts before any request is made.
     */
    private void changeCaptureMode() {

        int capture_state = DeviceSingleton.getSingleton().capture_state;
        if (capture_state < 0) return;

        // Newest devices cycle 0→3→4→2→0. Any other value, such as 1, passes through unchanged and
        // is sent as is.
        if (DeviceSingleton.getSingleton().isNewestDevice) {
            // 按当前模式决定下一个模式
            int current = capture_state;
            capture_state = (current == 0) ? 3 : current;
            capture_state = (current == 4) ? 2 : capture_state;
            capture_state = (current == 2) ? 0 : capture_state;
            capture_state = (current == 3) ? 4 : capture_state;
        } else {
            // Older devices count 0→1→2→3 and then wrap to 0; any value above 3 also resets to 0.
            if (capture_state < 3) {
                capture_state ++;
            } else {
                capture_state = 0;
            }
        }

        mProgressDialog.show();
        mProgressDialog.setMessage(getResources().getString(R.string.camera_toogle));

        // A final copy is needed so the callback can write back the chosen state.
        final int changeState = capture_state;
        NetworkGet.netword(this, Const.toogleCapture + capture_state,
                new Success() {
                    @Override
                    public void run(String resultXML) {
                        XmlParserModel parser = new XmlParserModel(resultXML);
                        if (parser.getStatus().equals("0")) {
                            DeviceSingleton.getSingleton().capture_state = changeState;
                            titleTextView.setText(DeviceSingleton.getSingleton().livingCaptureMode());
                        }

                        // The dialog is hidden whether or not the change succeeded; a failed
                        // change leaves capture_state and the title as they were.
                        mProgressDialog.hide();
                    }
                });
    }

    private void capturePause() {
        if (mVideoView.isPlaying())
            mVideoView.stopPlayback();
    }

    /**
     * Stops the stream, shows the dialog, and stops recording if it is on (the reply is not waited
     * for). It then switches to photo mode and requests a capture. Status "0" switches back to
     * video and records the new photo; any other status rebuilds the player and shows the
     * insert-card toast.
     */
    private void startToCapture() {
        // 停止播放
        capturePause();
        // 显示Dialog
        mProgressDialog.show();
        mProgressDialog.setMessage(getResources().getString(R.string.photo_captureing));

        if (DeviceSingleton.getSingleton().isRecording)
            NetworkGet.stopRecording(new Success() {
                @Override
                public void run(String resultXML) {
                }
            });

        NetworkGet.netword(this, Const.photoModeChange,
                new Success() {
                    @Override
                    public void run(String resultXML) {

                        NetworkGet.netword(RtspPlayerActivity.this, Const.captrue,
                                new Success() {

                                    @Override
                                    public void run(String resultXML) {
                                        XmlParserModel parser = new XmlParserModel(resultXML);

                                        if (parser.getStatus().equals("0")) {
                                            // switchToVideoMode is called before the result is
                                            // parsed; parsing uses only resultXML and does not
                                            // wait for the mode-switch replies.
                                            switchToVideoMode();
                                            parseCaptureResult(resultXML);
                                        } else {
                                            captureResume();
                                            mProgressDialog.hide();

                                            Toast.makeText(RtspPlayerActivity.this,
                                                    getResources().getString(R.string.insert_sdcard), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Chains three requests: switch to video mode, query the current state, and start recording
     * only if the device is not recording. Both branches end by rebuilding the player and
     * dismissing the dialog.
     */
    private void switchToVideoMode() {
        NetworkGet.netword(this, Const.videoModeChange,
                new Success() {

                    @Override
                    public void run(String resultXML) {
                        NetworkGet.netword(RtspPlayerActivity.this,
                                Const.queryCurrent, new Success() {
                                    @Override
                                    public void run(String resultXML) {
                                        if (!DeviceSingleton.getSingleton().isRecording) {
                                            NetworkGet.begainRecording(new Success() {
                                                @Override
                                                public void run(String resultXML) {
                                                    captureResume();
                                                    mProgressDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            captureResume();
                                            mProgressDialog.dismiss();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Walks the capture reply with a pull parser. Each NAME element creates a Photo stamped with
     * the current local time and adds it to pictureNamesList at once. Each FPATH element sets the
     * path on the most recent Photo and is ignored before any NAME. Status text is skipped. A
     * parse exception is printed, and photos added before it stay in the list.
     */
    private void parseCaptureResult(String resultXML) {
        if (TextUtils.isEmpty(resultXML))
            return;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(
                resultXML.getBytes());
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            Photo image = null;
            int evenType = parser.getEventType();
            while (evenType != XmlPullParser.END_DOCUMENT) {
                switch (evenType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if ("Status".equals(nodeName)) {
                            parser.nextText();
                        } else if ("NAME".equals(nodeName)) {
                            image = new Photo();

                            // The date part is taken from this same string by paserTimeToYM, so
                            // time and date always agree.
                            String timeString = (String) DateFormat.format("yyyy/MM/dd HH:mm:ss", new Date());
                            image.setTime(timeString);
                            image.setDate(paserTimeToYM(timeString));
                            image.setName(parser.nextText());
                            DeviceSingleton.getSingleton().pictureNamesList.add(image);
                        } else if ("FPATH".equals(nodeName)) {
                            String fpath = parser.nextText();
                            if (image != null) {
                                image.setFpath(fpath);
                            }
                        }
                        break;
                }
                evenType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resuming after a capture or mode switch means building the player again rather than calling
     * resume on the view.
     */
    private void captureResume() {
        initIjkPlayer();
    }

    /**
     * Cuts year, month and day from fixed positions of a "yyyy/MM/dd ..." string: characters 0–3,
     * 5–6 and 8–9. It then joins them with the localized year, month and day suffixes, so month
     * and day keep any leading zero.
     */
    private String paserTimeToYM(String timeString) {
        String year = "1970";
        String month = "1";
        String day = "1";
        if (!TextUtils.isEmpty(timeString)) {
            try {
                String parsedYear = timeString.substring(0, 4);
                String parsedMonth = timeString.substring(5, 7);
                // day is the last cut to be able to throw, and year and month are assigned only
                // after it. A string that is too short therefore falls back to all three defaults,
                // never a mix.
                day = timeString.substring(8, 10);
                year = parsedYear;
                month = parsedMonth;
            } catch (Exception e) {
                // 解析失败时使用默认日期
            }
        }
        return year + getResources().getString(R.string.year) + month + getResources().getString(R.string.month) + day
                + getResources().getString(R.string.day);
    }

    /**********************************************************Video Control****************************************************/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            if (msg.what == FADE_OUT) {
                hideOverlay(false);
            }
        }

    };

    /**
     * Created on the main thread, so runnables posted from the background thread run play() on the
     * main thread.
     */
    public Handler playHandler = new Handler();

    /**
     * Ticks every second while resumed. The camera icon blinks while recording with storage status
     * 0 and stays solid otherwise, and the status text is refreshed on every tick.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceSingleton.getSingleton().isRecording && DeviceSingleton.getSingleton().storgeStatus == 0) {
                tvIconView.setVisibility(tvIconView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            } else {
                tvIconView.setVisibility(View.VISIBLE);
            }
            updateRecordState();

            mHandler.postDelayed(runnable, 1000);
        }
    };

    private Object begainPlayingLock = new Object();

    private boolean begainPlaying = false;

    /**
     * Fallback start: if playback has not been posted yet, it plays a fixed RTSP path on port 554
     * of Const.host and marks playback as begun.
     */
    private Runnable openTimeoutRunable = new Runnable() {

        @Override
        public void run() {
            synchronized (begainPlayingLock) {
                if (!begainPlaying) {
                    mVideoPath = "rtsp://" + Const.host + ":554/xxxx.mov";
                    playHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            play();
                        }
                    });
                    begainPlaying = true;
                }
            }
        }
    };

    /**
     * Tracks one finger from ACTION_DOWN. Vertical moves that start in the left half of the screen
     * become brightness changes, and a tap in landscape with no gesture toggles the control bar.
     * Returns true only once a brightness gesture has taken over the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // This offset is measured from the previous event's point (ACTION_DOWN or the last move).
        float y_changed = event.getRawY() - mTouchY;
        event.getRawX();

        // The swipe range is set on the first touch to the shorter screen side; for example, 1080
        // on a 1080x1920 screen.
        if (mSurfaceYDisplayRange == 0) mSurfaceYDisplayRange = Math.min(metrics.widthPixels, metrics.heightPixels);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchAction = TOUCH_NONE;
                mTouchX = event.getRawX();
                mTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 左半屏上下滑动调节亮度
                if (mTouchX < metrics.widthPixels / 2) {
                    doBrightnessTouch(y_changed);
                }
                // Storing the current Y after each move makes the next y_changed a per-move step
                // rather than the distance from the start.
                mTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchAction == TOUCH_NONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!mShowing) {
                        showOverlay(RtspPlayerActivity.OVERLAY_TIMEOUT);
                    } else {
                        hideOverlay(true);
                    }
                }
                break;
        }
        return mTouchAction != TOUCH_NONE;
    }



    /**
     * Ignores the call if another gesture type owns the touch. The first brightness gesture in
     * this activity seeds the window brightness from the system setting.
     */
    private void doBrightnessTouch(float y_changed) {
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_BRIGHTNESS) return;
        if (mIsFirstBrightnessGesture) initBrightnessTouch();
        mTouchAction = TOUCH_BRIGHTNESS;

        // 亮度变化量与滑动距离成比例
        float delta = -y_changed / mSurfaceYDisplayRange * 0.07f;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
        getWindow().setAttributes(lp);
    }

    private void initBrightnessTouch() {
        float brightnesstemp = 0.01f;
        try {
            // Converts the system setting from 0–255 to a window fraction, so 128 gives about
            // 0.502. If the setting is missing, brightness starts at 0.01.
            brightnesstemp = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightnesstemp;
        getWindow().setAttributes(lp);
        mIsFirstBrightnessGesture = false;
    }

    /***
     * 显示视频控制条，超时后自动隐藏
     *
     * @param timeout
     */
    private void showOverlay(int timeout) {

        showOverlay();

        Message msg = mHandler.obtainMessage(FADE_OUT);

        // A timeout of 0 shows the bar without scheduling a hide. Otherwise any pending FADE_OUT
        // is removed first, so each call restarts the 4000 ms countdown.
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * 显示视频控制条
     */
    private void showOverlay() {
        mShowing = true;

        bottomLayoutView.setVisibility(View.VISIBLE);
    }


    /**
     * 隐藏视频控制条
     *
     * @param instant
     */
    private void hideOverlay(boolean instant) {
        // Hides only a bar that is showing. Animated hides come from the FADE_OUT timer, and
        // instant hides come from a tap.
        if (mShowing) {
            if (!instant) {
                Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                bottomLayoutView.startAnimation(animation);
            }
            bottomLayoutView.setVisibility(View.INVISIBLE);
            mShowing = false;
        }
    }

    private boolean mIsFirstBrightnessGesture = true;
    private RelativeLayout bottomLayoutView;
    private FrameLayout bottomVideoView;

    private ProgressBar videoLoadingBar;

    private ImageView buttonEnlarge;
    private ImageView buttonStretch;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Holds TOUCH_NONE or TOUCH_BRIGHTNESS; it is reset on every ACTION_DOWN.
     */
    private int mTouchAction;
    private float mTouchX, mTouchY;
    private Thread mThread;
    private String mVideoPath;
    private IjkVideoView mVideoView;

    private int mSurfaceYDisplayRange;
    private final static int TOUCH_NONE = 0;
    private final static int TOUCH_BRIGHTNESS = 2;
    private ProgressDialog mProgressDialog;
    private boolean mBackPressed;
    private CustomerDialog mDialog;
    private final static int FADE_OUT = 1;
    private final static int OVERLAY_TIMEOUT = 4000;
    private boolean mShowing;
    private BroadcastReceiver recordStateReceiver;

    /**
     * Width-to-height ratio used for portrait sizing. It starts at 1.75 and is overwritten in
     * onPrepared from the stream's real size, then pinned back to 1.75 above the threshold.
     */
    private double aspectRatio = 1.75;

    /**
     * Request code that ties the VPN consent result in onActivityResult to startVpn.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Orientation is read from the current resources, and the fullscreen window flags follow
        // it.
        isFullScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        fullScreenChange(isFullScreen);

        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // 视频底部视频播放等的布局参数
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) bottomVideoView.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayoutView.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        RelativeLayout.LayoutParams splashParams = (RelativeLayout.LayoutParams) splashView.getLayoutParams();

        if (isFullScreen) {
            parentParams.topMargin = 0;

            // In landscape the video and its container take the decor view's height as width and
            // its width as height; the bar is pinned to the bottom and auto-hides after
            // OVERLAY_TIMEOUT.
            params.width = h;
            parentParams.width = h;

            params.height = w;
            parentParams.height = w;

            bottomParams.bottomMargin = 0;
            buttonStretch.setVisibility(View.VISIBLE);
            splashParams.removeRule(RelativeLayout.BELOW);

            showOverlay(RtspPlayerActivity.OVERLAY_TIMEOUT);
        } else {

            // 竖屏
            parentParams.topMargin = (int) getResources().getDimension(R.dimen.video_margin_top);

            // In portrait the width again comes from the decor height, and the splash area is
            // placed below the video. The pending fade is cancelled so the bar stays visible.
            params.width = h;
            parentParams.width = h;

            // Portrait height follows the stored aspect ratio, 1.75 until the stream has prepared.
            // For example, a width of 1080 with aspectRatio 1.75 gives a height of 617.
            params.height = (int)((double) h / aspectRatio);
            parentParams.height = params.height;

            bottomParams.bottomMargin = (int)getResources().getDimension(R.dimen.bj_80dp);
            buttonStretch.setVisibility(View.GONE);
            splashParams.addRule(RelativeLayout.BELOW, R.id.video_view_layout);
            mHandler.removeMessages(FADE_OUT);
            showOverlay();
            Log.i(TAG, " screen width " + w + " height : " + h + " videoWidth " + mVideoWidth + " videoHeight " + mVideoHeight);
        }

        // All four layout parameter objects are written back only after both branches have filled
        // them.
        mVideoView.setLayoutParams(params);
        bottomVideoView.setLayoutParams(parentParams);
        bottomLayoutView.setLayoutParams(bottomParams);
        splashView.setLayoutParams(splashParams);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean canShowDisconnectDialog() {
        super.canShowDisconnectDialog();
        return false;
    }

    private void fullScreenChange(boolean fullscreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        System.out.println("fullScreen的值:" + fullscreen);
        // Entering fullscreen sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, and leaving it
        // clears both, so the window state always matches the orientation.
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Sizes the video and its container to the full decor width with height width / aspectRatio;
     * for example, 720 / 1.75 ≈ 411.4, which is truncated to 411. It is called from onPrepared
     * when the ratio has been pinned to 1.75.
     */
    private void setDefaultVideoLayout()  {

        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // 视频底部视频播放等的布局参数
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) bottomVideoView.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();


        parentParams.topMargin = (int) getResources().getDimension(R.dimen.video_margin_top);

        params.width = w;
        parentParams.width = w;
        params.height = (int) ((double) w / aspectRatio);
        parentParams.height = params.height;

        mVideoView.setLayoutParams(params);
        bottomVideoView.setLayoutParams(parentParams);

    }
}
