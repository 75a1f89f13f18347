/*
 * Runs the app's home screen, which shows a banner carousel, a camera status tile, menu buttons
 * and several ad placements loaded through the ad SDK. The carousel is built from cached ad images
 * when they exist, and an express banner ad can replace it. On every resume a heartbeat request
 * goes to the camera, and its XML reply sets mConnect, fills DeviceSingleton and recolours the
 * status tile. mConnect is the shared flag: the heartbeat, socketDisconnect, wifiReconnect and the
 * Wi-Fi state receiver write it, and enterToCarDv and the carousel click handler read it to choose
 * live view, a connect dialog or a Wi-Fi switch. Receivers and EventBus registered in onCreate and
 * onResume are released in onDestroy and onPause under the same conditions.
 */
package com.teltelix.cardv.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.jalrovia.sportdv.R;
import com.mocyx.tcpproxy.LocalVPNService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.adapter.ImagePagerAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.entity.ActionImage;
import com.teltelix.cardv.entity.Images;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.CheckUpdateTool;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.FullScreenVideoAdLoad;
import com.teltelix.cardv.utils.NetWorkStatus;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.PersonModel;
import com.teltelix.cardv.utils.PostNetWork;
import com.teltelix.cardv.utils.TTAdManagerHolder;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.view.CircleFlowIndicator;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.view.NativeInteractionAdView;
import com.teltelix.cardv.view.ViewFlow;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Home screen activity; it also receives EasyPermissions results forwarded from
 * onRequestPermissionsResult.
 */
