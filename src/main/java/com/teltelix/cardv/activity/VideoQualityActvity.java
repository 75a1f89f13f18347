/*
 * Lets the user pick the camera's recording size from a single-choice list. Entries come from the
 * device's reported sizes when present; otherwise four fixed resolutions are shown, and their
 * positions are sent as the size index. A tap stops recording, sends movieLiveControl 0, then
 * sends the new size. On a reply it sends movieLiveControl 1 and reads Status: 0 while not
 * recording keeps the choice, and anything else restores the last accepted selection.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.adapter.SingleChoicAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.MovieSizeItem;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * ClassName:VideoQualityActvity
 * 录像画质
 */
public class VideoQualityActvity extends BaseActivity{

	private ListView listView;

	private List<String> list;

	private SingleChoicAdapter<String> adapter;

	private ProgressDialog mProgressDialog;
	
	/**
	 * Holds -1 until onCreate, then the last accepted list position, which a failed change falls
	 * back to.
	 */
	private int mSelectItem = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This holds the device's size index. When the device supplied a list, init maps it to a
		// list position, and a successful change keeps the tapped position.
		mSelectItem = DeviceSingleton.getSingleton().movie_size;
		setContentView(R.layout.activity_video_size);

		init();

		setTitleBarBack();

		setTitleBarTitle(getResources().getString(R.string.video_quality));

	}

	public void init(){
		listView = (ListView) findViewById(R.id.listView);

		list = new ArrayList<String>();
		ArrayList<MovieSizeItem> vSize = DeviceSingleton.getSingleton().supportRecordSizeArr;
		if(vSize.size() > 0){
			for(int i = 0; i < vSize.size(); i++){
				MovieSizeItem item = vSize.get(i);
				// Selects the position whose index equals the stored movie_size; if none matches,
				// mSelectItem keeps the raw movie_size value.
				if(Integer.parseInt(item.index) == DeviceSingleton.getSingleton().movie_size){
					mSelectItem = i;
				}
				list.add(item.name);
			}
			
		}else{
			// Without a device list, movie_size is used directly as the position in these four
			// entries.
			list.add(getResources().getString(R.string.videosize_1440p));
			list.add(getResources().getString(R.string.videosize_1080p));
			list.add(getResources().getString(R.string.videosize_720p));
			list.add(getResources().getString(R.string.videosize_480p));
		}
		
		adapter = new SingleChoicAdapter<String>(this, list, 
				R.drawable.selector_checkbox, mSelectItem);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
		mProgressDialog.setCancelable(false);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		// Each selection change reported by the adapter sends the new size at once.
		adapter.addSelectItemCallBack(new SingleChoicAdapter.UpdateSelectItemCallBack() {

			@Override
			public void updateSelectItem(final int selectItem) {
				updateVideoSize(selectItem);
				//更改录像尺寸
			}
		});
	}

	public int getSelectItem(){
		return adapter.getSelectItem();
	}
	
	/**
	 * The stop, live-control and set-size requests go out back to back; only the set-size reply
	 * decides the outcome.
	 */
	public void updateVideoSize(final int pos){
		mProgressDialog.show();
		NetworkGet.stopRecording(new Success() {
			@Override
			public void run(String xml) {
			}
		});
		
		NetworkGet.netword(VideoQualityActvity.this, Const.movieLiveControl+ "0", new Success() {
			@Override
			public void run(String xml) {
				
			}
		});
		
		int posIndex = pos;
		// Turns a list position into the device's size index: if the list holds indexes 2 and 3,
		// position 1 sends 3; with the fixed list the position is sent unchanged.
		if(DeviceSingleton.getSingleton().supportRecordSizeArr.size() > 0) {
			posIndex = Integer.parseInt(DeviceSingleton.getSingleton().supportRecordSizeArr.get(pos).index);
		}
		final int selectPos = posIndex;
		NetworkGet.netword(VideoQualityActvity.this, Const.setVideoSize + posIndex, new Success() {

			@Override
			public void run(String xml) {
				mProgressDialog.dismiss();
				// An empty reply reverts the adapter to the last accepted position and restarts
				// recording.
				if(TextUtils.isEmpty(xml)){
					//修改失败，请重新连接
					adapter.setmSelectItem(mSelectItem);
					adapter.notifyDataSetChanged();
					Toast.makeText(VideoQualityActvity.this, getResources().getString(R.string.modify_failed), Toast.LENGTH_SHORT).show();
					CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
				} else {
					// A non-empty movieLiveControl 1 reply posts the player's
					// CHANGE_RECORD_MOVIE_SIZE event on the EventBus.
					NetworkGet.netword(VideoQualityActvity.this, Const.movieLiveControl + "1", new Success() {
						
						@Override
						public void run(String xml) {
							if(xml.length() > 0){
								EventBus.getDefault().post(RtspPlayerActivity.CHANGE_RECORD_MOVIE_SIZE);
							}
						}
					});
					InputStream is = new ByteArrayInputStream(xml.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(is, "UTF-8");
						int type = parser.getEventType();
						while (type != XmlPullParser.END_DOCUMENT) {
							String name = null;
							switch (type) {
							case XmlPullParser.START_TAG:
								name = parser.getName();
								if ("Status".equals(name)) {
									String result = parser.nextText();
									if(!DeviceSingleton.getSingleton().isRecording && result.equals("0")){
										// The list position goes to mSelectItem while the device
										// index goes to movie_size, so init can map it back on the
										// next visit.
										mSelectItem = pos;
										adapter.notifyDataSetChanged();
										DeviceSingleton.getSingleton().movie_size = selectPos;
									} else {
										adapter.setmSelectItem(mSelectItem);
										adapter.notifyDataSetChanged();
										Toast.makeText(VideoQualityActvity.this, getResources().getString(R.string.modify_failed), Toast.LENGTH_SHORT).show();
									}
									// Recording restarts only once a Status element is read,
									// whatever its value.
									CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
								}
								break;
							case XmlPullParser.END_TAG:
								break;
							default:
								break;
							}
							type = parser.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}
}
