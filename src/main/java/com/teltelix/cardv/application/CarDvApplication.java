/*
 * Holds the state and services that outlive any one screen. onCreate records the instance, sets up
 * the image loader and the tracking of the current activity, and reads the cached home page and
 * carousel replies, so the getters have data before the network answers. Once the user agrees,
 * initParam starts push and fetches both replies again; each reply is parsed, written back to its
 * cache file, and its images are downloaded into Const.CACHE_ADV_PATH on a background thread. The
 * notification socket runs on its own thread, and the main-thread handler carries the progress
 * dialog and the Wi-Fi polling.
 */
package com.teltelix.cardv.application;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltelix.cardv.activity.RegisterCarDvActivity;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.entity.ActionImage;
import com.teltelix.cardv.entity.Images;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.service.DownloadFileService;
import com.teltelix.cardv.utils.AutoStartRecording;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.PostNetWork;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.VersionInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The process-wide state of the app: the camera connection flags that NetworkGet and Utils share,
 * the ad ids of the vendor's ad switch (2010), the home page and carousel adverts fetched from the
 * vendor server (actions 3001 and 3003, cached on the phone), the camera's notification socket, and
 * the "finishAllActivity" broadcast that closes the screens.
 */
public class CarDvApplication extends Application {
	private static final String TAG = "CarDvApplication";

	/** Set first in onCreate: NetworkGet builds its queue from it when the class loads. */
	public static CarDvApplication instance;

	/** Distribution channel sent to the vendor server. */
	public static int CHANNEL_TYPE = 0;
	/** Set when the ad switch (2010) answers that ads are off. */
	public static boolean closeAdFlag = false;
	/** Ad slot ids from the ad switch (2010): interaction (cp), banner (bp), video (xx), splash (sp). */
	public static String cpid = "";
	public static String bpid = "";
	public static String xxid = "";
	public static String spid = "";

	public boolean isMachine = false;
	/** NetworkGet's idle flag: true when the next queued camera command may be sent. */
	public boolean isRelease = true;
	/** True until the preparation after a camera connection (Utils.perpareJobAfterConnect) has run. */
	public boolean firstNeedPerpare = true;
	/** Camera address typed in the debug dialog; "" keeps the URL's own host. */
	public String debugIPAddress = "";
	/** The user chose to browse local files without a camera. */
	public boolean isOffline = false;
	public DownloadFileService fileService;
	public Context main_context;
	public AutoStartRecording autoStartRecording;

	/** Camera notification socket port. */
	private static final int SOCKET_PORT = 3333;
	private static final int PERMISSION_REQUEST_CODE = 2;
	private static final String PREFS = "Config";
	private static final String KEY_AGREE = "agreeProtocol";
	private static final String HOME_PAGE_FILE = "homepage.json";

	private boolean closeAllActivity = false;
	private boolean ignoreDisconnectSocket = false;
	/**
	 * Written by the socket thread and read from others, hence volatile; non-null only between a
	 * successful connect and that thread's cleanup.
	 */
	private volatile Socket socket;
	/**
	 * True from the moment connectSocket starts a thread until that thread ends, whether it
	 * connected or not.
	 */
	private volatile boolean socketConnected = false;
	/**
	 * The activity most recently created or resumed; the progress dialog needs its window.
	 */
	private Activity currentActivity;
	private ProgressDialog progressDialog;
	private Handler mainHandler;

	private ActionImage actionImage;
	private String homePageUrl;
	private String homePageImage;

