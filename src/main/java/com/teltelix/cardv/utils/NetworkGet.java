/*
 * Sends HTTP GET commands to a device one at a time and turns the replies into shared state.
 * Callers queue a URL and a callback with netword, and cricleRequest starts the head of the static
 * list only while CarDvApplication.instance.isRelease is true. networdDo rewrites the host and
 * command, may skip a cmd 2001 request, and sends a Volley StringRequest. Every completion path
 * sets isRelease back to true, removes the model and starts the next one. Replies to 2001, 3014
 * and the menu and record-size queries fill DeviceSingleton fields that later requests read. A
 * separate thread posts a local file as multipart form data and reports the result to a Handler.
 */
package com.teltelix.cardv.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.MenuItem;
import com.teltelix.cardv.entity.MenuItemOption;
import com.teltelix.cardv.entity.MovieSizeItem;
import com.teltelix.cardv.myinterface.Success;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class NetworkGet {

	private static final NetworkGet dSingleton = new NetworkGet();
	/**
	 * Pending requests in call order, with index 0 as the head. A model is removed only when its
	 * request finishes or is skipped, so the request in flight stays in the list until then.
	 */
	private static final ArrayList<RequestModel> list = new ArrayList<RequestModel>();
	private static final int openOrStopDuraing = 3;
	/**
	 * Built when the class loads, so CarDvApplication.instance must already be set the first time
	 * NetworkGet is used.
	 */
	private static RequestQueue requestQueue = newRequestQueue(CarDvApplication.instance, null);
	private static final String TAG = "NetworkGet";
	private static Date lastBegainRecorDate;
	private static boolean stopRecordFailed;
	private String filePathString;
	/**
	 * Set by uploadFile and read by UploadFileThread once the reply has been read.
	 */
	private Handler uploadHandler;

	/**
	 * Given to callbacks in place of the reply text in two cases: a 2001 request was skipped
	 * before sending, or its reply reported success. Callers can then tell it apart from device
	 * output.
	 */
	public static final String RESP_GOON = "Goon";

	private NetworkGet() {
		filePathString = Environment.getExternalStorageDirectory() + "/FW96655A.bin";
	}

	public static NetworkGet getSingleton() {
		return dSingleton;
	}

	/**
	 * Sets up a queue the way Volley's default factory does, but clears the disk cache before
	 * starting, so no reply cached by an earlier run is served. The user agent is passed only to
	 * the HttpClientStack branch.
	 */
	private static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		File cacheDir = new File(context.getCacheDir(), "volley");

		String userAgent = "volley/0";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (stack == null) {
			if (Build.VERSION.SDK_INT >= 9) {
				stack = new HurlStack();
			} else {
				stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
			}
		}

		Network network = new BasicNetwork(stack);

		// 16 * 1024 * 1024 bytes gives a 16 MiB cap for the disk cache.
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, 16 * 1024 * 1024), network);
		queue.getCache().clear();
		queue.start();

		return queue;
	}

	/**
	 * Runs the request at the head of the list. It sets isRelease to false before sending, so
	 * cricleRequest starts nothing else until one of four paths ends the request: a skipped 2001,
	 * an HTML reply, a normal reply or an error. Each path calls the callback once, sets isRelease
	 * to true, removes the model and calls cricleRequest again. Volley delivers the listeners
	 * later on its delivery thread, which is the main thread with this RequestQueue constructor.
	 */
	public static void networdDo(final RequestModel requestModel) {
		synchronized (CarDvApplication.instance) {
			String urlString = requestModel.absoultUrlStr();
			Uri uri = Uri.parse(urlString);

			String debugIPAddress = CarDvApplication.instance.debugIPAddress;
			// replaceAll treats the host as a regular expression and replaces each match anywhere
			// in the URL. uri is parsed again so that cmd, par and del are read from the rewritten
			// URL.
			if (debugIPAddress.length() > 0) {
				urlString = urlString.replaceAll(uri.getHost(), debugIPAddress);
				uri = Uri.parse(urlString);
			}
			final String cmdString = uri.getQueryParameter("cmd");
			final String parString = uri.getQueryParameter("par");
			final String deleteString = uri.getQueryParameter("del");

			String newUrlString = null;

			final Success success = requestModel.response;

			// cmdString and parString come from the URL before this replacement. The handlers
			// below therefore see 3036 even when 8113 is the command actually sent.
			newUrlString = needReplaseCmd(urlString);
			CarDvApplication.instance.isRelease = false;

			// If handleRequest says skip, the callback gets RESP_GOON with no HTTP call and the
			// queue moves on. handleRequest calls parString.equals, so a 2001 URL must carry par.
			if (cmdString != null && cmdString.equals("2001")) { // 录像开关
				boolean needFilter = handleRequest(cmdString, parString);
				if (needFilter) {
					success.run(NetworkGet.RESP_GOON);
					CarDvApplication.instance.isRelease = true;
					if (list.contains(requestModel)) {
						list.remove(requestModel);
					}
					cricleRequest();
					return;
				}
			}

			// The progress dialog shown here is hidden in both the response listener and the error
			// listener.
			if (deleteString != null) {
				handleDelRequest();
			}
			if (cmdString != null) {
				// Requests and replies with cmd 3036 are left out of the log, both here and in
				// onResponse.
				if (!cmdString.equals("3036")) {
					Log.i(TAG, "cmd = " + cmdString + "par = " + parString + "newUrl = " + newUrlString + " time =" + System.currentTimeMillis());
				}
			}
			StringRequest request = new StringRequest(newUrlString, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					if (cmdString != null && !cmdString.equals("3036")) {
						Log.i(TAG, cmdString + " : " + response + " time =" + System.currentTimeMillis());
					}
					if (deleteString != null) {
						handleDelResponse();
					}

					// A reply that contains "<html>" is handled like an error: the callback gets
					// "" and handleResponse and handleDeviceStatus are skipped.
					if(response.contains("<html>")){
						success.run("");
						CarDvApplication.instance.isRelease = true;
						if (list.contains(requestModel)) {
							list.remove(requestModel);
						}
						cricleRequest();
						Log.i(TAG, cmdString + " 页面返回格式异常 : " + response + " time =" + System.currentTimeMillis());
					} else { 
						// handleResponse returns true only for a 2001 reply whose result is
						// success. In that case the callback gets RESP_GOON instead of the reply
						// text.
						boolean result = handleResponse(cmdString, parString, response);
						if (result) {
							success.run(RESP_GOON);
						} else {
							// A device-status reply (cmd 3014) updates DeviceSingleton before the
							// callback receives the raw text.
							if (cmdString != null && cmdString.equals("3014")) {
								if (cmdString.equals("3014")) {
									handleDeviceStatus(response);
								} else if (cmdString.equals("3016")) {
								}
							}
							success.run("" + response);
						}
						// This runs after the callback. parString.equals needs a par value on
						// every 3001 URL.
						if (cmdString != null && cmdString.equals("3001")) {
							if (!parString.equals("1")) {
								// Any 3001 whose par is not "1" posts VIDEO_MODEL_NOT_MOVIE on the EventBus.
								EventBus.getDefault().post(RtspPlayerActivity.VIDEO_MODEL_NOT_MOVIE);
								Log.i(TAG, " Post event !!! ");
							}
						}
						CarDvApplication.instance.isRelease = true;
						if (list.contains(requestModel)) {
							list.remove(requestModel);
						}
						cricleRequest();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// The callback gets "" as in the HTML case. The request is not added to the
					// list again.
					success.run("");
					if (deleteString != null) {
						handleDelResponse();
					}
					CarDvApplication.instance.isRelease = true;
					if (list.contains(requestModel)) {
						list.remove(requestModel);
					}
					cricleRequest();
				}
			});
			// DefaultRetryPolicy takes the timeout, the retry count and the backoff. 1001 waits 10
			// s with one retry. 3016 waits 300 ms, and with a backoff of 1.0 its one retry waits
			// 300 + 300 = 600 ms. Other commands keep Volley's default policy.
			if (cmdString != null) {
				if (cmdString.equals("1001")) {
					request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0F));
				} else if (cmdString.equals("3016")) {
					request.setRetryPolicy(new DefaultRetryPolicy(300, 1, 1.0F));
				}
			}
			requestQueue.add(request);
		}
	}

	/******************************** 加入队列 ***********************************/

	public static void netword(Context context, final String urlString, final Success response) {
		RequestModel requestModel = new RequestModel();
		requestModel.urlString = urlString;
		requestModel.response = response;
		// beforeAddModel may call netword itself, so a mode-change request is added to the list
		// before this one and runs first.
		beforeAddModel(requestModel);

		list.add(requestModel);
		// Starts the request only when nothing is in flight. Otherwise it waits until the running
		// request completes.
		cricleRequest();
	}

	/**
	 * When playback is supported and a 2001 request with par "1" is being queued, adds
	 * Const.videoModeChange with an empty callback ahead of it.
	 */
	private static void beforeAddModel(RequestModel requestModel) {
		String urlString = requestModel.absoultUrlStr();
		Uri uri = Uri.parse(urlString);
		String cmdString = uri.getQueryParameter("cmd");
		String parString = uri.getQueryParameter("par");
		if (Utils.supportPlayBack && (cmdString != null && parString != null)) {
			if (cmdString.equals("2001")) {
				if (parString.equals("1")) {
					netword(CarDvApplication.instance, Const.videoModeChange, new Success() {
						@Override
						public void run(String message) {
						}
					});
				}
			}
		}
	}

	/**
	 * Does not remove the head. The completion paths in networdDo do that before they call this
	 * again.
	 */
	private static void cricleRequest() {
		if (CarDvApplication.instance.isRelease && list.size() > 0) {
			networdDo(list.get(0));
		}
	}

	/******************************** 支持菜单项 ***********************************/

	public static void queryMenuItem() {
		// Rebuilds DeviceSingleton.menuItems from the reply. An empty message, as sent on errors
		// and HTML replies, leaves the old list untouched because the clear is inside the
		// non-empty check.
		netword(CarDvApplication.instance, Const.queryMenuItems, new Success() {
			@Override
			public void run(String message) {
				if (!TextUtils.isEmpty(message)) {
					InputStream input = new ByteArrayInputStream(message.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(input, "UTF-8");
						int event = parser.getEventType();
						// Expects Cmd, Name and Option only inside an Item, and Index and Id only
						// after an Option. The list is rebuilt on each reply.
						MenuItem menuItem = null;
						MenuItemOption menuItemOption = null;
						// The list is cleared before parsing, so if an exception stops the parse,
						// the items read up to that point stay in the list.
						DeviceSingleton.getSingleton().menuItems.clear();
						while (event != XmlPullParser.END_DOCUMENT) {
							switch (event) {
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								if ("Item".equals(name)) {
									menuItem = new MenuItem();
									menuItem.menuItemOptions = new ArrayList<MenuItemOption>();
									DeviceSingleton.getSingleton().menuItems.add(menuItem);
								} else if ("Cmd".equals(name)) {
									menuItem.menuCmdString = parser.nextText();
									Log.i(TAG, " Menu cmd : " + menuItem.menuCmdString);
								} else if ("Name".equals(name)) {
									menuItem.menuNameString = parser.nextText();
								} else if ("Option".equals(name)) {
									menuItemOption = new MenuItemOption();
									menuItem.menuItemOptions.add(menuItemOption);
								} else if ("Index".equals(name)) {
									menuItemOption.index = parser.nextText();
								} else if ("Id".equals(name)) {
									menuItemOption.itemId = parser.nextText();
								}
								break;
							}
							// nextText leaves the parser on the END_TAG, so next() moves past the
							// element it has just read.
							event = parser.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/******************************** 根据机器状态初始化设置 ***********************************/

	private static void handleDeviceStatus(String message) {
		// Reads a 3014 reply made of Cmd and Status pairs. Each Cmd is remembered and the next
		// Status is stored in the field for that command. For example,
		// <Cmd>2002</Cmd><Status>3</Status> sets movie_size to 3.
		if (!TextUtils.isEmpty(message)) {
			InputStream input = new ByteArrayInputStream(message.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			DeviceSingleton deviceSingleton = DeviceSingleton.getSingleton();
			// These three fields are reset before parsing. A reply with no 3028, no park-detection
			// command or no 8117 leaves them at -1, -1 and false. isNewestDevice makes
			// needReplaseCmd send 8113 and 8115.
			deviceSingleton.capture_state = -1;
			deviceSingleton.park_detection = -1;
			deviceSingleton.isNewestDevice = false;
			String cmdString = null;
			// A Status that Integer.parseInt cannot read ends the parse in the catch below. Fields
			// later in the reply are then left unchanged and synchronizeDataTime is skipped.
			try {
				parser.setInput(input, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if ("Cmd".equals(name)) {
							cmdString = parser.nextText();
						}
						if ("Status".equals(name)) {
							if ("1002".equals(cmdString)) {
								deviceSingleton.capture_size = Integer.parseInt(parser.nextText());
								// Resetting cmdString means a second Status after the same Cmd is
								// ignored. The 3028, 8117, 8115, 3101 and 2020 branches do not
								// reset it.
								cmdString = "";
							} else if ("2016".equals(cmdString)) {
								// 录像监控
								String nextText = parser.nextText();
								Log.i("nextText", nextText);
								boolean isRecord = nextText.equals("1");
								DeviceSingleton.getSingleton().setRecording(isRecord);
								cmdString = "";
							} else if ("2002".equals(cmdString)) {
								deviceSingleton.movie_size = Integer.parseInt(parser.nextText());
								cmdString = "";
							} else if ("2003".equals(cmdString)) {
								deviceSingleton.cricle_time = Integer.parseInt(parser.nextText());
								cmdString = "";
							} else if ("2006".equals(cmdString)) {
								deviceSingleton.motion_detection = Integer.parseInt(parser.nextText());
								cmdString = "";
							} else if ("2007".equals(cmdString)) {
								deviceSingleton.movie_audio = Integer.parseInt(parser.nextText());
								cmdString = "";
							} else if ("2010".equals(cmdString)) {
								deviceSingleton.live_size = Integer.parseInt(parser.nextText());
								cmdString = "";
							} else if ("2011".equals(cmdString)) {
								deviceSingleton.movie_gsensor = Integer.parseInt(parser.nextText());
								cmdString = "";
							} else if ("3038".equals(cmdString)) {
								// 停车监控
								deviceSingleton.park_detection = Integer.parseInt(parser.nextText());
								deviceSingleton.parkDetectString = "3038";
								cmdString = "";
							} else if ("3028".equals(cmdString)) {
								// 抓拍状态
								deviceSingleton.capture_state = Integer.parseInt(parser.nextText());
							} else if ("8117".equals(cmdString)) {
								// 最新型号
								deviceSingleton.isNewestDevice = true;
							} else if ("8115".equals(cmdString)) {
								// 停车监控
								deviceSingleton.park_detection = Integer.parseInt(parser.nextText());
								deviceSingleton.parkDetectString = "8115";
							} else if ("3101".equals(cmdString)) {
								// 停车监控
								deviceSingleton.park_detection = Integer.parseInt(parser.nextText());
								deviceSingleton.parkDetectString = "3101";
							} else if ("2020".equals(cmdString)) {
								// Nothing in this method sets supportPlayBack back to false. Once
								// set, it also makes beforeAddModel queue a mode change before
								// each start request.
								Utils.supportPlayBack = true;
							}
						}
						break;
					}
					event = parser.next();
				}
				// Runs once, after the whole reply has been parsed.
				if (Utils.supportPlayBack) {
					Utils.synchronizeDataTime(CarDvApplication.getInstance().main_context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean needFilterRequest(RequestModel requestModel) {
		boolean needFilter = false;
		String cmdString = null;
		String parString = null;
		Uri uri = Uri.parse(requestModel.urlString);
		cmdString = uri.getQueryParameter("cmd");
		parString = uri.getQueryParameter("par");
		return needFilter;
	}

	/******************************** 支持的录像尺寸 ***********************************/

	public static void requestSupportRecordSize() {
		// Rebuilds supportRecordSizeArr. Each Name starts a new item, and an Index or Size fills
		// the latest one. The null checks drop an Index or Size that comes before any Name.
		netword(CarDvApplication.instance, Const.supportMovieRecordSize, new Success() {
			@Override
			public void run(String message) {
				if (!TextUtils.isEmpty(message)) {
					InputStream input = new ByteArrayInputStream(message.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(input, "UTF-8");
						int event = parser.getEventType();
						MovieSizeItem movieSizeItem = null;
						DeviceSingleton.getSingleton().supportRecordSizeArr.clear();
						while (event != XmlPullParser.END_DOCUMENT) {
							switch (event) {
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								if ("Name".equals(name)) {
									String currentName = parser.nextText();
									movieSizeItem = new MovieSizeItem();
									movieSizeItem.name = currentName;
									Log.i("VideoQualityActvity", "SupportName : " + movieSizeItem.name);
									DeviceSingleton.getSingleton().supportRecordSizeArr.add(movieSizeItem);
								} else if ("Index".equals(name)) {
									if (movieSizeItem != null) {
										movieSizeItem.index = parser.nextText();
									}
								} else if ("Size".equals(name)) {
									if (movieSizeItem != null) {
										movieSizeItem.size = parser.nextText();
									}
								}
								break;
							}
							event = parser.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/******************************** 开关录像 ***********************************/

	public static void stopRecording(final Success success) {
		// The callback receives RESP_GOON, the reply text or "", depending on which path in
		// networdDo completes the request.
		String urlString = Const.recorder_command + "0";
		netword(CarDvApplication.instance, urlString, new Success() {
			@Override
			public void run(String message) {
				success.run(message);
			}
		});
	}

	public static void begainRecording(final Success success) {
		// The list runs in order, so the mode-change command is sent before the record command
		// added below.
		if (Utils.isSupport8036) {
			netword(CarDvApplication.instance, Const.videoModeChange, new Success() {
				@Override
				public void run(String message) {
				}
			});
		}
		String urlString = Const.recorder_command + "1";
		netword(CarDvApplication.instance, urlString, new Success() {
			@Override
			public void run(String message) {
				success.run(message);
			}
		});
	}

	/**
	 * Acts only on cmd 2001. A status of "-26" clears canStartRecord, which handleRequest checks.
	 * A success result sets the recording state from par and returns true. A null cmd or status
	 * returns false through the outer catch. A null par still returns true, but the recording
	 * state is left unchanged.
	 */
	public static boolean handleResponse(String cmd, String parString, String message) {
		boolean needFilter = false;
		try {
			// 录像开关
			if (cmd.equals("2001")) {
				XmlParserModel parserModel = new XmlParserModel(message);
				if (parserModel.getStatus().equals("-26")) {
					DeviceSingleton.getSingleton().canStartRecord = false;
				} else {
					DeviceSingleton.getSingleton().canStartRecord = true;
				}
				if (parserModel.isResult()) {
					try {
						if (parString.equals("1")) {
							DeviceSingleton.getSingleton().setRecording(true);
						} else {
							DeviceSingleton.getSingleton().setRecording(false);
						}
					} catch (NullPointerException e) {
					}
					needFilter = true;
				}
			}
		} catch (NullPointerException e) {
		}
		return needFilter;
	}

	/**
	 * Decides whether a 2001 request is skipped. par "1" means start. A request is skipped when it
	 * asks for the state already in isRecording, or when it asks to start while canStartRecord is
	 * false. It is also skipped when it asks to start, was not triggered by the socket, and the
	 * record switch is off, motion_detection is 1 or stopByDownload is set. For example, par "1"
	 * while recording is skipped. A null par throws out of networdDo.
	 */
	private static boolean handleRequest(String cmd, String parString) {
		boolean needFilter = false;
		boolean isReauestStartRecord = false;
		// 录像开关
		if (parString.equals("1")) {
			isReauestStartRecord = true;
			if (!DeviceSingleton.getSingleton().canStartRecord) {
				needFilter = true;
			}
		}
		// 当前状态一致
		if (DeviceSingleton.getSingleton().isRecording == isReauestStartRecord) {
			needFilter = true;
		}
		// 如果是关闭录像，停掉录像等待计时器开始等待
		if (!isReauestStartRecord) {
			// A stop request halts autoStartRecording even when the request itself is then
			// skipped.
			CarDvApplication.instance.autoStartRecording.stopAutoRecord();
		} else {
			// 如果不是由socket录像，且录像开关未开启、处于移动检测或因下载停止，则过滤请求
			if (!DeviceSingleton.getSingleton().recordBySocket && (!DeviceSingleton.getSingleton().recordSwitchOn
					|| DeviceSingleton.getSingleton().motion_detection == 1 || DeviceSingleton.getSingleton().stopByDownload)) {
				needFilter = true;
			}
		}
		return needFilter;
	}

	private static void handleDelRequest() {
		CarDvApplication.instance.showProgressDialog(R.string.photo_deleteing);
	}

	private static void handleDelResponse() {
		CarDvApplication.instance.hideProgressDialog();
	}

	/**
	 * Also drops the model in flight. Its listener later finds nothing to remove, and
	 * cricleRequest finds the list empty.
	 */
	public static void removePreRequest() {
		if (list.size() > 0) {
			list.clear();
		}
	}

	/**************************** 文件上传 *************************************************/

	public void uploadFile(Handler handler) {
		// The handler is kept in the singleton, so a second call before the first upload finishes
		// changes the handler that both threads report to.
		uploadHandler = handler;
		if (filePathString != null) {
			new UploadFileThread().start();
		}
	}

	/**
	 * For the newest devices, sends 3036 as 8113 and 3038 as 8115. String.replace changes every
	 * copy of the command text in the URL, so "cmd=3038&par=3038" would become
	 * "cmd=8115&par=8115".
	 */
	private static String needReplaseCmd(String urlString) {
		boolean needReplase = false;
		String newUrlString = new String(urlString);
		Uri uri = Uri.parse(newUrlString);
		String cmdString = uri.getQueryParameter("cmd");
		if (cmdString != null) {
			needReplase = DeviceSingleton.getSingleton().isNewestDevice;
		}
		if (needReplase) {
			String newCmdString = cmdString;
			if (cmdString.equals("3036")) {
				newCmdString = "8113";
			} else if (cmdString.equals("3038")) {
				newCmdString = "8115";
			}
			newUrlString = newUrlString.replace(cmdString, newCmdString);
		}
		return newUrlString;
	}

	/**
	 * Posts the file as one multipart part named fileupload1 to the root of Const.host. It reads
	 * the whole reply and sends the handler a bundle whose uploadFileResult is true when the reply
	 * status equals Const.Success.
	 */
	class UploadFileThread extends Thread {
		@Override
		public void run() {
			super.run();

			String actionUrl = "http://" + Const.host + "/";
			String newLine = "\r\n";
			String boundaryPrefix = "--";
			String boundary = "******";

			DataOutputStream out = null;
			InputStream in = null;
			FileInputStream fileinput = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(actionUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Charset", "UTF-8");
				connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
				out = new DataOutputStream(connection.getOutputStream());
				// The body is "--" plus the boundary and CRLF, a Content-Disposition line, a blank
				// line, the file bytes, CRLF, and then "--boundary--" to close it.
				out.writeBytes(boundaryPrefix + boundary + newLine);
				// The filename sent is the text after the last '/' in filePathString.
				out.writeBytes("Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + filePathString.substring(filePathString.lastIndexOf("/") + 1)
						+ "\"" + newLine);
				out.writeBytes(newLine);
				fileinput = new FileInputStream(filePathString);
				int bytes = 0;
				byte[] bufferOut = new byte[8192];
				while ((bytes = fileinput.read(bufferOut)) != -1) {
					out.write(bufferOut, 0, bytes);
				}
				fileinput.close();
				System.out.println("file send to server............");
				out.writeBytes(newLine);
				out.writeBytes(boundaryPrefix + boundary + boundaryPrefix + newLine);
				out.flush();

				in = connection.getInputStream();
				InputStreamReader streamReader = new InputStreamReader(in, "utf-8");

				BufferedReader bufferedReader = new BufferedReader(streamReader);

				char[] data = new char[1024];
				int len = -1;
				// The chunks of up to 1024 chars are joined, and the whole reply is parsed once, so
				// the handler gets one message.
				StringBuilder responseData = new StringBuilder();
				while ((len = bufferedReader.read(data)) != -1) {
					responseData.append(data, 0, len);
				}
				// The handler gets no message when it is null or when an exception ends the
				// upload.
				if (uploadHandler != null) {
					XmlParserModel parserModel = new XmlParserModel(responseData.toString());
					Message message = new Message();
					Bundle bundle = new Bundle();
					if (parserModel.getStatus().equals(Const.Success)) {
						bundle.putBoolean("uploadFileResult", true);
					} else {
						bundle.putBoolean("uploadFileResult", false);
					}
					message.setData(bundle);
					uploadHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileinput != null) fileinput.close();
					if (out != null) out.close();
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) connection.disconnect();
			}
		}
	}

}
