/*
 * Gathers the camera command URLs, web server addresses and local folders as static constants that
 * are built once when the class loads. host and server are read from System properties first, and
 * every command URL, server address and folder is derived from them, so changing the properties
 * after Const has loaded has no effect. The folder constants all start from storeDirectory, which
 * falls back to external storage when the app's own root cannot be resolved.
 */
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

	public static final String COMMAND_URL = "http://" + host + "/?custom=1&cmd=";

	/** Status text of a successful command. */
	public static final String Success = "0";

	// ---------------------------------------------------------------- 设备命令
	public static final String captrue = COMMAND_URL + "1001";
	public static final String captrueSize = COMMAND_URL + "1002&par=";
	public static final String captureNumber = COMMAND_URL + "1003";
	public static final String recorder_command = COMMAND_URL + "2001&par=";
	public static final String setVideoSize = COMMAND_URL + "2002&par=";
	public static final String cyclicRecord = COMMAND_URL + "2003&par=";
	public static final String motionDetection = COMMAND_URL + "2006&par=";
	public static final String movieAudio = COMMAND_URL + "2007&par=";
	public static final String Movie_max_record_time = COMMAND_URL + "2009";
	/** 设置直播分辨率 */
	public static final String movieLive = COMMAND_URL + "2010&par=1";
	public static final String movieGSensor = COMMAND_URL + "2011&par=";
	public static final String movieLiveControl = COMMAND_URL + "2015&par=";
	/**
	 * Three fixed forms of command 3001 that differ only in par (0, 1, 2).
	 */
	public static final String photoModeChange = COMMAND_URL + "3001&par=0";
	public static final String videoModeChange = COMMAND_URL + "3001&par=1";
	public static final String playBackChange = COMMAND_URL + "3001&par=2";
	public static final String supportCommand = COMMAND_URL + "3002";
	/**
	 * These take their value as str= text, which is appended as it is; nothing here escapes it.
	 */
	public static final String setSSID = COMMAND_URL + "3003&str=";
	public static final String setPassphrase = COMMAND_URL + "3004&str=";
	public static final String setDate = COMMAND_URL + "3005&str=";
	public static final String setTime = COMMAND_URL + "3006&str=";
	public static final String format = COMMAND_URL + "3010&par=1";
	public static final String systemReset = COMMAND_URL + "3011";
	public static final String deviceVersion = COMMAND_URL + "3012";
	public static final String firmwareUpdate = COMMAND_URL + "3013";
	public static final String queryCurrent = COMMAND_URL + "3014";
	public static final String fileList = COMMAND_URL + "3015";
	public static final String heartBeat = COMMAND_URL + "3016";
	public static final String getDiskFree = COMMAND_URL + "3017";
	public static final String reconnectWifi = COMMAND_URL + "3018";
	public static final String toogleCapture = COMMAND_URL + "3028&par=";
	public static final String supportMovieRecordSize = COMMAND_URL + "3030";
	public static final String queryMenuItems = COMMAND_URL + "3031";
	public static final String deleteFileCmd = COMMAND_URL + "4003&str=";
	public static final String heartBeat8036 = COMMAND_URL + "8036";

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
	/**
	 * Unlike the folders above, this has no trailing "/", so it names an entry inside the store
	 * folder itself.
	 */
	public static final String TEMP_VIDEO = STORE_DIRECTORY + "temp";
	public static final String DownloadVideoDat = STORE_DIRECTORY + ".download.dat";

	/** The folder that also holds .user.dat, with a trailing "/". */
	private static String storeDirectory() {
		String root;
		try {
			// If resolving the root or the folder name throws a RuntimeException, the external
			// storage path with "/teltelix" is used instead.
			root = FileSDCardUtil.getRootDirPath() + "/" + VersionInfo.directoryPath();
		} catch (RuntimeException e) { // no application yet
			root = Environment.getExternalStorageDirectory().getPath() + "/teltelix";
		}
		// The trailing "/" is what lets the constants above append names such as "video/"
		// directly.
		return root + "/";
	}
}
