/*
 * A fragment that shows a video page and a photo page in a ViewPager and fetches the device's file
 * list over HTTP. Pulling the grid down sends a command, then asks for the list as XML; the reply
 * is parsed into Video entries and sorted into normal, locked and short videos plus photos. The
 * normal videos are grouped by date into sections for the grid. The fragment binds to
 * DownloadFileService and registers a callback that turns progress codes into DownloadHandler
 * messages. Those messages update the grid, register a finished file in the media store, and start
 * the next waiting download or resume recording. An edit mode selects videos for deletion on the
 * device, and a broadcast receiver refreshes the photo summaries.
 */
package com.teltelix.cardv.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.activity.LocalPhotoThumbNailActivity;
import com.teltelix.cardv.activity.LocalVideoThumbNailActivity;
import com.teltelix.cardv.activity.LockVideoActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.activity.RecPhotoThumbNailActivity;
import com.teltelix.cardv.adapter.CommonPagerAdapter;
import com.teltelix.cardv.adapter.RecVideoGridAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Item;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.entity.Video;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.service.DownloadFileService;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.utils.YMComparator;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.widget.stickygridheaders.PullToRefreshGridHeadersView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as its own page-change and click listener: the two tab texts, the menu, the preview and the
 * download and lock controls all reach onClick, which switches on the view id.
 */
