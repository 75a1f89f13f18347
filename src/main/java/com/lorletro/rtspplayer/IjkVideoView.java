/*
 * Plays one path at a time through an IjkMediaPlayer drawn into a SurfaceView child, and keeps two
 * states: mCurrentState, what the player has reached, and mTargetState, what the caller last asked
 * for. setVideoPath and resume both go through openVideo, which drops any old player and starts an
 * asynchronous prepare. The private listeners then move the states on and forward each event to
 * the caller's listener. Calls made before the player is prepared are remembered and carried out
 * in onPrepared. The surface and the player may come up in either order, and whichever arrives
 * second joins them.
 */
package com.lorletro.rtspplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over IjkMediaPlayer: a FrameLayout holding the SurfaceView the player draws into.
 * setVideoPath opens a new player for the path; start() plays at once when prepared, or as soon
 * as it becomes prepared. Listener callbacks hand on the player as the IMediaPlayer. Errors go only
 * to the OnErrorListener: the callers show their own message.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    /** Aspect modes for setmCurrentAspectRatio (ijkplayer's numbers). */
    private static final int AR_ASPECT_FIT_PARENT = 0;
    public static final int AR_MATCH_PARENT = 3;

    /**
     * The states in the order a player normally passes through them; only PREPARED, PLAYING,
     * PAUSED and PLAYBACK_COMPLETED let calls reach the player (see isInPlaybackState).
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * mCurrentState changes on player events and on the calls that act on the player; mTargetState
     * keeps the caller's last start or pause even while preparing, so onPrepared can carry it out.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private String mPath;
    private IMediaPlayer mMediaPlayer;
    /**
     * Set while the surface exists: openVideo attaches a new player to it, and surfaceCreated
     * attaches the player when the surface comes later.
     */
    private SurfaceHolder mSurfaceHolder;
    private final RenderView mRenderView;

    /**
     * Video size from the player, 0 until it is known; while either is 0, RenderView fills the
     * whole view.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * A seek asked for before the player was ready, in milliseconds; 0 means none, so a pending
     * seek to the very start is not kept.
     */
    private int mSeekWhenPrepared;
    private int mCurrentAspectRatio = AR_ASPECT_FIT_PARENT;
    /** True (the default) for a live stream, false for file playback. */
    private boolean mRealLiving = true;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderView = new RenderView(context);
        // Filling the frame with gravity CENTER lets RenderView measure itself smaller than the
        // frame and still sit in the middle.
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mRenderView.getHolder().addCallback(mSHCallback);
    }

    public void setVideoPath(String path) {
        // A new path drops any seek still pending from the previous one.
        mPath = path;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /** A live stream (true) or a file (false). MediaPlayer has no low-latency options to set. */
    public void setRealLiving(boolean realLiving) {
        mRealLiving = realLiving;
    }

    /**
     * 3 (AR_MATCH_PARENT) stretches the picture over the whole view; any other mode fits the whole
     * picture inside the view at the video's own ratio.
     */
    public void setmCurrentAspectRatio(int aspectRatio) {
        mCurrentAspectRatio = aspectRatio;
        mRenderView.requestLayout();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    private void openVideo() {
        if (mPath == null) {
            return;
        }
        // false keeps mTargetState, so a start asked for before or during the reopen still runs
        // once the new player is prepared.
        release(false);
        IjkMediaPlayer.loadLibrariesOnce(null);
        mMediaPlayer = new IjkMediaPlayer();
        // The player reports to the private listeners, which update the states before passing each
        // event on to the caller's listeners.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        try {
            mMediaPlayer.setDataSource(mPath);
            // With no surface yet the player prepares without a display, and surfaceCreated gives
            // it one later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // Set only after prepareAsync has returned, so a throw from any earlier step leaves
            // the state to the catch.
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "Unable to open " + mPath, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Goes through the same handler as player errors, so the caller's OnErrorListener
            // hears of it too.
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            // A player that could not take the path is of no further use.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // PREPARED is set first so that the seek and start below pass isInPlaybackState.
            mCurrentState = STATE_PREPARED;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // The video size is now known, so RenderView measures again to fit it.
            mRenderView.requestLayout();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            // Carries out a start asked for while preparing; a pause target leaves the player
            // prepared but not running.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // The size may change mid-stream; sarNum and sarDen are not used, so the picture is
            // fitted by its pixel size.
            mVideoWidth = width;
            mVideoHeight = height;
            mRenderView.requestLayout();
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // PLAYBACK_COMPLETED still counts as a playback state, so a later start() goes
            // straight to the player.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // Handled here, so the player does not go on to report completion.
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // false when the caller set no listener, so the player treats the info as unhandled.
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so that a player opened later can be given this surface in openVideo.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // The player stays alive without a display until the next surfaceCreated gives it
                // the new surface.
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // Unlike release, this stops the player first and always clears the target, so a
            // pending start is forgotten.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /** Releases the player; clearTargetState also forgets a pending start. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // mCurrentState drops to IDLE so isInPlaybackState keeps further calls away until a
            // new player is prepared.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /** Opens the last path again. */
    public void resume() {
        openVideo();
    }

    public void start() {
        // Before the player is prepared only the target is set, and onPrepared then calls start
        // again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // isPlaying is checked so that pausing a player that is not running leaves mCurrentState
        // unchanged.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public int getDuration() {
        if (isInPlaybackState()) {
            // The player's long duration is narrowed to int; -1 while there is no prepared player.
            return (int) mMediaPlayer.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int msec) {
        // Before preparation the position is kept for onPrepared, and a later seek replaces an
        // earlier pending one.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState() {
        // True from PREPARED onwards, PLAYING, PAUSED and PLAYBACK_COMPLETED included; never while
        // idle, preparing or after an error.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    /** The surface, sized to the video by the current aspect mode and centred in the view. */
    private class RenderView extends SurfaceView {
        RenderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // getDefaultSize takes the spec size when the parent gives one, so in AR_MATCH_PARENT,
            // or with no video size yet, the surface fills the view.
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            if (mCurrentAspectRatio != AR_MATCH_PARENT && mVideoWidth > 0 && mVideoHeight > 0) {
                int specW = MeasureSpec.getSize(widthMeasureSpec);
                int specH = MeasureSpec.getSize(heightMeasureSpec);
                // Compares the two ratios by cross-multiplying in long, which avoids int overflow;
                // a video wider than the space takes the full width, otherwise the full height.
                // Example: a 1920x1080 video in 1000x1000 gives 1920000 > 1080000, so the width is
                // 1000 and the height is 1000*1080/1920 = 562.
                if ((long) mVideoWidth * specH > (long) specW * mVideoHeight) {
                    width = specW;
                    height = (int) ((long) specW * mVideoHeight / mVideoWidth);
                } else {
                    height = specH;
                    width = (int) ((long) specH * mVideoWidth / mVideoHeight);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
