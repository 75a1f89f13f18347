/*
 * Holds the app-wide state of the connected camera in one shared instance: storage and recording
 * flags, current setting values, supported sizes, menu items from the device, and identifiers such
 * as deviceId and the Wi-Fi SSID. Fields are public and written directly by other code; only
 * setRecording adds behaviour, a "recordState" broadcast. Helpers derive the live-stream address
 * from deviceId, a display label from capture_state, and the option list for a menu command, with
 * a built-in loop-recording list for command "2003".
 */
package com.teltelix.cardv.utils;

import android.content.Intent;
import android.util.Log;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.LocalVideo;
import com.teltelix.cardv.entity.MenuItem;
import com.teltelix.cardv.entity.MenuItemOption;
import com.teltelix.cardv.entity.MovieSizeItem;
import com.teltelix.cardv.entity.Photo;

import java.util.ArrayList;
import java.util.List;

public class DeviceSingleton {
	/**
	 * Values for storgeStatus, which starts at 0, a state neither constant names.
	 */
	public static final int StorgeStatusFull = 1;
	public static final int StorgeStatusEmpty = 2;

	private static final String TAG = "DeviceSingleton";
	private final static DeviceSingleton dSingleton = new DeviceSingleton();
	public int storgeStatus = 0;
	public boolean canStartRecord = true;
	public List<String> supportCommands = new ArrayList<String>();
	public boolean localVideoNeedRefresh = false;
	public ArrayList<LocalVideo> localVideos;
	public boolean recordSwitchOn = true;
	public boolean isRecording;
	/**
	 * Setting values start at -1; cricle_time has no initializer and starts at 0.
	 */
	public int movie_size = -1;
	public int capture_size = -1;
	public int movie_audio = -1;
	public int movie_gsensor = -1;
	public int motion_detection = -1;
	public int live_size = -1;
	public int cricle_time;
	public int park_detection = -1;
	public int capture_state = -1;
	public boolean isNewestDevice = false;
	public ArrayList<MovieSizeItem> supportRecordSizeArr = new ArrayList<MovieSizeItem>();
	public ArrayList<MenuItemOption> supportCaptureSizeArr = new ArrayList<MenuItemOption>();
	public boolean isAfterFormat = false;
	public boolean recordBySocket = false;
	public boolean stopByDownload = false;

	public String connectWifiSsid;
	public String parkDetectString;
	public String settingUrl;


	public ArrayList<Photo> pictureNamesList = new ArrayList<Photo>();
	/**
	 * Searched by findMenuItemOptionsByCmd; while empty, every command except "2003" yields null.
	 */
	public ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	public String deviceId;
	private String wifiSSidString;
	public boolean settingByWeb = false;
	private DeviceSingleton() {
	}

	public static DeviceSingleton getSingleton() {
		return dSingleton;
	}


	public boolean isRecording() {

		return isRecording;
	}

	/**
	 * Broadcasts on every call, even when the value is unchanged; the intent carries no extras, so
	 * receivers must read isRecording for the new state.
	 */
	public void setRecording(boolean isRecording) {
		Log.i("RecordingState", "isRecording = " + isRecording);

		this.isRecording = isRecording;
		Intent intent = new Intent("recordState");
		CarDvApplication.instance.sendBroadcast(intent);
	}

	public String getWifiSSidString(){
		return wifiSSidString;
	}

	public void setWifiSSidString(String wifiString){
		this.wifiSSidString = wifiString;
	}

	public String livingAddress() {

		String retString = "rtsp://" +Const.host + ":554/xxx.mov";
		String deviceIdString = DeviceSingleton.getSingleton().deviceId;
		if (deviceIdString != null) {
			if (deviceIdString.startsWith("SY")) {
				retString = "rtsp://" +Const.host + "/xxxx.mov";
			}
		}
		
		if (!rtspUrlCanOpen(retString)) {
			retString = "http://" + Const.host + ":8192";
			if (capture_state >= 0) {
				retString = "http://" + Const.host + ":8192"; 
				if (!rtspUrlCanOpen(retString)) {
					retString = "rtsp://" +Const.host + "/xxx.mov";
					String idString = DeviceSingleton.getSingleton().deviceId;
					if (idString != null) {
						if (idString.startsWith("SY")) {
							retString = "rtsp://" +Const.host + "/xxxx.mov";
						}
					}
				}
			}
		}

		return retString;
	}

	public String livingCaptureMode() {
		// capture_state 1, 2 and 3 pick their own labels; any other value, including the initial
		// -1, keeps the front-camera label.
		int captureStringId = R.string.front_camera;
		if (capture_state == 1) {
			captureStringId = R.string.front_major;	
		} else if(capture_state == 2) {
			captureStringId = R.string.behind_major;
		} else if(capture_state == 3) {
			captureStringId = R.string.behind_camera;
		}
		// On a device flagged isNewestDevice, state 4 also maps to the front-major label.
		if (DeviceSingleton.getSingleton().isNewestDevice) {
			if (DeviceSingleton.getSingleton().capture_state == 4) {
				captureStringId = R.string.front_major;	
			}
		}
		return (CarDvApplication.instance.getResources().getString(captureStringId));
	}


	/**
	 * Returns true for any url without opening it.
	 */
	public Boolean rtspUrlCanOpen(String url) {


		return true;
	}

	/**
	 * Returns the options of the first menu item whose menuCmdString equals cmd, or null if none
	 * matches; the item's own list is returned, not a copy.
	 */
	public ArrayList<MenuItemOption> findMenuItemOptionsByCmd(String cmd) {
		ArrayList<MenuItemOption> menuOptions = null;
		for (int index = 0; index < menuItems.size(); index++) {
			MenuItem menuItem = menuItems.get(index);
			if (menuItem.menuCmdString.equals(cmd)) {
				menuOptions = menuItem.menuItemOptions;
				break;
			}
		}
		// Only for "2003" with no device-supplied item, a fresh list of four options is built on
		// each call: index "0" to "3" with itemId OFF, 1Min, 3Min and 5Min.
		if ((menuOptions == null) && cmd.equals("2003")) {
			menuOptions = new ArrayList<MenuItemOption>();
			String loopingString = "";
			for (int count = 0; count < 4; count++) {
				MenuItemOption option = new MenuItemOption();
				option.index = "" + count;
				switch (count) {
				case 0:
					loopingString = "OFF";
					option.itemId = loopingString;
					break;

				case 1:
					loopingString = "1Min";
					option.itemId = loopingString;
					break;

				case 2:
					loopingString = "3Min";
					option.itemId = loopingString;
					break;

				case 3:
					loopingString = "5Min";
					option.itemId = loopingString;
					break;

				default:
					break;
				}

				menuOptions.add(option);
			}
		}
		return menuOptions;
	}
}
