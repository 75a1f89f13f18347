/*
 * Static helpers for the camera app: device session setup after Wi-Fi connects, a repeating
 * heartbeat probe, date and time sync, Java-serialized object storage, clip naming, hour-label
 * formatting and a cellular network request. Device commands all go through NetworkGet.netword
 * with a Success callback, so replies are handled in callbacks rather than returned.
 * perpareJobAfterConnect decides from the stored SSID whether to rerun setup, starts the heartbeat
 * that sets isSupport8036 and supportPlayBack, and syncs the device clock once the current state
 * has been queried.
 */
package com.teltelix.cardv.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.myinterface.Success;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class Utils {
	private static DisplayImageOptions options;
	/**
	 * Set true only by a successful heartbeat reply in begainTest8036 and never cleared in this
	 * class; perpareJobAfterConnect reads supportPlayBack.
	 */
	public static boolean isSupport8036,supportPlayBack;
	
	public static DisplayImageOptions getDisplatOption() {
		if (options == null) {
			// Built once and shared: RGB_565 uses half the per-pixel memory of ARGB_8888, and both
			// memory and disk caching are on.
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_photo).showImageOnFail(R.drawable.default_photo).cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return options;
	}
	
	public static String getFileName(String filePath){
		if(!TextUtils.isEmpty(filePath)){
			// With no '/' lastIndexOf gives -1, so the whole string is returned; a trailing '/'
			// gives an empty string.
			return filePath.substring(filePath.lastIndexOf('/')+1);
		}else{
			return null;
		}
	}
	
	public static String getConnectWifiSsid(){
		WifiManager wifiManager = (WifiManager) CarDvApplication.instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo!=null){
			try{
				String ssid = wifiInfo.getSSID();
				// Android reports the SSID wrapped in double quotes, which are stripped here; a
				// null SSID throws inside the try and yields null.
				return ssid.replaceAll("\"", "");
			}catch (Exception e) {
			}
		}
		return null;
	}
	private static boolean canTest3036=true,canTest8036=true;
	private static Handler mHandler = new Handler();
	
	public static void perpareJobAfterConnect(final Success success){
		String wifiSSid = DeviceSingleton.getSingleton().getWifiSSidString();
		// An SSID that differs from the stored one forces setup to run again; the current SSID,
		// possibly null, is stored either way.
		if(wifiSSid!=null && !wifiSSid.equals(getConnectWifiSsid())){
			CarDvApplication.instance.firstNeedPerpare = true;
		}
		DeviceSingleton.getSingleton().setWifiSSidString(getConnectWifiSsid());
		if(!CarDvApplication.instance.firstNeedPerpare){
			// Setup is already done for this network, so the caller is answered at once with an
			// empty result and no device request is made.
			success.run("");
			return;
		}
		
		lanuchTest8036();
		NetworkGet.queryMenuItem();
		NetworkGet.requestSupportRecordSize();
		// Cleared before the queryCurrent reply arrives, so a second call in the meantime takes
		// the early-return path rather than repeating setup.
		CarDvApplication.instance.firstNeedPerpare = false;
		
		NetworkGet.netword(CarDvApplication.instance,Const.queryCurrent,new Success() {
			@Override
			public void run(String result) {
				Log.i("Utils", "synchronizeDataTime");
				synchronizeDataTime(CarDvApplication.getInstance().main_context);
				success.run(result);
				// supportPlayBack is set only by a heartbeat reply, and the first heartbeat is
				// posted two seconds after lanuchTest8036, so this branch depends on whether such
				// a reply has come in by the time queryCurrent answers.
				if(supportPlayBack){
					NetworkGet.netword(CarDvApplication.instance,Const.videoModeChange,new Success() {
						@Override
						public void run(String result) {
						}
					});
				}
			}
		});
	}
	
	private static void testLld(){
		ArrayList<String> lldurls = new ArrayList<String>();
		lldurls.add("http://192.168.1.254/?custom=1&cmd=8002");
		lldurls.add("http://192.168.1.254/?custom=1&cmd=3019");
		lldurls.add("http://192.168.1.254/?custom=1&cmd=2023");
		lldurls.add("http://192.168.1.254/?custom=1&cmd=2024");
		lldurls.add("http://192.168.1.254/?custom=1&cmd=3036&par=0");

		for(String lld:lldurls){
			NetworkGet.netword(CarDvApplication.instance,lld ,new Success() {
				
				@Override
				public void run(String result) {
					
				}
			});
		}
	}
	
	public static void writeObjectToFile(Object obj){
		String writeFilePathdirString = FileSDCardUtil.getRootDirPath() + "/" + VersionInfo.directoryPath();
		// The leading dot hides the file on Android's Unix-style file system; readObjFilePath
		// builds the same path.
		writeObjectToFile(obj, writeFilePathdirString + "/."+ "user.dat");
	}  
	public static void writeObjectToFile(Object obj,String writeFilePathString){
		File file =new File(writeFilePathString);
		try {
			if (!file.exists()) {
				// The file is overwritten, not appended to; obj must be Serializable, otherwise
				// the NotSerializableException, itself an IOException, is only printed.
				file.createNewFile();
			}	
			FileOutputStream out=new FileOutputStream(file);
			ObjectOutputStream oos=new ObjectOutputStream(out);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readObjFilePath(){
		return FileSDCardUtil.getRootDirPath() + "/" + VersionInfo.directoryPath() + "/."+ "user.dat";
	}
	
	public static Object readObjectFromFile(){
		return readObjectFromFile(readObjFilePath());
	}
	public static Object readObjectFromFile(String fillPathString){
		Object temp=null;
		File file =new File(fillPathString);
		try
		{		
			FileInputStream in = new FileInputStream(file);
			ObjectInputStream ois=new ObjectInputStream(in);
			// Returns null when the file is missing or unreadable or holds an unknown class;
			// callers must cast the result.
			temp=ois.readObject();
			ois.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	private void checkSupportCommand(){
		NetworkGet.netword(CarDvApplication.instance,Const.supportCommand,new Success() {
			@Override
			public void run(String result) {
				if(!TextUtils.isEmpty(result)){
					ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes()); 
					
					XmlPullParser pullParser = Xml.newPullParser();
					DeviceSingleton deviceSingleton = DeviceSingleton.getSingleton();
					try {
						pullParser.setInput(inputStream, "UTF-8");
						int event = pullParser.getEventType();  
						
						 while (event != XmlPullParser.END_DOCUMENT) {  
					            switch (event) {  
					            case XmlPullParser.START_DOCUMENT:  
					                break;  
					            case XmlPullParser.START_TAG:   
					            	String nodename = pullParser.getName(); 
					            	if("Cmd".equals(nodename)){
					            		// nextText returns the element text and leaves the parser
					            		// on the matching end tag, so the next() below moves past
					            		// it; each Cmd text is added to supportCommands.
					            		String nodetext = pullParser.nextText();
					            		if(nodetext!=null){
					            			deviceSingleton.supportCommands.add(nodetext);
					            		}
					            	}
					                break;  
					            case XmlPullParser.END_TAG:  
					                break;  
					            }  
								event=pullParser.next();
						 }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	public static void lanuchTest3036(){
		canTest3036 = true;
		begainTest3036();
	}
	public static void lanuchTest8036(){
		canTest8036 = true;
		begainTest8036();
	}
	
	private static void begainTest3036(){
	}
	private static void begainTest8036(){
		
		// The flag is checked only when scheduling, not when the posted runnable fires. After a
		// reply clears it, the tick already queued still sends one more heartbeat, and the chain
		// stops at the begainTest8036 call that follows.
		if(canTest8036){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					NetworkGet.netword(CarDvApplication.instance,Const.heartBeat8036,new Success() {
						
						@Override
						public void run(String result) {
							if(TextUtils.isEmpty(result)){
								canTest8036 = false;
							}else{
								XmlParserModel model = new XmlParserModel(result);
								if(model.getStatus().equals(Const.Success)){
									isSupport8036 = true;
									supportPlayBack = true;
									canTest8036 = true;
								}else{
									canTest8036 = false;
								}
							}
						}
					});
					// Reschedules right after sending, without waiting for the reply, so
					// heartbeats go out every two seconds whatever the reply latency.
					begainTest8036();
				}
			}, 2 * 1000);
		}
	}
	
	/** 同步日期
	 */
	public static void synchronizeData(Context mContext,String date){
		NetworkGet.netword(mContext,Const.setDate + date ,new Success() {

					@Override
					public void run(String result) {
					}
				});
	}
	
	/** 同步时间
	 */
	public static void synchronizeTime(Context mContext,String time){
		NetworkGet.netword(mContext,Const.setTime + time, new Success() {
			@Override
			public void run(String result) {
			}
		});
	}
	/** 设置直播分辨率
	 */
	public static void synchronizePreviewQuality(Context mContext){
		NetworkGet.netword(mContext,Const.movieLive, new Success() {
			@Override
			public void run(String result) {
			}
		});
		
	}
	
	/** 同步日期和时间
	 */
	public static void synchronizeDataTime(Context mContext){
		
		Log.i("synchronizeDataTime", "context: " + mContext);
		
		Date date = new Date();
		// Both formats use the default locale and time zone; the device receives date and time as
		// two separate commands appended to Const.setDate and Const.setTime.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		String dayString = sdf.format(date);
		String timeString = sdf2.format(date);
		
		//同步日期
		synchronizeData(mContext,dayString);
		//同步时间
		synchronizeTime(mContext,timeString);
	}
	
	public static void startRecordCommand(Context mContext){
		String cmd = Const.recorder_command + "1";
		NetworkGet.netword(mContext,cmd, new Success() {
					@Override
					public void run(String result) {
					}
		});
	}
	
	private String getVersionName(){
		  try {
		   String pkName = CarDvApplication.instance.getPackageName();
		   return CarDvApplication.instance.getPackageManager().getPackageInfo(
		    pkName, 0).versionName;
		   
		  } catch (PackageManager.NameNotFoundException e) {
		   e.printStackTrace();
		  }  
		  // Empty string when the package is not found.
		  return "";  
		}
	public static String fileSuffixString(String filePath){
		// The check is case-sensitive, so a path ending in "MP4" yields ".MOV".
		if(filePath.endsWith("mp4"))return ".mp4";
		else return ".MOV";
	}
	
	/**
	 * @param context
	 * @param dateStringform
	 *            形如 yyyy_MMdd_HHmmss，第 10-12 位为小时
	 * @return
	 */
	public static String paserTime(Context context, String dateStringform) {
		String timeString = "12";
		try {
			if (!TextUtils.isEmpty(dateStringform)) {
				// In the yyyy_MMdd_HHmmss form, characters 10 and 11 are the hour. Empty input
				// keeps the default "12"; a string that is too short throws, is caught and also
				// keeps "12".
				timeString = dateStringform.substring(10, 12);
			}
		} catch (Exception e) {
		}
		try {
			int timeNumber = Integer.parseInt(timeString, 10);
			// Hours 0 to 12 are labelled am as they are, so hour 12 reads am 12; hours 13 to 23
			// have 12 subtracted, so hour 15 reads pm 3. Non-numeric hour digits yield the unknow
			// string.
			if (timeNumber < 13) {
				return context.getResources().getString(R.string.am) + timeNumber
						+ context.getResources().getString(R.string.hour);
			} else {
				timeNumber = timeNumber - 12;
				return context.getResources().getString(R.string.pm) + timeNumber
						+ context.getResources().getString(R.string.hour);
			}
		} catch (Exception e) {

			e.printStackTrace();
			return context.getResources().getString(R.string.unknow);
		}

	}

	public static void cellularNetworkAvailable(final Context context ,final Runnable availableRunnable) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				super.onAvailable(network);
				try {
					if(availableRunnable!=null){
						// A Handler created without a Looper argument binds to the thread
						// delivering this callback, so the runnable runs there, not necessarily on
						// the UI thread.
						new Handler().post(availableRunnable);
					}

					Log.i("TRANSPORT_CELLULAR", " Cellular is aviable !!! ");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onUnavailable() {
				super.onUnavailable();

				Log.i("TRANSPORT_CELLULAR", " Cellular is unaviable !!! ");
			}
		};

		NetworkRequest networkRequest =
				new NetworkRequest.Builder()
						.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
						.build();

		// Asks the system for a network with internet capability over cellular transport;
		// onAvailable fires once one is granted.
		connectivityManager.requestNetwork(networkRequest,networkCallback);
	}
}
