/*
 * Downloads one URL on a worker thread into a file named sVideoName, writing first to a .tmp file
 * and renaming it when the copy ends. run clears the cancel flag and calls taskBody, which streams
 * the response body in 8 KB chunks and reports progress through callBack. Other threads use
 * cancelRun, pauseReadData and resumeReadData, which only set volatile flags that the copy loop
 * checks between chunks. taskBodyHighVersion does the same job with HttpURLConnection. It has no
 * pause check and reports -1 on errors.
 */
package com.teltelix.cardv.service;

import android.util.Log;

import com.teltelix.cardv.entity.DownloadVideoModel;
import com.teltelix.cardv.utils.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Downloads one file into Const.VIDEO_PATH on its own thread. Progress codes sent to callBack:
 * 0-100 percent, 150 finished, 200 cancelled or failed, -1 error in taskBodyHighVersion.
 */
public class DownloadFile extends Thread {

	private static final String TAG = "DownloadFile";
	String sDownLoadUrl = null;
	String sVideoName = null;
	DownloadFileService.CallBack callBack = null;
	String sVideoPath = null;
	String fileDateString = null;

	/**
	 * These flags are volatile so that changes made by other threads reach the copy loop without
	 * locking.
	 */
	private volatile boolean bInterupt = false;
	private volatile boolean bPause = false;
	private InputStream input = null;
	private OutputStream output = null;

	public DownloadFile(String sDownLoadUrl, String sVideoName,
			DownloadFileService.CallBack callBack, String fileDateString) {
		this.sDownLoadUrl = sDownLoadUrl;
		this.sVideoName = sVideoName;
		this.callBack = callBack;
		this.fileDateString = fileDateString;
	}

	public void run() {
		Log.d(TAG, "Thread start Running!!!");
		// 每次执行时都要重零
		bInterupt = false;
		try {
			taskBody();
		} catch (InterruptedException e) {
			// Thread.sleep in the pause loop throws this when the thread is interrupted; the task
			// is marked cancelled and no callback is sent.
			bInterupt = true;
			Log.d(TAG, "handle exception, or exit");
		} finally {
			System.out.println("finally");
		}
	}

	public void cancelRun() {
		Log.d(TAG, "start cancel Run interupt true!");
		bInterupt = true;
	}

	/**
	 * Only sets a flag. The copy loop in taskBody waits between reads while it is set.
	 */
	public void pauseReadData() {
		// Before the response body is opened, input is null, so a pause request at that point is
		// ignored.
		if (null != input) {
			bPause = true;
		}
	}

	public void resumeReadData() {
		if (null != input) {
			bPause = false;
		}
	}

	protected void taskBody() throws InterruptedException {
		// 创建Get对象
		HttpGet get = new HttpGet(sDownLoadUrl);
		HttpParams httpParams = get.getParams();
		httpParams.getParameter("true");
		// 创建HttpClient
		HttpClient clients = new DefaultHttpClient();
		try {

			// 如果本地不存在该目录，创建目录
			File videoDir = new File(Const.VIDEO_PATH);
			if (!videoDir.exists()) // 判断文件目录是否存在
			{
				videoDir.mkdirs();
			}

			// 本地存储路径
			sVideoPath = Const.VIDEO_PATH + sVideoName + ".tmp";
			Log.d(TAG, " StorePath begain : " + sVideoPath);

			// 创建file对象
			File f = new File(sVideoPath);
			if (!f.exists()) {
				f.createNewFile();
			}

			// 执行HttpClient，并获取响应
			HttpResponse response = clients.execute(get);

			int resStatus = response.getStatusLine().getStatusCode();

			// 判断返回状态是否是200
			if (resStatus == 200) {

				// 从response中获取实体
				HttpEntity entity = response.getEntity();
				// When the server sends no length this is -1. Every percent is then negative, so
				// no progress codes go out and only the final code arrives.
				long nFullSize = entity.getContentLength();
				int nDownloadSize = 0;

				// 从实体中获取到输入流
				input = entity.getContent();

				// 待输出
				output = new FileOutputStream(sVideoPath);

				// 循环下载实现：
				byte[] buffer = new byte[8192];
				// 读取输入流中的数据
				int count = input.read(buffer);
				Log.d(TAG, "bInterupt:" + bInterupt + ", count:" + count);

				// 当到达结尾时（-1），停止读取数据
				int preProcess = 0;
				int percent = 0;
				boolean needSendStart = true;

				while (count != -1 && !bInterupt) {
					// 将数据写入到本地文件中
					output.write(buffer, 0, count);
					nDownloadSize = nDownloadSize + count;
					// This is the truncated percent of bytes so far: 8192 of 1,000,000 bytes gives
					// 0, and 20,000 gives 2.
					percent = (int) ((nDownloadSize * 1.0) / nFullSize * 100);
					// 0 is sent once at the start. After that a code goes out only when the
					// percent rises by at least one over the last code sent, so a repeated 2 sends
					// nothing. 100 is repeated only when it was already the last code sent.
					if (percent == 0 && needSendStart) {
						callBack.execute(0);
						needSendStart = false;
					} else if ((preProcess + 1) <= percent) {
						callBack.execute(percent);
						preProcess = percent;
					} else if (percent == 100)
						callBack.execute(percent);

					// While paused, the thread polls every 100 ms with the connection still open;
					// cancelling also ends the wait.
					while (bPause && !bInterupt) {
						Thread.sleep(100);
					}
					count = input.read(buffer);
				}

				input.close();

				output.close();
				// A cancelled copy leaves a partial .tmp file, so it is deleted before 200 is
				// reported.
				if (bInterupt) {
					if (f != null) {
						f.delete();
					}
					Log.d(TAG, "execute cancel");
					callBack.execute(200);
				} else {
					boolean success = f.renameTo(new File(Const.VIDEO_PATH
							+ sVideoName));
					// The download record is stored only when the rename worked, but 150 is
					// reported either way.
					if (success) {
						DownloadVideoModel.storeVideoModel(sVideoName,
								fileDateString);
					}
					Log.d(TAG,
							"rename success: " + success
									+ "download fileName = " + sVideoName);
					callBack.execute(150);
				}
				Log.d(TAG, "body end!!");
			} else {
				// A non-200 status is reported as a failure; the empty .tmp file is deleted.
				Log.d(TAG, "not 200!");
				f.delete();
				callBack.execute(200);
			}
		} catch (ClientProtocolException e) {
			Log.d(TAG, "ClientProtocolException");
			// sVideoPath was set before the request ran, so the partial or empty .tmp file is
			// removed here.
			deleteFile(new File(sVideoPath));
			callBack.execute(200);
			e.printStackTrace();
		} catch (IOException e) {

			Log.e(TAG, "IOException:" + e.getMessage());
			deleteFile(new File(sVideoPath));
			callBack.execute(200);
			e.printStackTrace();
		}
	}