public class FeatureSelectActivity extends BaseAppActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
	LinearLayout bottomMenuView;
	FrameLayout flContainer;
	/**
	 * Set true on every resume and cleared in onStop only when no process of this package is in
	 * the foreground.
	 */
	private boolean isActive;
	private final String TAG = "FeatureSelectActivity";

	Intent intent;
	private LinearLayout mCarDvView;
	private ImageView mCardv_status_icon;
	private TextView mCardv_status;
	private ImageView mCardv_status_right;
	private Button adv_btn1;
	private Button adv_btn2;
	private ProgressDialog mProgressDialog;
	private ViewFlow mViewFlow;
	private CircleFlowIndicator mFlowIndicator;
	private Button locationBtn;
	private Button taskBtn;
	private Button weiZhangBtn;
	private Button personalBtn;
	private JSONArray menusArr;
	public boolean timeFlag = true;

	/**
	 * Request code that onActivityResult checks before starting LocalVPNService.
	 */
	private static final int VPN_REQUEST_CODE = 0x0F;
	int gallerypisition = 0;
	/**
	 * Whether the camera answered the last heartbeat with an accepted status; also changed by
	 * socketDisconnect, wifiReconnect and the Wi-Fi disabled broadcast.
	 */
	private boolean mConnect = false;
	/**
	 * Registration state copied from shared preferences in onResume; enterToCarDv and onPause
	 * compare it with Connect.CARDV_REGISTER_OK.
	 */
	private String mRegister = "";
	public List<String> urls;

	/**
	 * Carousel image sources; index i here pairs with index i of linkUrlArray, so init must fill
	 * both lists in step.
	 */
	private ArrayList<String> imageUrlList = new ArrayList<String>();
	private ArrayList<String> linkUrlArray = new ArrayList<String>();
	private ArrayList<String> titleList = new ArrayList<>();
	private ConnectionChangeReceiver mConnReceiver;
	/**
	 * When true, the next connectivity broadcast with any network up opens the mall page, once.
	 */
	private boolean needOpen = false;
	/**
	 * Time of the last back press; starting at 0 makes the first press always more than 2000 ms
	 * later, so it only shows the exit hint.
	 */
	private long firstime=0;
	private boolean clickFlag=false;

	private static final int REQUEST_CODE_PERMISSION = 0x02;
	/**
	 * Permissions requested as one batch by verifyPermissions, although that method checks only
	 * three of them.
	 */
	private static String[] PERMISSIONS_REQ = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_NETWORK_STATE,
	};
	private FrameLayout flRoot;
	private FullScreenVideoAdLoad fullScreenVideoAdView;

	// Rebuilds the banner when the advertisement data has been updated
	private final BroadcastReceiver updateAdvReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// init clears and refills the two lists first, so initBanner builds its new adapter
			// from the updated ad data.
			init();
			initBanner();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: init fills the image lists, setview looks up mViewFlow and
		// mFlowIndicator, and initBanner needs both.
		setContentView(R.layout.activity_feature_select);
		init();
		setview();
		setTitleBarTitle("小享运动DV");
		initBanner();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltelix.cardv.update.adv");

		// Only created here; registerReceiver() attaches it to connectivity broadcasts, and its
		// own onReceive detaches it.
		this.mConnReceiver = new ConnectionChangeReceiver();
		registerReceiver(updateAdvReceiver, filter);

		CarDvApplication.instance.setCloseAllActivity(false);
		showNotification();
		registUMengEvent();

		// Lets onEventMainThread receive String events; onDestroy unregisters it so the bus keeps
		// no reference to a destroyed activity.
		EventBus.getDefault().register(this);

		CheckUpdateTool.getSingleton().checkUpdate(this);

		mBannerContainer = (FrameLayout) this.findViewById(R.id.banner_container);
		// mTTAdNative must exist before requestExpressAd below, because loadExpressAd calls it
		// directly.
		mTTAdNative = TTAdManagerHolder.get().createAdNative(getApplicationContext());

		interactionAdView = new NativeInteractionAdView(this);

		if(!CarDvApplication.closeAdFlag) {

			//step3:（可选，强烈建议在合适的时机调用）:申请部分权限，如read_phone_state,防止获取不了imei时候，下载类广告没有填充的问题。
			TTAdManagerHolder.get().requestPermissionIfNecessary(this);

			// Waits 2000 ms before the interstitial request; channel types 5, 6 and 7 get a
			// full-screen video plus a reward video, and all other channels get a 300x450 dp
			// interaction ad.
			final Handler timeHandler = new Handler();
			timeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (CarDvApplication.CHANNEL_TYPE == 5 || CarDvApplication.CHANNEL_TYPE == 6 || CarDvApplication.CHANNEL_TYPE == 7) {
						loadFullScreenVideoAd();

						loadRewardViewAd(CarDvApplication.getRewardVideoKey(), 1);
					} else {
						interactionAdView.loadExpressAd(CarDvApplication.getInteractionKey(), 300, 450);
					}
				}
			}, 2000);

			// Starts the express banner at once, unlike the delayed interstitial above.
			requestExpressAd();
		}
	}


	/**
	 * Sends "app_open" with the label "user" or "nouser" from PersonModel's login state, then one
	 * of two separate events named for that state.
	 */
	private void registUMengEvent() {
		HashMap<String, String> map = new HashMap<String, String>();
		String login = "nouser";
		if (PersonModel.getSingleton().isLogin()) {
			login = "user";
		} else {
			login = "nouser";
		}
		map.put("login", login);
		MobclickAgent.onEvent(this, "app_open", login);
		if (PersonModel.getSingleton().isLogin()) {
			MobclickAgent.onEvent(this, "app_open_user");
		} else {
			MobclickAgent.onEvent(this, "app_open_nouser");
		}
	}

	/**
	 * Network last passed to onAvailable; queryConnectStatus treats non-null as "a process binding
	 * may exist" and unbinds.
	 */
	private Network wifiWork;
	/**
	 * Non-null while a Wi-Fi request is registered; releaseWifiRequest uses it to unregister and
	 * then clears it.
	 */
	private ConnectivityManager.NetworkCallback wifiCallback;
	/**
	 * Asks for a Wi-Fi network with internet capability. When it is available, binds the whole
	 * process to it, so later sockets use the camera's Wi-Fi even while mobile data is the default
	 * route. The binding is dropped again in the heartbeat callback of queryConnectStatus; the
	 * request stays until the next call or onDestroy.
	 */
	private void wifiNetwork(){
		// Dropping the previous request first keeps at most one callback registered when the
		// camera tile is tapped again.
		releaseWifiRequest();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkRequest.Builder mWifiNetworkRequestBuilder = new NetworkRequest.Builder();
		mWifiNetworkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		mWifiNetworkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		NetworkRequest mWifiNetworkRequest = mWifiNetworkRequestBuilder.build();
		cm.requestNetwork(mWifiNetworkRequest,
				wifiCallback = new ConnectivityManager.NetworkCallback() {
					/**
					 * Called when the framework connects and has declared a new network ready for use.
					 * This callback may be called more than once if the {@link Network} that is
					 * satisfying the request changes.
					 *
					 * <p /> This method will be called with a capabilities which was initially
					 * notified by onCapabilitiesChanged. If this method is called with a {@code network}
					 * for which you saw an onLost call, a new, complete update of the capabilities
					 * will be sent.
					 *
					 * @param network The {@link Network} of the satisfying network.
					 */
					@Override
					public void onAvailable(Network network) {
						super.onAvailable(network);
						try {
							// Stored before binding so the heartbeat callback knows to undo the
							// binding.
							wifiWork = network;
							cm.bindProcessToNetwork(network);
							Log.i("TRANSPORT_WIFI"," WIFI is aviable !!! ");
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				});
	}


	/**
	 * Express banner ad from the latest successful load; only the first ad of the list is kept.
	 */
	private TTNativeExpressAd mTTAd;
	private FrameLayout mBannerContainer;
	/**
	 * Call-to-action button of the native ad view now shown; mDownloadListener writes download
	 * progress into it and checks for null first.
	 */
	private Button mCreativeButton;
	private TTAdNative mTTAdNative;
	private NativeInteractionAdView interactionAdView;


	private boolean requestExpressAdFlag;
	/**
	 * Flips between 0 and 1 on each requestExpressAd call: 0 becomes 1, and 1 becomes 2, which
	 * resets to 0.
	 */
	private int toogleAdKey = 0;
	/**
	 * Set when an express ad arrives; the render callbacks subtract it to log how many
	 * milliseconds rendering took.
	 */
	private long startTime;

	/**
	 * Set once the user dismisses the banner through the dislike dialog.
	 */
	private boolean adIsClosed;

	/**
	 * Requests one express banner as wide as the screen and 288 dp high, then advances the toggle
	 * counter.
	 */
	private void requestExpressAd() {
		loadExpressAd(CarDvApplication.getExpressAdKey(), Tools.getScreenWidth(this), 288);

		toogleAdKey ++;
		if(toogleAdKey == 2) {
			toogleAdKey = 0;
		}
	}


	private boolean mIsLoading = false;
	/**
	 * Creates the FullScreenVideoAdLoad helper on first use and reuses it on later calls; it loads
	 * with the interaction key at 300x450 dp, and the interface set afterwards handles every
	 * callback with an empty body.
	 */
	private void loadFullScreenVideoAd() {
		showToast("开始请求插屏广告");

		MobclickAgent.onEvent(this, "adv_request");

		if (fullScreenVideoAdView == null) {
			fullScreenVideoAdView = new FullScreenVideoAdLoad(FeatureSelectActivity.this);
		}
		fullScreenVideoAdView.loadExpressAd(CarDvApplication.getInteractionKey(), 300, 450);
		fullScreenVideoAdView.setmInterface(new FullScreenVideoAdLoad.FullScreenVideoAdInterface() {
			@Override
			public void onError(int errorCode, String message) {
			}

			@Override
			public void onFullScreenVideoAdLoad() {
			}

			@Override
			public void onFullScreenVideoCached() {
			}

			@Override
			public void onAdShow() {
			}

			@Override
			public void onAdVideoBarClick() {
			}

			@Override
			public void onAdClose() {
			}

			@Override
			public void onVideoComplete() {
			}

			@Override
			public void onSkippedVideo() {
			}

		});
	}



	/**
	 * Asks the ad SDK for one template ad of the given dp size; on load it binds listeners, hides
	 * the carousel and starts rendering, and the rendered view enters mBannerContainer only in
	 * onRenderSuccess.
	 */
	private void loadExpressAd(String adId,final int expressViewWidth,final int expressViewHeight) {
		MobclickAgent.onEvent(this, "banner_ad");
		//step4:创建feed广告请求类型参数AdSlot,具体参数含义参考文档
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(adId) //广告位id
				.setAdCount(1) //请求广告数量为1到3条
				.setDownloadType(1)
				.setExpressViewAcceptedSize(expressViewWidth,expressViewHeight) //期望模板广告view的size,单位dp
				.build();
		//step5:请求广告，调用feed广告异步请求接口，加载到广告后，拿到广告素材自定义渲染
		mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int code, String message) {
				Log.i(TAG, "Native load error :" + code+","+message);
				showToast("load error : " + code + ", " + message);
				// On a load error the container is emptied, but the carousel stays as it was;
				// showAdView(true) runs only after a successful load.
				mBannerContainer.removeAllViews();
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				// A null or empty list leaves both the container and the carousel unchanged.
				if (ads == null || ads.size() == 0){
					return;
				}
				mTTAd = ads.get(0);
				bindAdListener(mTTAd);
				startTime = System.currentTimeMillis();

				// Shows the banner container and hides the carousel before render, so the carousel
				// is already gone while the ad view is still being produced.
				showAdView(true);
				MobclickAgent.onEvent(FeatureSelectActivity.this, "banner_ad_success");

				if (mTTAd != null) {
					mTTAd.render();
				}
				showToast("load success!");
			}
		});

	}

	/**
	 * Attaches the SDK's default dislike dialog; choosing a reason removes the ad, brings the
	 * carousel back through showAdView(false) and sets adIsClosed.
	 */
	private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
		//使用默认模板中默认dislike弹出样式
		ad.setDislikeCallback(this, new TTAdDislike.DislikeInteractionCallback() {
			@Override
			public void onSelected(int position, String value, boolean enforce) {
				showToast("点击 " + value);
				//用户选择不喜欢原因后，移除广告展示
				mBannerContainer.removeAllViews();
				showAdView(false);
				adIsClosed = true;
				if(enforce) {
					showToast("模版Banner 穿山甲sdk强制将view关闭了");
				}
			}
			@Override
			public void onCancel() {
				showToast("点击取消 ");
			}

			@Override
			public void onShow() {

			}
		});
	}


	/**
	 * onAdShow resizes the container to the shown view's height, and onRenderSuccess swaps the
	 * rendered view into the container.
	 */
	private void bindAdListener(TTNativeExpressAd ad) {
		ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
			@Override
			public void onAdClicked(View view, int type) {
				showToast("广告被点击");
			}

			@Override
			public void onAdShow(View view, int type) {
				// The cast holds only while mBannerContainer's parent is a FrameLayout, since a
				// view's layout params take their type from its parent; any other parent makes
				// this a ClassCastException.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBannerContainer.getLayoutParams();
				params.height = view.getHeight();
				mBannerContainer.setLayoutParams(params);
				showToast("广告展示");
			}

			@Override
			public void onRenderFail(View view, String msg, int code) {
				Log.e("ExpressView","render fail:"+(System.currentTimeMillis() - startTime));
				showToast("render fail:"+(System.currentTimeMillis() - startTime));
			}

			@Override
			public void onRenderSuccess(View view, float width, float height) {
				Log.e("ExpressView","render suc:"+(System.currentTimeMillis() - startTime));
				//返回view的宽高 单位 dp
				showToast("渲染成功");
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG,"Ad is click !!! ");
					}
				});


				// Emptying the container first keeps exactly one ad view in it if render succeeds
				// more than once.
				mBannerContainer.removeAllViews();
				mBannerContainer.addView(view);

			}
		});
		//dislike设置
		bindDislike(ad, false);
	}



	/**
	 * Requests one native ad with a 600x257 image and a 350x300 dp express size; when the SDK
	 * finishes rendering, showAd builds the native_ad layout for it.
	 */
	private void loadBannerAd(String adId) {
		//feed广告请求类型参数
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(adId)
				.setImageAcceptedSize(600, 257)
				.supportRenderControl()
				.setExpressViewAcceptedSize(350,300)
				.setNativeAdType(1)
				.setAdCount(1) //请求广告数量为1到3条
				.build();

		//step3:调用feed广告异步请求接口
		mTTAdNative.loadNativeAd(adSlot, new TTAdNative.NativeAdListener() {
			@Override
			public void onError(int code, String message) {
				Log.i(TAG, "load error :" + code + "," + message);
				Toast.makeText(FeatureSelectActivity.this, "load error : " + code + ", " + message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNativeAdLoad(List<TTNativeAd> ads) {
				if (ads.get(0) == null) {
					return;
				}
				final TTNativeAd ad = ads.get(0);
				ad.setExpressRenderListener(new TTNativeAd.ExpressRenderListener() {
					@Override
					public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
						showAd(ad);
					}
				});
				//主动调用render方法，开始渲染广告
				ad.render();
			}
		});
	}


	/**
	 * Inflates native_ad against mBannerContainer without attaching it, so the view gets the
	 * container's layout params, then replaces the container contents with it.
	 */
	private void showAd(TTNativeAd ad) {
		//绑定并展示广告
		View adView = LayoutInflater.from(this).inflate(R.layout.native_ad, mBannerContainer, false);
		if (adView == null) {
			return;
		}
		// Clearing the button first stops mDownloadListener from writing to the previous ad's
		// button before setAdData assigns the new one.
		if (mCreativeButton != null){
			mCreativeButton = null;
		}
		mBannerContainer.removeAllViews();
		mBannerContainer.addView(adView);
		setAdData(adView, ad);
	}

	/**
	 * Maps the SDK's download states to the creative button's text; percent is currBytes * 100 /
	 * totalBytes in long arithmetic, so 512 of 2048 bytes shows 25, and totalBytes of 0 or less
	 * shows 0 instead of dividing by zero.
	 */
	private TTAppDownloadListener mDownloadListener = new TTAppDownloadListener() {
		@Override
		public void onIdle() {
			if(mCreativeButton!=null) {
				mCreativeButton.setText("开始下载");
			}
		}

		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			if(mCreativeButton!=null) {
				if (totalBytes <= 0L) {
					mCreativeButton.setText("下载中 percent: 0");
				}else{
					mCreativeButton.setText("下载中 percent: " + (currBytes * 100 / totalBytes));
				}
			}
		}

		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			if(mCreativeButton!=null) {
				if (totalBytes <= 0L) {
					mCreativeButton.setText("下载暂停 percent: 0");
				}else{
					mCreativeButton.setText("下载暂停 percent: " + (currBytes * 100 / totalBytes));
				}
			}
		}

		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			if(mCreativeButton!=null) {
				mCreativeButton.setText("重新下载");
			}
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {
			if(mCreativeButton!=null) {
				mCreativeButton.setText("点击安装");
			}
		}

		@Override
		public void onInstalled(String fileName, String appName) {
			if(mCreativeButton!=null) {
				mCreativeButton.setText("点击打开");
			}
		}
	};


	/**
	 * Fills the native ad layout with title, description, first image, icon and ad logo, sets the
	 * creative button by interaction type, then registers the whole view for clicks and the button
	 * for creative clicks.
	 */
	private void setAdData(View adView, TTNativeAd ad) {

		TextView title = adView.findViewById(R.id.tv_native_ad_title);
		title.setText(ad.getTitle());

		TextView desc = adView.findViewById(R.id.tv_native_ad_desc);
		desc.setText(ad.getDescription());

		//获取原生的dislilke icon
		ImageView dislike = adView.findViewById(R.id.img_native_dislike);

		List<View> imageList = new ArrayList<>();
		// Only the first image is used, and only when the SDK reports it valid; otherwise
		// imageList stays empty and no image view is registered.
		if (ad.getImageList() != null && !ad.getImageList().isEmpty()) {
			TTImage image = ad.getImageList().get(0);
			if (image != null && image.isValid()) {
				ImageView viewById = adView.findViewById(R.id.iv_native_image);
				imageList.add(viewById);
				Glide.with(FeatureSelectActivity.this)
						.load(image.getImageUrl())
						.into(viewById);
			}
		}
		//显示原生icon

		TTImage iconDat = ad.getIcon();
		if (iconDat != null && iconDat.isValid()) {
			ImageView viewById = adView.findViewById(R.id.iv_native_icon);
			Glide.with(FeatureSelectActivity.this)
					.load(iconDat.getImageUrl())
					.into(viewById);
		}
		mCreativeButton = adView.findViewById(R.id.btn_native_creative);
		//交互类型判断
		switch (ad.getInteractionType()) {
			case 2:
			case 3:
				mCreativeButton.setVisibility(View.VISIBLE);
				mCreativeButton.setText("查看详情");
				break;
			case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
				//如果初始化ttAdManager.createAdNative(getApplicationContext())没有传入activity 则需要在此传activity，否则影响使用Dislike逻辑
				ad.setActivityForDownloadApp(FeatureSelectActivity.this);
				mCreativeButton.setVisibility(View.VISIBLE);
				ad.setDownloadListener(mDownloadListener);
				break;
			case 5:
				mCreativeButton.setVisibility(View.VISIBLE);
				mCreativeButton.setText("立即拨打");
				break;
			default:
				mCreativeButton.setVisibility(View.GONE);
				Toast.makeText(this, "交互类型异常", Toast.LENGTH_SHORT).show();
		}

		// The cast requires native_ad's root to be a ViewGroup, because registerViewForInteraction
		// takes a container.
		ViewGroup container = (ViewGroup) adView;
		List<View> clickViewList = new ArrayList<>();
		clickViewList.add(adView);
		List<View> creativeViewList = new ArrayList<>();
		ImageView viewById = adView.findViewById(R.id.iv_native_ad_logo);
		viewById.setImageBitmap(ad.getAdLogo());
		creativeViewList.add(mCreativeButton);
		ad.registerViewForInteraction(container, imageList, clickViewList, creativeViewList, dislike, new TTNativeAd.AdInteractionListener() {

			@Override
			public void onAdClicked(View view, TTNativeAd ad) {
				if (ad != null) {
					Toast.makeText(FeatureSelectActivity.this, "广告" + ad.getTitle() + "被点击", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAdCreativeClick(View view, TTNativeAd ad) {
				if (ad != null) {
					Toast.makeText(FeatureSelectActivity.this, "广告" + ad.getTitle() + "被创意按钮被点击", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAdShow(TTNativeAd ad) {
				if (ad != null) {
					Toast.makeText(FeatureSelectActivity.this, "广告" + ad.getTitle() + "展示", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Back needs two presses within 2000 ms to exit: first press at t=0 shows the hint and stores
	 * t; a press at t=1500 stops the VPN, starts recording, closes the app and falls through to
	 * super; a press at t=2500 shows the hint again and restarts the window.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis()-firstime>2000) {
				Toast.makeText(this, R.string.exit_application, Toast.LENGTH_SHORT).show();
				firstime=System.currentTimeMillis();
				return true;
			}
			// The VPN is stopped and recording requested before the application closes, while
			// CarDvApplication is still usable.
			stopVpn();
			autoRecord();
			CarDvApplication.instance.close(true);
			CarDvApplication.instance.firstNeedPerpare = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void stopVpn() {
		if (LocalVPNService.sInstance != null) {
			LocalVPNService.sInstance.stopVpnConnect();
		}
	}
	/**
	 * Does nothing when DeviceSingleton already reports recording; otherwise, on models with
	 * isSupport8036, it sends the mode-change command first, and begainRecording is called right
	 * after, not from that command's callback, both with callbacks that ignore the response.
	 */
	private void autoRecord() {
		if (!DeviceSingleton.getSingleton().isRecording) {
			if (Utils.isSupport8036) {
				NetworkGet.netword(CarDvApplication.instance, Const.videoModeChange, new Success() {
					@Override
					public void run(String body) {
					}
				});
			}
			NetworkGet.begainRecording(new Success() {
				@Override
				public void run(String body) {
				}
			});
		}
	}

	/**
	 * When the launch intent carries a "notification_data" bundle, opens the mall page at its URL,
	 * or Const.defaultLink() when the URL is null or empty.
	 */
	private void showNotification() {
		Bundle notificationData = this.getIntent().getBundleExtra("notification_data");
		if(notificationData != null) {
			String noticifationUrl = notificationData.getString("noticifation_url");
			Intent intent = new Intent(FeatureSelectActivity.this, CarDvMallActivity.class);
			intent.putExtra("adWebUrl", TextUtils.isEmpty(noticifationUrl) ? Const.defaultLink() : noticifationUrl);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		// Stores the registered state if preferences lack it, clearing "hdid" at the same time;
		// every branch below then sets mRegister to CARDV_REGISTER_OK as well.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		mRegister = settings.getString("cardv_register", "");
		if (!Connect.CARDV_REGISTER_OK.equals(mRegister)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("hdid", "");
			editor.putString("cardv_register", Connect.CARDV_REGISTER_OK);
			editor.commit();
			mRegister = Connect.CARDV_REGISTER_OK;
		}
		if (CarDvApplication.instance.isMachine) {
			mRegister = Connect.CARDV_REGISTER_OK;
		} else if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.ZTCarDVVersion) {
			mRegister = Connect.CARDV_REGISTER_OK;
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("hdid", "");
			editor.putString("cardv_register", Connect.CARDV_REGISTER_OK);
			editor.commit();
		} else {
			mRegister = Connect.CARDV_REGISTER_OK;
		}
		// Starts the heartbeat and the Wi-Fi state receiver; onPause unregisters that receiver
		// under the same test, so register and unregister stay paired.
		if (Connect.CARDV_REGISTER_OK.equals(mRegister)) {
			queryConnectStatus();
			registerWifiState();
		} else {
			updateCardDvStatus(false);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		if (!isActive) {
			isActive = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The same test as in onResume keeps this from unregistering a receiver that was never
		// registered, which would throw IllegalArgumentException.
		if (Connect.CARDV_REGISTER_OK.equals(mRegister)) {
			unregisterReceiver(mWifiBroadcastReceiver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving isActive true when another activity of this app is in front.
		if (!isAppOnForeground()) {
			isActive = false;
		}
	}
	/**
	 * Undoes what onCreate set up: the ad-update receiver, the EventBus subscription and any open
	 * Wi-Fi network request.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		requestExpressAdFlag = false;
		unregisterReceiver(updateAdvReceiver);
		EventBus.getDefault().unregister(this);
		releaseWifiRequest();
	}

	/** Ends the Wi-Fi request of wifiNetwork, so its callback binds the process no more. */
	private void releaseWifiRequest() {
		if (wifiCallback != null) {
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(wifiCallback);
			wifiCallback = null;
		}
	}

	/**
	 * EventBus calls this on the main thread for each posted String; it returns early for
	 * "REQUEST_VERSION_SUCCESS" when channel type is 1 and ads are closed, and only logs
	 * otherwise.
	 */
	public void onEventMainThread(String message) {
		if (message.equals("REQUEST_VERSION_SUCCESS") && CarDvApplication.CHANNEL_TYPE == 1 && CarDvApplication.closeAdFlag) {
			return;
		}
		Log.i(TAG, " Request update info success !!! ");
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The user accepted the VPN consent started with VPN_REQUEST_CODE.
		if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
			startService(new Intent(this, LocalVPNService.class));

		}
		// A returning screen can set "socketErrorInfo" to mark the camera as disconnected and grey
		// out the status tile.
		if (data != null) {
			if (data.getBooleanExtra("socketErrorInfo", false)) {
				socketDisconnect();
			}
		}
	}

	/**
	 * Waits for mobile or Wi-Fi to come up; if needOpen is set it hides the progress dialog, opens
	 * the mall page with the default link, clears needOpen and unregisters itself, so it acts once
	 * per registration.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {

			} else {
				if (needOpen) {
					mProgressDialog.hide();
					Intent intent2 = new Intent(context, CarDvMallActivity.class);
					intent2.putExtra("adWebUrl", Const.defaultLink());
					startActivity(intent2);
					needOpen = false;
					unregisterReceiver();
				}
			}
		}
	}

	/**
	 * Scans the running processes for one named after this package with IMPORTANCE_FOREGROUND; a
	 * null process list counts as background.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks write storage, read storage and fine location; if any is missing it requests the full
	 * PERMISSIONS_REQ batch and returns false, and the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	private static boolean verifyPermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		int permissionR = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

		int permissionA = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

		if (permission != PackageManager.PERMISSION_GRANTED || permissionR != PackageManager.PERMISSION_GRANTED
				|| permissionA != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS_REQ, REQUEST_CODE_PERMISSION);
			return false;
		}
		return true;
	}

	/**
	 * Public hooks that set mConnect and recolour the status tile at once.
	 */
	public void socketDisconnect() {
		mConnect = false;
		updateCardDvStatus(mConnect);
	}

	public void wifiReconnect() {
		mConnect = true;
		updateCardDvStatus(mConnect);
	}

	/**
	 * On Wi-Fi disabled only mConnect is cleared; the status tile keeps its look until
	 * updateCardDvStatus is next called.
	 */
	private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
					if ((WifiManager.WIFI_STATE_DISABLED == wifiState)) {
						// 网络关闭
						mConnect = false;
						Log.d(TAG, "WIFI_STATE_DISABLED");
					} else if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
						// 网络可用
						Log.d(TAG, "WIFI_STATE_ENABLED");
					}
				}
			}

		}
	};

	private void registerWifiState() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(mWifiBroadcastReceiver, filter);
	}

	private void init() {

		// 首页轮播图
		ActionImage actionImage = CarDvApplication.getInstance().getActionImage();
		// Clearing both lists keeps a rebuild from the ad-update broadcast from stacking entries
		// on top of the old ones.
		imageUrlList.clear();
		linkUrlArray.clear();
		if (null != actionImage && actionImage.getAdv() != null) {

			List<Images> images = actionImage.getAdv().getImages();
			for (int i = 0; i < images.size(); i++) {
				String filePath = Const.CACHE_ADV_PATH + Utils.getFileName(images.get(i).getImage());
				File f = new File(filePath);
				if (f.exists()) {
					// The lists start empty and gain one entry per pass, so add(i, ...) here
					// appends.
					imageUrlList.add(i, "file://" + Const.CACHE_ADV_PATH + Utils.getFileName(images.get(i).getImage()));
				} else {
					Images iu = images.get(i);
					imageUrlList.add(i, iu.getImage());
				}

				linkUrlArray.add(i, images.get(i).getUrl());
			}
		} else {
			// Without ad data the carousel gets one default entry, or three when
			// VersionInfo.isLenovo() is true, each linking to Const.defaultLink(); isMachine picks
			// the landscape image names.
			String ad0 = "R.drawable.ic_launcher";
			String ad1 = "R.drawable.ic_launcher";
			String ad2 = "R.drawable.ic_launcher";
			if(CarDvApplication.instance.isMachine) {
				ad0 = "R.drawable.adw1_landscape";
				ad1 = "R.drawable.adw2_landscape";
				ad2 = "R.drawable.adw3_landscape";
			}
			imageUrlList.add(0, ad0);
			linkUrlArray.add(0,Const.defaultLink());
			if (VersionInfo.isLenovo()) {
				imageUrlList.add(1, ad1);
				imageUrlList.add(2, ad2);
				linkUrlArray.add(1, Const.defaultLink());
				linkUrlArray.add(2, Const.defaultLink());

			}
		}
	}


	/**
	 * Creates an infinitely looping adapter over the two lists, switches pages every 4500 ms, and
	 * starts at count * 1000 (3 images give 3000) so the user can swipe back a long way.
	 */
	private void initBanner() {
		ImagePagerAdapter imageAdapter = new ImagePagerAdapter(FeatureSelectActivity.this, imageUrlList, linkUrlArray, titleList,new ImagePagerAdapter.ItemClickListener()
		{
			@Override
			public void onClick(String linkUrl)
			{
				// Links no longer than Const.showShoppingMallLimit do nothing; with Wi-Fi enabled
				// and no camera connected the mall opens at once, otherwise enterToMall first
				// hands Wi-Fi handling to the application.
				if(linkUrl.length()>Const.showShoppingMallLimit)
				{
					if(NetWorkStatus.isWifiEnabled(context) && !mConnect)
					{
						enterToMall(true, linkUrl);
					}
					else
					{
						enterToMall(false, linkUrl);
					}
				}
			}
		})
				.setInfiniteLoop(true);
		mViewFlow.setAdapter(imageAdapter);
		mViewFlow.setmSideBuffer(imageUrlList.size()); // 实际图片张数，
		CarDvApplication.getInstance().getHomePageUrl();
		mViewFlow.setFlowIndicator(mFlowIndicator);
		mViewFlow.setTimeSpan(4500);
		mViewFlow.setSelection(imageUrlList.size() * 1000); // 设置初始位置
		mViewFlow.startAutoFlowTimer(); // 启动自动播放
		mViewFlow.setScrollParent((ScrollView) findViewById(R.id.scroll));
		mFlowIndicator.setVisibility(View.GONE);
	}


	/**
	 * Looks up the views used by the rest of the activity and wires the menu buttons; initBanner
	 * and updateCardDvStatus need it to have run first.
	 */
	private void setview() {
		mCarDvView = (LinearLayout) findViewById(R.id.car_dv);
		mCarDvView.setOnClickListener(this);
		mCardv_status_icon = (ImageView) findViewById(R.id.cardv_status_icon);
		mCardv_status_right = (ImageView) findViewById(R.id.cardv_status_right);
		mCardv_status = (TextView) findViewById(R.id.cardv_status);
		mViewFlow = (ViewFlow) this.findViewById(R.id.viewflow);
		mFlowIndicator = (CircleFlowIndicator) this.findViewById(R.id.viewflowindic);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(this.getResources().getString(R.string.wait_along));
		mProgressDialog.setCanceledOnTouchOutside(false);

		bottomMenuView = (LinearLayout) findViewById(R.id.bottom_menu_view);

		// The bottom menu is hidden only for CarCamVersion.
		if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.CarCamVersion) {
			bottomMenuView.setVisibility(View.GONE);
		} else {
			bottomMenuView.setVisibility(View.VISIBLE);
		}

		//广告按钮
		adv_btn1 = (Button) findViewById(R.id.adv_btn1);
		adv_btn2 = (Button) findViewById(R.id.adv_btn2);

		adv_btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				advBtnClick((Button)v);
			}
		});

		adv_btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				advBtnClick((Button)v);
			}
		});

		taskBtn = (Button) findViewById(R.id.task_btn);
		taskBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A loaded reward ad is shown once and its reference dropped so it cannot be shown
				// twice; a new one is requested on every tap, shown or not.
				if (mttRewardVideoAd != null) {
					//设置播放场景，并展示视频
					mttRewardVideoAd.showRewardVideoAd(FeatureSelectActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
					mttRewardVideoAd = null;
				}

				reloadRewardVideo();
			}
		});

		personalBtn = (Button) findViewById(R.id.personal_btn);
		personalBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeatureSelectActivity.this, PersonalActivety.class);
				startActivity(intent);
			}
		});
	}


	/**
	 * 广告类型
	 * @param type
	 * @return
	 */
	private String getAdType(int type) {
		switch (type) {
			case 0:
				return "普通激励视频，type=" + type;
			case 1:
				return "Playable激励视频，type=" + type;
			case 2:
				return "纯Playable，type=" + type;
			case 3:
				return "直播流，type=" + type;
			default:
				return "未知类型+type=" + type;
		}
	}

	private TTRewardVideoAd mttRewardVideoAd;
	private boolean mHasShowDownloadActive = false;
	private boolean mIsExpress = false; //是否请求模板广告
	/**
	 * Cleared when an ad loads and set again when its video is cached, so it is true only once the
	 * current ad can play.
	 */
	private boolean mIsLoaded = false; //视频是否加载完成
	/**
	 * Builds an express or a plain reward slot from mIsExpress, then on load stores the ad and
	 * attaches three listeners: normal play, play-again and app download.
	 */
	private void loadRewardViewAd(String adId, final int type) {
		//step4:创建广告请求参数AdSlot,具体参数含义参考文档
		AdSlot adSlot = null;
		if (mIsExpress) {
			adSlot = new AdSlot.Builder()
					//广告位id
					.setCodeId(adId)
					.setAdLoadType(TTAdLoadType.LOAD)
					//模板广告需要设置期望的广告view宽高，单位dp，
					.setExpressViewAcceptedSize(500, 500)
					.build();
		} else {
			adSlot = new AdSlot.Builder()
					.setAdLoadType(TTAdLoadType.LOAD)
					.setCodeId(adId)
					.build();
		}

		//step5:请求广告，对请求回调的广告作渲染处理
		mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

			@Override
			public void onError(int code, String message) {
				Log.e(TAG, "Callback --> onError: " + code + ", " + message);
				showToast(message);
			}

			@Override
			public void onRewardVideoCached() {
				Log.e(TAG, "Callback --> onRewardVideoCached");
				mIsLoaded = true;
				showToast("Callback --> rewardVideoAd video cached");
			}

			@Override
			public void onRewardVideoCached(TTRewardVideoAd ad) {
				Log.e(TAG, "Callback --> onRewardVideoCached");
				mIsLoaded = true;
				showToast("Callback --> rewardVideoAd video cached");
			}

			//rewardVideoAd loaded 广告加载到资源后的回调
			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				Log.e(TAG, "Callback --> onRewardVideoAdLoad");
				showToast("rewardVideoAd loaded 广告类型：" + getAdType(ad.getRewardVideoAdType()));
				// The load callback arrives before the cached one, so resetting here and setting
				// in onRewardVideoCached tracks the current ad.
				mIsLoaded = false;
				mttRewardVideoAd = ad;

				//设置rewardVideoAd的互动监听回调
				mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

					@Override
					public void onAdShow() {
						Log.d(TAG, "Callback --> rewardVideoAd show");
						showToast("rewardVideoAd show");
					}

					@Override
					public void onAdVideoBarClick() {
						Log.d(TAG, "Callback --> rewardVideoAd bar click");
						showToast("rewardVideoAd bar click");
					}

					@Override
					public void onAdClose() {
						Log.d(TAG, "Callback --> rewardVideoAd close");
						showToast("rewardVideoAd close");
					}

					//视频播放完成回调
					@Override
					public void onVideoComplete() {
						Log.d(TAG, "Callback --> rewardVideoAd complete");
						showToast("rewardVideoAd complete");
					}

					@Override
					public void onVideoError() {
						Log.e(TAG, "Callback --> rewardVideoAd error");
						showToast("rewardVideoAd error");
					}

					//视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励梳理，rewardName：奖励名称
					@Override
					public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
						String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
								" name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
						Log.e(TAG, "Callback --> " + logString);

						showToast(logString);
					}

					@Override
					public void onSkippedVideo() {
						Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
						showToast("rewardVideoAd has onSkippedVideo");
					}

				});


				mttRewardVideoAd.setRewardPlayAgainInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

					@Override
					public void onAdShow() {
						Log.d(TAG, "Callback --> rewardPlayAgain show");
						showToast("rewardVideoAd show");
					}

					@Override
					public void onAdVideoBarClick() {
						Log.d(TAG, "Callback --> rewardPlayAgain bar click");
						showToast("rewardVideoAd bar click");
					}

					@Override
					public void onAdClose() {
						Log.d(TAG, "Callback --> rewardPlayAgain close");
						showToast("rewardVideoAd close");
					}

					//视频播放完成回调
					@Override
					public void onVideoComplete() {
						Log.d(TAG, "Callback --> rewardPlayAgain complete");
						showToast("rewardVideoAd complete");
					}

					@Override
					public void onVideoError() {
						Log.e(TAG, "Callback --> rewardPlayAgain error");
						showToast("rewardVideoAd error");
					}

					//视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励梳理，rewardName：奖励名称
					@Override
					public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
						String logString = "rewardPlayAgain verify:" + rewardVerify + " amount:" + rewardAmount +
								" name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
						Log.e(TAG, "Callback --> " + logString);

						showToast(logString);
					}

					@Override
					public void onSkippedVideo() {
						Log.e(TAG, "Callback --> rewardPlayAgain has onSkippedVideo");
						showToast("rewardVideoAd has onSkippedVideo");
					}

				});

				mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
					@Override
					public void onIdle() {
						mHasShowDownloadActive = false;
					}

					@Override
					public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

						// The "downloading" toast appears once per download; onIdle clears the
						// flag so the next download shows it again.
						if (!mHasShowDownloadActive) {
							mHasShowDownloadActive = true;
							showToast("下载中，点击下载区域暂停");
						}
					}

					@Override
					public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
						showToast("下载暂停，点击下载区域继续");
					}

					@Override
					public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
						showToast("下载失败，点击下载区域重新下载");
					}

					@Override
					public void onDownloadFinished(long totalBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
						showToast("下载完成，点击下载区域重新下载");
					}

					@Override
					public void onInstalled(String fileName, String appName) {
						Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
						showToast("安装完成，点击下载区域打开");
					}
				});
			}

		});
	}

	private void reloadRewardVideo() {
		loadRewardViewAd(CarDvApplication.getRewardVideoKey(), 1);
	}



	/**
	 * Sends the task query to Const.newUrl; app_sign is computed before it is put into the map, so
	 * it covers only the four entries added before it.
	 */
	private void requestTask() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("app_action", Connect.Request_TASK);
		params.put("app_version", Connect.getAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("channel", CarDvApplication.CHANNEL_TYPE + "");
		params.put("app_sign", Tools.makeApiSign(Connect.newKey, params, Connect.code));

		PostNetWork.postWhithParamNetwork(FeatureSelectActivity.this, Const.newUrl, params, new Success() {
			@Override
			public void run(String body) {
				Log.i(TAG, " response : " + body);
				try {
					JSONObject json = new JSONObject(body);
					// Shows the task button only when result_code is "1" and state equals the
					// string "1"; any other result_code shows the server's "msg".
					if (json.getString("result_code").equals("1")) {
						if (json.get("state").equals("1")) {
							taskBtn.setText("沙巴克传奇");
							taskBtn.setVisibility(View.VISIBLE);
						}
					} else {
						Toast.makeText(FeatureSelectActivity.this, (String) json.get("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The banner container and the carousel with its indicator are shown alternately, never both.
	 */
	private void showAdView(boolean showBanner) {
		if (showBanner) {
			mBannerContainer.setVisibility(View.VISIBLE);
			mFlowIndicator.setVisibility(View.GONE);
			mViewFlow.setVisibility(View.GONE);
		} else {
			mBannerContainer.setVisibility(View.GONE);
			mFlowIndicator.setVisibility(View.VISIBLE);
			mViewFlow.setVisibility(View.VISIBLE);
		}

	}




	/**
	 * Fetches the menu list, keeps it in menusArr for advBtnClick, and uses its first two entries
	 * to label and show adv_btn1 and adv_btn2.
	 */
	private void requestAdvs() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("app_action", Connect.Request_NewAD);
		params.put("app_version", Connect.getNewAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("channel", CarDvApplication.CHANNEL_TYPE + "");
		params.put("app_sign", Tools.makeApiSign(Connect.newKey, params, Connect.code));
		PostNetWork.postWhithParamNetwork(FeatureSelectActivity.this, Const.newUrl, params, new Success() {
			@Override
			public void run(String body) {
				Log.i(TAG, " response : " + body);
				try {
					JSONObject json = new JSONObject(body);
					if (json.getString("result_code").equals("1")) {
						menusArr = json.getJSONArray("menus");
						if (menusArr != null) {
							if (menusArr.length() > 0) {
								JSONObject menu = (JSONObject) menusArr.get(0);
								// The first button appears only for state "1", while the second
								// appears for any state except "0".
								if (menu.getString("state").equals("1")) {
									adv_btn1.setText(menu.getString("title"));
									String iconImg = menu.getString("icon");

									ImageLoader.getInstance().loadImage(iconImg, new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View view) {

										}

										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

										}

										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											new BitmapDrawable(loadedImage);
										}

										@Override
										public void onLoadingCancelled(String imageUri, View view) {

										}
									});
									adv_btn1.setVisibility(View.VISIBLE);
								}

							}

							if (menusArr.length() > 1) {
								JSONObject menu = (JSONObject) menusArr.get(1);
								if (menu.getString("state").equals("0")) {
									return;
								}
								adv_btn2.setText(((JSONObject) menusArr.get(1)).getString("title"));
								String iconImg = ((JSONObject) menusArr.get(1)).getString("icon");

								ImageLoader.getInstance().loadImage(iconImg, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										new BitmapDrawable(loadedImage);
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
								});
								adv_btn2.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Toast.makeText(FeatureSelectActivity.this, (String) json.get("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Picks the menu entry by button identity and opens the mall at its "url", or the default link
	 * when that URL is empty; a JSONException leaves the screen as it is.
	 */
	private void advBtnClick(Button btn){

		String url = null;
		try{
			if (btn == adv_btn1) {
				url = ((JSONObject)menusArr.get(0)).getString("url");
			}

			if (btn == adv_btn2) {
				url = ((JSONObject)menusArr.get(1)).getString("url");
			}

			if (url!=null) {

				Intent intent = new Intent(FeatureSelectActivity.this, CarDvMallActivity.class);
				intent.putExtra("adWebUrl", TextUtils.isEmpty(url) ? Const.defaultLink() : url);
				startActivity(intent);
			}

		}catch (JSONException e) {

		}
	}

	/**
	 * Sends the "task_open" analytics event; the login label computed here goes into the map only.
	 */
	private void launchHD() {
		HashMap<String, String> map = new HashMap<String, String>();
		String login = "nouser";
		if (PersonModel.getSingleton().isLogin()) {
			login = "user";
		} else {
			login = "nouser";
		}
		map.put("login", login);
		MobclickAgent.onEvent(this, "task_open");
	}

	/**
	 * Collects the display names of the two map apps found, in fixed order, through
	 * isInstallPackage.
	 */
	private ArrayList<String> aviableMaps() {
		ArrayList<String> mapsList = new ArrayList<String>();
		if (isInstallPackage("com.baidu.BaiduMap")) {
			mapsList.add(this.getResources().getString(R.string.use_baidumap));
		}
		if (isInstallPackage("com.autonavi.minimap")) {
			mapsList.add(this.getResources().getString(R.string.use_gaodemap));
		}
		return mapsList;

	}

	/**
	 * Treats an app as installed when its directory under /data/data exists.
	 */
	private boolean isInstallPackage(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}


	/**
	 * Disables the camera tile for 2000 ms after a tap so a double tap cannot start two connection
	 * attempts.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.car_dv) {
			mCarDvView.setEnabled(false);
			enterToCarDv();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCarDvView.setEnabled(true);
				}
			}, 2000);
		}
	}

	private void openRtspPlayer(){
		Intent intent = new Intent(this,RtspPlayerActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Registered and connected: opens live view, first sending the video mode command when
	 * playback is supported; registered but not connected: offers a Wi-Fi connection or local
	 * files; not registered: opens brand selection for PublicVersion or registration otherwise.
	 */
	private void enterToCarDv() {
		if (Connect.CARDV_REGISTER_OK.equals(mRegister)) {
			if (mConnect) {
				if (Utils.supportPlayBack) {
					mProgressDialog.show();
					NetworkGet.netword(this, Const.videoModeChange, new Success() {
						@Override
						public void run(String body) {
							mProgressDialog.hide();
							// The Wi-Fi request is made before live view opens; the process is
							// bound only later, when onAvailable runs.
							wifiNetwork();
							RtspPlayerActivity.openRtspActivity(FeatureSelectActivity.this,null);
						}
					});
				}else {
					wifiNetwork();
					RtspPlayerActivity.openRtspActivity(FeatureSelectActivity.this,null);
				}
			} else {
				final CustomerDialog dialog = new CustomerDialog(this).builder()
						.setTitle(getResources().getString(R.string.title_tip))
						.setMsg(getResources().getString(R.string.select_connect_content)).setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.select_connect), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// When the app may join Wi-Fi by itself it tries a forced
								// reconnect first, and falls back to the system Wi-Fi picker when
								// that returns false.
								if (CarDvApplication.instance.canConnectWifiByApk()) {
									if (!CarDvApplication.instance.forceReconnectWifi(toogleNetHandler)) {
										CarDvApplication.instance.selectWifiActivity();
									}
								} else {
									CarDvApplication.instance.selectWifiActivity();
								}
							}
						}).setNegativeButton(getResources().getString(R.string.select_local_files), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Marks offline mode before local resources open, as there is no
								// camera link.
								CarDvApplication.instance.isOffline = true;
								Intent intent = new Intent(
										FeatureSelectActivity.this, LocalResourceSelectActivity.class);
								startActivity(intent);
							}
						});
				dialog.show();
			}
		} else {
			if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.PublicVersion) {
				Intent intent = new Intent(FeatureSelectActivity.this, SelectBrandActivity.class);
				startActivity(intent);
			}else {
				Intent intent = new Intent(FeatureSelectActivity.this, RegisterCarDvActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * isFirst opens the mall page at once, with the default link for an empty URL; otherwise
	 * disConnectWifi is asked to change network through toogleNetHandler.
	 */
	private void enterToMall(boolean isFirst, String mallUrl) {
		if (isFirst) {
			if (mProgressDialog != null)
			{
				mProgressDialog.hide();
			}
			Intent intent = new Intent(context, CarDvMallActivity.class);
			intent.putExtra("adWebUrl", TextUtils.isEmpty(mallUrl) ? Const.defaultLink() : mallUrl);
			startActivity(intent);
		} else {
			CarDvApplication.instance.disConnectWifi(this, toogleNetHandler);
		}
	}

	/**
	 * Result of a network switch started through toogleNetHandler; method 1 opens the mall page
	 * with the default link.
	 */
	@Override
	public void switchNetResult(int method)
	{
		super.switchNetResult(method);
		if (method == 1)
		{
			Intent intent2 = new Intent(context, CarDvMallActivity.class);
			intent2.putExtra("adWebUrl", Const.defaultLink());
			startActivity(intent2);
		}
	}

	/**
	 * Pairs with unregisterReceiver() below; ConnectionChangeReceiver calls that after acting
	 * once.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mConnReceiver, filter);
	}

	private void unregisterReceiver() {
		unregisterReceiver(mConnReceiver);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied on
		// this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, FeatureSelectActivity.this);
	}

	/**
	 * Sends the heartbeat to the camera's default IP; an empty reply means disconnected, and
	 * otherwise the XML is parsed for Status, DeviceId and SettingUrl before mConnect and the tile
	 * are set.
	 */
	private void queryConnectStatus() {
		CarDvApplication.instance.setDefaultIp();
		NetworkGet.netword(this, Const.heartBeat, new Success() {
			@Override
			public void run(String body) {
				String status = "";
				if (wifiWork != null) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// Passing null removes the process binding made in wifiNetwork, so traffic
					// returns to the default network after the heartbeat.
					cm.bindProcessToNetwork(null);
				}
				if (TextUtils.isEmpty(body)) {
					mConnect = false;
					updateCardDvStatus(mConnect);
				} else {
					// Opens the application's camera socket as soon as any non-empty reply
					// arrives, before its status is checked.
					CarDvApplication.getInstance().connectSocket();
					ByteArrayInputStream inputStream = new ByteArrayInputStream(body.getBytes());
					XmlPullParser xmlPullParser = Xml.newPullParser();
					try {
						xmlPullParser.setInput(inputStream, "UTF-8");
						int event_type = xmlPullParser.getEventType();
						// Resetting the device fields first keeps values from a previous camera
						// from surviving a reply that omits those tags.
						DeviceSingleton.getSingleton().deviceId = null;
						DeviceSingleton.getSingleton().settingByWeb = false;
						DeviceSingleton.getSingleton().settingUrl = "";
						while (event_type != XmlPullParser.END_DOCUMENT) {
							switch (event_type) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									String event_name = xmlPullParser.getName();
									if ("Status".equals(event_name)) {
										// nextText returns the element's text and moves to its
										// END_TAG, so the loop's next() continues after the
										// element.
										status = xmlPullParser.nextText();
									} else if ("DeviceId".equals(event_name)) {
										DeviceSingleton.getSingleton().deviceId = xmlPullParser.nextText();
									} else if ("SettingUrl".equals(event_name)) {
										DeviceSingleton.getSingleton().settingByWeb = true;
										DeviceSingleton.getSingleton().settingUrl = "http://" + Const.host + xmlPullParser.nextText();
									}
									break;
								case XmlPullParser.END_TAG:
									break;
							}
							event_type = xmlPullParser.next();
						}
					} catch (Exception e) {
						// A parse error stops the loop, but the status read so far still decides
						// the connection below.
						e.printStackTrace();
					}
					// Status "0" or "1" counts as connected: for example
					// <Status>1</Status><DeviceId>A1</DeviceId> logs device "A1", sets mConnect
					// and starts the post-connect jobs.
					if ("0".equals(status) || "1".equals(status)) {
						if (DeviceSingleton.getSingleton().deviceId != null) {
							MobclickAgent.onEvent(FeatureSelectActivity.this, "app_device", DeviceSingleton.getSingleton().deviceId);
						} else {
							MobclickAgent.onEvent(FeatureSelectActivity.this, "app_device", "无");
						}
						mConnect = true;
						Utils.perpareJobAfterConnect(new Success() {
							@Override
							public void run(String body) {
								// After a non-empty reply from the post-connect jobs,
								// recordSwitchOn is cleared whenever the camera is not recording.
								if (!TextUtils.isEmpty(body)) {
									if (!DeviceSingleton.getSingleton().isRecording) {
										DeviceSingleton.getSingleton().recordSwitchOn = false;
									}
								}
							}
						});
					} else {
						mConnect = false;
					}
					// "-10" also counts as connected; this check runs after the branch above has
					// set mConnect to false.
					if (status.equals("-10")) {
						mConnect = true;
					}
					updateCardDvStatus(mConnect);
				}

			}
		});
	}

	/**
	 * Green-style connected look or blue disconnected look for the status text and both icons;
	 * Context.getColor(int) needs API 23 or later.
	 */
	private void updateCardDvStatus(boolean connected) {
		if (connected) {
			mCardv_status.setTextColor(getColor(R.color.brand_footer_textcolor));
			mCardv_status_icon.setImageResource(R.drawable.tachograph_connect);
			mCardv_status_right.setImageResource(R.drawable.cardv_connect);
		} else {
			mCardv_status.setTextColor(getColor(R.color.text_blue));
			mCardv_status_icon.setImageResource(R.drawable.car_record_blue);
			mCardv_status_right.setImageResource(R.drawable.cardv_disconnect);
		}
	}

	private void showToast(String message) {
	}



}
