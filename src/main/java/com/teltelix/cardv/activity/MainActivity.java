/*
 * Runs the launch screen: it shows a logo, asks for agreement to the service terms on first
 * install, then picks a path to FeatureSelectActivity or SplashActivity. After init, a heartbeat
 * request decides whether to try a full-screen ad (through the ad-switch request or the
 * cellular-network check) or to fall back to a timed launch. Every path ends in doJump or in
 * showAdv's delayed runnable, and each checks isFinishing so that only the first one to fire
 * leaves the screen. The static mHandler carries the delayed tasks, and setting it to null after
 * launch stops later posts. canJump, set in onResume and cleared in onPause, holds back a jump
 * requested while the screen is not in front.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.DefaultRetryPolicy;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.jalrovia.sportdv.R;
import com.mocyx.tcpproxy.LocalVPNService;
import com.umeng.analytics.MobclickAgent;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.AutoUpdateManager;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.FullScreenVideoAdLoad;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.PersonModel;
import com.teltelix.cardv.utils.PostNetWork;
import com.teltelix.cardv.utils.TTAdManagerHolder;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.view.CustomerDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends AppCompatActivity implements AMapLocationListener{

	private static final String TAG = "MainActivity";
	/**
	 * Request code passed to startActivityForResult for the VPN consent screen and checked again
	 * in onActivityResult.
	 */
	private static final int VPN_REQUEST_CODE = 15;
	private boolean mForceGoMain;
	private LocationManagerProxy mLocationManagerProxy;
	public static boolean IsDebug = false;
	/**
	 * Set to the most recently created instance in onCreate, so the static perpareJobSuccess
	 * callback can reach an activity to open the live view.
	 */
	private static MainActivity mainActivity;

	private ImageView logo_imgView;

	private TextView versionTextView;
	/**
	 * Message codes handled by mHandler: they show the update dialog, launch after the long delay
	 * when the update check fails, or launch at once with a toast when the APK download fails.
	 */
	private static final int UPDATA_CLIENT = 1;
	private static final int GET_UNDATAINFO_ERROR = 2;
	private static final int DOWN_ERROR = 3;

	/**
	 * Static and recreated on every onCreate; showAdv sets it to null after launching, and callers
	 * check for null so no further delayed task is queued.
	 */
	private static Handler mHandler;
	/**
	 * Time of the last back press on a machine build; it starts at 0, so the first press is always
	 * more than 2000 ms after it.
	 */
	private long firstime=0;
	private String apkUrl;
	/**
	 * Set by installApk so that returning from the package installer moves on through
	 * showAdv(false) in onResume.
	 */
	private boolean replaceLanuch;
	/**
	 * Only a value of 0 lets doJump start FeatureSelectActivity; doJump always finishes this
	 * screen.
	 */
	private int requestCode;


	private FullScreenVideoAdLoad fullScreenVideoAdView;
	/**
	 * Shared by the ad flow and showAdv: once it is true, both the 3-second ad fallback and
	 * showAdv's delayed launch return without acting.
	 */
	private boolean adLoadSuccess = false;
	/**
	 * Set by onAdShow; the check posted after onFullScreenVideoCached jumps on only if the cached
	 * ad has not been shown within AD_TIME_OUT.
	 */
	private boolean adIsShow = false;

	private TTAdNative mTTAdNative;
	private TTSplashAd mSplashAd;
	private RelativeLayout mSplashContainer;

	/**
	 * Posted with AD_TIME_OUT by heartBeatRequest and checkUpdateInfo; if nothing removes it
	 * within 3 seconds, showAdv(false) launches after 10 ms.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			showAdv(false);
		}
	};

	/**
	 * The layout root is kept as mSplashContainer because the splash ad replaces its children with
	 * the ad view.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		mSplashContainer =(RelativeLayout) inflater.inflate(R.layout.activity_main,null);
		setContentView(mSplashContainer);
		logo_imgView = (ImageView) findViewById(R.id.logo_img);
		// Stays 0 on a machine build, so no logo drawable is shown there.
		int resourceId = 0;
		if (!CarDvApplication.instance.isMachine) {
			resourceId = R.drawable.homepage;
			if (VersionInfo.isLenovo()) {
				resourceId = R.drawable.splash;
			}
		}
		logo_imgView.setImageResource(resourceId);
		mainActivity = this;
		// Handles messages from handleResult and from the download thread; messages sent from the
		// background thread are handled here on the main looper this Handler is bound to.
		mHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case UPDATA_CLIENT:
						//对话框通知用户升级程序
						showUpdataDialog();
						break;
					case GET_UNDATAINFO_ERROR:
						//服务器超时
						showAdv(true);
						break;
					case DOWN_ERROR:
						//下载apk失败
						showAdv(false);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_apk_failed), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		// The first install waits for the user to agree in the terms dialog, which then calls
		// init; later starts call initParam and init at once.
		if (CarDvApplication.instance.isFirstInstall()) {
			showProtocol();
		} else {
			CarDvApplication.instance.initParam();
			init();
		}
	}

	/**
	 * 加载全屏视频广告
	 */
	private void loadFullScreenVideoAd() {
		//三秒后广告仍未加载则直接跳转
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The 3-second fallback: if no load, error or show callback has set adLoadSuccess
				// by then, the screen moves on without an ad.
				if (adLoadSuccess) {
					return;
				}
				doJump();
			}
		}, AD_TIME_OUT);

		this.showToast("开始请求广告");
		MobclickAgent.onEvent(this, "adv_request");

		// Requests an express full-screen ad 300 by 450 in size, using the key stored by the
		// ad-switch response or held by CarDvApplication.
		fullScreenVideoAdView.loadExpressAd(CarDvApplication.getFullScreenVideoKey(), 300, 450);

		fullScreenVideoAdView.setmInterface(new FullScreenVideoAdLoad.FullScreenVideoAdInterface() {
			@Override
			public void onError(int code, String message) {
				// Setting the flag stops the pending 3-second fallback from calling doJump a
				// second time after this error jump.
				adLoadSuccess = true;
				doJump();
			}

			@Override
			public void onFullScreenVideoAdLoad() {
				adLoadSuccess = true;
			}

			@Override
			public void onFullScreenVideoCached() {
				// Caching starts a second 3-second window; adIsShow is reset so this window
				// measures only whether this cached ad gets displayed.
				adIsShow = false;
				//三秒后广告仍未展示则直接跳转
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (adIsShow) {
							return;
						}
						doJump();
					}
				}, AD_TIME_OUT);
			}

			@Override
			public void onVideoComplete() {

			}

			@Override
			public void onAdShow() {
				adLoadSuccess = true;
				adIsShow = true;
			}

			@Override
			public void onAdVideoBarClick() {

			}

			@Override
			public void onAdClose() {
				// Closing the ad is the normal way out once it has been shown, because onAdShow
				// disabled both timeout checks.
				doJump();
			}

			@Override
			public void onSkippedVideo() {

			}
		});
	}

	/**
	 * 开屏广告加载
	 */
	private void loadSplashAd() {
		//step5:创建开屏广告请求参数AdSlot,具体参数含义参考文档
		this.showToast("开始请求广告");
		// Sends the request event to analytics before the splash request; the failure callbacks
		// below send adv_failed with the reason.
		MobclickAgent.onEvent(this, "adv_request");
		// Asks for a splash image sized 1080 by 1920; the load call below passes AD_TIME_OUT as
		// its timeout.
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(CarDvApplication.getSplashKey())
				.setImageAcceptedSize(1080, 1920)
				.build();

		//step6:调用loadSplashAd请求开屏广告
		mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
			@Override
			public void onError(int code, String message) {
				Log.d("MainActivity", String.valueOf(message));
				MobclickAgent.onEvent(MainActivity.this, "adv_failed", message);
				showToast(message);
				doJump();
			}

			@Override
			public void onTimeout() {
				showToast("开屏广告加载超时");
				MobclickAgent.onEvent(MainActivity.this, "adv_failed", "开屏广告加载超时");
				doJump();
			}

			@Override
			public void onSplashAdLoad(TTSplashAd ad) {
				Log.d("MainActivity", "开屏广告请求成功");
				// A null ad returns without jumping, so the screen then moves on only through
				// another pending path.
				if (ad == null) {
					return;
				}
				MobclickAgent.onEvent(MainActivity.this, "adv_start");
				//获取SplashView
				mSplashAd = ad;
				View view = ad.getSplashView();
				// The ad view is attached only while the activity is still alive; otherwise the
				// user goes straight on instead of being left on a screen that is closing.
				if (view != null && mSplashContainer != null && !MainActivity.this.isFinishing()) {
					mSplashContainer.setVisibility(View.VISIBLE);
					mSplashContainer.removeAllViews();
					//将开屏加载广告的视图添加到容器上
					mSplashContainer.addView(view);
				} else {
					doJump();
				}
				//设置SplashView的交互监听器
				ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
					@Override
					public void onAdClicked(View view, int type) {
						Log.d("MainActivity", "onAdClicked");
						showToast("开屏广告点击");
					}

					@Override
					public void onAdShow(View view, int type) {
						Log.d("MainActivity", "onAdShow");
						showToast("开屏广告展示");
					}

					@Override
					public void onAdSkip() {
						Log.d("MainActivity", "onAdSkip");
						showToast("开屏广告跳过");
						doJump();
					}

					@Override
					public void onAdTimeOver() {
						Log.d("MainActivity", "onAdTimeOver");
						showToast("开屏广告倒计时结束");
						doJump();
					}
				});
				// Download progress listeners are attached only for ads whose click starts an app
				// download.
				if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
					ad.setDownloadListener(new TTAppDownloadListener() {
						boolean hasShow = false;
						@Override
						public void onIdle() {

						}

						@Override
						public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
							// hasShow limits the "downloading" toast to the first progress
							// callback, since onDownloadActive fires repeatedly.
							if (!hasShow) {
								showToast("下载中...");
								hasShow = true;
							}
						}

						@Override
						public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
							showToast("下载暂停...");
						}

						@Override
						public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
							showToast("下载失败...");
						}

						@Override
						public void onDownloadFinished(long totalBytes, String fileName, String appName) {
							showToast("下载完成...");
						}

						@Override
						public void onInstalled(String fileName, String appName) {
							showToast("安装完成...");
						}
					});
				}
			}
		}, AD_TIME_OUT);
	}

	/**
	 * 跳转到主页面
	 */
	private void doJump() {
		// Another path (the delayed launch, the ad or the ad switch) has already left this screen.
		if (isFinishing()) {
			return;
		}
		// Forwards the notification_data bundle so FeatureSelectActivity can act on the
		// notification that opened the app.
		if (requestCode == 0) {
			//直接跳转到主界面
			Intent intent = new Intent(MainActivity.this, FeatureSelectActivity.class);
			if (getIntent().getBundleExtra("notification_data") != null) {
				intent.putExtra("notification_data", getIntent().getBundleExtra("notification_data"));
			}
			startActivity(intent);
		}
		this.finish();
	}

	private void startVpn() {
		// VpnService.prepare returns an Intent when the user has not yet granted VPN consent; a
		// null result means consent is already held, so the result handler is called directly with
		// RESULT_OK.
		Intent vpnIntent = VpnService.prepare(this);
		if (vpnIntent != null)
			startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
		else
			onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
	}

	private void heartBeatRequest() {
		NetworkGet.netword(this, Const.heartBeat, new Success() {
			@Override
			public void run(String response) {
				// A non-empty heartbeat reply leads to the cellular check and arms the 3-second
				// fallback; an empty reply turns to the ad-switch request instead.
				if (response.length()>0) {
					cellularNetworkAvailable();
					if (mHandler != null) {
						mHandler.postDelayed(timeoutRunnable, AD_TIME_OUT);
					}
				} else {
					requestAdSwitch();
				}
			}
		});
	}

	private void requestAdSwitch() {
		Map<String, String> params = new HashMap<>();
		// The sign is computed from the map before app_sign is added, so it covers only the four
		// fields above; any new field must be added before this line to be signed.
		params.put("app_action", Connect.Request_NewAd_Switch);
		params.put("app_version", Connect.getNewAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("channel", ""+CarDvApplication.CHANNEL_TYPE);
		params.put("app_sign", Tools.makeApiSign(Connect.newKey, params, Connect.code));
		PostNetWork.postWhithParamNetwork(this, Const.newUrl, params, new Success() {
			@Override
			public void run(String result) {
				Log.i("MainActivity", "request action: "+Connect.Request_NewAd_Switch+" response : "+result);
				try {
					JSONObject jObject = new JSONObject(result);
					// result_code "1" means the call succeeded and state "1" means ads are on: the
					// ad ids are stored and the video ad is requested. Any other state sets
					// closeAdFlag and leaves without an ad.
					if (jObject.getString("result_code").equals("1")) {
						//接口链接成功
						if (jObject.getString("state").equals("1")) {
							CarDvApplication.cpid = jObject.getString("cpid");
							CarDvApplication.bpid = jObject.getString("bpid");
							CarDvApplication.xxid = jObject.getString("xxid");
							CarDvApplication.spid = jObject.getString("spid");
							loadFullScreenVideoAd();
						} else {
							CarDvApplication.closeAdFlag = true;
							jumpToMain();
						}
					} else {
						jumpToMain();
					}
				} catch (JSONException e) {
					// A malformed reply is treated like a refusal, so startup always continues.
					jumpToMain();
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a granted VPN request starts the service; a cancelled consent screen returns
		// another result code and nothing starts.
		if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
			try {
				startService(new Intent(this, LocalVPNService.class));
			} catch (IllegalStateException ex) {
				// Starting a service while the app is in the background can throw
				// IllegalStateException on newer Android versions; it is logged and the app runs
				// without the VPN.
				Log.i(TAG, "Unable start service background");
			}
		}
	}

	public boolean isMainThread() {
		return Looper.getMainLooper() == Looper.myLooper();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Machine builds exit on a second back press within 2000 ms; for example, presses 1500 ms
		// apart exit, while presses 2500 ms apart only show the toast again.
		if (CarDvApplication.instance.isMachine) {
			if((keyCode == KeyEvent.KEYCODE_BACK)){
				if(System.currentTimeMillis()-firstime>2000){
					Toast.makeText(this, R.string.exit_application ,Toast.LENGTH_SHORT).show();
					firstime=System.currentTimeMillis();
				} else {
					// Closes the application state and marks it for fresh preparation before super
					// handles the key.
					CarDvApplication.instance.close(true);
					CarDvApplication.instance.firstNeedPerpare = true;
					return super.onKeyDown(keyCode, event);
				}
				return true;
			}
		} else {
			// On other builds back is swallowed so the launch screen cannot be left halfway
			// through startup.
			if((keyCode == KeyEvent.KEYCODE_BACK)){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reached when the user comes back from the package installer started by installApk.
		if (replaceLanuch) {
			showAdv(false);
		}
		// A jump requested while paused set canJump, so it runs now that the screen is in front
		// again; canJump is then set because the screen is visible.
		if (canJump) {
			doJump();
		}
		canJump = true;
	}

	/**
	 * True only while the activity is resumed or after jumpToMain asked for a jump while it was
	 * not; onPause clears it.
	 */
	private boolean canJump = false;

	private void jumpToMain() {
		// Jumps at once if the screen is in front; otherwise it sets the flag so the next onResume
		// does the jump.
		if (canJump) {
			doJump();
		} else {
			canJump = true;
		}
	}


	private void cellularNetworkAvailable(){
		Utils.cellularNetworkAvailable(this, new Runnable() {
			@Override
			public void run() {
				// Cancels the timeout fallback, then requests the ad after 500 ms unless the ad
				// switch turned ads off; the VPN is started whether or not a handler remains.
				if(mHandler != null){
					mHandler.removeCallbacks(timeoutRunnable);
					if (mTTAdNative != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!CarDvApplication.closeAdFlag) {
									loadFullScreenVideoAd();
								}
							}
						}, 500);
					}
				}
				startVpn();
			}
		});
	}

	public boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null){
			return false;
		}else{
			// Returns true only when a network of the mobile type is connected; a connected Wi-Fi
			// alone gives false.
			NetworkInfo info[] = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					System.out.println(i + "===状态===" + info[i].getState());
					System.out.println(i + "===类型===" + info[i].getTypeName());
					if(info[i].getState() == NetworkInfo.State.CONNECTED && info[i].getType() == ConnectivityManager.TYPE_MOBILE){
						return true;
					}
				}
			}
		}
		return false;
	}

	private void jump() {
		Intent intent = new Intent(this, FeatureSelectActivity.class);
		startActivity(intent);
		finish();
	}

    @Override
	protected void onPause() {
		super.onPause();
		canJump = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// 获取版本号
	public int getVersionCode() {
		int versionCode = 0;
		try {
			// Returns 0 if the package info cannot be read.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void init() {
		CarDvApplication.instance.setDefaultLanguage();
		versionTextView = (TextView)findViewById(R.id.version_textview);
		String versionTitle = getString(R.string.version_name);
		versionTitle += getVersion();
		versionTextView.setText(versionTitle);
		// The debug path asks for an IP address and returns early, so the heartbeat, the
		// first-install cleanup and the ad objects are not set up in that mode.
		if (IsDebug) {
			setDebugIPAddress();
			return;
		} else {
			if(CarDvApplication.instance.isMachine){
				// Machine builds reset the once-only live-view guard and schedule the launch after
				// the 5-second delay.
				onlyOnce = false;
				showAdv(true);
			} else {
				VersionInfo.singleVersion().getCurrentVersion();
			}
		}
		deleteFileWhenInstall();
		heartBeatRequest();
		// The ad objects are created after heartBeatRequest is sent; its reply comes back through
		// a callback, so they exist before the ad flow needs them.
		fullScreenVideoAdView = new FullScreenVideoAdLoad(this);
		mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
	}


	private void showProtocol() {
		final CustomerDialog dialog = new CustomerDialog(this);
		dialog.builder();
		String text_1 = "亲爱的用户，欢迎使用小享运动DV APP！为了保护您的隐私和个人信息，在您使用本软件前请认识阅读";
		String text_2 = "《服务协议》";
		String text_3 = "和";
		String txtTmp = text_1 + text_2 + text_3;
		String text_4 = "《隐私政策》";
		String text_5 = "，在您同意并接受这些条款后方可使用本软件，谢谢！" + "\n" +
				"特向您说明如下："
				+ "1、基于您的明示授权，我们可能会获取您的位置(为您提供记录仪定位服务)、可访问照片和媒体(存储记录仪照片和视频)、设备号信息(您可连接上后对记录仪进行操作设置)。我们将在首次调用时询问您是否允许使用该权限，您有权拒绝或取消授权。"
				+ "2、为向您提供交易相关的基本功能，我们会收集，使用必要的信息。"
				+ "3、我们采取业界先进的安全措施保护您的信息安全。"
				+ "4、您可以查询、更正、删除您的个人信息，我们也提供账户注销和渠道。"
				+ "5、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。";

		// text_1 is 48 characters long, so 48 to 54 covers the six characters of text_2, the
		// service agreement; the privacy span starts at txtTmp.length(), which is 55. Both offsets
		// must follow any change to the wording.
		SpannableString contentStr = new SpannableString(txtTmp + text_4 + text_5);
		contentStr.setSpan(new MyClickableSpan("点击了", false), 48, 54, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		contentStr.setSpan(new MyClickableSpan("", true), txtTmp.length(), txtTmp.length() + text_4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		//设置点击事件
		dialog.setTitle("服务协议和隐私政策")
				.setMsg(contentStr)  //标识拼接的字符串
				.setCheckText("我已阅读并同意上述条款")
				.setCancelable(false)
				.setPositiveButton("同意", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						/**
						 * 记录第一次进入程序，第二次进入不再提示协议弹窗
						 */
						File file = new File(Utils.readObjFilePath());
						// Deletes the saved object file and marks the user logged out before
						// recording agreement, so later starts skip this dialog and begin without
						// a saved login.
						if (file.exists()) {
							file.delete();
						}
						PersonModel.getSingleton().setLogin(false);
						CarDvApplication.getInstance().agreeProtocol();
						init();
					}
				})
				.setNegativeButton("退出", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitApp();
					}
				})
				.show();
		TextView tv_msg = dialog.txt_msg;
		tv_msg.setTextSize(14);
		tv_msg.setGravity(Gravity.LEFT);
		// LinkMovementMethod is needed for the ClickableSpans to receive taps; the text is set
		// again after styling so the spans show in this TextView.
		tv_msg.setMovementMethod(LinkMovementMethod.getInstance());	//设置Textview可点击
		tv_msg.setHighlightColor(Color.parseColor("#36969696"));  	//设置点击后的高亮颜色
		tv_msg.setText(contentStr);
	}

	private void exitApp() {
		CarDvApplication.instance.close(true);
		CarDvApplication.instance.firstNeedPerpare = true;
		finish();
	}

	private void setDebugIPAddress() {
		CustomerDialog customerDialog = new CustomerDialog(this, new CustomerDialog.CustomDialogListener() {
			@Override
			public void onConform(String text) {
				// A null result is ignored and the dialog leaves startup waiting; a given address
				// is stored and the 5-second launch is scheduled.
				if (text != null) {
					CarDvApplication.instance.debugIPAddress = text;
					showAdv(true);
				}
			}
		});
		customerDialog.builder().
				setTitle(getResources().getString(R.string.set_ip_address))
				.setEditMode(true).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.conform), null)
				.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		mLocationManagerProxy.destroy();
	}

	public void showLivingView() {
		RtspPlayerActivity.openRtspActivity(this, null);
	}
	
	private static final Success perpareJobSuccess = new Success() {

		// Static, so it outlives any single activity; it starts recording after preparation and,
		// on a non-empty reply, opens the live view through the latest mainActivity.
		@Override
		public void run(String msg) {
			NetworkGet.begainRecording(new Success() {
				
				@Override
				public void run(String msg) {
					if (!TextUtils.isEmpty(msg)) {
						// onlyOnce is static, so the live view opens once per process until init
						// resets it on a machine build.
						if (!onlyOnce) {
							onlyOnce = true;
							mainActivity.showLivingView();
						}
					}
				}
			});
		}
	};

	/**
	 * Sends two heartbeat requests: one sets Utils.isSupport8036 when its reply has status "0";
	 * the main one decides between preparing the recording and offering the choice between Wi-Fi
	 * and local files.
	 */
	private static boolean onlyOnce = false;
	public void queryConnectStatus() {
		NetworkGet.netword(CarDvApplication.instance, Const.heartBeat8036, new Success() {
			@Override
			public void run(String response) {
				if (!TextUtils.isEmpty(response)) {
					XmlParserModel model = new XmlParserModel(response);
					if (model.getStatus().equals("0")) {
						Utils.isSupport8036 = true;
					}
				}
			}
		});
		NetworkGet.netword(this, Const.heartBeat, new Success() {
			@Override
			public void run(String response) {
				if (!TextUtils.isEmpty(response)) {
					// The socket is connected on any non-empty reply, before the status is read;
					// the recording preparation needs a status of "0".
					CarDvApplication.getInstance().connectSocket();
				InputStream text = new ByteArrayInputStream(response.getBytes());
				XmlPullParser parser = Xml.newPullParser();
				String status = "";
				try {
					parser.setInput(text, "UTF-8");
					int eventType = parser.getEventType();
					// Walks the whole XML reply; if there are several Status tags the last one
					// wins, and a parse error leaves status empty so preparation is skipped.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							String tagName = parser.getName();
							if ("Status".equals(tagName)) {
								status = parser.nextText();
							}
						}
						eventType = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if ("0".equals(status)) {
					Utils.perpareJobAfterConnect(perpareJobSuccess);
				}
				} else {
					// An empty reply is taken to mean no camera is reachable: the user can connect
					// to Wi-Fi (in the app if canConnectWifiByApk allows, otherwise in system
					// settings) or browse local files offline.
					CustomerDialog customerDialog = new CustomerDialog(MainActivity.this);
					customerDialog.builder().setTitle(getResources().getString(R.string.title_tip)).
							setMsg(getResources().getString(R.string.select_connect_content)).
							setCancelable(true).
							setPositiveButton(getResources().getString(R.string.select_connect), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (CarDvApplication.instance.canConnectWifiByApk()) {
										startActivity(new Intent(MainActivity.this, WifiSelectActivity.class));
									} else {
										MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
									}
								}
							})
							.setNegativeButton(getResources().getString(R.string.select_local_files), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									CarDvApplication.instance.isOffline = true;
									startActivity(new Intent(MainActivity.this, LocalResourceSelectActivity.class));
								}
							})
							.show();
				}
			}
		});
	}

	/**
	 * 获取当前版本名称
	 */
	public String getVersion() {
		// Returns an empty string if the package info cannot be read, so the version label shows
		// the title alone.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;	
	}

	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	/**
	 * 如果是最新安装包，就删除原来的视频文件
	 */
	private void deleteFileWhenInstall() {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		boolean isFirstInstall = preferences.getBoolean("sportdv_install", true);
		// The flag is committed before deleting, so a failure partway through the deletion does
		// not repeat it on the next start; a first run leaves STORE_DIRECTORY absent, and later
		// runs recreate it.
		if (isFirstInstall) {
			//第一次安装进来
			SharedPreferences.Editor editor = preferences.edit();
			//存入数据
			editor.putBoolean("sportdv_install", false);
			editor.commit();
			File storeFile = new File(Const.STORE_DIRECTORY);
			if (storeFile.exists()) {
				deleteFile(storeFile);
			}
		} else {
			//第二次或以上进来
			File storeFile = new File(Const.STORE_DIRECTORY);
			if (!storeFile.exists()) {
				storeFile.mkdirs();
			}
		}
	}

	/**
	 * 删除文件
	 * @param file 文件或者文件夹
	 */
	private void deleteFile(File file) {
		try {
			// Deletes depth-first, because File.delete fails on a directory that still has
			// entries; listFiles can return null, which skips the children.
			if(file.exists()) {
				if(file.isFile()) {
					file.delete();
				} else if(file.isDirectory()) {
					File files[] = file.listFiles();
					if(files != null && files.length > 0) for(int i=0; i < files.length; i++) {
						deleteFile(files[i]);
					}
					file.delete();
				}
			} else {
				System.out.println("所删除的文件不存在");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The 5000 ms delay that showAdv(true) waits before launching; showAdv(false) waits 10 ms.
	 */
	private static final long ANIMATION_DUATION = 5000;

	private String platformString() {
		String platform;
		// Gives "lenovo_apk" or "pub_apk", added to the version-check URL.
		if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.LenovoVerion) {
			platform = "lenovo";
		} else {
			platform = "pub";
		}
		platform += "_apk";
		return platform;
	}

	/**
	 * 3000 ms, used for the ad fallbacks, the splash timeout and timeoutRunnable.
	 */
	private static final int AD_TIME_OUT = 3000;
	private void checkUpdateInfo() {
		// If the version check does not answer in 3 seconds, timeoutRunnable launches; Volley's
		// policy allows a 1000 ms timeout with one retry and a backoff multiplier of 1.0.
		mHandler.postDelayed(timeoutRunnable, AD_TIME_OUT);
		PostNetWork.getNetWork(this, Const.checkVersionInfo+platformString(), new Success() {
			@Override
			public void run(String msg) {
				handleResult(msg);
			}
		}).setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1.0f));
	}

	private void handleResult(String msg) {
		if (mHandler != null) {
			// Any answer cancels the timeout first, so the fallback cannot race the update dialog.
			mHandler.removeCallbacks(timeoutRunnable);
		}
		if (!TextUtils.isEmpty(msg)) {
			try {
				//升级判断
				JSONObject jsonObject = new JSONObject(msg);
				String serverVersion = jsonObject.getString("versionCode");
				int currentVersion = getVersionCode();
				// The server value is parsed as a float and compared with the integer version
				// code; for example "12" against 11 shows the update dialog, while "11" goes on
				// with the 5-second launch.
				if(Float.parseFloat(serverVersion) > currentVersion){
					apkUrl = jsonObject.getString("url");
					showUpdataDialog();
				} else {
					showAdv(true);
				}
			} catch (Exception e) {
				if (mHandler != null) {
					// A parse failure or missing field is reported through the handler as
					// GET_UNDATAINFO_ERROR, which launches after the long delay just as an empty
					// reply does.
					android.os.Message msgError = new android.os.Message();
					msgError.what = GET_UNDATAINFO_ERROR;
					mHandler.sendMessage(msgError);
				}
			}
		} else {
			if (mHandler != null) {
				android.os.Message msgError = new android.os.Message();
				msgError.what = GET_UNDATAINFO_ERROR;
				mHandler.sendMessage(msgError);
			}
		}
	}

	private void showUpdataDialog() {
		CustomerDialog customerDialog = new CustomerDialog(this);
		// Not cancelable, so the user must choose between updating and skipping, and skipping
		// launches at once.
		customerDialog.builder().
				setTitle(getResources().getString(R.string.title_tip)).
				setMsg(getResources().getString(R.string.check_update_info))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.update_conform), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downLoadApk(apkUrl);
					}
				})
				.setNegativeButton(getResources().getString(R.string.skip_version), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAdv(false);
					}
				}).show();
	}

	protected void downLoadApk(final String downLoadUrl) {
		final ProgressDialog pd = new ProgressDialog(MainActivity.this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getResources().getString(R.string.download_new_apk));
		pd.setCancelable(false);
		pd.show();
		// Runs the download off the main thread; the 3-second sleep comes before the installer is
		// opened, and any failure is passed to the handler as DOWN_ERROR.
		new Thread() {
			@Override
			public void run() {
				File file;
				try {
					file = AutoUpdateManager.getFileFromServer(downLoadUrl, pd);
					sleep(3000);
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					pd.dismiss();
					android.os.Message msgError = new android.os.Message();
					msgError.what = DOWN_ERROR;
					mHandler.sendMessage(msgError);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 安装apk
	 * @param file
	 */
	protected void installApk(File file) {
		// Marks that the installer was launched, so onResume can continue startup if the user
		// returns without installing.
		replaceLanuch = true;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}

	private void showAdv(boolean delayAdv) {
		if(mHandler == null){
			return;
		}
		adLoadSuccess = false;
		// For example, showAdv(true) waits 5000 ms, which leaves time for an ad to set
		// adLoadSuccess, while showAdv(false) waits 10 ms.
		long delay = delayAdv?ANIMATION_DUATION:10;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(adLoadSuccess){
					Log.i("lance", "load ad success！！！");
					return;
				}
				// Another path (the ad or the ad switch) has already left this screen.
				if (isFinishing()) {
					return;
				}
				//进入App
				Intent intent = new Intent(MainActivity.this, SplashActivity.class);
				//是否第一次进入
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				String registCode = config.getString("cardv_register", "");
				String hdid = config.getString("hdid", "");
				// An empty hdid preference sends the user to FeatureSelectActivity instead of
				// SplashActivity, and so does a missing homepage bitmap.
				if (hdid.length() == 0) {
					intent = new Intent(MainActivity.this, FeatureSelectActivity.class);
				}
				//是否下载到开机图片
				if(CarDvApplication.getInstance().getHomePageBitmap() == null){
					intent = new Intent(MainActivity.this, FeatureSelectActivity.class);
				}
				if (getIntent().getBundleExtra("notification_data") != null) {
					intent.putExtra("notification_data", getIntent().getBundleExtra("notification_data"));
				}
				startActivity(intent);
				finish();
				//为什么设置null因为防止加入延时任务
				mHandler = null;
			}
		}, delay);
	}

	private void showToast(final String toast) {
	}

	/**
	 * 隐私协议、服务协议弹层点击跳转链接内容处理
	 */
	class MyClickableSpan extends ClickableSpan {

		private String content;
		private boolean isPrivacy;

		public MyClickableSpan(String s, boolean isPrivacy) {
			super();
			this.isPrivacy = isPrivacy;
			content = s;
		}
		//自定义点击事件的处理
		@Override
		public void onClick(View widget) {
			// Opens the chosen agreement in ProtocolActivity with a timestamp query parameter.
			Intent intent = new Intent(MainActivity.this, ProtocolActivity.class);
			Date date = new Date(System.currentTimeMillis());
			// The 12-digit yyyyMMddHHmm stamp changes every minute, so the URL query differs from
			// one minute to the next.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");//格式时间类
			String currentTime = simpleDateFormat.format(date);
			// isPrivacy chooses the privacy policy URL; the service-agreement span is built with
			// false.
			String webUrl = isPrivacy?Const.Privacy_URL:Const.Service_URL;
			intent.putExtra("webUrl", webUrl+"?t="+currentTime);
			startActivity(intent);

		}
		//自定义字体样式的处理
		@Override
		public void updateDrawState(TextPaint ds) {
			//蓝色字体，去掉下划线
			ds.setColor(Color.rgb(0, 0, 255));
			ds.setUnderlineText(false);

		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