	protected void taskBodyHighVersion() throws InterruptedException {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileOutputStream outStream = null;
		File file = null;
		try {
			Log.d(TAG, "sDownLoadUrl begain :" + sDownLoadUrl);
			URL url = new URL(sDownLoadUrl);
			connection = (HttpURLConnection) url.openConnection();
			int fileLength = connection.getContentLength();
			Log.d(TAG, "sDownLoadUrl:" + sDownLoadUrl + "; fileLength="
					+ fileLength);

			// A negative length ends the method with no file created and no code sent.
			if (fileLength < 0)
				return;

			// 如果本地不存在该目录，创建目录
			File videoDir = new File(Const.VIDEO_PATH);
			if (!videoDir.exists()) // 判断文件目录是否存在
			{
				videoDir.mkdirs();
			}

			sVideoPath = Const.VIDEO_PATH + sVideoName + ".tmp";

			file = new File(sVideoPath);
			if (!file.exists()) {
				file.createNewFile();
			}

			inputStream = connection.getInputStream();
			outStream = new FileOutputStream(sVideoPath);

			byte[] byteBuf = new byte[8192];
			// 读取输入流中的数据
			int count = inputStream.read(byteBuf);
			Log.d(TAG, "bInterupt:" + bInterupt + ", count:" + count);
			int downloadSize = 0;
			int preProcess = 0;
			boolean needSendStart = true;
			// 当到达结尾时（-1），停止读取数据
			while (count != -1 && !bInterupt) {
				// 将数据写入到本地文件中
				outStream.write(byteBuf, 0, count);
				downloadSize = downloadSize + count;

				// The percent uses the same truncated formula and throttling as taskBody.
				int percent = (int) ((downloadSize * 1.0) / fileLength * 100);
				Log.i(TAG, "下载进度：" + percent);
				if (percent == 0 && needSendStart) {
					callBack.execute(0);
					needSendStart = false;
				} else if ((preProcess + 1) <= percent) {
					callBack.execute(percent);
					preProcess = percent;
				} else if (percent == 100)
					callBack.execute(percent);

				count = inputStream.read(byteBuf);
			}
			Log.d(TAG, "flush");
			outStream.flush();
			if (file != null && bInterupt) {
				file.delete();
			}

			if (null != inputStream) {
				try {
					Log.d(TAG, "input close");
					inputStream.reset();
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != outStream) {
				try {
					Log.d(TAG, "output close");
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "start disconnect, bInterupt:" + bInterupt);
			if (connection != null) {
				connection.disconnect();
				Log.d(TAG, "end disconnect, bInterupt:" + bInterupt);
			}
			// Unlike taskBody, the rename result here is only logged and no download record is
			// stored.
			if (bInterupt) {
				if (file != null) {
					file.delete();
				}
				Log.d(TAG, "execute cancel");
				callBack.execute(200);
			} else {
				// 执行到这说明下载完成
				Log.d(TAG,
						"execute complete! success:"
								+ file.renameTo(new File(Const.VIDEO_PATH
										+ sVideoName)));
				callBack.execute(150);
			}
		} catch (MalformedURLException e) {
			// Failures here report -1 rather than 200 and set the cancel flag.
			bInterupt = true;
			callBack.execute(-1);
			if (file != null) {
				file.delete();
			}
			Log.e(TAG, "MalformedURLException:" + e.getMessage());
		} catch (FileNotFoundException e) {
			bInterupt = true;
			callBack.execute(-1);
			if (file != null) {
				file.delete();
			}
			Log.e(TAG, "FileNotFoundException:" + e.getMessage());
		} catch (IOException e) {
			bInterupt = true;
			callBack.execute(-1);
			if (file != null) {
				file.delete();
			}
			Log.e(TAG, "IOException:" + e.getMessage());
		} catch (Exception e) {
			bInterupt = true;
			Log.e(TAG, "Exception:" + e.getMessage());
			callBack.execute(-1);
		}
	}

	private void deleteFile(File file) {
		if (file != null) {
			file.delete();
		}
	}
}
