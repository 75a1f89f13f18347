/*
 * Maps the app's package name to a variant code once, in a lazily created singleton, and derives
 * per-variant strings from it: the storage directory name, the download service action name and
 * the server info file name. Every static helper calls singleVersion(), so the first call must
 * come after CarDvApplication.instance is set.
 */
package com.teltelix.cardv.utils;

import com.teltelix.cardv.application.CarDvApplication;

public class VersionInfo {

	// 官版
	public static int PublicVersion = 0;
	public static int LenovoVerion = 1;
	public static int ZTCarDVVersion = 3;
	public static int CarMachineVersion = 2;
	public static int CarCamVersion = 4;
	// 运动DV
	public static int SportDVVersion = 5;

	private int currentVersion = 0;

	private static VersionInfo instance;

	private VersionInfo(){
		// Resolved once per process, which is enough because the package name cannot change while
		// the app runs.
		currentVersion = getVersionFromPackageName();
	}
	
	public static VersionInfo singleVersion() {
		if (instance == null) {
			instance = new VersionInfo();
		}
		return instance;
	}

	private int getVersionFromPackageName() {

		String packageName = CarDvApplication.instance.getPackageName();

		// Four known package names map to their codes; any other package falls back to
		// PublicVersion.
		if (packageName.equals("com.lx.cardv")) {
			return LenovoVerion;
		} else if (packageName.equals("com.zt.carDV")) {
			return ZTCarDVVersion;
		} else if (packageName.equals("com.huichewang.carcam")) {
			return CarCamVersion;
		} else if (packageName.equals("com.matecamera.sportdv")) {
			return SportDVVersion;
		} else {
			return PublicVersion;
		}
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	public static String directoryPath() {
		if (singleVersion().getCurrentVersion() == LenovoVerion) {
			return "lenovo_car";
		} else if (singleVersion().getCurrentVersion() == ZTCarDVVersion) {
			return "zt_car";
		} else if (singleVersion().getCurrentVersion() == CarCamVersion) {
			return "carcam";
		} else if (singleVersion().getCurrentVersion() == SportDVVersion) {
			return "sportsdv";
		} else {
			return "teltelix";
		}
	}

	public static String downloadServiceIntentName() {
		// There is no SportDVVersion branch here, so that variant gets the default service name.
		if (singleVersion().getCurrentVersion() == LenovoVerion) {
			return "com.lx.cardv.service.DownloadFileService";
		} else if (singleVersion().getCurrentVersion() == ZTCarDVVersion) {
			return "com.zt.carDV.service.DownloadFileService";
		} else if (singleVersion().getCurrentVersion() == CarCamVersion) {
			return "com.huichewang.carcam.service.DownloadFileService";
		} else {
			return "com.teltelix.cardv.service.DownloadFileService";
		}
	}

	public static String serverInfoFile() {
		if (singleVersion().getCurrentVersion() == LenovoVerion) {
			return "lenovo_actionimag.json";
		} else if (singleVersion().getCurrentVersion() == ZTCarDVVersion) {
			return "ztcar.json";
		} else if (singleVersion().getCurrentVersion() == CarCamVersion) {
			return "carcam.json";
		} else if (singleVersion().getCurrentVersion() == SportDVVersion) {
			return "sportdv.json";
		} else {
			return "actionimage.json";
		}
	}

	/**
	 * True only for the code returned for the first package name checked in
	 * getVersionFromPackageName.
	 */
	public static boolean isLenovo() {

		if (singleVersion().getCurrentVersion() == LenovoVerion) {
			return true;
		} else {
			return false;
		}
	}
}