public class ResGroupFragment extends Fragment implements
		OnPageChangeListener, OnClickListener {

	private MainSlidingDrawerActivity slideActivity;
	/**
	 * Message codes for downloadHandler. registerMessage maps the service's progress values onto
	 * codes 1, 2, 3 and 5, and code 4 is posted once the service connects.
	 */
	private static final int DOWNLOAD_UPDATE_PREGRESS = 1;
	private static final int DOWNLOAD_SUCESS = 2;
	private static final int DOWNLOAD_FAILED = 3;
	private static final int DOWNLOAD_SERVICE_SUCESS = 4;
	private static final int DOWNLOAD_SERVICE_CANCEL = 5;

	/**
	 * Extra key under which imgList is passed to RecPhotoThumbNailActivity.
	 */
	public static final String PHOTO_LIST = "phont_list";

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
	 * completes; most users check it first.
	 */
	private DownloadFileService mDownloadFileService;

	private TextView mTabItemVideo;
	private TextView mTabItemImage;
	private View mMainView;

	/**
	 * Used only when a download reaches 150: the player reads the file's duration and fileName
	 * holds its name.
	 */
	private MediaPlayer player;
	private String fileName;
	private ViewPager vpContent;
	private ImageView ivVideoUnder;
	private ImageView ivImageUnder;
	private PullToRefreshGridHeadersView mPullRefreshGridView;
	private RecVideoGridAdapter mVideoAdapter;

	static final String TAG = "ResGroupFragment";
	/**
	 * The two pager pages in order, video list at index 0 and photo page at index 1; curPosition
	 * and the tab tags use the same indices.
	 */
	private List<View> views;
	private View mVideoThumbNailView;
	private View vPhotoListView;
	/**
	 * Index of the page last shown, 0 for videos and 1 for photos; it starts at 0.
	 */
	private int curPosition;
	private List<Photo> imgList;
	/**
	 * Every File entry of the last parsed list reply, before it is split into videoList,
	 * lockVideoList, littleVideolist and imgList.
	 */
	private List<Video> list;
	private List<Video> videoList;
	private List<Video> lockVideoList;
	/**
	 * Entries whose name stem ends in V; each new adapter receives this list as its littleVideos.
	 */
	private List<Video> littleVideolist;
	/**
	 * The entry being filled while parsing; a new one is created at each File start tag.
	 */
	private Video video;
	private GridView mGridView;
	private ContentValues values;
	private LinearLayout mBottom_bar;
	private TextView mTxt_cancel;
	private TextView mTxt_delete;
	private TextView mTxt_right;
	private boolean isEditMode = false;
	private ImageView mImg_right;

	private ImageView ivMenu;
	private ImageView mPreviewButton;

	/**
	 * move divides this by four to get the underline's step per page.
	 */
	private float screenWidth;

	private Button downloadButton;
	private Button lockButton;
	private ImageView rlLocalVideo;
	private ImageView lockVideoView;

	private LinearLayout lCollect;
	private ImageView ivCollect;
	private TextView tvCollectSize;

	/**
	 * Static, so the counter is shared by all instances of the class; it is the number the next
	 * unseen date label receives.
	 */
	private static int section = 1;
	/**
	 * Maps a date label to its section number. It is kept across refreshes, so a date keeps its
	 * number after a reload.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Posts service callbacks (registerMessage) and the delayed list request (loadResourcePage) to
	 * the looper of the thread that constructed the fragment.
	 */
	private DownloadHandler downloadHandler = new DownloadHandler();

	private LinearLayout lEmpty;

	/**
	 * Time in ms of the last fully parsed list; startLoadResourcePage sends no request within 60 s
	 * of it.
	 */
	private long mPullTime = 0;
	/**
	 * While true, updateProgress drops each message; onCreateView and onResume clear it.
	 */
	private boolean bPause = false;// 暂停标志：onPause 时置为true

	/**
	 * Returns the cached root view, binds the download service, makes sure the lists exist,
	 * registers the picture receiver and wires the edit controls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		bPause = false;
		CarDvApplication.instance.setDefaultLanguage();

		// A cached view is reused across view recreation. It must be detached from its old parent
		// before being returned, because a view can have only one parent. initViews runs only on
		// first inflation; the service is bound on each view, as onDestroyView unbinds it.
		if (mMainView != null) {
			ViewGroup parent = (ViewGroup) mMainView.getParent();
			if (parent != null) {
				parent.removeView(mMainView);
			}
		} else {
			mMainView = inflater.inflate(R.layout.fragment_res_group, container,
					false);
			initViews(mMainView, inflater);
		}
		Intent intent = new Intent();
		intent.setAction(VersionInfo.downloadServiceIntentName());
		intent.setPackage(getActivity().getPackageName());

		getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
		// Creating the lists here keeps later size checks, as in onPause, move and the lock
		// button, from meeting null.
		if (imgList == null) {
			imgList = new ArrayList<Photo>();
		}
		if (videoList == null) {
			videoList = new ArrayList<Video>();
		}
		if (lockVideoList == null) {
			lockVideoList = new ArrayList<Video>();
		}
		// The cast requires the host to be a MainSlidingDrawerActivity; any other host throws
		// ClassCastException here.
		slideActivity = (MainSlidingDrawerActivity) getActivity();

		// The receiver is registered once and unregistered in onDestroy.
		registerPictureReceiver();

		// Runs on each view creation, but returns at once while in edit mode or on the photo page,
		// so the earlier listeners stay in place.
		initEditView();

		return mMainView;
	}

	/**
	 * Removes the service callback so no progress arrives while paused. If a download is running
	 * and its stored position is inside videoList, that entry's progress is set to 200 and its
	 * cell drawn at 100.
	 */
	@Override
	public void onPause() {
		bPause = true;
		if (mDownloadFileService != null) {
			mDownloadFileService.removeDownloadCallBack();

			Video downLoadItem = mDownloadFileService.getDownVideoInfo();

			if (mVideoAdapter != null && downLoadItem != null) {
				int listPostion = downLoadItem.getPosition();
				// Only the upper bound is checked; the position comes from the service's Video.
				if (listPostion < videoList.size()) {
					videoList.get(listPostion).setProgress(200);
					mVideoAdapter.updateDownLoadView(downLoadItem.getPosition(),
							100);
				}
			}

		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		// Runs after the view is gone; the receiver outlives view recreation because it is
		// registered only once.
		super.onDestroy();
		unBindPictureReceiver();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the bindService of each onCreateView.
		getActivity().unbindService(connection);
	}

	@Override
	public void onResume() {
		CarDvApplication.instance.setDefaultLanguage();

		bPause = false;
		MainSlidingDrawerActivity activity = (MainSlidingDrawerActivity) getActivity();
		// The current fragment is read before super.onResume.
		Fragment currentFragment = activity.getCurrentFragment();

		super.onResume();

		// An automatic refresh happens only when no list has been loaded yet, this fragment is
		// current or none is, and the device reports canStartRecord.
		if ((list == null || list.size() == 0)
				&& (this == currentFragment || currentFragment == null)) {
			try {
				if ((DeviceSingleton.getSingleton().canStartRecord)) {
					// Any refresh still showing is ended before a new one is started; a failure is
					// only logged.
					mPullRefreshGridView.onRefreshComplete();
					mPullRefreshGridView.autoRefresh();
				}
			} catch (Exception e) {
				Log.e(TAG, "autoRefresh" + e.getMessage());
			}
		}

		// On the photo page, photo names gathered while away are merged into imgList and shown.
		if (curPosition == 1) {
			if (DeviceSingleton.getSingleton().pictureNamesList.size() > 0) {
				updateRecPhotoViewState();
			}
		}

		// 格式化卡之后，清空视频和图片列表
		if (DeviceSingleton.getSingleton().isAfterFormat) {
			// The flag is cleared first so the clearing runs once per format. The lists are
			// emptied only when a list was loaded before, and a new adapter over the empty
			// videoList replaces the old one.
			DeviceSingleton.getSingleton().isAfterFormat = false;

			hideEditView();
			if (list != null && list.size() > 0) {
				if (videoList != null && videoList.size() > 0) {
					videoList.clear();

					mVideoAdapter = new RecVideoGridAdapter(getActivity(),
							videoList, mGridView, itemCallBack);
					if (littleVideolist != null) {
						mVideoAdapter.littleVideos = littleVideolist;
					}
					mGridView.setAdapter(mVideoAdapter);
				}
				if (imgList != null && imgList.size() > 0) {
					imgList.clear();
					updateRecPhotoViewState();
				}
				if (lockVideoList != null && lockVideoList.size() > 0) {
					lockVideoList.clear();
				}
			}

		}

		// Restores the callback removed in onPause. If the service is not yet bound,
		// onServiceConnected posts DOWNLOAD_SERVICE_SUCESS, and registerMessage runs from there.
		if (mDownloadFileService != null) {
			registerMessage();
		}

	}

	/**
	 * Wires the right menu, select-all text, cancel and delete controls of the video page's edit
	 * mode. setMode(1) puts the adapter in selection mode and setMode(0) returns it to normal.
	 */
	private void initEditView() {
		if (isEditMode || curPosition == 1) {
			return;
		} else {
			mImg_right = (ImageView) mMainView.findViewById(R.id.right_menu);
			mImg_right.setVisibility(View.GONE);
			mImg_right.setImageResource(R.drawable.edit_menu);
			mImg_right.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Edit mode cannot start with no videos.
					if (videoList.size() == 0) {
						return;
					}
					isEditMode = true;

					mVideoAdapter.setMode(1);
					mImg_right.setVisibility(View.GONE);
					mTxt_right.setVisibility(View.VISIBLE);
					mBottom_bar.setVisibility(View.VISIBLE);
					mTxt_right.setText(R.string.select_all);
					mVideoAdapter.initDeleteMode();
					mVideoAdapter.notifyDataSetChanged();

					changeLayoutWhenEdit(true);
				}
			});

			mTxt_right = (TextView) mMainView.findViewById(R.id.right_txt);
			mTxt_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between selecting all and none; the label shows the opposite action.
					if (mVideoAdapter.isSelectAll()) {
						mVideoAdapter.selectDeleteAll(false);
						mTxt_right.setText(R.string.select_all);
					} else {
						mVideoAdapter.selectDeleteAll(true);
						mTxt_right.setText(R.string.select_none);
					}
				}
			});
			mBottom_bar = (LinearLayout) mMainView.findViewById(R.id.bottom_bar);

			mTxt_cancel = (TextView) mMainView.findViewById(R.id.txt_cancel);
			mTxt_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel also clears every selection, so a later edit mode starts empty.
					isEditMode = false;
					mVideoAdapter.setMode(0);
					mImg_right.setVisibility(View.VISIBLE);
					mTxt_right.setVisibility(View.GONE);
					mTxt_right.setText(R.string.select_all);
					mVideoAdapter.selectDeleteAll(false);
					mBottom_bar.setVisibility(View.GONE);

					changeLayoutWhenEdit(false);
				}
			});
			mTxt_delete = (TextView) mMainView.findViewById(R.id.txt_delete);
			mTxt_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog appears only when at least one video is selected, and it cannot
					// be dismissed without a button.
					final LinkedList<Video> selectFiles = mVideoAdapter
							.getDeleteFileList();
					if (selectFiles != null && selectFiles.size() > 0) {
						new CustomerDialog(getActivity())
								.builder()
								.setTitle(
										getResources().getString(
												R.string.delete_video_title))
								.setMsg(getResources().getString(
										R.string.delete_video_content))
								.setCancelable(false)
								.setPositiveButton(
										getResources().getString(
												R.string.conform),
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												// Each file is deleted by its own request. A video
												// leaves the list only when its reply's Status is 0.
												for (Video v1 : selectFiles) {
													deleteFile(v1);
												}
											}
										})
								.setNegativeButton(
										getResources().getString(
												R.string.cancel),
										new OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										}).show();
					}
				}
			});
		}
	}

	/**
	 * Sends one request per video: the server path with ?del=1 appended. The video is removed
	 * locally only when the reply is non-empty and XmlParserModel reports a result; otherwise it
	 * stays listed.
	 */
	private void deleteFile(final Video video) {
		String encodeFilePath = video.pathOnSever() + "?del=1";
		Log.i(TAG, " ResGroupFragment delete file : " + encodeFilePath);
		NetworkGet.netword(this.getActivity(), encodeFilePath,
				new Success() {

					@Override
					public void run(String receiver) {
						if (!TextUtils.isEmpty(receiver)) {
							if (new XmlParserModel(receiver).isResult())
								deleteModel(video);
						}
					}

				});

	}

	/**
	 * Removal uses Video equality. When the last video goes, edit mode ends and the right menu is
	 * hidden rather than shown again, since nothing is left to edit.
	 */
	private void deleteModel(final Video video) {
		if (videoList.contains(video)) {
			videoList.remove(video);
			if (videoList.size() == 0) {
				isEditMode = false;
				mVideoAdapter.setMode(0);
				mImg_right.setVisibility(View.GONE);
				mTxt_right.setVisibility(View.GONE);
				mBottom_bar.setVisibility(View.GONE);

				changeLayoutWhenEdit(false);
			}

			mVideoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Leaves edit mode from any state; the adapter may still be null before the first list
	 * arrives.
	 */
	private void hideEditView() {
		isEditMode = false;
		mImg_right.setVisibility(View.GONE);
		mTxt_right.setVisibility(View.GONE);
		mBottom_bar.setVisibility(View.GONE);

		// Only the mode is reset here, so selections made in the adapter are left as they are.
		if (mVideoAdapter != null) {
			mVideoAdapter.setMode(0);
		}

		changeLayoutWhenEdit(false);
	}

	/**
	 * Raises the grid and preview button while the bottom bar shows: bottom margins 85 and 90 in
	 * edit mode, 5 and 10 otherwise, in pixels. Both views must sit in a RelativeLayout for the
	 * casts to hold.
	 */
	private void changeLayoutWhenEdit(boolean flag) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPullRefreshGridView
				.getLayoutParams();
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mPreviewButton.getLayoutParams();
		if (flag) {
			params.bottomMargin = 85;
			params1.bottomMargin = 90;
		} else {
			params.bottomMargin = 5;
			params1.bottomMargin = 10;
		}

		mPullRefreshGridView.setLayoutParams(params);
		mPreviewButton.setLayoutParams(params1);
	}

	/**
	 * Runs once per fragment instance, on first inflation. It finds the header controls, inflates
	 * the two pages into views, and hands them to the pager.
	 */
	private View initViews(View content, LayoutInflater inflater) {
		mTabItemVideo = (TextView) content.findViewById(R.id.tabItemVideo);
		mTabItemVideo.setOnClickListener(this);
		mTabItemImage = (TextView) content.findViewById(R.id.tabItemImage);
		mTabItemImage.setOnClickListener(this);

		ivVideoUnder = (ImageView) content.findViewById(R.id.underline);
		ivImageUnder = (ImageView) content.findViewById(R.id.underline1);
		vpContent = (ViewPager) content.findViewById(R.id.newContent);

		ivMenu = (ImageView) content.findViewById(R.id.menu_select);
		ivMenu.setOnClickListener(this);

		mPreviewButton = (ImageView) content.findViewById(R.id.preview);
		mPreviewButton.setOnClickListener(this);

		// 本地视频列表
		mVideoThumbNailView = inflater.inflate(R.layout.video_list, null);

		mPullRefreshGridView = (PullToRefreshGridHeadersView) mVideoThumbNailView
				.findViewById(R.id.pull_refresh_grid);
		if (mPullRefreshGridView != null) {
			mGridView = mPullRefreshGridView.getRefreshableView();
			mGridView.requestFocus();
			mGridView.setFocusable(true);
			mGridView.setFocusableInTouchMode(true);
		}

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {

						// Pull-down starts the load; pull-up does nothing.
						startLoadResourcePage(false);

					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					}
				});

		rlLocalVideo = (ImageView) mVideoThumbNailView
				.findViewById(R.id.download_icon);
		rlLocalVideo.setOnClickListener(this);

		downloadButton = (Button) mVideoThumbNailView
				.findViewById(R.id.down_button);
		downloadButton.setOnClickListener(this);

		lockVideoView = (ImageView) mVideoThumbNailView
				.findViewById(R.id.download_icon1);
		lockVideoView.setOnClickListener(this);

		lockButton = (Button) mVideoThumbNailView
				.findViewById(R.id.lock_button);
		lockButton.setOnClickListener(this);

		// 图片列表
		vPhotoListView = inflater.inflate(R.layout.photo_list, null);

		// The order here fixes the page indices that curPosition, move and the tab tags rely on.
		views = new ArrayList<View>();
		views.add(mVideoThumbNailView);
		views.add(vPhotoListView);

		// 收藏夹
		lCollect = (LinearLayout) vPhotoListView.findViewById(R.id.collect);
		lCollect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();


				intent.setClass(getActivity(), LocalPhotoThumbNailActivity.class);
				// Request code 2 is used for both photo activities.
				ResGroupFragment.this.startActivityForResult(intent, 2);
			}
		});
		ivCollect = (ImageView) vPhotoListView.findViewById(R.id.video_collect);
		tvCollectSize = (TextView) vPhotoListView
				.findViewById(R.id.collect_size);

		vpContent.setAdapter(new CommonPagerAdapter(views));
		vpContent.setOnPageChangeListener(this);

		LinearLayout recorder = (LinearLayout) vPhotoListView
				.findViewById(R.id.ll_layout);
		recorder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(getActivity(), RecPhotoThumbNailActivity.class);
				// Every assignment in this class makes imgList an ArrayList, so the Serializable
				// cast holds as long as Photo is serializable.
				intent.putExtra(PHOTO_LIST, (Serializable) imgList);
				ResGroupFragment.this.startActivityForResult(intent, 2);
			}
		});

		return content;
	}

	/**
	 * The menu and preview refuse to act while the list is refreshing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_select:

			if (backPressInValide()) {
				return;
			}
			MainSlidingDrawerActivity activity = (MainSlidingDrawerActivity) getActivity();
			if (activity != null) {
				activity.showLeftRightSlidingMenu();
			}
			break;

		case R.id.preview:
			if (backPressInValide()) {
				return;
			}
			// The preview stays disabled for 3 s so repeated taps open one player.
			mPreviewButton.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mPreviewButton.setEnabled(true);
				}
			}, 3000);

			// With playback support, the mode-change command is sent first and the player opens in
			// its callback, whatever the reply.
			if (Utils.supportPlayBack) {
				NetworkGet.netword(getActivity(), Const.videoModeChange,
						new Success() {

							@Override
							public void run(String receiver) {
								RtspPlayerActivity.openRtspActivity(
										getActivity(), null);
							}
						});
			} else {
				RtspPlayerActivity.openRtspActivity(getActivity(), null);

			}

			break;
		case R.id.tabItemImage:
		case R.id.tabItemVideo:
			// Each tab's tag must be a numeric string, the page index. move runs before
			// curPosition is updated because it animates from the old index.
			int position = Integer.parseInt((String) v.getTag());
			move(position);
			vpContent.setCurrentItem(position);
			this.curPosition = position;
			break;
		case R.id.down_button:
			Intent intent = new Intent();
			intent.setClass(getActivity(), LocalVideoThumbNailActivity.class);
			startActivity(intent);
			break;
		case R.id.lock_button:
			intent = new Intent();
			intent.setClass(getActivity(), LockVideoActivity.class);
			// Locked videos are attached only when there are some; LockVideoActivity then starts
			// without the extra.
			if (lockVideoList.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("lockedVideo",
						(Serializable) lockVideoList);
				intent.putExtras(bundle);
			}

			startActivity(intent);
			break;
		}
	}

	// 刷新图片列表
	private void updateRecPhotoViewState() {
		String path = getResources().getString(R.string.recent_photo_time);
		String url = "http://" + Const.host + "/CARDV/PHOTO/";
		ArrayList<Photo> recordeNames = DeviceSingleton.getSingleton().pictureNamesList;

		if (recordeNames.size() > 0) {
			for (Photo photo : recordeNames) {
				if (imgList == null) {
					imgList = new ArrayList<Photo>();
				}
				imgList.add(photo);
			}
			recordeNames.clear();
		}

		int imageSize = 0;
		if (imgList != null && imgList.size() > 0) {
			imageSize = imgList.size();
			path += imgList.get(imageSize - 1).getTime();
			url = imgList.get(imageSize - 1).serverFilePath();
		}

		// 更新最近拍摄
		ImageView ivTitleImg = (ImageView) vPhotoListView
				.findViewById(R.id.video_titleimg);

		ImageLoader.getInstance().displayImage(url, ivTitleImg, Utils.getDisplatOption());

		TextView tvPhotoTime = (TextView) vPhotoListView.findViewById(R.id.photo_time);
		tvPhotoTime.setText(path);

		TextView tvPhotoCount = (TextView) vPhotoListView.findViewById(R.id.photo_count);
		tvPhotoCount.setText(Integer.toString(imageSize)
				+ getResources().getString(R.string.photo_unit));
	}

	// 更新收藏夹view
	public void updateCollectViewState() {
		// File.list returns null when the folder is missing or unreadable, which counts as 0 and
		// shows the default picture. Otherwise the thumbnail is the last name in the returned
		// array.
		int size = 0;
		String fPathString = Const.ALBUM_PATH;
		File file = new File(fPathString);
		String fileNames[] = file.list();
		if (fileNames != null) {
			size = fileNames.length;
		}

		if (size > 0) {
			String lastFileName = Const.ALBUM_PATH + fileNames[size - 1];
			String imageUri = ImageDownloader.Scheme.FILE.wrap(lastFileName);

			ImageLoader.getInstance().displayImage(imageUri, ivCollect,
					Utils.getDisplatOption());
		} else {
			ivCollect.setImageResource(R.drawable.default_photo);
		}

		String collectSize = Integer.toString((size));
		tvCollectSize.setText(collectSize
				+ getResources().getString(R.string.photo_unit));
	}

	/**
	 * 移除删除的照片
	 * 
	 * @param files
	 *            照片集合
	 */
	public void removeDeletePhotos(List<Photo> files) {
		// Only names containing .JPG, matched case-sensitively, are removed, by Photo equality.
		// The summary is redrawn even when imgList is null.
		if (imgList != null) {
			for (Photo photo : files) {
				if (photo.getName().contains(".JPG")) {
					imgList.remove(photo);
				}
			}
		}
		updateRecPhotoViewState();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	/**
	 * Slides both underlines from curPosition to position over 500 ms; setFillAfter keeps them at
	 * the end point. For example, with screenWidth 1080 the step is 270, so page 0 to 1 moves from
	 * 0 to 270.
	 */
	public void move(int position) {
		float moveWidth = screenWidth / 4;
		TranslateAnimation animation = new TranslateAnimation(moveWidth
				* curPosition, moveWidth * position, 0, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);

		ivVideoUnder.setAnimation(animation);
		ivImageUnder.startAnimation(animation);

		// Returning to the video page shows the edit menu only if videos exist and edit mode is
		// off. Any other page leaves edit mode.
		if (position == 0) {
			if (videoList != null && videoList.size() > 0 && !isEditMode) {
				mImg_right.setVisibility(View.VISIBLE);
			}
		} else {
			hideEditView();
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (curPosition != position) {
			move(position);
			this.curPosition = position;
		}

		if (position == 0) {
			ivVideoUnder.setVisibility(View.VISIBLE);
			ivImageUnder.setVisibility(View.GONE);
			addIgnoredView(vpContent, false);
		} else {
			ivVideoUnder.setVisibility(View.GONE);
			ivImageUnder.setVisibility(View.VISIBLE);
			addIgnoredView(vpContent, true);
			// Both photo summaries are redrawn each time the photo page is selected.
			updateRecPhotoViewState();
			updateCollectViewState();
		}
	}

	private void addIgnoredView(View view, boolean ignored) {
	}

	/**
	 * Locks the sliding menu until refreshEnd unlocks it. A pull within 60 s of the last
	 * successful load sends nothing and ends the refresh after 1.5 s: a pull 30 s after a load is
	 * ignored this way.
	 */
	private void startLoadResourcePage(boolean isAutoFresh) {
		slideActivity.prohibitSlidingMenu(true);

		// 1分钟之内不允许连续刷新
		if (System.currentTimeMillis() - mPullTime < 60 * 1000) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshEnd();
				}
			}, 1500);
			return;
		}

		// Appends 0 to the recorder command. A reply that is neither a result nor a go-on ends the
		// refresh with a toast; otherwise the list is loaded.
		NetworkGet.netword(this.getActivity(), Const.recorder_command + 0,
				new Success() {
					@Override
					public void run(String receiver) {
						XmlParserModel xml = new XmlParserModel(receiver);
						if (!xml.isResult() && !xml.isRespGoon()) {
							try {
								Toast.makeText(
										getActivity(),
										getResources().getString(
												R.string.operation_sep), Toast.LENGTH_SHORT)
										.show();
								refreshEnd();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						} else {
							loadResourcePage();
						}
					}
				});
	}

	/**
	 * With playback support, the playback-change command is sent and its reply ignored. The list
	 * request follows 300 ms later on downloadHandler, whatever that reply is.
	 */
	private void loadResourcePage() {
		if (Utils.supportPlayBack) {
			NetworkGet.netword(CarDvApplication.instance,
					Const.playBackChange, new Success() {

						@Override
						public void run(String receiver) {

						}
					});
		}

		downloadHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				requestFileList();
			}
		}, 300);

	}

	/**
	 * Parses the list reply with a pull parser, then rebuilds all four lists, sorts and sections
	 * the normal videos, and gives the grid a new adapter. list is reset on every reply; an empty
	 * reply only ends the refresh and leaves the other lists as they were.
	 */
	private void requestFileList() {
		NetworkGet.netword(this.getActivity(),
				Const.fileList, new Success() {

					@Override
					public void run(String receiver) {
						if (list == null) {
							list = new ArrayList<Video>();
						} else {
							list.clear();
						}
						if (receiver == null || receiver.trim().equals("")) {
							refreshEnd();
							return;
						}

						InputStream is = new ByteArrayInputStream(
								receiver.getBytes());
						XmlPullParser pullParser = Xml.newPullParser();
						try {
							pullParser.setInput(is, "UTF-8");
							int eventCode = pullParser.getEventType();
							StringBuffer buffer = null;
							while (eventCode != XmlPullParser.END_DOCUMENT) {
								switch (eventCode) {
								case XmlPullParser.START_TAG:

									String startTagName = pullParser.getName();
									if ("File".equals(startTagName)) {
										buffer = new StringBuffer();
										video = new Video();
									} else if ("NAME".equals(startTagName)) {
										String value = pullParser.nextText();
										video.setName(value);
										buffer.append(" " + value + " ");

										// The stem is the text before the first dot, and its last
										// character classifies the file. For CLIP0001A.MP4 the
										// stem is CLIP0001A, so it is not short and
										// doubleVideoType is 1; a stem ending in B gives 2 and one
										// ending in V marks a short video. An empty stem, as for a
										// name starting with a dot, makes substring throw, and the
										// outer catch ends the whole refresh.
										String videoName = value.split("\\.")[0];
										String lastChar = videoName.substring(
												videoName.length() - 1,
												videoName.length());
										Log.i(TAG, videoName + "last" + lastChar);
										if (lastChar.equals("V")) {
											video.setLittleVideo(true);
										} else {
											video.setLittleVideo(false);
										}
										if (lastChar.equals("A")) {
											video.doubleVideoType = 1;
										} else if (lastChar.equals("B")) {
											video.doubleVideoType = 2;
										}

									} else if ("FPATH".equals(startTagName)) {
										String value = pullParser.nextText();
										video.setFpath(value);
										buffer.append(" " + value + " ");
									} else if ("SIZE".equals(startTagName)) {
										String value = pullParser.nextText();
										video.setSize(value);
										buffer.append(" " + value + " ");
									} else if ("TIMECODE".equals(startTagName)) {
										String value = pullParser.nextText();
										video.setTimecode(value);
										buffer.append(" " + value + " ");
									} else if ("TIME".equals(startTagName)) {
										String value = pullParser.nextText();
										video.setTime(value);
										// The date label from TIME groups videos into grid
										// sections below.
										String date = paserTimeToYM(value);
										video.setDate(date);
										buffer.append(" " + value + " ");
									} else if ("ATTR".equals(startTagName)) {
										String value = pullParser.nextText();
										video.setAttr(value);
										buffer.append(" " + value + " ");

										// An entry joins list only when its ATTR tag is read, so
										// one without ATTR is dropped. Tags after ATTR still
										// update the same object.
										list.add(video);
									}
									// A Status other than Const.Success stops parsing before any
									// other list is rebuilt.
									if ("Status".equals(startTagName)) {
										String value = pullParser.nextText();
										if (!value.equals(Const.Success)) {
											refreshEnd();
											return;
										}
									}

									break;

								case XmlPullParser.END_TAG:
									startTagName = pullParser.getName();
									if ("File".equals(startTagName)) {
										for (Item item : list) {
											item.getName().contains(".JPG");
										}
									}
									break;
								}
								eventCode = pullParser.next();
							}

							// The pull indicator ends before the lists are rebuilt.
							refreshEnd();

							if (videoList == null) {
								videoList = new ArrayList<Video>();
							} else {
								videoList.clear();
							}

							if (lockVideoList == null) {
								lockVideoList = new ArrayList<Video>();
							} else {
								lockVideoList.clear();
							}
							if (littleVideolist == null) {
								littleVideolist = new ArrayList<Video>();
							} else {
								littleVideolist.clear();
							}

							if (imgList == null) {
								imgList = new ArrayList<Photo>();
							} else {
								imgList.clear();
							}

							// Pending picture names are dropped because imgList is rebuilt from
							// this reply.
							DeviceSingleton.getSingleton().pictureNamesList
									.clear();
							// A name containing .mov, .mp4 or .ts in any case is a video; all else
							// becomes a Photo. Short videos go to littleVideolist first; of the
							// rest, ATTR 33 goes to lockVideoList and the others to videoList.
							for (Item item : list) {
								if (item.getName().toLowerCase().contains(".mov")
										|| item.getName().toLowerCase().contains(".mp4")
										|| item.getName().toLowerCase().contains(".ts")) {
									if (((Video) item).isLittleVideo()) {
										littleVideolist.add(((Video) item));
									} else {
										item.getFpath().split(
												"\\\\"); // 斜杠要用两个表示 一个表示
										if (((Video) item).getAttr().equals(
												"33")) {
											lockVideoList.add(((Video) item));
										} else {
											videoList.add(((Video) item));
										}
									}
								} else {
									imgList.add(new Photo(item));
								}
							}

							Collections.sort(videoList, new YMComparator()); // 根据时间排序
							Collections.reverse(videoList); // 反转 由最近更新到最久

							// Each date label unseen so far takes the next number. With an empty
							// map, section at 1 and dates D1, D1, D2, the sections are 1, 1, 2 and
							// section ends at 3.
							for (int i = 0; i < videoList.size(); i++) {
								Video model = videoList.get(i);
								String date = model.getDate();

								if (!sectionMap.containsKey(date)) {
									model.setSection(section);
									sectionMap.put(date, section);
									section++;
								} else {
									int sec = sectionMap.get(date);
									model.setSection(sec);
								}
							}
							// Pending messages of the old adapter are removed before it is
							// replaced. With no videos, a toast shows and the old adapter is only
							// notified; it holds the same cleared videoList, so it shows an empty
							// grid.
							if (videoList.size() > 0) {
								if (mVideoAdapter != null) {
									mVideoAdapter.removeAllMessage();
								}
								mVideoAdapter = new RecVideoGridAdapter(
										getActivity(), videoList, mGridView,
										itemCallBack);
								if (littleVideolist != null) {
									mVideoAdapter.littleVideos = littleVideolist;
								}
								mGridView.setAdapter(mVideoAdapter);
							} else {
								Toast.makeText(
										getActivity(),
										getResources().getString(
												R.string.not_data),
										Toast.LENGTH_SHORT).show();
								if (mVideoAdapter != null) mVideoAdapter.notifyDataSetChanged();
							}
							if (videoList.size() > 0 && curPosition == 0
									&& !isEditMode) {
								mImg_right.setVisibility(View.VISIBLE);
							}

							if (mDownloadFileService != null) {
								mVideoAdapter
										.setDownLoadService(mDownloadFileService);
							}
							// Set only after a full parse, so a failed load can be retried at
							// once.
							mPullTime = System.currentTimeMillis();
						} catch (Exception e) {
							// Any parse or runtime error ends the refresh, and mPullTime keeps its
							// old value.
							e.printStackTrace();
							refreshEnd();
						}
					}

				});

	}

	/**
	 * Reads the year from characters 0 to 3, the month from 5 and 6 and the day from 8 and 9,
	 * skipping the separators at 4 and 7. All three substrings are taken before any is assigned,
	 * so a string shorter than 10 keeps the defaults 1970, 1 and 1. The parts are joined with the
	 * localized year, month and day suffixes.
	 */
	private String paserTimeToYM(String time) {
		String year = "1970";
		String month = "1";
		String day = "1";
		if (!TextUtils.isEmpty(time)) {
			try {
				String y = time.substring(0, 4);
				String m = time.substring(5, 7);
				String d = time.substring(8, 10);
				year = y;
				month = m;
				day = d;
			} catch (Exception e) {
				// 时间格式不对时使用默认日期
			}
		}

		return year + getResources().getString(R.string.year) + month
				+ getResources().getString(R.string.month) + day
				+ getResources().getString(R.string.day);
	}

	/**
	 * Pairs with prohibitSlidingMenu(true) in startLoadResourcePage; each path that ends a refresh
	 * calls it.
	 */
	private void refreshEnd() {
		mPullRefreshGridView.onRefreshComplete();
		slideActivity.prohibitSlidingMenu(false);
	}

	/**
	 * In normal mode a grid click does nothing here. In edit mode it toggles that item, and the
	 * label offers select none once all are chosen.
	 */
	private RecVideoGridAdapter.ClickItemCallBack itemCallBack = new RecVideoGridAdapter.ClickItemCallBack() {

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
	};

	/**
	 * Returns -1 only while the list has not been created, and onCreateView creates it.
	 */
	public int getPhotoSize() {
		if (imgList != null) {
			return imgList.size();
		}
		return -1;
	}

	public int getVideoSize() {
		if (videoList != null) {
			return videoList.size();
		}
		return -1;
	}

	/**
	 * Connects the bound service to the adapter and the application, so the grid can start
	 * downloads.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			mDownloadFileService = null;

			if (mVideoAdapter != null) {
				mVideoAdapter.setDownLoadService(mDownloadFileService);
			}
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service == null) {
				return;
			}
			DownloadFileService.MyBinder binder = (DownloadFileService.MyBinder) service;
			mDownloadFileService = binder.getService();
			// Exposes the service to the rest of the app through the application object.
			CarDvApplication.instance.fileService = mDownloadFileService;

			if (mDownloadFileService != null) {
				if (mVideoAdapter != null) {
					mVideoAdapter
							.setDownLoadService(mDownloadFileService);
				}

				// registerMessage runs from downloadHandler's queue once this callback has
				// returned.
				Message msg = downloadHandler.obtainMessage();
				msg.what = DOWNLOAD_SERVICE_SUCESS;
				msg.sendToTarget();

			} else {
				Log.e(TAG, "create donwload service faild");
			}

		}

	};

	/**
	 * Runs service events on its looper. Progress is matched to a video by name and ignored when
	 * no match is found; end codes reach updateProgress even with position -1.
	 */
	public class DownloadHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_UPDATE_PREGRESS:
				int index = getVideoListPosition((Video) msg.obj);
				if (index >= 0) {
					updateProgress(index, msg.arg1);
				}
				break;
			case DOWNLOAD_SERVICE_SUCESS:
				registerMessage();
				break;
			case DOWNLOAD_SERVICE_CANCEL:
			case DOWNLOAD_SUCESS:
			case DOWNLOAD_FAILED:
				// With -1, updateProgress skips the list entry but still starts the next waiting
				// download.
				int curpos = getVideoListPosition((Video) msg.obj);
				Log.d("ResGroupFragment",
						"handleMessage curpos:" + curpos + ",pross="
								+ msg.arg1);
				updateProgress(curpos, msg.arg1);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Applies a progress code to the video at position and its grid cell. At 150 it adds the file
	 * to the media store, and above 100 it starts the next waiting download or resumes recording.
	 * Nothing happens while paused, including the start of the next download.
	 */
	private void updateProgress(int position, int progress) {
		Log.d(TAG, "updateProgress position：[" + position + "], progress:"
				+ progress);

		if (bPause) {
			return;
		}

		// Without an adapter, the service's callback is replaced by null and the code is dropped.
		if (mVideoAdapter == null) {
			mDownloadFileService.addDownloadCallBack(null);
			return;
		}

		if (videoList != null && videoList.size() > position && position > -1) {
			Video videoModel = videoList.get(position);
			videoModel.setProgress(progress);

			if (mVideoAdapter != null) {
				mVideoAdapter.updateDownLoadView(position, progress);
			}

			// 150 means the file is fully downloaded. MediaPlayer is prepared only to read the
			// duration, then released. The media store insert then runs on a new thread so the
			// content resolver is not called from the prepared callback.
			if (progress == 150) {// 下载完成时，写入媒体库
				fileName = videoModel.getName();
				// A final copy is needed because fileName may be changed by a later completion
				// before the player is prepared.
				final String doneName = fileName;

				try {
					player = new MediaPlayer();
					String path = Const.VIDEO_PATH + fileName;
					player.setDataSource(path);

					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							final long doneDuration = mp.getDuration();// 视频时长 ms
							mp.release();

							Thread thread = new Thread(new Runnable() {

								@Override
								public void run() {
									doInBackground(doneName, doneDuration);
								}

							});
							thread.start();

						}
					});

					player.prepareAsync();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// 下载完成或取消后，都获取是否还有等待下载的视频
		// Every code above 100 (finished, cancelled or failed) ends the download, as in the service.
		if (progress > 100) {
			// mVideoAdapter is non-null here because of the check above. A waiting video is
			// started through the service with its server path, name, bitmap, position and time,
			// and the wait mark is reset. If none waits, stopByDownload is cleared and recording
			// restarts with the reply ignored.
			Video waitDownVideo = mVideoAdapter.getWaitDownLoad();
			if (waitDownVideo != null) {
				if (mDownloadFileService != null) {
					String urlString = waitDownVideo.pathOnSever();
					DownloadFileService.addAndStart(urlString,
							waitDownVideo.getName(), waitDownVideo.getBitmap(),
							waitDownVideo.getPosition(), waitDownVideo.getTime());
				}
				mVideoAdapter.resetWaitDownLoad();
			} else {
				DeviceSingleton.getSingleton().stopByDownload = false;
				NetworkGet.begainRecording(new Success() {

					@Override
					public void run(String receiver) {

					}

				});
			}
		}
	}

	/**
	 * Runs on a worker thread. It puts the file's size, its duration in ms and its path into the
	 * external video table, then updates the new row with the same values. File.length gives 0 for
	 * a missing file. On any exception the method logs it and returns null.
	 */
	protected Uri doInBackground(String videoName, long duration) {
		Uri syncMediaUri = null;
		ContentResolver resolver = getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		File file = new File(Const.VIDEO_PATH + videoName);
		long size = file.length();
		values.put(MediaStore.Video.Media.SIZE, size);
		values.put(MediaStore.Video.Media.DURATION, duration);
		values.put(MediaStore.Video.Media.DATA, Const.VIDEO_PATH + videoName);

		try {

			syncMediaUri = resolver.insert(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			Log.i("InsertVideoTable", "开始插入数据");
			int num = resolver.update(syncMediaUri, values, null, null);
			Log.i("InsertVideoTable", "插入数据 result" + num);

		} catch (Exception e) {
			Log.e(TAG, "failed to add video to media store", e);
			syncMediaUri = null;
		} finally {
			Log.v(TAG, "Current video URI: " + syncMediaUri);
		}

		return syncMediaUri;
	}

	/**
	 * Cancels only while the static bDownComplete flag shows a download still running.
	 */
	public void cancleDownloadByServicer() {
		if (!DownloadFileService.bDownComplete) {
			mDownloadFileService.cancelDownLoad();
		}
	}

	/**
	 * Returns true, with a toast, while the grid refreshes; callers then ignore the action.
	 */
	public boolean backPressInValide() {
		boolean isRefresh = mPullRefreshGridView.isRefreshing();
		if (isRefresh) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.filelist_isrefresh),
					Toast.LENGTH_SHORT).show();
		}
		return isRefresh;
	}

	/**
	 * Tries the stored position first and falls back to a search by name, preferring originName,
	 * when that slot holds another file. For example, if position 3 holds Y but the name is X and
	 * X sits at index 5, the result is 5. A missing name or a position not below the list size
	 * gives -1.
	 */
	private int getVideoListPosition(Video item) {
		int tempposition = item.getPosition();

		String tempName = item.getName();
		if (item.originName() != null) {
			tempName = item.originName();
		}
		Log.i(TAG, "video name = " + tempName + "old position" + tempposition);
		if (videoList != null && videoList.size() > tempposition
				&& tempName != null) {
			if (!tempName.equals(videoList.get(tempposition).getName())) {
				int listSize = videoList.size();
				tempposition = -1;
				for (int i = 0; i < listSize; i++) {
					Video tempVideo = videoList.get(i);
					if (tempName.equals(tempVideo.getName())) {
						tempposition = i;
						break;
					}
				}
			}
		} else {
			tempposition = -1;
		}
		return tempposition;
	}

	/**
	 * Requires a bound service. The callback runs on the service's side and only posts a message,
	 * so the grid is touched from downloadHandler's looper.
	 */
	public void registerMessage() {
		mDownloadFileService.addDownloadCallBack(new ResGroupFragment.DownloadCallBack() {

					@Override
					public void execute(Video video, int progress) {
						Log.d(TAG, "execute progress:" + progress);
						Message msg = downloadHandler.obtainMessage();
						msg.arg1 = progress;
						msg.obj = video;
						// Progress codes from the download service: 0 to 100 is percent done, 150
						// is success, 200 is cancel, and any other value is failure.
						// updateProgress tests for 150 and for codes above 100, so these numbers
						// must stay in step with it.
						if (progress <= 100) {
							msg.what = DOWNLOAD_UPDATE_PREGRESS;
						} else if (progress == 150) {
							msg.what = DOWNLOAD_SUCESS;
						} else if (progress == 200) {
							msg.what = DOWNLOAD_SERVICE_CANCEL;
						} else {
							msg.what = DOWNLOAD_FAILED;
						}
						msg.sendToTarget();
					}

				});
	}

	/**
	 * The null check keeps one registration across repeated onCreateView calls. A pictureChange
	 * broadcast with its extra true refreshes the collection view; false or missing refreshes the
	 * recent-photo view.
	 */
	private void registerPictureReceiver() {
		if (picChangeReceiver != null) {
			return;
		}
		picChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isFile = intent.getBooleanExtra("pictureChange", false);
				if (isFile) {
					updateCollectViewState();
				} else {
					updateRecPhotoViewState();
				}
			}
		};

		IntentFilter picChangeFilter = new IntentFilter("pictureChange");
		getActivity().registerReceiver(picChangeReceiver, picChangeFilter);
	}

	/**
	 * Clearing the field lets a later registerPictureReceiver register again.
	 */
	private void unBindPictureReceiver() {
		if (picChangeReceiver != null) {
			getActivity().unregisterReceiver(picChangeReceiver);
			picChangeReceiver = null;
		}
	}

	private BroadcastReceiver picChangeReceiver;

	/**
	 * Implemented in registerMessage; the download service reports each video's progress code
	 * through it.
	 */
	public interface DownloadCallBack {
		void execute(Video video, int progress);
	}

}
