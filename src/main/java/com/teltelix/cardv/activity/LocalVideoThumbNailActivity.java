/*
 * Lists the videos stored in two local folders in a sectioned grid, opens one in the player on
 * tap, and deletes the selected ones in an edit mode. loadData scans Const.VIDEO_PATH and then
 * Const.CLIP_PATH through addFileFromDire, which builds each LocalVideo with a thumbnail and a
 * date, and then builds a fresh adapter over the result. Confirming a delete starts DeleteThread,
 * which removes records and files off the UI thread and then sends DISMISS_DIALOG to
 * VideoListHandler, which prunes the list and restores normal mode. onResume reloads only when the
 * shared DeviceSingleton flag is set, and loadData clears that flag.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.adapter.LocalVideoGridAdapter;
import com.teltelix.cardv.entity.DownloadVideoModel;
import com.teltelix.cardv.entity.LocalVideo;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LocalVideoThumbNailActivity extends BaseActivity{

	private StickyGridHeadersGridView mGridView;
	private LocalVideoGridAdapter mVideoAdapter;
	private ImageView mImg_right;
	private TextView mTxt_right;
	private LinearLayout mBottom_bar;
	private TextView mTxt_cancel;
	private TextView mTxt_delete;
	/**
	 * Replaced by a new list on each loadData; the DISMISS_DIALOG handler removes deleted entries
	 * from it.
	 */
	private List<LocalVideo> localVideoList;	//更新localvideo的数据
	private static final String TAG = "LocalVideoThumbNail";
	/**
	 * Maps the two localized section titles to the section ids 1 and 2 that loadData gives the
	 * videos.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();			//分类的map
	private static int section = 1;
	private LinearLayout lEmpty;
	/**
	 * Decides whether a grid tap toggles a selection or opens the player.
	 */
	private boolean isEditMode = false;						//是否删除模式

	/**
	 * Message codes handled by VideoListHandler.
	 */
	protected static final int UPDATE_ITEM = 0;
	protected static final int DISMISS_DIALOG = 1;

	private Handler mHandler = new VideoListHandler(this);

	/**
	 * Written by setItemToUpdate just before UPDATE_ITEM is sent, and read by updateItem when the
	 * handler runs.
	 */
	protected LocalVideo mItemToUpdate;							//用于缩略图修改
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localvideo);
		lEmpty = (LinearLayout)findViewById(R.id.empty_view);
		lEmpty.setVisibility(View.GONE);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.download_video));
		// init must run before loadData, which uses mGridView, mImg_right and mTxt_right.
		init();
		loadData();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// loadData resets this flag, so each time it is set causes one reload.
		if(DeviceSingleton.getSingleton().localVideoNeedRefresh){
			loadData();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * 从文件路径中获取日期
	 * @param filepath 	文件路径
	 * @return	String 	形式为yyyy年MM月dd日
	 */
	private String getVideoDate(String filepath){
		String year = "1970";
		String date = "1";
		String month = "1";
		if(!TextUtils.isEmpty(filepath)){
			try{
				// 三段都取到才使用，否则保留默认值
				String y = filepath.substring(0, 4);
				// Characters 0-3 give the year, 5-6 the month and 7-8 the day, matching a
				// yyyy_MMdd prefix with the underscore at index 4; input shorter than 9 characters
				// throws and is swallowed.
				String m = filepath.substring(5, 7);
				String d = filepath.substring(7, 9);
				year = y;
				month = m;
				date = d;
			}catch(Exception e){

			}
		}

		// Joins the parts with the localized year, month and day labels from resources.
		return year + getResources().getString(R.string.year) + month + getResources().getString(R.string.month) + date + getResources().getString(R.string.day);
	}


	private void init(){
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.downvideo_cnt);
		mImg_right = (ImageView) findViewById(R.id.img_right);
		mImg_right.setVisibility(View.VISIBLE);
		mImg_right.setImageResource(R.drawable.edit_menu);
		mImg_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering edit mode hides the edit icon and shows the select-all label and the
				// bottom bar; the adapter's delete state is reset before it redraws.
				isEditMode = true;
				mVideoAdapter.setMode(LocalVideoGridAdapter.DELETE_MODE);
				mImg_right.setVisibility(View.GONE);
				mTxt_right.setVisibility(View.VISIBLE);
				mBottom_bar.setVisibility(View.VISIBLE);
				mTxt_right.setText(R.string.select_all);
				mVideoAdapter.initDeleteMode();
				mVideoAdapter.notifyDataSetChanged();
			}
		});

		mTxt_right = (TextView) findViewById(R.id.txt_right);
		mTxt_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label always shows the next action, so after selecting everything it offers
				// to select none.
				if(mVideoAdapter.isSelectAll()){
					mVideoAdapter.selectDeleteAll(false);
					mTxt_right.setText(R.string.select_all);
				}else{
					mVideoAdapter.selectDeleteAll(true);
					mTxt_right.setText(R.string.select_none);
				}
			}
		});

		mBottom_bar = (LinearLayout)findViewById(R.id.bottom_bar);

		mTxt_cancel = (TextView)findViewById(R.id.txt_cancel);
		mTxt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling also clears every selection, so a later edit session starts empty.
				isEditMode = false;
				mVideoAdapter.setMode(LocalVideoGridAdapter.NORMAL_MODE);
				mImg_right.setVisibility(View.VISIBLE);
				mTxt_right.setVisibility(View.GONE);
				mTxt_right.setText(R.string.select_all);
				mVideoAdapter.selectDeleteAll(false);
				mBottom_bar.setVisibility(View.GONE);
			}
		});


		mTxt_delete = (TextView)findViewById(R.id.txt_delete);
		mTxt_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final LinkedList<LocalVideo> selectFiles = mVideoAdapter.getDeleteFileList();
				// With nothing selected, no confirmation dialog is shown.
				if(selectFiles== null || selectFiles.size() <= 0){
					return;
				}
				new CustomerDialog(LocalVideoThumbNailActivity.this)
				.builder()
				.setTitle(getResources().getString(R.string.delete_video_title))
				.setMsg(getResources().getString(R.string.delete_video_content))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.conform),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The progress dialog stays up until the handler receives
								// DISMISS_DIALOG from this thread.
								DeleteThread deleteThread = new DeleteThread(selectFiles);
								deleteThread.start();
								mProgressDialog = ProgressDialog.show(LocalVideoThumbNailActivity.this, null, getResources().getString(R.string.photo_deleteing));
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void loadData(){
		// The flag is cleared before scanning, so onResume will not reload again until something
		// sets it.
		DeviceSingleton.getSingleton().localVideoNeedRefresh = false;
		localVideoList = new ArrayList<LocalVideo>();
		addFileFromDire(Const.VIDEO_PATH);
		// Video-folder entries come first in the list, then clip-folder entries.
		addFileFromDire(Const.CLIP_PATH);
		if(localVideoList.size() > 0){
			// The cast holds because localVideoList was just created as an ArrayList; it is
			// published only when non-empty, so an empty scan leaves the previous shared list in
			// place.
			DeviceSingleton.getSingleton().localVideos = (ArrayList<LocalVideo>) localVideoList;
			ListIterator<LocalVideo> iterator = localVideoList.listIterator();
			while(iterator.hasNext()){
				LocalVideo video = iterator.next();
				String localvideo = getResources().getString(R.string.local_video);
				String clipvideo = getResources().getString(R.string.clip_title);
				// Section 2 groups clip videos and section 1 the rest, matching the ids stored in
				// sectionMap.
				if(video.isClipVideo){
					video.setSection(2);
				}else{
					video.setSection(1);
				}
				if(!sectionMap.containsKey(localvideo)){
					sectionMap.put(localvideo, 1);
				}
				if(!sectionMap.containsKey(clipvideo)){
					sectionMap.put(clipvideo, 2);
				}
			}
			// A reload that finds videos again undoes what an empty list showed.
			lEmpty.setVisibility(View.GONE);
			mImg_right.setVisibility(View.VISIBLE);
			// A new adapter and click listener are set on each load, so old selections and the old
			// list are dropped.
			mVideoAdapter = new LocalVideoGridAdapter(this, localVideoList, mGridView);
			mGridView.setAdapter(mVideoAdapter);
			mGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LocalVideo video = (LocalVideo) mVideoAdapter.getItem(position);
					if(isEditMode){
						// In edit mode a tap toggles selection and updates the select-all label to
						// the next action.
						mVideoAdapter.setItemSelected(position);
						if(mVideoAdapter.isSelectAll()){
							mTxt_right.setText(R.string.select_none);
						}else{
							mTxt_right.setText(R.string.select_all);
						}
					}else{
						// The player receives the full path and the file name as extras.
						Intent intent = new Intent(LocalVideoThumbNailActivity.this,IJkMediaPlayerActivity.class);
						intent.putExtra("FilePath", video.getFpath());
						intent.putExtra("FileName", video.getName());
						startActivity(intent);
					}
				}
			});
		}
		else{
			mImg_right.setVisibility(View.GONE);
			mTxt_right.setVisibility(View.GONE);
			lEmpty.setVisibility(View.VISIBLE);
			// The grid gets the empty list too, so a reload drops the videos shown before.
			mVideoAdapter = new LocalVideoGridAdapter(this, localVideoList, mGridView);
			mGridView.setAdapter(mVideoAdapter);
		}
		if(localVideoList.size() == 0){
			mImg_right.setVisibility(View.GONE);
			mTxt_right.setVisibility(View.GONE);
			lEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取文件夹的文件列表
	 * @param path
	 */
	private void addFileFromDire(String path){
		// File.list returns null when the path is not a readable directory, so nothing is added.
		File file = new File(path);
		String[] list = file.list();
		if(list == null)
			return;
		if(list.length > 0){
			for(String filename : list){
				// The extension check is case-insensitive, so names ending in .MP4, .MOV or .TS
				// are accepted too.
				if(filename != null && (filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".mov") || filename.toLowerCase().endsWith(".ts"))){
					LocalVideo video = new LocalVideo();
					video.setName(filename);
					// The path is joined to the name with no separator, so each folder constant
					// must end with one.
					video.setFpath(path + filename);
					// The thumbnail is looked up by the text before the first dot: a file named
					// a.b.mp4 maps to Thumbnail_Dir + a.png.
					String[] head = filename.split("\\.");
					if(head.length > 0){
						String thbFilePath = Const.Thumbnail_Dir + head[0] + ".png";
						File thFile = new File(thbFilePath);
						if(thFile.exists()){
							 FileInputStream fis;
							try {
								// An IOException while reading is ignored and leaves the video
								// without a bitmap.
								fis = new FileInputStream(thbFilePath);
								Bitmap bitmap = BitmapFactory.decodeStream(fis);
								video.setBitmap(bitmap);
								fis.close();
							} catch (IOException e) {

							}
						}
					}
					// A stored download record takes priority over the file name as the source of
					// the date.
					String datestring = videoDateFromStore(filename);
					if(datestring != null){
						// The stored string is parsed as yyyy/MM/dd HH:mm:ss and reformatted to
						// yyyy_MMdd_HHmmss so getVideoDate can slice it; a parse failure leaves
						// both dates unset.
						SimpleDateFormat formatter=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						try {
							 Date begainDate = formatter.parse(datestring);
							 SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy_MMdd_HHmmss");
							 String curDate = getVideoDate(formatter2.format(begainDate));
								video.setDate(curDate);
							 video.setBegainDate(begainDate);
							 Log.i(TAG, "store Date string: " + datestring + "curDate :" + curDate + "begainDate: " + begainDate);
						 } catch (ParseException e) {
							 e.printStackTrace();
						 }
					}else{
						// Without a record, the display date comes straight from the file name.
						String date = getVideoDate(filename);
						video.setDate(date);
						try {
							// The begin date is parsed from the first 16 characters as
							// yyyy_MMdd_HHmmss, and only for names of at least 17 characters; a
							// parse failure leaves it unset.
							if(filename.length() >= 17){
								 SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy_MMdd_HHmmss");
								 Date begainDate = formatter2.parse(filename.substring(0,16));
								 if(begainDate != null)
									 video.setBegainDate(begainDate);
								 else{
									 begainDate = new Date(System.currentTimeMillis());
									 video.setBegainDate(begainDate);
								 }
							}
							 } catch (ParseException e) {
							 e.printStackTrace();
							 }catch(Exception e){
								 e.printStackTrace();
							 }
						}
					// A video counts as a clip when it was found in any folder whose path string
					// differs from Const.VIDEO_PATH.
					if(path.equals(Const.VIDEO_PATH)){
						video.isClipVideo = false;
					}else{
						video.isClipVideo = true;
					}
					localVideoList.add(video);
				}
			}

		}
	}

	private String videoDateFromStore(String name){
		// Download records are keyed by file name, not full path; null means no record exists.
		DownloadVideoModel model = DownloadVideoModel.modelByPath(name);
		if(model != null){
			return model.getFileTimeString();
		}

		return null;
	}

	public StickyGridHeadersGridView getBucketListView() {
		return mGridView;
	}

	/**
	 * The adapter change is posted through the handler rather than done here, so it runs on the
	 * handler's thread.
	 */
	public void setItemToUpdate(LocalVideo item) {
		mItemToUpdate = item;
		mHandler.sendEmptyMessage(UPDATE_ITEM);
	}

	/**
	 * 更新缩略图
	 */
	private void updateItem() {
		// Needs mVideoAdapter to have been set by loadData.
		mVideoAdapter.update(mItemToUpdate);
	}

	/**
	 * A static class, so the activity is reached only through the owner field; a null owner makes
	 * every message a no-op.
	 */
	private static class VideoListHandler extends Handler {

		private LocalVideoThumbNailActivity owner;

		public LocalVideoThumbNailActivity getOwner() {
			return owner;
		}



		public void setOwner(LocalVideoThumbNailActivity owner) {
			this.owner = owner;
		}



		public VideoListHandler(LocalVideoThumbNailActivity activity){
			this.owner = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			LocalVideoThumbNailActivity act = getOwner();
			if(act == null)
				return;

			switch(msg.what){
			case UPDATE_ITEM:
				act.updateItem();
				break;
			case DISMISS_DIALOG:
				// The selection is read from the adapter before selectDeleteAll(false) clears it
				// further down; reversing that order would remove nothing.
				LinkedList<LocalVideo> deleteVideos = act.mVideoAdapter.getDeleteFileList();
				for(LocalVideo video : deleteVideos){
					 act.localVideoList.remove(video);
				}
				// An emptied list brings back the empty view and hides both title-bar controls.
				if(act.localVideoList.size() == 0){
					act.lEmpty.setVisibility(View.VISIBLE);
					 act.mImg_right.setVisibility(View.GONE);
					 act.mTxt_right.setVisibility(View.GONE);
				}
				act.mProgressDialog.dismiss();
				act.isEditMode = false;
				act.mVideoAdapter.setMode(LocalVideoGridAdapter.NORMAL_MODE);
				// The edit icon comes back only when videos remain.
				if(act.localVideoList.size() > 0)
					act.mImg_right.setVisibility(View.VISIBLE);
				act.mTxt_right.setVisibility(View.GONE);
				act.mTxt_right.setText(R.string.select_all);
				act.mVideoAdapter.selectDeleteAll(false);
				act.mBottom_bar.setVisibility(View.GONE);
				act.mVideoAdapter.notifyDataSetChanged();
				break;
			}
		}
	}


	/**
	 * 删除线程
	 */
	private class DeleteThread extends Thread{
		/**
		 * The selection captured when the user confirmed.
		 */
		protected LinkedList<LocalVideo> mSelectedFiles;

		public DeleteThread(LinkedList<LocalVideo> files) {
			mSelectedFiles = files;
		}

		/**
		 * Returns the result of File.delete, true only when the file was removed.
		 */
		protected boolean processFile(File file) {
			return file.delete();
		}

		@Override
		public void run() {
			// The empty check runs while holding the activity's lock.
			synchronized (LocalVideoThumbNailActivity.this) {
				if (mSelectedFiles == null || mSelectedFiles.size() == 0) {
					return;
				}
			}
			File file;
			// For each file, the download record and the MediaStore row are removed before the
			// file itself. The result of the file delete is not checked.
			for(LocalVideo video : mSelectedFiles){
				file = new File(video.getFpath());
				// The download record is removed by file name, while the MediaStore row is removed
				// by full path.
				DownloadVideoModel.deleteModelByPath(video.getName());
				deleteVideoRecord(video.getFpath());
				// 发送广播，通知刷新相册  
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
					Uri.fromFile(new File(Const.VIDEO_PATH))));
				processFile(new File(video.getFpath()));
			}

			// Sent once after every selected file has been processed, which triggers the list
			// cleanup and dismisses the progress dialog.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);

		}
	}


	private void deleteVideoRecord(String path){
		// Removes MediaStore video rows whose DATA column exactly equals the given path.
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,  
                 MediaStore.Video.Media.DATA + "=?",   
                 new String[] {path});
	}
}
