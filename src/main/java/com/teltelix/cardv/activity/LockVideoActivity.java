/*
 * Lists the locked videos passed in the launching intent in a sticky-header grid grouped by date,
 * and lets the user select videos and delete them on the server through HTTP requests. onCreate
 * sorts and numbers the list, builds the adapter and binds DownloadFileService. Once the service
 * is connected, a message through DownloadHandler registers a progress callback, and that callback
 * posts every progress code back onto the handler. updateProgress then updates the adapter and
 * inserts each finished file into the media store on a worker thread. When the current download
 * ends, it also starts the adapter's one waiting download; videoList, mVideoAdapter and
 * mDownloadFileService are shared by all these paths.
 */
package com.teltelix.cardv.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.adapter.RecVideoGridAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Video;
import com.teltelix.cardv.fragment.ResGroupFragment;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.service.DownloadFileService;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.utils.YMComparator;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LockVideoActivity extends BaseActivity {
    static final String TAG = "LockVideoActivity";

    /**
     * Message codes used only inside this activity: the service callback in registerMessage maps
     * its progress value to one of them, and DownloadHandler switches on them.
     */
    private static final int DOWNLOAD_UPDATE_PREGRESS = 0x01;
    private static final int DOWNLOAD_SUCESS = 0x02;
    private static final int DOWNLOAD_FAILED = 0x03;
    private static final int DOWNLOAD_SERVICE_SUCESS = 0x04;
    private static final int DOWNLOAD_SERVICE_CANCEL = 0x05;
    private StickyGridHeadersGridView mGridView;
    private RecVideoGridAdapter mVideoAdapter;
    /**
     * True while the bottom delete bar is shown; item taps change the selection only while it is
     * set.
     */
    private boolean isEditMode = false;
    private ImageView mImg_right;
    private TextView mTxt_right;
    private TextView mTxt_cancel;
    private TextView mTxt_delete;
    private LinearLayout mBottom_bar;
    private DownloadFileService mDownloadFileService;
    private List<Video> videoList;
    private LinearLayout lEmpty;
    private MediaPlayer player;
    private String fileName;
    /**
     * Next number to give a date not seen yet. It is static, so every instance in the process
     * shares it and onCreate does not reset it; a later instance continues counting from the last
     * value.
     */
    private static int section = 1;
    /**
     * Maps each date string to its section number, so every video with that date gets the same
     * header.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    /**
     * Built with the no-argument Handler constructor on the thread that creates the activity, so
     * its messages run on that thread's looper.
     */
    private DownloadHandler downloadHandler = new DownloadHandler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localvideo);
        setTitleBarBack();
        setTitleBarTitle(getResources().getString(R.string.locked_video_title));

        mGridView = (StickyGridHeadersGridView) findViewById(R.id.downvideo_cnt);
        lEmpty = (LinearLayout)findViewById(R.id.empty_view);
        lEmpty.setVisibility(View.GONE);
        initEditView();
        // 接收上级页面数据 初始化列表
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            lEmpty.setVisibility(View.GONE);
            videoList = (List<Video>) bundle.getSerializable("lockedVideo");
            // The list is sorted with YMComparator and then reversed, so it ends in the
            // comparator's order turned around; section numbers are handed out in that final
            // order.
            Collections.sort(videoList, new YMComparator());
            Collections.reverse(videoList);
            ListIterator<Video> iterator = videoList.listIterator();
            Video v;
            // Worked example: dates [A, A, B] in list order with section at 1 give sections 1, 1,
            // 2 and leave section at 3. A date that appears again later in the list reuses its
            // first number, even when other dates come in between.
            while(iterator.hasNext()){
                v = iterator.next();
                String date = v.getDate();
                if (!sectionMap.containsKey(date)){
                    v.setSection(section);
                    sectionMap.put(date,section);
                    section++;
                }else {
                    v.setSection(sectionMap.get(date));
                }
            }

            // An empty list shows the empty view and leaves the edit icon hidden, so edit mode
            // cannot be entered without an adapter.
            if (videoList.size() > 0) {
                if (mVideoAdapter != null) {
                    mVideoAdapter.removeAllMessage();
                }
                // The item callback only acts in edit mode. It toggles the tapped item, then sets
                // the right label to "select none" when everything is selected and to "select all"
                // otherwise.
                mVideoAdapter = new RecVideoGridAdapter(LockVideoActivity.this, videoList, mGridView, new RecVideoGridAdapter.ClickItemCallBack() {
                    @Override
                    public void itemClick(int position) {
                        if (isEditMode) {
                            mVideoAdapter.setItemSelected(position);
                            if (mVideoAdapter.isSelectAll()) {
                                mTxt_right.setText(R.string.select_none);
                            } else {
                                mTxt_right.setText(R.string.select_all);
                            }
                        }
                    }
                });

                mGridView.setAdapter(mVideoAdapter);
                mImg_right.setVisibility(View.VISIBLE);
            }else {
                lEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            lEmpty.setVisibility(View.VISIBLE);
        }

        // Binds the download service by action name, limited to this app's package; onDestroy
        // releases the binding, and the connection callback does the remaining setup.
        Intent service = new Intent();
        service.setAction(VersionInfo.downloadServiceIntentName());
        service.setPackage(getPackageName());
        bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    private void initEditView() {
        mImg_right = (ImageView) findViewById(R.id.img_right);
        mImg_right.setVisibility(View.GONE);
        // The edit icon starts hidden; onCreate shows it only when there is at least one video.
        mImg_right
                .setImageResource(R.drawable.edit_menu);
        mImg_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Enters selection mode: the adapter goes to mode 1, the icon is swapped for the
                // select-all label and the delete bar is shown. The adapter is then reset for
                // deletion and redrawn.
                isEditMode = true;
                mVideoAdapter.setMode(1);
                mImg_right.setVisibility(View.GONE);
                mTxt_right.setVisibility(View.VISIBLE);
                mBottom_bar.setVisibility(View.VISIBLE);
                mTxt_right.setText(R.string.select_all);
                mVideoAdapter.initDeleteMode();
                mVideoAdapter.notifyDataSetChanged();
            }
        });

        mTxt_right = (TextView) findViewById(R.id.txt_right);
        mTxt_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles between selecting every item and none. The label always names the action
                // the next tap will take, kept in step with the adapter's state.
                if (mVideoAdapter.isSelectAll()) {
                    mVideoAdapter.selectDeleteAll(false);
                    mTxt_right.setText(R.string.select_all);
                } else {
                    mVideoAdapter.selectDeleteAll(true);
                    mTxt_right.setText(R.string.select_none);
                }
            }
        });

        mBottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);

        mTxt_cancel = (TextView) findViewById(R.id.txt_cancel);
        mTxt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves selection mode and undoes what the edit icon's click set up: mode 0,
                // every selection cleared, the edit icon restored and the bar hidden.
                isEditMode = false;
                mVideoAdapter.setMode(0);
                mImg_right.setVisibility(View.VISIBLE);
                mTxt_right.setVisibility(View.GONE);
                mTxt_right.setText(R.string.select_all);
                mVideoAdapter.selectDeleteAll(false);
                mBottom_bar.setVisibility(View.GONE);
            }
        });

        mTxt_delete = (TextView) findViewById(R.id.txt_delete);
        mTxt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final LinkedList<Video> selectFiles = mVideoAdapter
                        .getDeleteFileList();

                // With nothing selected, no dialog is shown at all.
                if (selectFiles == null || selectFiles.size() <= 0)
                    return;
                CustomerDialog customerDialog = new CustomerDialog(LockVideoActivity.this);
                customerDialog.builder()
                        .setTitle(getResources().getString(R.string.delete_video_title))
                        .setMsg(getResources().getString(R.string.delete_video_content))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.conform), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sends one server request per selected video. Each video leaves
                                // the list on its own when its reply reports success, so videos
                                // whose requests fail stay in place.
                                for (Video video : selectFiles) {
                                    deleteFile(video);
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
            }
        });
    }

    private void deleteFile(Video video) {

        // Asks the server to delete the file by appending "?del=1" to its server path. The list
        // changes only after a reply whose parsed status is "0"; an empty reply or any other
        // status leaves everything unchanged.
        NetworkGet.netword(this, video.pathOnSever() + "?del=1", new Success() {
            @Override
            public void run(String data) {
                if (!TextUtils.isEmpty( data)) {
                    XmlParserModel mXmlModel = new XmlParserModel(data);
                    String result = mXmlModel.getStatus();
                    if (result.equals("0")) {
                        // Removal and redraw happen only while the video is still in the list.
                        if (videoList.contains(video)) {
                            videoList.remove(video);
                            // When the last video goes, the screen falls back to the empty view.
                            // Every edit control returns to its non-edit state, and the edit icon
                            // is hidden as well, since nothing is left to edit.
                            if (videoList.size() == 0) {
                                lEmpty.setVisibility(View.VISIBLE);
                                mImg_right.setVisibility(View.GONE);
                                mTxt_right.setVisibility(View.GONE);
                                isEditMode = false;
                                mVideoAdapter.setMode(0);
                                mImg_right.setVisibility(View.GONE);
                                mTxt_right.setVisibility(View.GONE);
                                mTxt_right.setText(R.string.select_all);
                                mBottom_bar.setVisibility(View.GONE);
                            }
                            mVideoAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    public StickyGridHeadersGridView getBucketListView(){
        return mGridView;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    private ServiceConnection connection = new ServiceConnection() {
        // Stores the bound service here and in the application object, and passes it to the
        // adapter if one exists. It then posts DOWNLOAD_SERVICE_SUCESS, so the progress callback
        // is registered from the handler rather than inside this callback.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadFileService = ((DownloadFileService.MyBinder) service).getService();
            CarDvApplication.instance.fileService = mDownloadFileService;
            if (mDownloadFileService != null) {
                if (mVideoAdapter != null) {
                    mVideoAdapter.setDownLoadService(mDownloadFileService);
                }
                Message m = downloadHandler.obtainMessage();
                m.what = DOWNLOAD_SERVICE_SUCESS;
                m.sendToTarget();
            } else {
                Log.e(TAG, "create donwload service faild");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference also clears it from the adapter; while it is null,
            // updateProgress skips starting queued downloads.
            mDownloadFileService = null;
            if (mVideoAdapter != null) {
                mVideoAdapter.setDownLoadService(mDownloadFileService);
            }
        }
    };

    /**
     * Finished, cancelled and failed codes reach updateProgress even when the video is not found
     * (curpos -1), because updateProgress still has to start any queued download. Plain progress
     * updates are dropped when the video is missing.
     */
    public class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int pross;
            int curpos;
            switch (msg.what) {
                case DOWNLOAD_SERVICE_SUCESS:
                    registerMessage();
                    break;
                case DOWNLOAD_SERVICE_CANCEL:
                case DOWNLOAD_FAILED:
                case DOWNLOAD_SUCESS:
                    curpos = getVideoListPosition((Video) msg.obj);
                    Log.d(TAG, "handleMessage curpos:" + curpos + ",pross=" + msg.arg1);
                    updateProgress(curpos, msg.arg1);
                    break;
                case DOWNLOAD_UPDATE_PREGRESS:
                    pross = msg.arg1;
                    curpos = getVideoListPosition((Video) msg.obj);
                    if (curpos >= 0) {
                        updateProgress(curpos, pross);
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    }

    public void registerMessage() {
        // The service reports progress as one int: up to 100 is progress, 150 is success, 200 is
        // cancel, and any other value above 100 is failure, so 120 becomes DOWNLOAD_FAILED. Every
        // report is posted to downloadHandler with the value in arg1 and the video in obj.
        mDownloadFileService.addDownloadCallBack(new ResGroupFragment.DownloadCallBack() {
            @Override
            public void execute(Video video, int pross) {
                Log.d(TAG, "execute progress:" + pross);
                Message m = downloadHandler.obtainMessage();
                m.arg1 = pross;
                m.obj = video;
                if (pross <= 100) {
                    m.what = DOWNLOAD_UPDATE_PREGRESS;
                } else if (pross == 150) {
                    m.what = DOWNLOAD_SUCESS;
                } else if (pross == 200) {
                    m.what = DOWNLOAD_SERVICE_CANCEL;
                } else {
                    m.what = DOWNLOAD_FAILED;
                }
                m.sendToTarget();

            }
        });
    }

    private void updateProgress(int curpos, int pross) {
        Log.d(TAG, "updateProgress position：[" + curpos + "], progress:" + pross);
        // Without an adapter, the method passes null to addDownloadCallBack and returns before any
        // list update or queued start.
        if (mVideoAdapter == null) {
            mDownloadFileService.addDownloadCallBack(null);
            return;
        }

        // curpos must index videoList; a -1 from getVideoListPosition skips this per-item update
        // but not the queue step below.
        if (videoList != null && videoList.size() > curpos && curpos > -1) {
            Video video = videoList.get(curpos);
            video.setProgress(pross);
            if (mVideoAdapter != null) {
                mVideoAdapter.updateDownLoadView(curpos, pross);
            }
            // 150 means the file is now local. It is prepared from Const.VIDEO_PATH only to read
            // its duration before the media-store insert, then released.
            if(pross == 150){
                fileName = video.getName();
                // doneName pins this download's name, because the fileName field is overwritten
                // whenever another download finishes before this player is prepared.
                final String doneName = fileName;
                try {
                    player = new MediaPlayer();
                    String videoPath = Const.VIDEO_PATH + fileName;
                    player.setDataSource(videoPath);
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // The duration is read before release, because a released player can
                            // no longer be queried.
                            final long doneDuration = mp.getDuration();
                            mp.release();
                            // The insert runs on a new thread so the content resolver calls stay
                            // off the UI thread. It gets this download's name and duration.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    doInBackground(doneName, doneDuration);
                                }
                            }).start();
                        }
                    });
                    // prepareAsync returns at once, and the listener above runs when preparation
                    // finishes. If setDataSource or prepareAsync throws, the error is only printed
                    // and no media-store insert happens for that file.
                    player.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A finished, cancelled or failed download (any code above 100) frees the service for the
        // one queued download, which is started and then cleared. This runs even when the video
        // was not found in the list.
        if (pross > 100) {// 下载完成或下载取消
            // If the service is null, the waiting entry is still reset, so that download is
            // dropped rather than kept for later.
            Video video = mVideoAdapter.getWaitDownLoad();
            if (video != null) {
                if (mDownloadFileService != null) {
                    mDownloadFileService.addAndStart(video.pathOnSever(),
                            video.getName(), video.getBitmap(),
                            video.getPosition(), video.getTime());
                }
                mVideoAdapter.resetWaitDownLoad();
            }
        }
    }

    /**
     * Tries the video's stored position first and falls back to a name search. A position at or
     * beyond the list size returns -1 at once, without searching. Example: position 3 in a list of
     * 5 whose item 3 has another name leads to the scan, which returns the first index with a
     * matching name.
     */
    private int getVideoListPosition(Video video) {
        int position = video.getPosition();
        String name = video.getName();
        if (videoList == null || videoList.size() <= position
                || name == null) {
            return -1;
        }
        if (name.equals(videoList.get(position).getName())) {
            return position;
        } else {
            int count = videoList.size();
            for (int i = 0; i < count; i++) {
                if (name.equals(videoList.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Add the video to media store
    protected Uri doInBackground(String videoName, long duration) {
        // Runs on the worker thread started in updateProgress. The size comes from the file at
        // Const.VIDEO_PATH plus the name, and File.length gives 0 when that file does not exist.
        Uri uri = null;
        ContentValues values = new ContentValues();

        File file = new File(Const.VIDEO_PATH + videoName);
        long fileSize = file.length();
        values.put(MediaStore.Video.Media.SIZE, fileSize);
        values.put( MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.DATA, Const.VIDEO_PATH + videoName);

        ContentResolver contentResolver = getContentResolver();
        try {
            // The row is inserted and then updated with the same values at the returned Uri. Any
            // exception, including one caused by a failed insert, makes the method return null.
            uri  = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            Log.i("InsertVideoTable", "开始插入数据");
            int rows = contentResolver.update(uri, values, null, null);
            Log.i("InsertVideoTable", "插入数据 result" + rows);
        } catch (Exception e) {
            Log.e(TAG, "failed to add video to media store", e);
            uri = null;
        } finally {
            Log.v(TAG, "Current video URI: " + uri);
        }
        return uri;
    }
}
