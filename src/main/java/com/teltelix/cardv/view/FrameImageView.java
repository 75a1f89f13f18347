/*
 * Shows a still frame taken from a video at a chosen second. The source is either a shared
 * MediaMetadataRetriever or a file path, set with the second through a constructor or the public
 * fields before fetching. aysnBitmapFromVideo runs getBitmapsFromVideo on a new thread, which
 * stores the frame in bitmap and posts a message. The handler then sets that bitmap on the view
 * from the thread that built it.
 */
package com.teltelix.cardv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片 ImageView，异步获取时间轴上的画面
 **/
public class FrameImageView extends ImageView {
    public String fileString;//视频文件路径
    public int second;//截取画面所在的秒数
    public MediaMetadataRetriever mediaMetadataRetriever;//用于获取视频画面，为空时按路径新建

    /**
     * Only used as the message code; the handler ignores it and just checks bitmap.
     */
    private int Success = 0x01;//获取一帧画面成功后发送handler
    private Bitmap bitmap;
    // A Handler made without a Looper binds to the constructing thread, so setImageBitmap runs
    // there rather than on the worker. Every constructor, the layout ones included, creates it.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    };

    public String getFileString() {
        return fileString;
    }

    public void setFileString(String fileString) {
        this.fileString = fileString;
    }


    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public FrameImageView(Context context) {
        super(context);
    }

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FrameImageView(Context context, MediaMetadataRetriever mediaMetadataRetriever, int second) {
        this(context);
        this.mediaMetadataRetriever = mediaMetadataRetriever;
        this.second = second;
    }

    public FrameImageView(Context context, String fileString, int second) {
        this(context);
        this.fileString = fileString;
        this.second = second;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * Each call starts a new thread, so two calls close together race on the shared bitmap field.
     */
    public void aysnBitmapFromVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getBitmapsFromVideo();
            }
        }).start();
    }

    /**
     * Blocks the caller until the frame is decoded; a given retriever takes priority and
     * fileString is then ignored.
     */
    public void getBitmapsFromVideo() {
        String path = fileString;
        // The 1000L factor keeps the microsecond value a long: second 5 becomes 5,000,000, and
        // large seconds cannot overflow int.
        MediaMetadataRetriever media = mediaMetadataRetriever;

        // With no shared retriever, fileString must name a readable file or setDataSource fails
        // before any message is sent.
        if (mediaMetadataRetriever == null) {
            media = new MediaMetadataRetriever();
            media.setDataSource(path);
        }
        //截取指定秒数处最近的关键帧（单位为微秒）
        bitmap = media.getFrameAtTime(second * 1000L * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        // A retriever opened here for the path is released once its frame is taken.
        if (media != mediaMetadataRetriever) {
            try {
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent even when getFrameAtTime returned null, in which case the handler leaves the
        // current image unchanged.
        mHandler.sendEmptyMessage(Success);
    }

}