	public static CarDvApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		// Set before anything else, so code reached during start-up already finds the instance.
		instance = this;
		super.onCreate();
		main_context = this;
		mainHandler = new Handler(Looper.getMainLooper());
		autoStartRecording = new AutoStartRecording();
		// A loader that is already initialised is destroyed first, so this configuration is the
		// one in force.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				currentActivity = activity;
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Only the tracked activity clears the field, so an older screen being destroyed
				// does not wipe the one in front.
				if (currentActivity == activity) {
					currentActivity = null;
				}
			}
		});
		// Reads only the phone's cache; the network fetch waits for initParam.
		loadCachedAdvertise();
	}

	// ---- ad slot ids -------------------------------------------------------------------------

	public static String getSplashKey() {
		return spid;
	}

	/**
	 * Full-screen and reward video share the one video slot id.
	 */
	public static String getFullScreenVideoKey() {
		return xxid;
	}

	public static String getRewardVideoKey() {
		return xxid;
	}

	public static String getInteractionKey() {
		return cpid;
	}

	public static String getExpressAdKey() {
		return bpid;
	}

	// ---- first start: privacy consent --------------------------------------------------------

	public boolean isFirstInstall() {
		// True until agreeProtocol has stored the consent in the Config preferences.
		return !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_AGREE, false);
	}

	/** The user accepted the service agreement and privacy policy: remembered, then the start goes on. */
	public void agreeProtocol() {
		// apply writes in the background, but isFirstInstall sees the new value at once.
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_AGREE, true).apply();
		initParam();
	}

	/** Work that may only run once the user has agreed: push id, fresh home page and adverts. */
	public void initParam() {
		JPushInterface.init(this);
		updateAdvertise();
	}

	/** The phone's language, applied to the application's resources. */
	public Locale setDefaultLanguage() {
		// Compares the phone's first language with the resources' first and updates the
		// configuration only when they differ.
		Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		if (!locale.equals(config.getLocales().get(0))) {
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return locale;
	}

	// ---- closing -----------------------------------------------------------------------------

	/**
	 * Finishes the screens through the "finishAllActivity" broadcast. With all false the home
	 * screen (FeatureSelectActivity) stays.
	 */
	public void close(boolean all) {
		// The flag is set before the broadcast, so screens handling it can read
		// isCloseAllActivity; the socket is closed only when every screen goes.
		setCloseAllActivity(all);
		if (all) {
			closeSocket();
		}
		sendBroadcast(new Intent("finishAllActivity"));
	}

	public void setCloseAllActivity(boolean all) {
		closeAllActivity = all;
	}

	public boolean isCloseAllActivity() {
		return closeAllActivity;
	}

	public void cancleDownloadService() {
		if (fileService != null) {
			fileService.cancelDownLoad();
		}
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	// ---- camera connection -------------------------------------------------------------------

	/**
	 * Points the camera commands back at the camera's own address. Const.host is that address
	 * (a setting, fixed for the run), so nothing is left to reset; a debug address typed in
	 * MainActivity's dialog stays in force.
	 */
	public void setDefaultIp() {
	}

	/**
	 * Opens the camera's notification socket, unless it is open already. The camera drops it when
	 * its Wi-Fi goes away; a drop the app caused itself (setIgnoreDisconnectSocket) is not logged
	 * as a loss.
	 */
	public void connectSocket() {
		// Because socketConnected covers the whole life of the socket thread, the 3 s connect
		// attempt included, repeated calls start at most one thread.
		if (socketConnected) {
			return;
		}
		socketConnected = true;
		// Read once per connection, so a debug address typed later applies from the next
		// connectSocket.
		final String host = debugIPAddress.length() > 0 ? debugIPAddress : Const.host;
		new Thread("camera-socket") {
			@Override
			public void run() {
				Socket s = new Socket();
				try {
					// Gives up after 3000 ms; that failure ends in the same cleanup below as a
					// later drop.
					s.connect(new InetSocketAddress(host, SOCKET_PORT), 3000);
					socket = s;
					InputStream in = s.getInputStream();
					byte[] buf = new byte[1024];
					int n;
					// Blocks until the camera sends something or the socket closes; each read is
					// only logged, decoded with the platform's default charset.
					while ((n = in.read(buf)) != -1) {
						Log.i(TAG, "camera notify: " + new String(buf, 0, n));
					}
				} catch (Exception e) {
					if (!ignoreDisconnectSocket) {
						Log.i(TAG, "camera socket lost: " + e);
					}
				} finally {
					// The cleanup clears both flags so connectSocket can open a new socket, and
					// resets ignoreDisconnectSocket so the next loss is logged again.
					try {
						s.close();
					} catch (Exception e) {
					}
					socket = null;
					socketConnected = false;
					ignoreDisconnectSocket = false;
				}
			}
		}.start();
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			// Set first, so the exception the socket thread gets from this close is not logged as
			// a loss.
			ignoreDisconnectSocket = true;
			try {
				// Closing ends the blocked read in the socket thread, and that thread does the
				// rest of the cleanup.
				s.close();
			} catch (Exception e) {
			}
		}
	}

	/** True while the camera's notification socket is open. */
	public boolean isConnect() {
		return socket != null && socket.isConnected();
	}

	public void setIgnoreDisconnectSocket(boolean ignore) {
		ignoreDisconnectSocket = ignore;
	}

	/**
	 * Whether the app may join a Wi-Fi network itself (WifiSelectActivity): apps built for
	 * Android 10 or later can only send the user to the system's Wi-Fi settings.
	 */
	public boolean canConnectWifiByApk() {
		// True on phones before Android 10, or when the app targets an earlier level; e.g. an app
		// targeting level 28 may still join networks itself on Android 10.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
				|| getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q;
	}

	/** Sends the user to the system's Wi-Fi selection to join the camera's network. */
	public void selectWifiActivity() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// Needed because an Application context has no task of its own to start an activity in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Rejoins the camera network the phone last used, when it is saved on the phone. False when
	 * there is nothing to rejoin.
	 */
	public boolean forceReconnectWifi(Handler handler) {
		String ssid = DeviceSingleton.getSingleton().getWifiSSidString();
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (TextUtils.isEmpty(ssid) || !canConnectWifiByApk()) {
			return false;
		}
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs == null) {
			return false;
		}
		for (WifiConfiguration config : configs) {
			// Saved SSIDs are stored in quotes, so the quotes are stripped before comparing with
			// the plain name; only the first match is used.
			if (config.SSID != null && config.SSID.replaceAll("\"", "").equals(ssid)) {
				// true only when the network was enabled and the reconnect request accepted, which
				// does not mean the phone is on it yet.
				return wifiManager.enableNetwork(config.networkId, true) && wifiManager.reconnect();
			}
		}
		return false;
	}

	/**
	 * Leaves the camera's Wi-Fi so the phone can reach the internet; once a network is up, the
	 * handler gets "netTypeKey" 1 (gives up after 15 s).
	 */
	public void disConnectWifi(Activity activity, final Handler handler) {
		setIgnoreDisconnectSocket(true);
		closeSocket();
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.disconnect();
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks 30 times, 500 ms apart, starting 500 ms from now, so about 15 s in all; if time
		// runs out the handler gets nothing.
		mainHandler.postDelayed(new Runnable() {
			int tries = 30;

			@Override
			public void run() {
				NetworkInfo info = cm.getActiveNetworkInfo();
				// The camera's Wi-Fi may still be up for a moment after disconnect().
				if (info != null && info.isConnected() && (info.getType() != ConnectivityManager.TYPE_WIFI
						|| !TextUtils.equals(Utils.getConnectWifiSsid(), DeviceSingleton.getSingleton().getWifiSSidString()))) {
					// Any connected network that is not Wi-Fi, or Wi-Fi under an SSID other than
					// the camera's, counts as reached, and polling stops.
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("netTypeKey", 1);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else if (--tries > 0) {
					// Each failed check uses one try; after the 30th failure nothing more is
					// posted.
					mainHandler.postDelayed(this, 500);
				}
			}
		}, 500);
	}

	// ---- permissions -------------------------------------------------------------------------

	public boolean checkPressions(String[] perms) {
		return EasyPermissions.hasPermissions(this, perms);
	}

	public void requestPressions(Activity activity, String[] perms, String rationale) {
		if (activity != null) {
			// With no activity nothing is asked; otherwise the answer goes to that activity under
			// request code 2.
			EasyPermissions.requestPermissions(activity, rationale, PERMISSION_REQUEST_CODE, perms);
		}
	}

	// ---- progress dialog for camera deletes ---------------------------------------------------

	public void showProgressDialog(final int resId) {
		// Posted to the main thread so callers on any thread may use it; with no live activity the
		// request is dropped.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = currentActivity;
				if (activity == null || activity.isFinishing()) {
					return;
				}
				// One dialog at a time: any open one is dismissed before the next is shown.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(getString(resId));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	public void hideProgressDialog() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					try {
						// A dismiss that fails is ignored, and the field is cleared either way.
						progressDialog.dismiss();
					} catch (Exception e) {
					}
					progressDialog = null;
				}
			}
		});
	}

	// ---- home page and carousel adverts (vendor actions 3001 and 3003) -------------------------

	/** Fetches the home page and the carousel adverts again; the carousel is rebuilt next time. */
	public void updateAdvertise() {
		ObtainHomePage();
		ObtainAdvertise(null);
	}

	/**
	 * Asks the vendor server for the carousel adverts (3003), keeps and caches them, fetches their
	 * images into Const.CACHE_ADV_PATH, then tells callBack (if any) whether it worked.
	 */
	public void ObtainAdvertise(final RegisterCarDvActivity.AdvCallBack callBack) {
		PostNetWork.netword(this, Const.url, signedParams(Connect.app_action_home_advertise), new Success() {
			@Override
			public void run(String response) {
				// An unusable reply leaves the previous adverts and cache in place and reports
				// false.
				ActionImage image = parseActionImage(response);
				if (image == null) {
					if (callBack != null) {
						callBack.addAdv(false);
					}
					return;
				}
				actionImage = image;
				// The raw reply is cached, so loadCachedAdvertise parses it the same way on the
				// next start.
				writeFile(new File(getFilesDir(), VersionInfo.serverInfoFile()), response);
				List<String> urls = new ArrayList<String>();
				for (Images i : image.getAdv().getImages()) {
					urls.add(i.getImage());
				}
				// true is reported once the download pass ends, whether or not every image
				// arrived.
				cacheImages(urls, new Runnable() {
					@Override
					public void run() {
						if (callBack != null) {
							callBack.addAdv(true);
						}
					}
				});
			}
		});
	}

	private void ObtainHomePage() {
		PostNetWork.netword(this, Const.url, signedParams(Connect.app_action_home_page), new Success() {
			@Override
			public void run(String response) {
				// The home page fields change only on a usable reply; its image is then fetched
				// with no callback.
				if (parseHomePage(response)) {
					writeFile(new File(getFilesDir(), HOME_PAGE_FILE), response);
					List<String> urls = new ArrayList<String>();
					if (!TextUtils.isEmpty(homePageImage)) {
						urls.add(homePageImage);
					}
					cacheImages(urls, null);
				}
			}
		});
	}

	/** The carousel adverts, or null before any were fetched or when the list is empty. */
	public ActionImage getActionImage() {
		// An empty list counts as none, so callers need only check for null.
		if (actionImage != null && actionImage.getAdv().getImages().isEmpty()) {
			return null;
		}
		return actionImage;
	}

	/** The page behind the home picture; the vendor's default page until one is fetched. */
	public String getHomePageUrl() {
		if (TextUtils.isEmpty(homePageUrl)) {
			return Const.defaultLink();
		}
		return homePageUrl;
	}

	/** The cached home picture (the splash screen's image), or null when none is cached. */
	public Bitmap getHomePageBitmap() {
		if (TextUtils.isEmpty(homePageImage)) {
			return null;
		}
		// The name comes from the same Utils.getFileName that cacheImages used, so both look for
		// the same file.
		File file = new File(Const.CACHE_ADV_PATH + Utils.getFileName(homePageImage));
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private Map<String, String> signedParams(String action) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_action", action);
		params.put("app_version", Connect.getAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("channel", "" + CHANNEL_TYPE);
		// The sign is computed over the four parameters above; app_sign is put in the map
		// afterwards, so it is not part of them.
		params.put("app_sign", Tools.makeApiSign(Connect.key, params, Connect.code));
		return params;
	}

	/** Reply of 3003: {"result_code":"1","adv":{"images":[{"image":..,"url":..}]}}; null if not usable. */
	private static ActionImage parseActionImage(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// optString also turns a numeric 1 into "1", so either form passes.
			if (!"1".equals(object.optString("result_code"))) {
				return null;
			}
			ActionImage actionImage = ActionImage.fromJson(object);
			if (actionImage.getAdv() == null) {
				return null;
			}
			return actionImage;
		} catch (Exception e) {
			return null;
		}
	}

	/** Reply of 3001: {"result_code":"1","image":..,"url":..}. */
	private boolean parseHomePage(String json) {
		try {
			JSONObject object = new JSONObject(json);
			if (!"1".equals(object.optString("result_code"))) {
				return false;
			}
			// image is required: a missing one throws, and the reply counts as unusable before any
			// field changes. A missing url becomes "", which getHomePageUrl treats as the default
			// link.
			homePageImage = object.getString("image");
			homePageUrl = object.optString("url");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void loadCachedAdvertise() {
		String adv = readFile(new File(getFilesDir(), VersionInfo.serverInfoFile()));
		if (adv != null) {
			actionImage = parseActionImage(adv);
		}
		String home = readFile(new File(getFilesDir(), HOME_PAGE_FILE));
		if (home != null) {
			parseHomePage(home);
		}
	}

	/** Downloads the images missing from Const.CACHE_ADV_PATH, then runs done on the main thread. */
	private void cacheImages(final List<String> urls, final Runnable done) {
		// Names are worked out here: Utils must not first load on a thread without a Looper.
		final File dir = new File(Const.CACHE_ADV_PATH);
		final List<File> files = new ArrayList<File>();
		for (String url : urls) {
			files.add(new File(dir, Utils.getFileName(url)));
		}
		new Thread("adv-images") {
			@Override
			public void run() {
				// The folder is made on the worker thread; if that fails, each fetch fails and is
				// logged.
				dir.mkdirs();
				// Locks on the class so that two passes, such as the home page and carousel
				// started together by updateAdvertise, download one after the other and never
				// write the same file at once.
				synchronized (CarDvApplication.class) {
					for (int i = 0; i < urls.size(); i++) {
						fetch(urls.get(i), files.get(i));
					}
				}
				if (done != null) {
					// done runs on the main thread even when downloads failed.
					mainHandler.post(done);
				}
			}
		}.start();
	}

	/** Downloads url into file unless it is there already (one download runs at a time). */
	private static void fetch(String url, File file) {
		// Only complete downloads sit under the final name, so an existing file counts as done.
		if (file.exists()) {
			return;
		}
		// Data goes to name.tmp and is renamed at the end, so an unfinished download never looks
		// complete.
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			tmp.renameTo(file);
		} catch (Exception e) {
			// Removes any partial data, so the next pass tries this image again.
			tmp.delete();
			Log.i(TAG, "advert image " + url + ": " + e);
		}
	}

	private static void writeFile(File file, String text) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Replaces the file's contents with the text as UTF-8; a failure is only logged.
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.i(TAG, "write " + file + ": " + e);
		}
	}

	private static String readFile(File file) {
		// null for a missing or unreadable file, which callers treat as no cache.
		if (!file.exists()) {
			return null;
		}
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
