/*
 * Runs one video download at a time, using static state shared by every caller. addAndStart
 * records the requested video, checks storage permissions and then starts a DownloadFile thread,
 * whose progress comes back through a CallBack into setUIProgress. setUIProgress passes each value
 * to a fragment listener registered through the bound service instance. It marks the video
 * complete at 100 and resets all download state once progress goes past 100. bDownComplete gates
 * new requests, so a request made while a download is running only shows a toast, and only when it
 * names the same video.
 */
package com.teltelix.cardv.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Video;
import com.teltelix.cardv.fragment.ResGroupFragment;
import com.teltelix.cardv.utils.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that a permission result routed through
 * onRequestPermissionsResult can start the pending download.
 */
public class DownloadFileService extends Service implements
        EasyPermissions.PermissionCallbacks {

    private static final String TAG = "DownloadFileService";

    private static final int REQUEST_CODE_PERMISSION = 2;
    /**
     * Both storage permissions are checked together; missing either one leads to a permission
     * request instead of a download.
     */
    private static String[] PERMISSIONS_REQ = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Static so that the static entry points can reach the running thread; the reference is
     * dropped on cancel, replacement or cleanup.
     */
    private static DownloadFile downloadThread;
    private final IBinder binder = new MyBinder();
    public boolean isDownloading = false;
    /**
     * The video being downloaded, null before the first request and after cleanup; startDownLoad
     * and setUIProgress read it without a null check, so they rely on it being set first.
     */
    static Video downVideo;

    static Bitmap mBitmap;


    /**
     * True when no download is running; startDownLoad sets it false, and only cleanup, reached
     * through a progress value above 100, sets it back.
     */
    public static boolean bDownComplete = true;

    public Video getDownVideoInfo()
    {
        return downVideo;
    }

    static ResGroupFragment.DownloadCallBack downloadCallBack;
    /**
     * Progress reaches downloadCallBack only while this is true; addDownloadCallBack and
     * removeDownloadCallBack change the two together.
     */
    static boolean downloadCallBackSwich = false;

    static CallBack mThreadCallBack;
    public static void addAndStart(String videoPath, String videoName, Bitmap bitmap, int videoPosition, String time) {
        // cleanup nulls this callback, so it is created again here before a new download reaches
        // startDownLoad.
        if (null == mThreadCallBack) {
            mThreadCallBack = new CallBack() {
                @Override
                public void execute(int progress) {
                    setUIProgress(progress);
                }
            };
        }
        // The bitmap is replaced on every call, even when the request is then refused because a
        // download is running.
        mBitmap = bitmap;

        if (bDownComplete) {
            Video mVideo = new Video();
            mVideo.setFpath(videoPath);
            mVideo.setName(videoName);
            mVideo.setPosition(videoPosition);
            mVideo.setTime(time);
            downVideo = mVideo;
            //下载前先判断权限有没有开启

            //确保有storage权限才进行下载
            requestPermssions();
        } else {
            // While busy the request is dropped, and the toast appears only when the name matches
            // the current download under the prefix rule in videoIsDownload.
            if (videoIsDownload(videoName)) {
                Toast.makeText(CarDvApplication.instance, CarDvApplication.instance.getResources().getString(R.string.video_is_download), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void requestPermssions() {
        // Without permission the download waits for onPermissionsGranted; with permission,
        // startDownLoad runs at once on the caller's thread.
        if (CarDvApplication.getInstance().checkPressions(PERMISSIONS_REQ) == false){
            CarDvApplication.getInstance().requestPressions(CarDvApplication.getInstance().getCurrentActivity(), PERMISSIONS_REQ, "由于用户未开启相应权限，无法提供相应功能");
        }
        else{//有权限进行下载
            startDownLoad();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a result for request code 2 starts the download that requestPermssions left pending
        // in downVideo.
        if (requestCode == REQUEST_CODE_PERMISSION){
            startDownLoad();
        }
    }

    public interface CallBack {
        void execute(int progress);
    }

    public static void addAndStart(String videoPath, String videoName, int videoPosition, String time) {
        addAndStart(videoPath, videoName, null, videoPosition, time);
    }

    private static void saveBitmap(Bitmap bitmap, String videoName) {
        FileOutputStream out = null;
        // Errors are printed and swallowed, so a failed thumbnail never stops startDownLoad from
        // starting the download.
        try {
            File file = new File(Const.Thumbnail_Dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Any older thumbnail with the same name is deleted before the new one is written.
            file = new File(Const.Thumbnail_Dir + videoName);
            if (file.exists()) {
                file.delete();
            }
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean startDownLoad() {

        Toast.makeText(CarDvApplication.instance, CarDvApplication.instance.getResources().getString(R.string.video_begain_download), Toast.LENGTH_SHORT).show();

        if (null !=mBitmap)//保存缩略图
        {
            // The thumbnail is named after the video up to its first dot, so clip.mp4 gives
            // clip.png in Const.Thumbnail_Dir.
            String[] temp = downVideo.getName().split("\\.");
            if(temp.length > 0) {
                saveBitmap(mBitmap, temp[0] + ".png");
            }
        }

        String path = downVideo.getFpath();
        // The thread reports through mThreadCallBack, so its progress lands in setUIProgress;
        // bDownComplete is cleared right after the start, so later addAndStart calls are refused.
        downloadThread = new DownloadFile(path, downVideo.getName(), mThreadCallBack, downVideo.getTime());
        downloadThread.start();
        bDownComplete = false;
        // Always returns false, whatever happens above.
        return false;
    }

    public void cancelDownLoad() {
        synchronized (this) {
            // The reference is dropped after cancelling, so a second call does nothing.
            if (downloadThread != null) {
                downloadThread.cancelRun();
                downloadThread = null;
            }
        }
    }

    private static void updateDownLoad(Video video) {
        // Any running thread is cancelled first, so only one DownloadFile is active after
        // switching to the given video.
        if (downloadThread != null) {
            downloadThread.cancelRun();
            downloadThread = null;
        }
        downVideo = video;
        String path = downVideo.getFpath();
        downloadThread = new DownloadFile(path, video.getName(), mThreadCallBack, video.getTime());
        downloadThread.start();
        bDownComplete = false;
    }

    private static void setUIProgress(int progress) {
        Log.d(TAG, "setUIProgress ");
        //让界面进行百分比更新


        if (downloadCallBackSwich) {
            Log.d(TAG, "setUIProgress videoPosition:" + downVideo.getPosition());
            if (downloadCallBack != null)
                downloadCallBack.execute(downVideo, progress);
        }

        // Example: 100 marks downVideo complete but keeps the state, so videoIsDownload still
        // matches it; a later value such as 101 calls cleanup, which leaves the service free for
        // the next addAndStart.
        if (progress == 100) {
            downVideo.setComplete(true);//标志着下载完成
        } else if (progress > 100) {//进度大于100时清理下载状态
            cleanup();
        }
    }


    private static void cleanup() {
        // Resetting these four fields returns the service to idle: bDownComplete is true and there
        // is no current video, thread or callback.
        mThreadCallBack = null;
        bDownComplete = true;
        downloadThread = null;
        downVideo = null;
    }

    public class MyBinder extends Binder {
        /**
         * Bound clients use this to reach the instance methods that register the progress listener
         * or cancel the download.
         */
        public DownloadFileService getService() {
            return DownloadFileService.this;
        }
    }


    /**
     * Registering replaces any earlier listener, so only one receives progress at a time.
     */
    public void addDownloadCallBack(ResGroupFragment.DownloadCallBack callBack) {
        downloadCallBack = callBack;
        downloadCallBackSwich = true;
    }

    public void removeDownloadCallBack(){
        downloadCallBackSwich = false;
        downloadCallBack = null;
        Log.i(TAG,"removeDownloadCallBack");
    }


    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
        super.onStart(intent, startId);
    }

    /**
     * 只有所有的Client端都解除了绑定，这个方法才会调用
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Every bind returns the same binder instance.
        return binder;
    }

    public static boolean videoIsDownload(String videoName) {
        if (downVideo == null) {
            return false;
        } else {
            // Names are compared up to their first dot and match when either one is a prefix of
            // the other; for example, with downVideo clip1.mp4 and a request for clip.mp4, clip1
            // is longer and starts with clip, so the result is true.
            String name = downVideo.getName().split("\\.")[0];
            String _name = videoName.split("\\.")[0];
            if (name.length() > _name.length()) {
                return name.startsWith(_name);
            } else {
                return _name.startsWith(name);
            }
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
