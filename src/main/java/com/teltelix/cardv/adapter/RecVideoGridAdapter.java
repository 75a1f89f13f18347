/*
 * Binds a list of Video entries to a grid with sticky date headers, and handles the selection,
 * playback, thumbnail and download work behind each cell. getView fills each cell and starts its
 * thumbnail load. Three URI lists count loads as they start, finish and fail, and once they
 * balance, startRecord schedules a delayed recorder command through mHandler. A failed thumbnail
 * goes to productAdd. If the device is recording, productAdd first sends a recorder command and
 * then lets consumerWork retry every failed view. A tap either forwards the position to the
 * ClickItemCallBack in mode 1 or goes through dialogs into dealVideoItem, which plays a file or
 * starts a download on the DownloadFileService. In mode 0 a tap does nothing until
 * setDownLoadService has supplied that service.
 */
package com.teltelix.cardv.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.teltelix.cardv.activity.IJkMediaPlayerActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Video;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.service.DownloadFileService;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.view.ItemCheckBoxView;
import com.teltelix.cardv.view.MyImageView;
import com.teltelix.cardv.view.RoundProgressBar;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RecVideoGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, Handler.Callback {

	private static final String TAG = "RecVideoGridAdapter";
	/**
	 * Caches a cell's child views and is stored as the cell's tag, so recycled cells skip
	 * findViewById; mPositon records the position the cell was first built for and is not updated
	 * when the cell is reused.
	 */
	private class ViewHolder {
		public MyImageView mImageView;
		public TextView mDateView;
		public TextView mTimeView;
		public TextView mSizeView;
		public TextView mDoubleVideoView;
		public RoundProgressBar mDownProgress;
		public ImageButton mDownStop;
		ItemCheckBoxView ivCheckbox;
		int mPositon;		
	}

	private class HeaderViewHolder {
		public TextView mTextView;
	}

	/**
	 * Message.what value that handleMessage reacts to; startRecord posts it, while productAdd and
	 * removeAllMessage remove any pending copy.
	 */
	private final int START_RECORD_MESSAGE = 1;
	/**
	 * Videos selected in mode 1, kept in step with each Video's bSelect flag by setSelect and
	 * selectDeleteAll.
	 */
	private LinkedList<Video> mSelectFiles;
	private LayoutInflater mInflater;
	/**
	 * The constructor casts its Context to Activity, so passing any other Context throws
	 * ClassCastException.
	 */
	private Activity mContext;
	/**
	 * The caller's list reference is kept as is, and every position used by this adapter indexes
	 * it directly.
	 */
	private List<Video> list;
	private GridView mGridView;
	private ClickItemCallBack callBack;
	/**
	 * Overwritten with the latest width and height reported by any cell's MyImageView when it
	 * measures.
	 */
	private Point mPoint = new Point(0, 0);
	/**
	 * Set by the stop button to the first view tapped, and cleared once cancelling is confirmed in
	 * the dialog.
	 */
	private View clickView = null;

	/**
	 * The video tapped while another download was running, recorded after the user agreed to
	 * cancel that download; getWaitDownLoad reads it and resetWaitDownLoad clears it.
	 */
	private Video waitVideo = null;

	/**
	 * Thumbnail URIs by stage, each at most once per list; when the started count equals loaded
	 * plus failed, a restart is scheduled, e.g. 6 started, 4 loaded and 2 failed gives 6 == 4 + 2.
	 */
	private List<String> startList = new ArrayList<>();
	private List<String> loadList = new ArrayList<>();
	private List<String> failList = new ArrayList<>();

	/**
	 * True while the recorder request and optional playback switch in productAdd are in flight, so
	 * later failures do not send a second request.
	 */
	private Boolean requestStopRecord = false;
	/**
	 * Maps each failed thumbnail URI to the view that should show it, waiting for consumerWork;
	 * each URI is entered at most once.
	 */
	private HashMap<String, ImageView> failedLoadMap = new HashMap<>();
	private HashMap<String, ImageView> successLoadMap = new HashMap<>();
	private Object lock=new Object();
	/**
	 * Name of the last tapped video, written in the tap handler and compared inside its confirm
	 * dialog.
	 */
	private String name;
	/**
	 * 小视频列表
	 */
	public List<Video> littleVideos;

	/**
	 * 展示模式
	 */
	private int mMode = 0;
	/**
	 * Shows a cell's checkbox only in a non-zero mode and only when the item at the checkbox's tag
	 * position is selected. Because isSelected answers false outside mode 1, mode 1 is the only
	 * mode that can show one. Every visible box is reported as checked.
	 */
	public ItemCheckBoxView.CheckInfoListener mItemInfo = new ItemCheckBoxView.CheckInfoListener() {

		@Override
		public boolean isVisible(ItemCheckBoxView checkbox) {
			if (mMode != 0) {
				// 如果不是初始状态就展示
				Integer position = (Integer) checkbox.getTag();
				// The tag is only set in getView when the mode is non-zero and may be stale after
				// the list shrinks, hence the null and bounds check.
				if (position != null && position < getCount()) {
					return isSelected((Video) getItem(position));
				}
			}
			return false;
		}

		@Override
		public boolean isChecked(ItemCheckBoxView view) {
			return true;
		}
	};
	/**
	 * Created in the constructor with this adapter as callback, so START_RECORD_MESSAGE is handled
	 * on the looper of the constructing thread.
	 */
	private Handler mHandler;
	private DownloadFileService mDownloadFileService;

	public RecVideoGridAdapter(Context context, List<Video> list,
			GridView gridView, ClickItemCallBack callBack) {
		this.mHandler = new Handler(this);
		this.list = list;
		mInflater = LayoutInflater.from(context);
		mGridView = gridView;
		mContext = (Activity) context;
		this.callBack = callBack;
		mSelectFiles = new LinkedList<Video>();

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Ids are plain positions, so an item's id changes if the list is reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/***
	 * 设置展示模式
	 * 
	 * @param mode
	 *            为0时为普通模式，为1时为删除模式
	 */

	public void setMode(int mode) {
		// Only stores the mode; it neither clears the selection nor refreshes the grid.
		mMode = mode;
	}

	/**
	 * Clears the selection set and every item's flag but does not call notifyDataSetChanged, so
	 * visible cells keep their look until the next redraw.
	 */
	public void initDeleteMode() {
		mSelectFiles.clear();
		ListIterator<Video> it = list.listIterator();
		while (it.hasNext()) {

			Video item = it.next();
			item.setbSelect(false);
		}
	}

	/***
	 * 是否全选
	 * 
	 * @return
	 */
	public boolean isSelectAll() {
		// Compares counts only, so an empty list with an empty selection counts as all selected.
		return mSelectFiles.size() == list.size();
	}

	/***
	 * 全选
	 * 
	 * @param bSelect
	 *            true为全选，false为全取消
	 */
	public void selectDeleteAll(boolean bSelect) {
		// The selection set is rebuilt from scratch, so it never holds duplicates; e.g. 5 videos
		// with true yields 5 entries, with false yields none.
		mSelectFiles.clear();
		ListIterator<Video> it = list.listIterator();
		while (it.hasNext()) {

			Video item = it.next();
			item.setbSelect(bSelect);
			if (bSelect) {
				mSelectFiles.add(item);
			}
		}
		notifyDataSetChanged();
		mGridView.postInvalidate();
	}

	/**
	 * Returns the live list, not a copy, so later selection changes show up in it.
	 */
	public LinkedList<Video> getDeleteFileList() {
		return mSelectFiles;
	}

	/**
	 * 设置某条记录被选中
	 * 
	 * @param poistion
	 *            位置
	 */
	public void setItemSelected(int poistion) {
		// Toggles the item only in mode 1; in any other mode the call is ignored.
		if (mMode == 1) {
			Video item = (Video) getItem(poistion);
			setSelect(item, !isSelected(item));
		}
	}

	/***
	 * 是否被选中
	 * 
	 * @param item
	 * @return
	 */
	private boolean isSelected(Video item) {
		// Outside mode 1 this reports false even when the item's flag is still set.
		if (mMode != 1) {
			return false;
		} else {
			return item.isbSelect();
		}
	}

	/***
	 * 设置是否被选
	 * 
	 * @param file
	 *            文件
	 * @param bSelect
	 *            是否被选
	 */
	private void setSelect(Video file, boolean bSelect) {
		// Acts only when the state changes; in mode 1 a flag becomes true only from false, which
		// keeps mSelectFiles free of duplicates, while in other modes it only refreshes the grid.
		if (bSelect != isSelected(file)) {
			if (mMode == 1) {
				file.setbSelect(bSelect);

				if (bSelect) {
					mSelectFiles.add(file);
				} else {
					mSelectFiles.remove(file);
				}

			}

			notifyDataSetChanged();
			mGridView.postInvalidate();
		}
	}

	/**
	 * Looks up the children of the grid_item layout and hooks the checkbox to mItemInfo so it asks
	 * this adapter whether to show.
	 */
	private void initViewHolderViews(ViewHolder viewHolder, View convertView) {
		viewHolder.mImageView = (MyImageView) convertView
				.findViewById(R.id.grid_item);
		viewHolder.mDateView = (TextView) convertView.findViewById(R.id.iv_date);
		viewHolder.mTimeView = (TextView) convertView.findViewById(R.id.iv_time);
		viewHolder.mSizeView = (TextView) convertView.findViewById(R.id.iv_size);
		viewHolder.mDownProgress = (RoundProgressBar) convertView
				.findViewById(R.id.video_download);
		viewHolder.mDownStop = (ImageButton) convertView
				.findViewById(R.id.video_stop);
		viewHolder.mDoubleVideoView = (TextView) convertView
				.findViewById(R.id.double_video_type);
		viewHolder.ivCheckbox = (ItemCheckBoxView) convertView
				.findViewById(R.id.check_box);
		viewHolder.ivCheckbox.setCheckInfoListener(mItemInfo);
	}

	private void initViewHolderListener(ViewHolder viewHolder) {
		viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
			@Override
			public void onMeasureSize(int width, int height) {
				mPoint.set(width, height);
			}
		});
		// The tag holds the Video bound by getView; if it has no bitmap yet, the one currently
		// drawn in the cell is stored so a download can use it as its thumbnail.
		viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Video videoItem=(Video) v.getTag();
				Log.d(TAG, "onClick itemPos="+videoItem.getPosition());
				if (videoItem.getBitmap() == null)
					videoItem.setBitmap(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
				// In mode 1 the tap is forwarded to the callback with the video's position;
				// otherwise it leads to playback or download.
				if (mMode == 1) {
					if (callBack != null)
						callBack.itemClick(videoItem.getPosition());
				} else {
					name=videoItem.getName();
					if(mDownloadFileService!=null)
					{
						Log.d(TAG,"OnClickListener add and start download");
						// A download is still running, so the user must first agree to cancel it
						// before the tapped video is handled.
						if(!mDownloadFileService.bDownComplete){
							new CustomerDialog(mContext).builder()
							.setTitle(mContext.getString(R.string.tip))
							.setMsg(mContext.getString(R.string.stop_other_download_file))
							.setCancelable(false).setPositiveButton(mContext.getString(R.string.conform), new android.view.View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									mDownloadFileService.cancelDownLoad();
									
									Video downInfo = mDownloadFileService.getDownVideoInfo();
									if(downInfo!=null)
									{
										// Takes the base name before the first dot and its last
										// character; either branch leaves name holding the tapped
										// video's name, since it was set before the dialog.
										String[] fileNamePart = downInfo.getName().split("\\.");
										String baseName = fileNamePart[0];//获取文件名称
										String lastChar = baseName.substring(baseName.length()-1);

										if(lastChar.equals("V")){
											//小视频的名称末尾多了一个V，比如:正常的视频叫20160613_002936.MOV
											//小视频叫20160613_002936V.MOV
										}else{
											name = videoItem.getName();
										}

									}
									// If the tapped video is the one just cancelled, waitVideo is
									// cleared so it is not queued again; otherwise the tapped
									// video is stored in waitVideo.
									if(downInfo!=null&&name.equals(downInfo.getName())){
										resetWaitDownLoad();//免重复下载暂停的文件
									}else{
										Video littleVideo = null;  
										if (littleVideo !=null) {
											new CustomerDialog(mContext)
											.builder()
											.setTitle(mContext.getString(R.string.tip))
											.setMsg(mContext.getString(R.string.select_video))
											.setCancelable(true)
											.setPositiveButton(mContext.getString(R.string.gaoqing_video), new android.view.View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													dealVideoItem(videoItem, null, false);
												}
											})
											.setNegativeButton(mContext.getString(R.string.liuchang_video), new android.view.View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													dealVideoItem(null,
															videoItem, true);
												}
											}).show();
										}else{
											//没有小视频
											waitVideo = videoItem; //记录等待下载的视频
										}
									}

								}
							}).setNegativeButton(mContext.getString(R.string.cancel), null).show();
						}else{
							// With no download running, the "download_big_file" preference
							// (default true) decides between a quality dialog and going straight
							// to dealVideoItem with bLittleVideo false.
							boolean downVideo = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("download_big_file", true);
							if(downVideo){
								new CustomerDialog(mContext)
								.builder()
								.setTitle(mContext.getString(R.string.tip))
								.setMsg(mContext.getString(R.string.select_video))
								.setCancelable(true)
								.setPositiveButton(mContext.getString(R.string.gaoqing_video), new android.view.View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dealVideoItem(videoItem, null, false);
									}
								})
								.setNegativeButton(mContext.getString(R.string.liuchang_video), new android.view.View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Passing true for bLittleVideo makes dealVideoItem play
										// the remote path instead of downloading, unless a
										// complete local copy exists.
										dealVideoItem(videoItem,
												videoItem, true);
									}
								}).show();
							}else{
								dealVideoItem(videoItem, null, false);
							}
					}
				}
			}
			}
		});
		// The stop button asks for confirmation and then cancels the current download only if it
		// is still running.
		viewHolder.mDownStop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (clickView == null)
							clickView = v;
						new CustomerDialog(mContext)
								.builder()
								.setTitle(mContext.getString(R.string.tip))
								.setMsg(mContext.getString(R.string.cancel_download))
								.setCancelable(true)
								.setPositiveButton(
										mContext.getString(R.string.conform),
										new android.view.View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												if(mDownloadFileService!=null)
												{
												if(!mDownloadFileService.bDownComplete)
												{
													mDownloadFileService.cancelDownLoad();
												}
												}
												clickView = null;
											}
										})
								.setNegativeButton(
										mContext.getString(R.string.cancel), null)
								.show();
					}
				});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item, parent, false);
			// On a machine build the cell height comes from Tools.getGirdItemHeigh; the cast
			// requires the layout's parent to be a RelativeLayout.
			if (CarDvApplication.instance.isMachine) {
				FrameLayout layout = (FrameLayout) convertView.findViewById(R.id.grid_item_layout);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
				params.height = Tools.getGirdItemHeigh();
				layout.setLayoutParams(params);
			}
			viewHolder = new ViewHolder();
			viewHolder.mPositon = position;
			initViewHolderViews(viewHolder, convertView);
			convertView.setTag(viewHolder);
			initViewHolderListener(viewHolder);
		} else {
			// A convertView that lacks a ViewHolder tag gets a fresh holder and listeners, the
			// same as a newly inflated one.
			if (convertView.getTag() instanceof ViewHolder) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				viewHolder.mPositon = position;
				initViewHolderViews(viewHolder, convertView);
				convertView.setTag(viewHolder);
				initViewHolderListener(viewHolder);
			}
		}

		// Mode 0 hides the checkbox; any other mode tags it with the position that
		// mItemInfo.isVisible reads.
		if (mMode == 0) {
			viewHolder.ivCheckbox.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.ivCheckbox.invalidate();
			viewHolder.ivCheckbox.setVisibility(View.VISIBLE);
			viewHolder.ivCheckbox.setTag(position);
		}
		// A position past the list end returns the cell without binding data.
		if (position >= list.size())
			return convertView;
		// Stamps the current index into the Video, since the tap handler and getDownLoadView match
		// cells by Video.getPosition.
		list.get(position).setPosition(position);
		viewHolder.mImageView.setTag(list.get(position));
		// A placeholder is shown while loading and on failure, results are cached in memory and on
		// disk, and RGB_565 decodes at 2 bytes per pixel instead of 4.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_photo)
				.showImageOnFail(R.drawable.default_photo).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		final Video videoTemp = list.get(position);
		ImageLoader.getInstance().displayImage(getThumbNailPath(videoTemp), viewHolder.mImageView, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (!startList.contains(imageUri)) {
					startList.add(imageUri);
					Log.d(TAG, "startList size:" + startList.size());
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (!failList.contains(imageUri)) {
					failList.add(imageUri);
					Log.d(TAG, "failList size:" + failList.size());
				}
				// Every failure except out-of-memory goes to productAdd for a retry; a null reason
				// is not retried.
				if (failReason != null && failReason.getType() != FailReason.FailType.OUT_OF_MEMORY)
					productAdd((ImageView) view, imageUri);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (!loadList.contains(imageUri)) {
					loadList.add(imageUri);
					Log.d(TAG, "loadList size:" + loadList.size());
				}
				// The loaded bitmap is kept on the Video so a later download can use it as its
				// thumbnail.
				if (view.getTag() != null)
					((Video) view.getTag()).setBitmap(loadedImage);
				// A URI that failed earlier and now loaded is dropped from failList, so the
				// balance check counts it only once.
				failList.remove(imageUri);
				if (startList.size() == loadList.size() + failList.size())
					startRecord();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// Cancelled loads leave all three lists, so the counts can balance again.
				startList.remove(imageUri);
				loadList.remove(imageUri);
				failList.remove(imageUri);
			}
		});
		// getTime must hold a date and a time separated by a space; names[1] needs at least one
		// space.
		String[] names = list.get(position).getTime().split(" ");
		viewHolder.mDateView.setText(names[0]);
		viewHolder.mTimeView.setText(names[1]);
		viewHolder.mDoubleVideoView.setVisibility(View.GONE);
		// Type 1 shows the front label, type 2 the behind label, and any other value keeps the
		// label hidden.
		int doubleType = list.get(position).doubleVideoType;
		if (doubleType == 1) {
			viewHolder.mDoubleVideoView.setVisibility(View.VISIBLE);
			viewHolder.mDoubleVideoView.setText(R.string.front_video);
		} else if (doubleType == 2) {
			viewHolder.mDoubleVideoView.setVisibility(View.VISIBLE);
			viewHolder.mDoubleVideoView.setText(R.string.behind_video);
		}

		// getSize must be a decimal byte count; each step integer-divides by 1024 only when
		// strictly greater, e.g. 1536 shows "1K", 1024 shows "1024B" and 5368709120 shows "5G".
		long size = Long.parseLong(list.get(position).getSize());
		String unitString = "B";
		if (size > 1024) {
			size = size / 1024;
			unitString = "K";
			if (size > 1024) {
				size = size / 1024;
				unitString = "M";
				if (size > 1024) {
					size = size / 1024;
					unitString = "G";
				}
			}
		}
		String textString = Long.toString(size) + unitString;
		viewHolder.mSizeView.setText(textString+"");
		// Progress -1 or 100 and above hides the ring and stop button; 0 to 99 shows both with the
		// value.
		int progress = list.get(position).getProgress();
		if (progress == -1 || progress >= 100) {
			viewHolder.mDownProgress.setVisibility(View.GONE);
			viewHolder.mDownStop.setVisibility(View.GONE);
		} else {
			viewHolder.mDownProgress.setVisibility(View.VISIBLE);
			viewHolder.mDownStop.setVisibility(View.VISIBLE);
			viewHolder.mDownProgress.setProgress(progress);
		}
		return convertView;
	}

	/**
	 * Records the failed view once per URI. While recording, it sends the recorder command ending
	 * in "0" only once, and after the reply, plus a playback switch when supported, clears the
	 * flag and retries every entry through consumerWork. When not recording, the entry only waits
	 * in the map; no retry is started here.
	 */
	private void productAdd(ImageView view, String imageUri) {
		if (failedLoadMap.containsKey(imageUri))
			return;
		
		failedLoadMap.put(imageUri, view);
		if (DeviceSingleton.getSingleton().isRecording) {
			if (requestStopRecord)
				return;
			
			requestStopRecord = true;
			// Drops any pending START_RECORD_MESSAGE so the recorder command ending in "1" is not
			// sent while failed thumbnails are being retried.
			mHandler.removeMessages(START_RECORD_MESSAGE);
			NetworkGet.netword(mContext, Const.recorder_command + "0", new Success() {
				@Override
				public void run(String response) {
					Log.d(TAG, "stop ############################");
					if (Utils.supportPlayBack) {
						NetworkGet.netword(CarDvApplication.instance, Const.playBackChange, new Success() {
							@Override
							public void run(String response) {
								requestStopRecord = false;
								consumerWork();
							}
						});
					} else {
						requestStopRecord = false;
						consumerWork();
					}
				}
			});
		}
	}
	
	private void consumerWork() {
		// Each retry callback removes its entry from failedLoadMap, at once when the image is in
		// the memory cache, so the loop walks a copy of the keys. A view that now shows another
		// video is not reused: its retry counts as finished, and getView loads it again.
		try {
			synchronized (lock) {
				Set<String> keySet = new HashSet<String>(failedLoadMap.keySet());
				for (String uri : keySet) {
					ImageView view = failedLoadMap.get(uri);
					if (view.getTag() == null || !uri.equals(getThumbNailPath((Video) view.getTag()))) {
						consumerLoadFinish(uri);
						continue;
					}
					// The retry uses Utils.getDisplatOption, and each outcome ends in
					// consumerLoadFinish, so a second failure does not call productAdd again.
					ImageLoader.getInstance().displayImage(uri, view, Utils.getDisplatOption(), new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							consumerLoadFinish(imageUri);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							consumerLoadFinish(imageUri);
							if (view.getTag() != null)
								((Video) view.getTag()).setBitmap(loadedImage);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							consumerLoadFinish(imageUri);
						}
					});
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the finished URI and, once the map is empty, schedules the restart; e.g. with 3
	 * retries, the third completion leaves size 0 and calls startRecord.
	 */
	private void consumerLoadFinish(String imageUri) {
		if (failedLoadMap.containsKey(imageUri))
			failedLoadMap.remove(imageUri);
		if (failedLoadMap.size() == 0) {
			startRecord();
		}
	}
	
	/**
	 * Plays the local copy at Const.VIDEO_PATH plus the name when it exists with exactly getSize
	 * bytes; otherwise it downloads or streams. bigVideo must be non-null, and path and name
	 * always come from it.
	 */
	private void dealVideoItem(final Video bigVideo, final Video littleVideo, final Boolean bLittleVideo) {
		final String name = bigVideo.getName();
		final String path = bigVideo.pathOnSever();

		String testPath = Const.VIDEO_PATH + name;
		File file = new File(testPath);
		Log.d(TAG, "file length："+file.length()+", file size:"+bigVideo.getSize());
		if (file.exists() && file.length() == Long.parseLong(bigVideo.getSize())) {
			Intent intent = new Intent(mContext, IJkMediaPlayerActivity.class);
			intent.putExtra("FilePath", testPath);
			intent.putExtra("FileName", bigVideo.getName());
			mContext.startActivity(intent);
		}else {
			boolean downVideo = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("download_big_file", true);
			// The bitmap, position and time sent to the download come from littleVideo when
			// bigVideo is a little video, and from bigVideo otherwise.
			final Video downloadVideo = bigVideo.isLittleVideo() ? littleVideo : bigVideo;
			// Only a non-little video with bLittleVideo false and downloads enabled leads to a
			// download; every other case streams the remote path in the player.
			if(!bigVideo.isLittleVideo()&& !bLittleVideo) {//点击大视频时
				if(downVideo) {//设置下载开关是打开
					// When capture_state is above -1, Yes first stops recording if needed; the
					// reply rechecks isRecording so the download starts only once recording has
					// really stopped, and stopByDownload is set first.
					if (DeviceSingleton.getSingleton().capture_state > -1) {
						CustomerDialog dialog = new CustomerDialog(mContext).builder()
						.setTitle(mContext.getString(R.string.tip)).setMsg(mContext.getString(R.string.before_download))
						.setCancelable(true)
						.setPositiveButton(mContext.getString(R.string.yes), new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (DeviceSingleton.getSingleton().isRecording) {
									NetworkGet.stopRecording(new Success() {
										@Override
										public void run(String response) {
											if (!DeviceSingleton.getSingleton().isRecording) {
												DeviceSingleton.getSingleton().stopByDownload = true;
												mDownloadFileService.addAndStart(path, name, downloadVideo.getBitmap(),
														downloadVideo.getPosition(),downloadVideo.getTime());
											}
										}
									});
								} else if (!DeviceSingleton.getSingleton().isRecording) {
									DeviceSingleton.getSingleton().stopByDownload = true;
									mDownloadFileService.addAndStart(path, name, downloadVideo.getBitmap(), 
											downloadVideo.getPosition(),downloadVideo.getTime());
								}
							}
						});
						// The No button, offered only when Utils.isSupport8036 is false, downloads
						// without stopping recording and without setting stopByDownload.
						if (!Utils.isSupport8036) {
							dialog.setNegativeButton(mContext.getString(R.string.no),
									new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDownloadFileService.addAndStart(path, name, downloadVideo.getBitmap(), 
											downloadVideo.getPosition(),downloadVideo.getTime());
								}
							});
						}
						dialog.show();
					}else if (Utils.supportPlayBack) {
						//切换到回放模式后再下载
						new CustomerDialog(mContext).builder()
						.setTitle(mContext.getString(R.string.tip)).setMsg(mContext.getString(R.string.before_download))
						.setCancelable(true)
						.setPositiveButton(mContext.getString(R.string.yes), new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (DeviceSingleton.getSingleton().isRecording) {
									NetworkGet.stopRecording(new Success() {
										@Override
										public void run(String response) {
											if (!DeviceSingleton.getSingleton().isRecording) {
												changeVideoModeBeforeDownload(downloadVideo);
											}
										}
									});
								} else if (!DeviceSingleton.getSingleton().isRecording) {
									changeVideoModeBeforeDownload(downloadVideo);
								}
							}
						}).show();
					}else {
						// With neither condition, the download starts at once without a dialog and
						// without setting stopByDownload.
						mDownloadFileService.addAndStart(path, name, downloadVideo.getBitmap(), 
								downloadVideo.getPosition(),downloadVideo.getTime());
					}
				}else {
					Intent intent = new Intent(mContext, IJkMediaPlayerActivity.class);
					intent.putExtra("FilePath", path);
					intent.putExtra("FileName", bigVideo.getName());
					mContext.startActivity(intent);
				}
			}else {
				Intent intent = new Intent(mContext, IJkMediaPlayerActivity.class);
				intent.putExtra("FilePath", path);
				intent.putExtra("FileName", bigVideo.getName());
				mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * 切换到回放模式后开始下载
	 */
	private void changeVideoModeBeforeDownload(final Video downloadVideo){
		// Sends the playback switch request and, in its reply, sets stopByDownload and starts the
		// download with this video's own path and name.
		final String path = downloadVideo.pathOnSever();
		NetworkGet.netword(CarDvApplication.instance, Const.playBackChange, new Success() {
			@Override
			public void run(String response) {
					DeviceSingleton.getSingleton().stopByDownload = true;
					mDownloadFileService.addAndStart(path, downloadVideo.getName(),downloadVideo.getBitmap(),
							downloadVideo.getPosition(),downloadVideo.getTime());
			}
		});
	}

	/**
	 * True only when a service is set and its bDownComplete flag is false.
	 */
	private boolean downloadServiceIsWork()
	{
		if(mDownloadFileService!=null)
		{
			if(!mDownloadFileService.bDownComplete)
			{
				return true;
			}
			else{
				return 	false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * Strips ".MOV" anywhere in the name and returns the first little video whose stripped name
	 * contains it, e.g. "A.MOV" becomes "A" and matches "AV.MOV"; returns null when littleVideos
	 * is null or nothing matches.
	 */
	private Video findLittleVideo(String name) {
		Video result = null;

		// 去掉扩展名后按名称匹配小视频
		String nameTemp = name.replace(".MOV", "");

		if (littleVideos != null) {

			for (Iterator<Video> vi = littleVideos.iterator(); vi.hasNext();) {
				Video vt = vi.next();
				if (vt.getName().replace(".MOV", "").contains(nameTemp)) {
					result = vt;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 更新下载进度及在屏幕上item可见、不可见更新
	 * 
	 * @param progress
	 */
	public void updateDownLoadView(int itemPosition,int progress) {
		// The search starts near the expected child, e.g. item 10 with first visible 4 starts at
		// child 8; negative results are clamped to 0.
		int firstIndex = mGridView.getFirstVisiblePosition();
		int index = itemPosition + 2 - firstIndex;
		if(index<=0)
		{
			index=0;
		}
		View view =	getDownLoadView(itemPosition,index);
		if(view!=null){
			ViewHolder holder =(ViewHolder)view.getTag();
			// The progress argument is replaced by the value stored on the Video, so the list is
			// the source of truth.
			progress=list.get(itemPosition).getProgress();
			if(progress==-1||progress>=100){
				holder.mDownProgress.setVisibility(View.GONE);
				holder.mDownStop.setVisibility(View.GONE);
			}else{
				holder.mDownProgress.setVisibility(View.VISIBLE);
				holder.mDownStop.setVisibility(View.VISIBLE);
				holder.mDownProgress.setProgress(progress);	
			}
		}
	}
	//更新处于下载文件item View
		private View getDownLoadView(int itemPosition,int index) {
			// Scans children from index to the end, matching by the position stamped into the
			// Video on each cell; exceptions from a cell are logged and skipped, and null means
			// the cell is not on screen from index onward.
			int childCount = mGridView.getChildCount();
			View childView;
			if(childCount<=index){
				return null;
			}
			for (int i = index; i < childCount; i++) {
				childView = mGridView.getChildAt(i);
				if (childView != null && childView.getTag() instanceof ViewHolder) {
					try {
						ViewHolder viewHolder = (ViewHolder) childView.getTag();
						long findId = itemPosition;
						long itemId = ((Video) viewHolder.mImageView.getTag()).getPosition();
						if (findId == itemId) {
							return childView;
						}
					} catch (Exception e) {
						Log.e(TAG, "getDownLoadView :"+e.getMessage());
					}
				}
			}
			return null;
		}

	public void setDownLoadService(DownloadFileService mDownloadFileService) {
		this.mDownloadFileService = mDownloadFileService;
		
	}
	
	/**
	 * Appends a fixed query to the server path; this string is both the failedLoadMap key and what
	 * consumerWork compares against a view's current video.
	 */
	private String getThumbNailPath(Video video) {
		return video.pathOnSever() + "?custom=1&cmd=4001";
	}
	
	/**
	 * Each call pushes the restart back to 15 seconds from now, e.g. calls at 0 s and 10 s send it
	 * once at 25 s.
	 */
	private void startRecord() {
		mHandler.removeMessages(START_RECORD_MESSAGE);
		mHandler.sendEmptyMessageDelayed(START_RECORD_MESSAGE, 15000);
	}
	
	public interface ClickItemCallBack {
		public void itemClick(int position);
	}

	@Override
	public View getHeaderView(int position, View headerView, ViewGroup viewgroup) {
		HeaderViewHolder headerViewHolder;
		// Header views are recycled through a HeaderViewHolder tag the same way cells use
		// ViewHolder.
		if (headerView == null) {
			headerViewHolder = new HeaderViewHolder();
			headerView = mInflater.inflate(
					R.layout.grid_header, viewgroup, false);
			headerViewHolder.mTextView = (TextView) headerView
					.findViewById(R.id.header);
			headerView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) headerView.getTag();
		}
		
		// Shows the date part of the item's time, falling back to the whole time when split yields
		// no parts; a position past the list keeps the recycled text.
		if(position<list.size()) {
			String[] position_Times = list.get(position).getTime().split(" ");
			if(position_Times.length>0) {
				headerViewHolder.mTextView.setText(position_Times[0]);
			}else {
				headerViewHolder.mTextView.setText(list.get(position).getTime());
			}
		}
		return headerView;
	}


	@Override
	public long getHeaderId(int position) {
		// The header grouping key comes from each Video's section number.
		return list.get(position).getSection();
	}
	
	public Video getWaitDownLoad() {
		return waitVideo;
	}

	public void resetWaitDownLoad() {
		waitVideo = null;
	}
	
	public void removeAllMessage() {
		mHandler.removeMessages(START_RECORD_MESSAGE);
	}

	/**
	 * START_RECORD_MESSAGE sends the recorder command ending in "1" and ignores the reply;
	 * returning true marks every message as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == START_RECORD_MESSAGE) {
			NetworkGet.netword(mContext, Const.recorder_command + "1", new Success() {
				@Override
				public void run(String response) {
				}
			});
		}
		return true;
	}
}
