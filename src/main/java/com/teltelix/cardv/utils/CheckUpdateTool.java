/*
 * Checks a server for a newer app build and offers to install it. checkUpdate stores the caller's
 * Context, then checkUpdateInfo posts a signed request; a reply with result_code "1" goes to
 * handleResult, which saves new_url in apkUrl and shows a non-cancelable dialog whose confirm
 * button calls downLoadApk. downLoadApk fetches the file on a worker thread behind a progress
 * dialog, waits three seconds and opens the package installer, reporting failure to mHandler as a
 * message code. Because there is one shared instance, mContext and apkUrl always belong to the
 * latest checkUpdate call.
 */
package com.teltelix.cardv.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.view.CustomerDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateTool {
    private static String TAG = CheckUpdateTool.class.getSimpleName();

    /**
     * Posted on the EventBus for any non-empty reply before it is parsed, so subscribers hear that
     * the request returned even when result_code is not "1".
     */
    public static final String REQUEST_VERSION_SUCCESS = "REQUEST_VERSION_SUCCESS";
    /**
     * Set only by handleResult and read when the user confirms the dialog.
     */
    private String apkUrl;
    /**
     * Used to build both dialogs and to start the installer, so checkUpdate must run before
     * anything else here.
     */
    private Context mContext;
    
    private final static CheckUpdateTool dSingleton = new CheckUpdateTool();

    private CheckUpdateTool() {
    }

    public static CheckUpdateTool getSingleton() {
        return dSingleton;
    }
    
    public void checkUpdate(Context theContext) {
        // Stored before the request goes out because the reply callback and the dialogs read it
        // later.
        mContext = theContext;
        checkUpdateInfo();
    }
    
    
    private void checkUpdateInfo() {
    	Map<String, String> paramsMap = new HashMap<String, String>();
    	paramsMap.put("app_action", Connect.check_update);
    	paramsMap.put("app_version", Connect.getAppVersion());
    	paramsMap.put("app_platform", Connect.getAppPlatform());
    	paramsMap.put("channel", "0");
    	// Sent as text; it is 0 when the package lookup failed.
    	paramsMap.put("version", "" + getVersionCode());
    	
    	// The signature covers every parameter put so far, so app_sign is added afterwards and any
    	// new parameter must be put before this line.
    	String appSign = Tools.makeApiSign(Connect.newKey, paramsMap, Connect.code);
    	paramsMap.put("app_sign", appSign);        
    	
    	PostNetWork.postWhithParamNetwork(CarDvApplication.instance, Const.newUrl, paramsMap, new Success() {

    		@Override
    		public void run(String response) {
    			Log.i(TAG, " response : " + response);
    			try {
    			
    			if (response.length() > 0) {
    				EventBus.getDefault().post(REQUEST_VERSION_SUCCESS);
    				
    			}
				// A reply that is not JSON or lacks result_code throws JSONException, which is
				// only logged, so the user sees nothing.
				JSONObject jsonObject = new JSONObject(response);
				  if (jsonObject.getString("result_code").equals("1")) {
					  handleResult(response);
				  } else {
					  // Any other code shows the server's msg text as a toast; a reply without msg
					  // throws JSONException here.
					  Toast.makeText(CarDvApplication.instance, (String)jsonObject.get("msg"), Toast.LENGTH_SHORT).show();
					  
				  }
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			
    		}
    	});
        
    }

    private String platformString(){
    	return VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.LenovoVerion ? "lenovo" + "_apk" : "pub" + "_apk";
    }
    
    /**
     * Codes for mHandler: UPDATA_CLIENT shows the update dialog, GET_UNDATAINFO_ERROR is received
     * with no action, DOWN_ERROR shows a download-failed toast.
     */
    private static final int UPDATA_CLIENT = 1;
    private static final int GET_UNDATAINFO_ERROR = 2;
    private static final int DOWN_ERROR = 3;
    
    /**
     * Lets the download thread hand its failure to the thread whose Looper this Handler was
     * created on, where the toast is shown.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case UPDATA_CLIENT:
				showUpdataDialog();	
				break;
			case GET_UNDATAINFO_ERROR:
				break;
			case DOWN_ERROR:
				//下载apk失败
				Toast.makeText(CarDvApplication.instance.getApplicationContext(), CarDvApplication.instance.getResources().getString(R.string.download_apk_failed), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
    	}
    };

    private void showUpdataDialog() {
    	// Back cannot dismiss the dialog; the skip button's listener does nothing and nothing is
    	// recorded, so a later check offers the same build again.
    	new CustomerDialog(mContext).builder()
    	.setTitle(CarDvApplication.instance.getResources().getString(R.string.title_tip))
    	.setMsg(CarDvApplication.instance.getResources().getString(R.string.check_update_info))
    	.setCancelable(false)
    	.setPositiveButton(CarDvApplication.instance.getResources().getString(R.string.update_conform),
    			new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Reads apkUrl at click time, so it uses the URL saved by the latest handleResult.
    			downLoadApk(apkUrl);
    		}
    	})
    	.setNegativeButton(CarDvApplication.instance.getResources().getString(R.string.skip_version), new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    		}
    	}).show();
    }
    
    
    protected void downLoadApk(final String url) {
    	final ProgressDialog pd = new ProgressDialog(mContext);
    	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	pd.setMessage(CarDvApplication.instance.getResources().getString(R.string.download_new_apk));
    	// Not cancelable, so the dialog stays up until the worker thread dismisses it on success
    	// or failure.
    	pd.setCancelable(false);
    	pd.show();
    	new Thread(){
    		@Override
    		public void run() {
    			try {
    				// The download blocks, so it runs off the calling thread; getFileFromServer
    				// also receives pd.
    				File file = AutoUpdateManager.getFileFromServer(url, pd);
    				sleep(3000);
    				installApk(file);
    				pd.dismiss(); //结束掉进度条对话框
    			} catch (Exception e) {
    				pd.dismiss();
    				Message msg = new Message();
    				msg.what = DOWN_ERROR;
    				mHandler.sendMessage(msg);
    				e.printStackTrace();
    			}
    		}}.start();
    }
    
    protected void installApk(File file) {
    	// A file URI with the APK MIME type makes the system package installer open the downloaded
    	// file.
    	Intent intent = new Intent();
    	//执行动作
    	intent.setAction(Intent.ACTION_VIEW);
    	//执行的数据类型
    	intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
    	mContext.startActivity(intent);
    }

    /**
     * 获取软件版本号
     * @return 当前应用的版本号
     */
    public int getVersionCode() {
        // Stays 0 when the package lookup throws.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = CarDvApplication.instance.getPackageManager().getPackageInfo(CarDvApplication.instance.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Called after result_code was "1"; a missing new_url throws and becomes GET_UNDATAINFO_ERROR,
     * while an empty one shows no dialog.
     */
    private void handleResult(String responseInfo) {
        if (!TextUtils.isEmpty(responseInfo)) {
            try {
                JSONObject infoObject = new JSONObject(responseInfo);
                apkUrl = infoObject.getString("new_url");
                if (apkUrl != null && apkUrl.length() > 0) {
                	showUpdataDialog();
                	
                }
            } catch (Exception e) {
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = GET_UNDATAINFO_ERROR;
                    mHandler.sendMessage(message);
                }
            }

        } else {
            if (mHandler != null) {
                Message message = new Message();
                message.what = GET_UNDATAINFO_ERROR;
                mHandler.sendMessage(message);
            }
        }
    }
}
