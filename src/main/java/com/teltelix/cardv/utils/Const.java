package com.teltelix.cardv.utils;

import android.os.Environment;

/**
 * Addresses and paths. The camera's address and the web server's base are settings:
 * System properties "cardv.host" (the camera on its own Wi-Fi) and "cardv.server".
 * The camera commands are GETs of http://host/?custom=1&cmd=N[&par=P|&str=S].
 */
public class Const {

	/** 设备地址 (bare address, no scheme or port). */
	public static final String host = System.getProperty("cardv.host", "192.168.1.254");
	/** 服务器地址 */
	public static final String server = System.getProperty("cardv.server", "http://app.jalrovia.com");

	private static final String B = "http://" + host + "/?custom=1&cmd=";

	/** Status text of a successful command. */
	public static final String Success = "0";

	// ---------------------------------------------------------------- 设备命令
	public static final String captrue = B + "1001";
	public static final String captrueSize = B + "1002&par=";
	public static final String captureNumber = B + "1003";
	public static final String recorder_command = B + "2001&par=";
	public static final String setVideoSize = B + "2002&par=";
	public static final String cyclicRecord = B + "2003&par=";
	public static final String motionDetection = B + "2006&par=";
	public static final String movieAudio = B + "2007&par=";
	public static final String Movie_max_record_time = B + "2009";
	/** 设置直播分辨率 */
	public static final String movieLive = B + "2010&par=1";
	public static final String movieGSensor = B + "2011&par=";
	public static final String movieLiveControl = B + "2015&par=";
	public static final String photoModeChange = B + "3001&par=0";
	public static final String videoModeChange = B + "3001&par=1";
	public static final String playBackChange = B + "3001&par=2";
	public static final String supportCommand = B + "3002";
	public static final String setSSID = B + "3003&str=";
	public static final String setPassphrase = B + "3004&str=";
	public static final String setDate = B + "3005&str=";
	public static final String setTime = B + "3006&str=";
	public static final String format = B + "3010&par=1";
	public static final String systemReset = B + "3011";
	public static final String deviceVersion = B + "3012";
	public static final String firmwareUpdate = B + "3013";
	public static final String queryCurrent = B + "3014";
	public static final String fileList = B + "3015";
	public static final String heartBeat = B + "3016";
	public static final String getDiskFree = B + "3017";
	public static final String reconnectWifi = B + "3018";
	public static final String toogleCapture = B + "3028&par=";
	public static final String supportMovieRecordSize = B + "3030";
	public static final String queryMenuItems = B + "3031";
	public static final String deleteFileCmd = B + "4003&str=";
	public static final String heartBeat8036 = B + "8036";

	// ---------------------------------------------------------------- 服务器
	public static final String newUrl = server + "/api/v2";
	public static final String url = server + "/api/v1";
	public static final String checkVersionInfo = server + "/version/";
	public static final String Privacy_URL = server + "/privacy.html";
	public static final String Service_URL = server + "/service.html";
	public static final String Coop_URL = server + "/coop.html";
	/** app_version sent with the advert actions. */
	public static final String AD_VERSION = "2";
	/** A mall link must be longer than this to be used. */
	public static final int showShoppingMallLimit = 10;

	public static String defaultLink() {
		return server + "/mall.html";
	}

	// ---------------------------------------------------------------- 本地目录
	public static final String STORE_DIRECTORY = storeDirectory();
	public static final String VIDEO_PATH = STORE_DIRECTORY + "video/";
	public static final String CLIP_PATH = STORE_DIRECTORY + "clip/";
	public static final String ALBUM_PATH = STORE_DIRECTORY + "photo/";
	public static final String Thumbnail_Dir = STORE_DIRECTORY + "thumbnail/";
	public static final String CACHE_ADV_PATH = STORE_DIRECTORY + "adv/";
	public static final String TEMP_VIDEO = STORE_DIRECTORY + "temp";
	public static final String DownloadVideoDat = STORE_DIRECTORY + ".download.dat";

	/** The folder that also holds .user.dat, with a trailing "/". */
	private static String storeDirectory() {
		String root;
		try {
			root = FileSDCardUtil.getRootDirPath() + "/" + VersionInfo.directoryPath();
		} catch (RuntimeException e) { // no application yet
			root = Environment.getExternalStorageDirectory().getPath() + "/teltelix";
		}
		return root + "/";
	}
}
