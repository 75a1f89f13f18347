/*
 * Gives each screen a shared base: the locale-wrapped context, the loading dialog and the lazily
 * looked-up title bar views (title, back button, right-hand text). It also registers a receiver
 * that closes the screen on the "finishAllActivity" broadcast. Subclasses customize behavior by
 * overriding backAction and switchNetResult, and send messages to toogleNetHandler or a handler
 * from dealSwitchHandler to get switchNetResult called on the main thread. The receiver is
 * registered in onCreate and must be unregistered in onDestroy, so the two calls stay paired.
 */
package com.teltelix.cardv.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.LangContextWrapper;
import com.teltelix.cardv.utils.Tools;

import java.util.List;

/**
 * Base for the app's screens. It hides the title bar, builds a loading dialog, and listens for the
 * "finishAllActivity" broadcast from onCreate until onDestroy.
 */
public class BaseAppActivity extends
        AppCompatActivity {
    private static final String TAG = BaseAppActivity.class.getName();

    /**
     * Set to this in onCreate, so subclasses and anonymous listeners can pass the activity without
     * qualifying this.
     */
    protected Activity context;
    /**
     * wifi网络
     */
    public static final int NETTYPE_WIFI = 1;
    /**
     * wap网络
     */
    public static final int NETTYPE_CMWAP = 2;
    /**
     * net网络
     */
    public static final int NETTYPE_CMNET = 3;

    private int netType;

    public Dialog loadingDialog;
    /**
     * 标题文本view
     */
    private TextView mTxt_title;
    /**
     * 返回按键的父层ImageButton父层LinearLayout
     */
    private LinearLayout mBt_back;
    /**
     * 返回的ImageButton
     */
    private ImageView mImg_back;

    private TextView mRight_textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//去标题
        // Both calls only query system services (isForeground also logs each process); their
        // return values are not kept.
        getNetworkType();
        isForeground(this);
        context = this;
        loadingDialog = Tools.createLoadingDialog(this);
        // Must stay paired with the unregisterReceiver in onDestroy: leaving the receiver
        // registered leaks it, and unregistering one that was never registered throws
        // IllegalArgumentException.
        registerReceiver(broadcastReceiver,new IntentFilter("finishAllActivity"));
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so switchNetResult runs on the UI thread; a message whose data lacks
        // "netTypeKey" yields 0.
        toogleNetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();

                int type = bundle.getInt("netTypeKey");
                switchNetResult(type);
            }
        };
    }
    /**
     * Hook for the title bar back taps: return true to consume the tap, false (the default) to let
     * the activity finish.
     */
    public boolean backAction(){
        return false;
    }
    /**
     * Hook that receives the "netTypeKey" value from either handler; empty here, so subclasses
     * decide what a network switch means.
     */
    public void switchNetResult(int result){

    }
    public boolean canShowDisconnectDialog(){
        return true;
    }

    /**
     * Returns a new handler on each call, bound to the calling thread's looper, forwarding
     * "netTypeKey" to switchNetResult exactly as toogleNetHandler does.
     */
    public Handler dealSwitchHandler(){
        return new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();

                int type = bundle.getInt("netTypeKey");
                switchNetResult(type);
            }
        };
    }
    public Handler toogleNetHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    //检测网络
    public int getNetworkType() {
        int netType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if (extraInfo == null) {
                return netType;
            }
            if (extraInfo.toLowerCase().equals("cmnet")) {
                netType = BaseAppActivity.NETTYPE_CMNET;
            } else {
                netType = BaseAppActivity.NETTYPE_CMWAP;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = BaseAppActivity.NETTYPE_WIFI;
        }
        return netType;
    }

    /**
     * Only for NETTYPE_WIFI does it run the foreground check, and its boolean result is dropped.
     */
    public void Type(int netType,Context context){
        if (netType==NETTYPE_WIFI){
            isForeground(context);

        }
    }

    /*
    判断app前台后台
     */
    public static boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.i("前台", appProcess.processName);
                return true;
            } else {
                Log.i("后台", appProcess.processName);
            }
        }
        return false;
    }
    /**
     * 设置标题栏的返回按钮
     */
    public void setTitleBarBack() {
        if (mBt_back == null) {
            mBt_back = (LinearLayout) findViewById(R.id.btn_back);
        }
        mBt_back.setVisibility(View.VISIBLE);
        if (mBt_back != null) {
            mBt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity finishes only when backAction declines the tap.
                    if (!backAction())
                        finish();
                }
            });
        }
        // The image inside the back area gets the same listener, so a tap on either view has the
        // same effect.
        if (mImg_back == null) {
            mImg_back = (ImageView) findViewById(R.id.img_back);
        }
        if (mImg_back != null) {
            mImg_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!backAction())
                        finish();
                }
            });
        }
    }
    /**
     * A null text returns null without touching the view; otherwise the txt_right view is found
     * once, cached, made visible and returned so the caller can add a listener or styling.
     */
    public TextView setRightText(String text){
        if (text == null)
            return null;
        if (mRight_textView == null){
            mRight_textView = (TextView)findViewById(R.id.txt_right);
        }
        mRight_textView.setVisibility(View.VISIBLE);
        mRight_textView.setText(text);
        return mRight_textView;
    }

    /**
     * 设置标题栏的标题
     * <p/>
     * 用法：直接调用
     *
     * @param title 标题名称
     */
    public void setTitleBarTitle(String title) {
        // The view lookup is cached after the first call; a layout without txt_title makes this a
        // silent no-op.
        if (mTxt_title == null) {
            mTxt_title = (TextView) findViewById(R.id.txt_title);
        }
        if (mTxt_title != null) {
            mTxt_title.setText(title);
        }
    }
    /**
     * Inside the anonymous receiver, this is the receiver, so this method gives the receiver the
     * outer activity for the instanceof check.
     */
    private Activity getmyselfActivity(){
        return this;
    }
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A FeatureSelectActivity ignores the broadcast unless the application's close-all
            // flag is set; every other screen cancels the download service and finishes.
            if (getmyselfActivity() instanceof FeatureSelectActivity){
                if (!CarDvApplication.getInstance().isCloseAllActivity()){// 不是关闭所有activity
                    return;
                }
            }
            CarDvApplication.getInstance().cancleDownloadService();// 取消下载
            if (context instanceof Activity){
                ((Activity)context).finish();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // From Android N on, the base context is wrapped with the language returned by the
        // application, so resources load in that language; older versions keep the context
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LangContextWrapper.wrap(newBase, CarDvApplication.getInstance().setDefaultLanguage()));
        } else {
            super.attachBaseContext(newBase);
        }
    }
}
