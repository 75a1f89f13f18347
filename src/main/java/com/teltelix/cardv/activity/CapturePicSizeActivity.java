/*
 * Lets the user pick the camera's photo size from a single-choice list and sends the choice to the
 * device. The labels come from the device menu options for command "1002", or from six built-in
 * size strings when the device supplies none. A tap stops recording, sends the setting and waits
 * behind a non-cancelable progress dialog. On a successful reply while the device is not
 * recording, the shared DeviceSingleton is updated; otherwise the list goes back to the previous
 * row. Auto-recording is restarted in both cases.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.adapter.SingleChoicAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.MenuItemOption;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.XmlParserModel;

import java.util.ArrayList;
import java.util.List;

public class CapturePicSizeActivity extends BaseActivity {

	private ListView listView;
	private List<String> list;
	private SingleChoicAdapter<String> adapter;
	/**
	 * List position of the last confirmed size; -1 means no row is checked.
	 */
	private int mSelectItem = -1;
	private ProgressDialog mProgressDialog;
	private  ArrayList<MenuItemOption> itemOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Starts as the device's raw value; init replaces it with a list position when an option's
		// index matches, and for the built-in list the raw value is used as the position directly.
		mSelectItem = DeviceSingleton.getSingleton().capture_size;
        setContentView(R.layout.activity_capture_size);
        init();
        setTitleBarBack();
        setTitleBarTitle(getResources().getString(R.string.take_picture_size));
	}
	public void init() {
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
        mProgressDialog.setCancelable(false);
        listView = (ListView) findViewById(R.id.listView);
        list = new ArrayList<String>();
		// Each option gives a label (itemId) and the numeric device value (index), which can
		// differ from its list position.
		itemOptions = DeviceSingleton.getSingleton().findMenuItemOptionsByCmd("1002");
		if (itemOptions != null && itemOptions.size() > 0){
			for (int i = 0; i < itemOptions.size(); i++){
				list.add(itemOptions.get(i).itemId);
				if (DeviceSingleton.getSingleton().capture_size == Integer.parseInt(itemOptions.get(i).index)){
					mSelectItem = i;
				}
			}
		}else {
			// Fallback labels: here the list position itself is the value sent to the device.
			list.add(getResources().getString(R.string.photo_size_12m));
			list.add(getResources().getString(R.string.photo_size_10m));
			list.add(getResources().getString(R.string.photo_size_8m));
			list.add(getResources().getString(R.string.photo_size_5m));
			list.add(getResources().getString(R.string.photo_size_3m));
			list.add(getResources().getString(R.string.photo_size_2m));
		}

        adapter = new SingleChoicAdapter<String>(this, list, 
        		R.drawable.selector_checkbox, mSelectItem);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        adapter.addSelectItemCallBack(new SingleChoicAdapter.UpdateSelectItemCallBack() {
			
			@Override
			public void updateSelectItem(int selectPosition) {
				updateCaptureSize(selectPosition);
			}
		});
	}
	
	public int getSelectItem() {
		return adapter.getSelectItem();
	}
	
	/**
	 * The stop-recording request is fired without waiting for its reply; for options with indexes
	 * "0", "2", "5", tapping position 1 sends Const.captrueSize + "2".
	 */
	public void updateCaptureSize(final int size) {
		mProgressDialog.show();
		NetworkGet.stopRecording(new Success() {

			@Override
			public void run(String result) {

			}
		});
		int captureSizeValue = size;
		if (itemOptions != null && itemOptions.size() > 0) {
			captureSizeValue = Integer.parseInt(itemOptions.get(size).index);
		}
		final int paramSize = captureSizeValue;
		NetworkGet.netword(this,Const.captrueSize + captureSizeValue, 
				new Success() {
			@Override
			public void run(String result) {
				mProgressDialog.dismiss();
				boolean isRe = new XmlParserModel(result).isResult();
				// The change counts only if the XML reply reports success and the device is not
				// recording; the adapter already shows the tapped row, so the failure branch
				// restores the old position.
				if (isRe && !DeviceSingleton.getSingleton().isRecording){
					mSelectItem = size;
					adapter.notifyDataSetChanged();
					DeviceSingleton.getSingleton().capture_size = paramSize;
				} else {
					adapter.setmSelectItem(mSelectItem);
					adapter.notifyDataSetChanged();
					Toast.makeText(CapturePicSizeActivity.this, 
							getResources().getString(R.string.modify_failed), Toast.LENGTH_SHORT).show();
				}
				// Recording restarts after the change, and after a refused one too.
				CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
			}
		});
	}
	
}
