/*
 * Lets the user pick a start and end second of a local video and trims that span into a new clip.
 * onCreate reads the path from the intent, takes the duration and the recording start time, builds
 * a time ruler, sliders and a cover flow sized from the screen width, and starts the video in a
 * hidden IjkVideoView. Dragging the bottom button moves a preview frame that FrameAsyncTask reads
 * from the shared MediaMetadataRetriever. Dragging the left or right slider sets leftSecond and
 * rightSecond, which formatterText shows and clipVideo hands to TrimmVideo. A successful trim, or
 * leaving the screen, stops the player and opens IJkMediaPlayerActivity.
 */
package com.teltelix.cardv.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.solnenia.sffmpegandroidtranscoder.MainActivity;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.lorletro.rtspplayer.IjkVideoView;
import com.teltelix.cardv.entity.DownloadVideoModel;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.TrimmVideo;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.view.CoverFlow;
import com.teltelix.cardv.view.FrameImageView;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ClipVideoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes for mHandler: codes 2 and 3 both lead to changeSurfaceSize, while code 1 falls
	 * to the switch's default and does nothing.
	 */
	private static final int HANDLER_BUFFER_START = 1;
	private static final int HANDLER_BUFFER_END = 2;
	private static final int HANDLER_SURFACE_SIZE = 3;

	private MediaMetadataRetriever retriever;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * Ruler tick spacing in dp; it is multiplied by the screen density wherever a pixel width is
	 * needed.
	 */
	private final int EveryJianGe = 15;
	/**
	 * Whole seconds of video, truncated from the millisecond duration; it stays 0 when the
	 * duration metadata is missing.
	 */
	private int seconds;
	/**
	 * Selected span in seconds from the video start; rightSecond begins at the full duration, so
	 * the first selection is the whole video.
	 */
	private int leftSecond;
	private int rightSecond;
	/**
	 * Written by FrameAsyncTask on its background thread and read in onPostExecute on the UI
	 * thread.
	 */
	private Bitmap bitmap;
	private ImageView replaceView;
	/**
	 * Resizes the video surface for messages 2 and 3.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_BUFFER_END:
			case HANDLER_SURFACE_SIZE:
				changeSurfaceSize();
				break;
			default:
				break;
			}
		}
	};
	private ImageView bottomImageview;
	private RelativeLayout backgroundView;
	private RelativeLayout textviewbottomView;
	private MyTouchListen touchListen;
	private CoverFlow coverFlow;
	private ImageAdapter coverImageAdapter;
	private Button storeClipButton;
	private TextView durationTextView;
	private ImageView leftCursorImageview;
	private ImageView rightCursorImageview;
	private ImageView leftCursorSlideView;
	private ImageView rightCursorSlideView;
	private TextView selectTimeView;
	private TextView begainTextview;
	private TextView endTextView;
	/**
	 * Holds the latest frame task so aysnGethumbnil can cancel it before starting the next one.
	 */
	private FrameAsyncTask frameAsyncTask;
	private String fileString;
	/**
	 * Screen density factor used to turn dp values into pixels throughout the layout math.
	 */
	private float deviceMidu ;
	private TrimmVideo trimmVideo;
	/**
	 * doInBackground returns this very object, and onPostExecute checks it by identity.
	 */
	private final String successString = "1";
	/**
	 * Pixels per second of ruler width, computed in onCreate; it is the smallest gap the two
	 * sliders may keep between them.
	 */
	private int minSpace;
	private Button dragbuButton;
	/**
	 * Wall-clock time of the video's first frame, the base of every time label and of the clip's
	 * output name.
	 */
	private Date begainDate;
	/**
	 * Pixels left over once the ruler width is rounded down to whole groups of four ticks; half of
	 * it goes on each side of the ruler.
	 */
	private int addtionalWidth;
	private ImageView centerCursorView;
	private ImageView topSingleView;
	// for video size
	private int mCurrentSize = SURFACE_BEST_FIT;
	private int mVideoVisibleWidth;
	private int mVideoVisibleHeight;
	private int mSarNum;
	private int mSarDen;
	
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	
	/**
	 * Starts playing in initIjkPlayer but stays invisible; it is stopped and released before any
	 * move to the player screen.
	 */
	private IjkVideoView mVideoView;
	/**
	 * Set in onPrepared from the player and used by changeSurfaceSize.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	public static final String TAG = "ClipVideoActivity";
	
	/**
	 * Passed back to the player screen by backAction so it can show the original name.
	 */
	private String originFileName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clipvideo);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.clip_title));
		
		// 获取需要处理的视频路径
		String filePath = getIntent().getStringExtra("filePath");
		originFileName = getIntent().getStringExtra("fileName");
		fileString = Uri.parse(filePath).getPath();
		retriever = new MediaMetadataRetriever();
		
		
		// If the retriever cannot open the file, the activity shows a toast, finishes and returns,
		// so none of the layout that needs the duration runs.
		try {
			retriever.setDataSource(fileString);
		} catch (Exception e) {
			Toast.makeText(this,"解析文件异常",Toast.LENGTH_SHORT).show();
            finish();
			e.printStackTrace();
			return;
		}
		
		//获取video总时间，保留整秒
		String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);		
		// The duration is in milliseconds and integer division drops the fraction, so "61500"
		// gives 61 seconds.
		if (time!= null && time.length() > 0) 
			seconds  = Integer.valueOf(time)/1000;
		rightSecond = seconds;
		
		// The last path segment is both the key for DownloadVideoModel and the text parsed for the
		// start time when no model is found.
		String[] path = fileString.split("/");
		String fileName = path[path.length-1];
		// The start time is the model's time string minus the duration in milliseconds, or else
		// the first 16 characters of the file name, in the 16-character "yyyy_MMdd_HHmmss"
		// pattern, minus 1 ms. A name shorter than 16 characters or a failed parse leaves
		// begainDate null. A failure after the parse, for example a null duration with a model,
		// keeps the parsed time without the subtraction.
		try {
			DownloadVideoModel model = DownloadVideoModel.modelByPath(fileName);
			String createString;
			SimpleDateFormat sdf;
			if (model != null) {
	            createString = model.getFileTimeString();
	            sdf= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			}else {
				createString = fileName.substring(0, 16);
		        sdf =
		                new SimpleDateFormat("yyyy_MMdd_HHmmss");
			}
				
	        begainDate = sdf.parse(createString);
	            // subtract duration of the vid so its the starttime
	        if (begainDate != null) {
	          Date begainFileDate = new Date();
	          if (model != null)
	        	  begainFileDate.setTime(begainDate.getTime() - Integer.valueOf(time));
	          else
	        	  begainFileDate.setTime(begainDate.getTime() - 1);
	          begainDate = begainFileDate;
	        }
	        
	    } catch (ParseException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		Log.i(TAG, "video path= " + fileString + "and name =" + fileName);
		// Falls back to the current time so the labels, ruler and clip name always have a base
		// date.
		if (begainDate == null) {
			begainDate = new Date(System.currentTimeMillis());
		}
		
		replaceView = (ImageView)findViewById(R.id.frame_imageview);
		// Shows the frame at second 0 as the first preview.
		aysnGethumbnil(0);
		
		storeClipButton = (Button)findViewById(R.id.store_clip_btn);
		storeClipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clipVideo();
			}
		});
		
		durationTextView = (TextView)findViewById(R.id.clip_duration);
		// Shows 00:00 only until formatterText below replaces it with the span of the initial
		// selection.
		durationTextView.setText(getResources().getString(R.string.clip_duration) + "00:00");
		
		selectTimeView = (TextView)findViewById(R.id.select_time_view);
		showLocationText(0);
	
		begainTextview = (TextView)findViewById(R.id.begain_textview);
		endTextView = (TextView)findViewById(R.id.end_textview);
		// The begin and end time labels show only while a slider is held; MyTouchListen toggles
		// them on down and up.
		begainTextview.setVisibility(View.INVISIBLE);
		endTextView.setVisibility(View.INVISIBLE);
		
		formatterText();
		
		bottomImageview = (ImageView)findViewById(R.id.bottom_imageview);
		
		leftCursorImageview = (ImageView)findViewById(R.id.left_cursor_imageview);
		rightCursorImageview = (ImageView)findViewById(R.id.right_cursor_imageview);
		
		touchListen = new MyTouchListen();
		leftCursorSlideView = (ImageView)findViewById(R.id.left_cursor_button);
		leftCursorSlideView.setOnTouchListener(touchListen);
		
		rightCursorSlideView = (ImageView)findViewById(R.id.right_cursor_button);
		rightCursorSlideView.setOnTouchListener(touchListen);
		
		centerCursorView = (ImageView)findViewById(R.id.center_cursor_view);
		topSingleView = (ImageView)findViewById(R.id.top_single_view);
		
		dragbuButton = (Button)findViewById(R.id.drag_button);
		dragbuButton.setOnTouchListener(touchListen);
		
		backgroundView = (RelativeLayout)findViewById(R.id.background_view);
		textviewbottomView = (RelativeLayout)findViewById(R.id.textview_bottom);
		
		deviceMidu = Tools.getOutMetrice().density;
		int screenWidth = Tools.getScreenWidth();
		// Example at density 2 on a 1080-pixel screen: 1080 - 84 = 996, a group of four ticks is
		// 120 px, and 996 % 120 = 36, so addtionalWidth is 36.
		addtionalWidth = (int)(((float) screenWidth - 42 *deviceMidu ) % ((EveryJianGe * deviceMidu) * 4));
		// Same example: 42 + 18 gives a 60-pixel margin per side, which leaves 960 px of ruler,
		// exactly 8 groups of four ticks.
		int marginWid = (int)(21.0f * deviceMidu +addtionalWidth/2);
		// With 960 px of ruler and a 60-second video this gives 16 px per second; a zero duration
		// throws ArithmeticException, caught so minSpace becomes 0.
		try {
			minSpace = (Tools.getScreenWidth()-marginWid*2)*1/seconds;
		} catch (Exception e) {
			minSpace = 0;
		}
		// Each view below gets the same margin so the ruler, labels, cursor lines and highlight
		// line up over the same 960-pixel span of the example.
		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
		layoutParams1.leftMargin = marginWid;
		layoutParams1.rightMargin = marginWid;
		backgroundView.setLayoutParams(layoutParams1);
		addSubView();
		
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)bottomImageview.getLayoutParams();
		layoutParams2.leftMargin = marginWid;
		bottomImageview.setLayoutParams(layoutParams2);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)dragbuButton.getLayoutParams();
		// The drag button starts at its leftmost allowed position, which changeFrame maps to
		// second 0.
		layoutParams.leftMargin = addtionalWidth/2;
		dragbuButton.setLayoutParams(layoutParams);
		
		RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams)textviewbottomView.getLayoutParams();
		layoutParams6.leftMargin = marginWid;
		layoutParams6.rightMargin = marginWid;
		textviewbottomView.setLayoutParams(layoutParams6);
		
		RelativeLayout.LayoutParams layoutParams7 = (RelativeLayout.LayoutParams)leftCursorImageview.getLayoutParams();
		layoutParams7.leftMargin = marginWid;
		leftCursorImageview.setLayoutParams(layoutParams7);
		
		RelativeLayout.LayoutParams layoutParams8 = (RelativeLayout.LayoutParams)leftCursorSlideView.getLayoutParams();
		// The slider handles sit 12 dp plus half the leftover from the edge, 9 dp outside the
		// ruler's start, so the cursor line derived from their centre can reach the ruler ends.
		layoutParams8.leftMargin = (int)(12 * deviceMidu +addtionalWidth/2) ;
		leftCursorSlideView.setLayoutParams(layoutParams8);
		
		RelativeLayout.LayoutParams layoutParams9 = (RelativeLayout.LayoutParams)centerCursorView.getLayoutParams();
		layoutParams9.leftMargin = marginWid;
		layoutParams9.rightMargin = marginWid;
		centerCursorView.setLayoutParams(layoutParams9);
		
		RelativeLayout.LayoutParams layoutParams10 = (RelativeLayout.LayoutParams)topSingleView.getLayoutParams();
		layoutParams10.leftMargin = marginWid;
		layoutParams10.rightMargin = marginWid;
		topSingleView.setLayoutParams(layoutParams10);
		
		RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams)rightCursorImageview.getLayoutParams();
		layoutParams4.rightMargin = marginWid;
		rightCursorImageview.setLayoutParams(layoutParams4);
		
		RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams)rightCursorSlideView.getLayoutParams();
		layoutParams5.rightMargin = (int)(12 * deviceMidu + addtionalWidth/2);
		rightCursorSlideView.setLayoutParams(layoutParams5);

	    // The adapter has one item per whole second; each item is a FrameImageView for that
	    // second.
	    coverImageAdapter = new ImageAdapter(this);
	    coverFlow = (CoverFlow) findViewById(R.id.cover_flow);  
	    coverFlow.setAdapter(coverImageAdapter);  
	    coverFlow.setCallbackDuringFling(false);
	    coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i(TAG, "select index =" + position);
				// Besides the selected item, its neighbours on both sides are asked to load their
				// frames so the covers beside it are filled in too.
				FrameImageView fiv =(FrameImageView) view;
				fiv.aysnBitmapFromVideo();
				// The check keeps position - 1 from going below the first item.
				if (position > 0) {
					fiv = (FrameImageView) getViewByPosition(position -1);
					fiv.aysnBitmapFromVideo();
				}
				if (position < seconds) {
					fiv = (FrameImageView) getViewByPosition(position + 1);
					fiv.aysnBitmapFromVideo();
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});  
	    // A negative spacing makes neighbouring covers overlap.
	    coverFlow.setSpacing(-25);  
	    coverFlow.setSelection(0, true);  
	    coverFlow.setAnimationDuration(1000); 
		
		mVideoView = (IjkVideoView)findViewById(R.id.video_view);
		mVideoView.setVisibility(View.INVISIBLE);
		
		// Playback starts here even though the view is invisible; onPrepared is what records the
		// video dimensions.
		initIjkPlayer();
	}
	
	@Override
	public boolean backAction() {
		// 返回是播放器界面
		ImageDownloader.Scheme.FILE.wrap(fileString);
		// The player is stopped and released before the player screen opens, so the two screens do
		// not hold the decoder at once.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView.release(true);
		}
	    Intent intent = new Intent(this, IJkMediaPlayerActivity.class);
	    // The player screen gets the original path and name, so going back reopens the same video.
	    intent.putExtra("FilePath", fileString);
	    intent.putExtra("FileName", originFileName);
	    startActivity(intent);
		finish();
		return true;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press, not only back, goes through backAction, which leaves this screen and
		// consumes the event.
		return backAction();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released on the frame tasks' serial executor, after any frame still being read.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Release errors are only logged, since the activity is already gone at this
				// point.
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void initIjkPlayer() {
		// init player
		// 初始化原生库
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer iMediaPlayer) {
				// The whole-second duration is split into minutes and seconds, such as 125 s into
				// 02:05, and the completion is logged.
				long durtaion =mVideoView.getDuration() / 1000;
				long minute = Math.round(durtaion / 60);
				long second = Math.round(durtaion % 60);
				String timeString = String.format("%02d:%02d", minute,second);
				Log.i(TAG, "Video play Completion !!!");
			}
		});
		
		mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer iMediaPlayer) {
				// These dimensions feed the aspect-ratio math in changeSurfaceSize.
				mVideoWidth = iMediaPlayer.getVideoWidth();
				mVideoHeight = iMediaPlayer.getVideoHeight();
			}
		});
		
		mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
				// A playback error is shown as a long toast; returning false leaves further
				// handling to the player.
				Toast.makeText(ClipVideoActivity.this, getResources().getString(R.string.play_file_error), Toast.LENGTH_LONG).show();
				return false;
			}
		});
		
		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
				return false;
			}
		});
		play();
	}
	
	/**
	 * Points the player at the local file and starts it.
	 */
	private void play() {
		if (mVideoView != null) {
			mVideoView.setRealLiving(false);
			mVideoView.setVideoPath(fileString);		
			mVideoView.start();
		}
	}
	
	/**
	 * Returns the child the cover flow is showing for pos, or, when pos is off screen, a new
	 * unattached view from the adapter. Example: with the first visible item at 3 and 5 children,
	 * positions 3 to 7 come from getChildAt and position 8 is built fresh.
	 */
	public View getViewByPosition(int pos) {
	    final int firstListItemPosition = coverFlow.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + coverFlow.getChildCount() - 1;
	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return coverFlow.getAdapter().getView(pos, null, coverFlow);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return coverFlow.getChildAt(childIndex);
	    }
	}

	/**
	 * Builds the ruler inside backgroundView: tall ticks every 15 dp, a base line, short ticks
	 * every 7.5 dp below it, and five time labels underneath.
	 */
	private void addSubView() {
		
		// In the density-2 example addWidth is 30 px, backWidth is 960 px and countUnit is 32, so
		// 33 ticks are placed at 0, 30, ..., 960.
		int addWidth = (int)(deviceMidu * EveryJianGe); 
		int backWidth =(int)(Tools.getScreenWidth() - deviceMidu * 42 - addtionalWidth);
		int countUnit = backWidth / addWidth;
		for (int i = 0; i < countUnit + 1; i ++) {
			int unitWiht = (int)(deviceMidu * 0.5);
			int unitLeft = addWidth * i;
			// Ticks at the ends and at each quarter of the ruler are 2 dp wide instead of 0.5 dp;
			// in the example these are ticks 0, 8, 16, 24 and 32.
			if (i == 0 ||i == countUnit * 1 / 4 ||i == countUnit *2/4 || i== countUnit * 3/4 ||i == countUnit) {
				//添加2dp 刻度
				unitWiht = (int)(deviceMidu * 2);				
			}
			
			
			View verticalView = new View(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(unitWiht,(int)(56*deviceMidu));
			layoutParams.topMargin = 1;
			// In the example the last tick moves from 960 to 956, its own 4-pixel width, so it
			// stays inside the 960-pixel ruler.
			if (i == countUnit) {
				//最后一个，减去本身的像素
				unitLeft -= layoutParams.width;
			}
			layoutParams.leftMargin = unitLeft ;
			verticalView.setLayoutParams(layoutParams);
			verticalView.setBackgroundColor(getResources().getColor(R.color.clip_line_color));
			
			backgroundView.addView(verticalView);
		}
		
		//底部的横线;
		View selectView = new View(this);
		// The base line runs 1 px short at each end and lies at 56 dp, directly under the tall
		// ticks.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(backWidth-2, (int)(2 * deviceMidu));
		layoutParams.topMargin = (int)(56 * deviceMidu);
		layoutParams.leftMargin = 1;
		layoutParams.rightMargin = 1;
		selectView.setLayoutParams(layoutParams);
		selectView.setBackgroundColor(getResources().getColor(R.color.clip_line_color));
		backgroundView.addView(selectView);
		
		//底部的竖线
		for (int i = 0; i <= countUnit * 2; i++) {
			int width = (int)(0.5 * deviceMidu);
			int left = i * addWidth /2;
			if (i == 0 ||i == countUnit /2 ||i == countUnit || i== countUnit * 3/2 ||i == countUnit * 2) {
				//添加2dp 刻度
				width = (int)(2 * deviceMidu);				
			}
			
			
			View verticalView = new View(this);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(width,(int)(40*deviceMidu));
			layoutParams2.topMargin = (int)(56*deviceMidu);
			if (i == countUnit * 2) {
				//最后一个，减去本身的像素
				left -= layoutParams2.width;
			}
			layoutParams2.leftMargin = left ;
			verticalView.setLayoutParams(layoutParams2);
			verticalView.setBackgroundColor(getResources().getColor(R.color.clip_line_color));
			backgroundView.addView(verticalView);
		}
		
	
		// Five labels, each a fifth of the ruler wide (192 px in the example), show the start time
		// plus 0, 1/4, 1/2, 3/4 and all of the duration; integer division turns 61 seconds into
		// offsets 0, 15, 30, 45 and 61.
		int textWidth = backWidth/5;
		SimpleDateFormat sdf =new SimpleDateFormat("HH:mm:ss");
		for (int i = 0; i <5; i ++) {
			TextView textView  = new TextView(this);
			textView.setBackgroundColor(getResources().getColor(R.color.clip_color));
			RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(textWidth,RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams3.leftMargin = textWidth*i;
			textView.setLayoutParams(layoutParams3);
			textView.setGravity(Gravity.LEFT);
			
			int timeNumber =0;
			Date addDate = new Date();
			if (i ==1) {
				textView.setGravity(Gravity.LEFT);
				timeNumber = seconds/4;
			}else if (i == 2) {
				textView.setGravity(Gravity.CENTER);
				timeNumber = seconds/2;
			}else if (i == 3) {
				textView.setGravity(Gravity.RIGHT);
				timeNumber = seconds * 3/4;
			}
			if (i == 4) {
				textView.setGravity(Gravity.RIGHT);
				timeNumber = seconds;
			}
			addDate.setTime(begainDate.getTime() + timeNumber * 1000);
			textView.setTextSize(12);
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setText(sdf.format(addDate));
			textviewbottomView.addView(textView);
		}
	}
	
	/**
	 * Shows the wall-clock time of the given second from the video start in the location label.
	 */
	private void showLocationText(int second){
		Date date = new Date();
		date.setTime(begainDate.getTime()+second * 1000);
		SimpleDateFormat sdf =
          new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		selectTimeView.setText(getResources().getString(R.string.current_location)+": "+sdf.format(date));
	}
	
	/**
	 * Handles the drag button and both sliders; the return of true keeps move and up events coming
	 * to the touched view.
	 */
	class MyTouchListen implements View.OnTouchListener {
		
		 private int lastX,lastY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			 // getX is relative to the touched view, and the view follows the finger, so lastX is
			 // set only on down and dx is how far the finger has moved from the point it first
			 // grabbed.
			 int x = (int) event. getX();  
             int y = (int) event. getY();  
			switch (action) {
			case MotionEvent. ACTION_DOWN:
                lastX = x;  
                lastY = y;
                if (!v.equals(dragbuButton)) {
					begainTextview.setVisibility(View.VISIBLE);
					endTextView.setVisibility(View.VISIBLE);
				}
                break;  
            case MotionEvent. ACTION_MOVE:
            	int dx = x - lastX;
            	//拖动底部进度按钮
            	if (v.equals(dragbuButton)) {
                	changeFrame(dx);
				}else {
					changeLeftAndRight((ImageView)v, dx);
				}
                break;
			case MotionEvent.ACTION_UP:
				if (!v.equals(dragbuButton)) {
					begainTextview.setVisibility(View.INVISIBLE);
					endTextView.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
			return true;
		}
		
	}
	/*
	 * change frame;
	 */
	private void changeFrame(float dx ){
		// topX is the button's new left edge; it is applied only between half the leftover and the
		// screen width minus the button width and that half, so a move past either end keeps the
		// last valid position.
		RelativeLayout.LayoutParams layparams = (RelativeLayout.LayoutParams) dragbuButton.getLayoutParams();
		
		int topX = dragbuButton.getLeft() + (int)dx;
		if (topX >= addtionalWidth/2 &&  topX <= (Tools.getScreenWidth()-layparams.width - addtionalWidth/2)) {
			layparams.leftMargin = topX;
		}
		RelativeLayout.LayoutParams layparams2 = (RelativeLayout.LayoutParams) bottomImageview.getLayoutParams();
		// The bottom marker follows the button's centre.
		layparams2.leftMargin = layparams.leftMargin + layparams.width/2; 
		bottomImageview.setLayoutParams(layparams2);
		dragbuButton.setLayoutParams(layparams);
		
		// Maps the button's position on its track to a second. Example: a 1080 screen, 36 leftover
		// and a 60-pixel button give a 984-pixel track; a left margin of 510 gives 60 * 492 / 984
		// = 30 seconds.
		int currentSecond = seconds * (layparams.leftMargin-addtionalWidth/2)/(Tools.getScreenWidth()-layparams.width-addtionalWidth);
		showLocationText(currentSecond);
		
		// Each move starts a new frame read and cancels the previous one, so only the latest
		// position is loaded.
		aysnGethumbnil(currentSecond);
	}
	
	/*
	 * change left and right
	 */
	private void changeLeftAndRight(ImageView changeView ,int dx) {
		// The left slider is stored by its left margin and the right slider by its right margin;
		// the cursor lines, time labels and highlight views are all derived from these two values.
		ViewGroup.MarginLayoutParams leftParams = (ViewGroup.MarginLayoutParams)leftCursorSlideView.getLayoutParams();
		RelativeLayout.LayoutParams leftCursorParams = (RelativeLayout.LayoutParams)leftCursorImageview.getLayoutParams();
		RelativeLayout.LayoutParams rightCursorImageviewParams = (RelativeLayout.LayoutParams)rightCursorImageview.getLayoutParams();
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightCursorSlideView.getLayoutParams();
		RelativeLayout.LayoutParams leftTextParams = (RelativeLayout.LayoutParams)begainTextview.getLayoutParams();
		RelativeLayout.LayoutParams rightTextParams = (RelativeLayout.LayoutParams)endTextView.getLayoutParams();
		
		int backWidth =Tools.getScreenWidth();
		int imageWidth=dragbuButton.getWidth();
		if (changeView.equals(leftCursorSlideView)) {
			// A move that would put the slider's centre before the drag track's left end is not
			// applied.
			int leftX = leftCursorSlideView.getLeft() + dx;
			if (leftX >= dragbuButton.getWidth()/2 - leftParams.width/2 + addtionalWidth/2) {
				leftParams.leftMargin = leftX;
			}
			// Keeps the left slider at least minSpace pixels, one second of ruler, short of the
			// right cursor; it is pulled back to that limit and brought to the front when it would
			// overlap.
			if (leftParams.leftMargin >= (Tools.getScreenWidth() - rightParams.rightMargin - leftParams.width -leftCursorParams.width *2) - minSpace) {
				leftParams.leftMargin = (Tools.getScreenWidth() - rightParams.rightMargin - leftParams.width -leftCursorParams.width *2) - minSpace;
				leftCursorSlideView.bringToFront();
			}
			leftCursorSlideView.setLayoutParams(leftParams);
			//left
			leftCursorParams.leftMargin = leftParams.leftMargin + leftParams.width/2 ;
			leftCursorImageview.setLayoutParams(leftCursorParams);
			//location
		    leftTextParams.leftMargin = leftCursorParams.leftMargin - leftTextParams.width/2;
		    if (leftTextParams.leftMargin >= backWidth-rightTextParams.rightMargin- 2 *leftTextParams.width ) {
		    	leftTextParams.leftMargin = backWidth-rightTextParams.rightMargin - 2* leftTextParams.width;
		    }
		    if (leftTextParams.leftMargin <= addtionalWidth/2) {
				leftTextParams.leftMargin = addtionalWidth/2;
			}
			begainTextview.setLayoutParams(leftTextParams);
			
			// Converts the cursor position to seconds on the same track as changeFrame, screen
			// width minus button width minus leftover, so the slider and the drag button agree on
			// which second a position means.
			leftSecond = (seconds * (leftCursorParams.leftMargin + leftCursorParams.width -imageWidth/2 - addtionalWidth/2) /( backWidth  - imageWidth - addtionalWidth));
		}
		if (changeView.equals(rightCursorSlideView)) {
			//right
			int rightSlideX = rightCursorSlideView.getLeft() + dx;
			// The right slider is stored as a right margin, so its new right edge is converted into
			// a distance from the screen's right side. Its rightmost stop mirrors the left one, and
			// a move past it leaves the slider at the stop, where the end second is the last one.
			if (rightSlideX <= Tools.getScreenWidth() - dragbuButton.getWidth()/2 - rightParams.width/2 - addtionalWidth/2 ) {
				rightParams.rightMargin = Tools.getScreenWidth() - rightSlideX - rightParams.width;
			} else {
				rightParams.rightMargin = dragbuButton.getWidth()/2 + rightParams.width/2 + addtionalWidth/2 - rightParams.width;
			}
			// Mirrors the left slider's limit: the right slider stays at least minSpace pixels to
			// the right of the left slider.
			if (rightParams.rightMargin >= Tools.getScreenWidth() - leftParams.leftMargin - leftParams.width -rightCursorImageviewParams.width  - minSpace ) {
				rightParams.rightMargin = Tools.getScreenWidth() - leftParams.leftMargin - leftParams.width -rightCursorImageviewParams.width  - minSpace;
				rightCursorSlideView.bringToFront();
			}
			rightCursorSlideView.setLayoutParams(rightParams);
			
			// The right cursor line sits at the slider's centre, measured from the right edge.
			rightCursorImageviewParams.rightMargin = rightParams.rightMargin + rightParams.width/2;
			rightCursorImageview.setLayoutParams(rightCursorImageviewParams);
			
			// The end label is centred over the cursor, kept from reaching the begin label and
			// never given a negative right margin.
			rightTextParams.rightMargin = rightCursorImageviewParams.rightMargin - rightTextParams.width/2;
			if (rightTextParams.rightMargin >= backWidth - leftTextParams.leftMargin - 2 * leftTextParams.width) {
				rightTextParams.rightMargin = backWidth - leftTextParams.leftMargin - 2 * leftTextParams.width;
			}
			if (rightTextParams.rightMargin <= 0) {
				rightTextParams.rightMargin = 0;
			}
			endTextView.setLayoutParams(rightTextParams);
		
			// The cursor's distance from the left edge is put on the same track as leftSecond, so
			// at the rightmost stop this yields the full duration.
			rightSecond = (seconds * (Tools.getScreenWidth() - rightCursorImageviewParams.rightMargin -imageWidth/2 - addtionalWidth/2) /( backWidth - imageWidth - addtionalWidth));
		}
		
		// The highlight and top marker span from the left cursor line to the right one.
		RelativeLayout.LayoutParams centerCursorParams = (RelativeLayout.LayoutParams)centerCursorView.getLayoutParams();
		centerCursorParams.leftMargin = leftCursorParams.leftMargin;
		centerCursorParams.rightMargin = rightCursorImageviewParams.rightMargin;
		centerCursorView.setLayoutParams(centerCursorParams);
		
		RelativeLayout.LayoutParams topSignParams = (RelativeLayout.LayoutParams)topSingleView.getLayoutParams();
		topSignParams.leftMargin = leftCursorParams.leftMargin;
		topSignParams.rightMargin = rightCursorImageviewParams.rightMargin;
		topSingleView.setLayoutParams(topSignParams);
		
		// Refreshes the duration text, the button look and the begin and end labels from the new
		// seconds.
		formatterText();
	}
	
	/**
	 * Reads one frame for the given second off the UI thread and shows it in the preview image.
	 */
	private class FrameAsyncTask extends AsyncTask<Integer, Integer, String> {
		private int second;
		public FrameAsyncTask(int second) {
			this.second = second;
		}
		@Override
		protected String doInBackground(Integer... params) {
			// getFrameAtTime takes microseconds, and the 1000L keeps the product a long, so 30 s
			// becomes 30,000,000. OPTION_CLOSEST_SYNC returns the nearest sync frame, so the
			// preview can differ a little from the exact second.
			bitmap = retriever.getFrameAtTime(second*1000L*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			
			return successString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result == successString) {
				// A null frame leaves the previous preview in place.
				if (bitmap != null) {
					replaceView.setImageBitmap(bitmap);
				}
			}
			
		}
	}
	
	/**
	 * Feeds the cover flow one FrameImageView per second of video.
	 */
	public class ImageAdapter extends BaseAdapter {  
		  
	      // ClipVideoActivity上下文  
		  private Context mContext;  
		  private ArrayList<ImageView> imageViews;
		  
	      private ImageView[] mImages;  
	        
		  public ImageAdapter(Context c) {  
		        mContext = c;  
		        mImages = new ImageView[seconds];  
		        imageViews = new ArrayList<ImageView>();
		  }
		  
		  public int getCount() {  
		      return seconds;  
		  }   
		  
		  public Object getItem(int position) {  
		      return position;  
		  }  
		    
		  public long getItemId(int position) {  
		      return position;  
		  }   
		  
		  /** 
		    * Creates a frame view for the video second at the given position.
		    */  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {  
			  // A new view is built on every call, with convertView ignored, each 600 by 400 and
			  // tied to its second.
			  FrameImageView imageView = new FrameImageView(mContext,fileString,position); 
			  imageView.setLayoutParams(new Gallery.LayoutParams(600,400)); 
			  imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			  // Only views the cover flow still holds are kept, so scrolling does not pile up
			  // every view made and its frame.
			  for (Iterator<ImageView> it = imageViews.iterator(); it.hasNext();) {
				  if (it.next().getParent() == null) {
					  it.remove();
				  }
			  }
			  if (!imageViews.contains(imageView)) {
				  imageViews.add(imageView);
			}
			  return imageView;
		  }  
		    
		  /**
		   * Scale falls by half per step from the centre: offset 0 gives 1, offset 1 gives 0.5 and
		   * offset 2 gives 0.25.
		   */
		  public float getScale(boolean focused, int offset) {  
		        /*   Formula: 1 / (2 ^ offset) */  
		        return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));  
		  }
		    
		  private FileInputStream fis;
		  private class ViewHolder {
			  public FrameImageView mImageView;
		  }
		  private Integer[] mImageIds = {R.drawable.adw1,R.drawable.adw2,R.drawable.adw3,R.drawable.adw1};
		  int mGalleryItemBackground;
		  public boolean createReflectedImages() {
			    final int reflectionGap = 4;
			    int index = 0;
			    for (int imageId : mImageIds) {
			      Bitmap originalImage = BitmapFactory.decodeResource(getResources(),
			              imageId);
			      int width = originalImage.getWidth();
			      int height = originalImage.getHeight();

			      Matrix matrix = new Matrix();
			      matrix.preScale(1, -1);

			      Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
			              height / 2, width, height / 2, matrix, false);

			      Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
			              (height + height / 2), Bitmap.Config.ARGB_8888);

			      Canvas canvas = new Canvas(bitmapWithReflection);
			      canvas.drawBitmap(originalImage, 0, 0, null);

			      Paint defaultPaint = new Paint();
			      canvas.drawRect(0, height, width, height + reflectionGap,
			              defaultPaint);

			      canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

			      Paint paint = new Paint();
			      LinearGradient shader = new LinearGradient(0, originalImage
			              .getHeight(), 0, bitmapWithReflection.getHeight()
			              + reflectionGap, 0x70ffffff, 0x00ffffff,
			              Shader.TileMode.CLAMP);
			      paint.setShader(shader);
			      // Set the Transfer mode to be porter duff and destination in
			      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			      // Draw a rectangle using the paint with our linear gradient
			      canvas.drawRect(0, height, width,
			              bitmapWithReflection.getHeight() + reflectionGap, paint);

			      ImageView imageView = new ImageView(mContext);
			      imageView.setImageBitmap(bitmapWithReflection);
			      imageView.setLayoutParams(new Gallery.LayoutParams(120, 180));
			      imageView.setScaleType(ImageView.ScaleType.MATRIX);
			      mImages[index++] = imageView;
			    }
			    	    
			    return true;
		  }
		  
		}
	
	/**
	 * A span over one second is shown in the short form of millisToString, so 90 seconds reads
	 * "1min". The button takes its valid look only when the span is shorter than the whole video.
	 */
	private void formatterText() {
        if (rightSecond - leftSecond > 1) {
        	String textString = millisToString((rightSecond - leftSecond) * 1000, true) ;
        	durationTextView.setText(getResources().getString(R.string.clip_duration)+ textString);
        	if ((rightSecond - leftSecond) < seconds) {
        		storeClipButton.setBackground(getResources().getDrawable(R.drawable.store_clipvideovalide));
			}else {
				storeClipButton.setBackground(getResources().getDrawable(R.drawable.store_clipvideo)); 
			}
		}else {
			// A span of one second or less shows a fixed "0:01" and the plain button.
			durationTextView.setText(getResources().getString(R.string.clip_duration) + "0:01");
			storeClipButton.setBackground(getResources().getDrawable(R.drawable.store_clipvideo));
		}
        
	    if (begainDate != null) {
	    	Date addDate = new Date();
	    	// The begin and end labels show the wall-clock times of the two selected seconds.
	    	addDate.setTime(begainDate.getTime() + leftSecond * 1000);
	    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    	begainTextview.setText(sdf.format(addDate));
	        
	        Date date = new Date();
	    	date.setTime(begainDate.getTime() + rightSecond * 1000);
	    	endTextView.setText(sdf.format(date));
		}
	}
	
	/**  
     * Formats a duration in milliseconds. With precision set the short form is used
     * ("1h05min", "3min", "20s"), otherwise "h:mm:ss" or "m:ss".
     * Negative durations get a leading "-".
     */  
	private String millisToString(long duration, boolean precision) {
        // The sign is kept apart and the absolute value is split, so -65000 ms becomes 65 seconds:
        // 1 minute and 5 seconds, with a leading "-".
        boolean negative = duration < 0;
        duration = Math.abs(duration);
        long totalSeconds = duration / 1000;
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);

        // Locale.US keeps the two-digit padding in ASCII digits whatever the device locale is.
        DecimalFormat dfNumber = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        dfNumber.applyPattern("00");

        if (precision) {
            if (hours > 0) {
                // 3,900,000 ms is 3900 seconds, so this gives "1h05min" and drops the seconds.
                return (negative ? "-" : "") + hours + "h" + dfNumber.format(minutes) + "min" ;
            }
            if (minutes > 0) {
                return (negative ? "-" : "") + minutes + "min";
            }
            return (negative ? "-" : "") + seconds + "s";
        }

        // Without precision, 65000 ms gives "1:05" and 3,725,000 ms gives "1:02:05".
        return (hours > 0) ? (negative ? "-" : "") + hours + ":" + dfNumber.format(minutes) + ":"
                + dfNumber.format(seconds) : (negative ? "-" : "") + minutes + ":"
                + dfNumber.format(seconds);
    } 
	
	private void aysnGethumbnil(int second) {
		// A task that is not already cancelled is cancelled before the new one starts; a cancelled
		// AsyncTask does not run onPostExecute, so a stale frame cannot replace a newer one.
		if (frameAsyncTask != null && !frameAsyncTask.isCancelled()) {
			frameAsyncTask.cancel(true);
		}
		frameAsyncTask = new FrameAsyncTask(second);
		// execute runs on AsyncTask's serial executor, the same one onDestroy uses to release the
		// retriever after pending reads.
		frameAsyncTask.execute(0);
	}
	
	private void clipVideo(){
		// Trims only when the end second is after the start; otherwise a toast tells the user the
		// clip is too short.
		if (rightSecond > leftSecond) {		
			// A final copy of the field so the callback below can use it.
			final String fileString =this.fileString;
			Date date = new Date();
			date.setTime(begainDate.getTime() + (leftSecond - 1) * 1000);
			SimpleDateFormat sdf =
			          new SimpleDateFormat("yyyy_MMdd_HHmmss");
			// The name is the clip's start time in "yyyy_MMdd_HHmmss" form plus "_" and a number
			// from 0 to 99, from Math.random() * 100 cast to int.
			final String clipVideoNameString = sdf.format(date) + "_" + (int)(Math.random()*100);
			
			Log.i(TAG, "begainsecond = " +leftSecond + "endSecond = " +rightSecond + "outputPath = "+clipVideoNameString);
			trimmVideo = new TrimmVideo(this, fileString, leftSecond, rightSecond);
			trimmVideo.setCallBackTrimmVideo(new TrimmVideo.TrimmVideoCallBack() {
				@Override
				public void trimmCallBack(int trimErrorCode) {
					// Code 1 is treated as success; any other code leaves the user on this screen
					// with no message.
					if (trimErrorCode ==1) {
						final String savePath =  Const.CLIP_PATH + clipVideoNameString;
						// Flags the local video list for a refresh, since a new clip now exists.
						DeviceSingleton.getSingleton().localVideoNeedRefresh = true;
						// The clip path is the clip folder, the generated name and the source
						// file's suffix, wrapped as a file URI for the player screen.
						final String  string = ImageDownloader.Scheme.FILE.wrap(savePath + Utils.fileSuffixString(fileString));
						if (mVideoView != null) {
							mVideoView.stopPlayback();
							mVideoView.release(true);
						}
					    Intent intent = new Intent(ClipVideoActivity.this, IJkMediaPlayerActivity.class);
					    intent.putExtra("FilePath", string);
				 	    intent.putExtra("FileName", clipVideoNameString);
					    startActivity(intent);
						finish();
					}
				}
			});
			// The output name must be set before execute so the trimmer writes the file the
			// callback points to.
			trimmVideo.setOutPutNameString(clipVideoNameString);
			trimmVideo.execute();
		}else {
			Toast.makeText(ClipVideoActivity.this, getResources().getString(R.string.clip_video_short), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void onClick(View v) {
	}
	//用于测试
	private void testMixAudio() {
		String inputString = Environment.getExternalStorageDirectory() + "/sintel.mp4";
	    String spearSpacString = Environment.getExternalStorageDirectory() + "/seprate.wma";
	    String spearAddtionString = Environment.getExternalStorageDirectory() + "/addtion.wma";
	    String changeString = Environment.getExternalStorageDirectory() + "/change.mp3";
	    String spear_mp4 = Environment.getExternalStorageDirectory() + "/seprate.mp4";
	    String test_mp3 = Environment.getExternalStorageDirectory() + "/test.mp3";
	    String newMixPath = Environment.getExternalStorageDirectory() + "/newmix.mp4";
	    String mixAudioPath = Environment.getExternalStorageDirectory() + "/mixaudio.mp4";
	    String mixAudioPath_wmv = Environment.getExternalStorageDirectory() + "/mixaudio.wmv";
	    
	    String acc_audioPath = Environment.getExternalStorageDirectory() + "/accaudio.wma" ;
		
	    String spearVideoCmd = "ffmpeg -i " + inputString + " -vcodec copy -an " +spear_mp4;
	    String spearAudioCmd = "ffmpeg -i " + inputString + " -acodec copy -vn " + spearSpacString;
	    final String spearAddtionAudioCmd = "ffmpeg -i " + inputString + " -acodec copy -vn " + spearAddtionString;
		String cmd = "ffmpeg -i " + inputString + " -sameq -vn -acodec copy " + spearSpacString; 
		String mixAudioCmd = "ffmpeg -i " + acc_audioPath + " -i "+ spear_mp4 + " -vcodec copy -acodec copy " + newMixPath;
		String cmdMix = "ffmpeg -i " + spearSpacString + " -i "+ test_mp3 + " -filter_complex amix=inputs=2:duration=first:dropout_transition=2 "+mixAudioPath; 
		String cmdMix2 = "ffmpeg -i " + spearSpacString + " -i "+ test_mp3 + " -acodec copy" +" "+mixAudioPath; 
		String cmd_change = "ffmpeg -i " + spearSpacString + " " + changeString; 
		
		String acc_audio = "ffmpeg -i " + mixAudioPath + " -acodec acc " + acc_audioPath;
		String acc_accudio = "ffmpeg -i " + mixAudioPath + " -acodec copy -vn " + acc_audioPath;
		Log.i(TAG, "mix audio ="+mixAudioCmd);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MainActivity mainActivity = new MainActivity();
				mainActivity.excuteCmd(spearAddtionAudioCmd);
			}
		}).start();
	}
	
	//用于测试
	private void testTranfMp4() {
		String temp = Environment.getExternalStorageDirectory() + "/trans.mp4";
		final String testString = "ffmpeg -i " + fileString +" "+"-preset ultrafast " +temp;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MainActivity mainActivity = new MainActivity();
				mainActivity.excuteCmd(testString);
				
			}
		}).start();
	}

	
	private void addwaterMark() {
		String videoString = Environment.getExternalStorageDirectory() + "/sintel.mp4";  
        String imgString = Environment.getExternalStorageDirectory() + "/logo.png";  
        String editString = Environment.getExternalStorageDirectory() + "/watermark.mp4"; 
        String cmdString = "ffmpeg -i " + videoString +" -i " + imgString + " "+ "-filter_complex \"overlay=5:5\"" + " " + editString;
        final String newCmdString = "ffmpeg -i "+videoString+" -vf "+'"'+"movie="+imgString+" [watermark]; [in][watermark] overlay=10:10 [out]"+'"'+" "+editString; 
        new Thread(new Runnable() {  
            @Override  
            public void run() {  
                MainActivity activity = new MainActivity();  
                activity.excuteCmd(newCmdString);  
            }  
        }).start();  
	}
	
    /**
     * Sizes the surface view from the screen and video dimensions for the mode in mCurrentSize.
     */
    private void changeSurfaceSize() {
		// get screen size
		int dw = getWindowManager().getDefaultDisplay().getWidth();
		int dh = getWindowManager().getDefaultDisplay().getHeight();

		// Ratios decide which side is bound. For best fit on a 1920 by 1080 screen (1.78) with a
		// 4:3 video (1.33), the screen is wider, so x becomes 1.33 * 1080 = 1440 and y stays 1080.
		double videWHScal = (double)mVideoWidth/mVideoHeight;
		double surfaceWHScal = (double)dw/dh;
		int x = dw;
		int y = dh;
		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
			if (surfaceWHScal < videWHScal) {
				y = (int)((double)dw/videWHScal);
			}else {
				x = (int)(videWHScal * (double)dh);
			}
			break;
		case SURFACE_FIT_HORIZONTAL:
			y = (int)((double)dw/videWHScal);
			break;
		case SURFACE_FIT_VERTICAL:
			x = (int)(videWHScal * (double)dh);
			break;
		case SURFACE_16_9:
			// The fixed-ratio modes work like best fit with 16/9 or 4/3 in place of the video
			// ratio; a 1080 by 1920 portrait screen in 16:9 mode gets y = 1080 / 1.78 = 607.
			if (surfaceWHScal < 16.0 / 9) {
				y = (int)((double)dw/(16.0 / 9));
			}else {
				x = (int)((double)dh * (16.0 / 9));
			}
			break;
		case SURFACE_4_3:
			if (surfaceWHScal < 4.0 / 3) {
				y = (int)((double)dw/(4.0 / 3));
			}else {
				x = (int)((double)dh * (4.0 / 3));
			}
			break;
		case SURFACE_ORIGINAL:
			x = mVideoWidth;
			y = mVideoHeight;
			break;
		default:
			// SURFACE_FILL keeps the screen size
			break;
		}

		// The buffer keeps the video's own size while the view's layout takes x by y, so scaling
		// happens when the view is drawn.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		Log.d(TAG, "mVideoWidth = " + mVideoWidth+"mVideoHeight = " + mVideoHeight);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		lp.width = x;
		lp.height = y;
		Log.d(TAG, "width = " + x + "height = " + y);

		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();

	}
}
