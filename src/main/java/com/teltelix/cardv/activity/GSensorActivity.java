/*
 * Builds the option list in onCreate before the layout, because init hands list and mSelectItem to
 * the SingleChoicAdapter. Tapping a different row calls updateSetting. On the camera's reply,
 * updateSetting either stores the value in DeviceSingleton and restarts recording, or restores the
 * old tick. itemOptions is null exactly when the fixed resource list is in use, and that tells
 * updateSetting whether to send an option's index or the row position.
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
import java.util.Arrays;
import java.util.List;

/**
 * G-sensor sensitivity picker (command 2011). With the boolean extra "parkDetection" it is the
 * parking-monitoring picker instead, sent with the command the camera reported it under
 * (DeviceSingleton.parkDetectString). Options come from the device menu for the command, or from
 * a fixed list whose positions are the values sent.
 */
public class GSensorActivity extends BaseActivity {

	private ListView listView;
	private List<String> list;
	private SingleChoicAdapter<String> adapter;
	/**
	 * Row of the current setting; -1 when the current value matches no row, so nothing is ticked.
	 */
	private int mSelectItem = -1;
	private ProgressDialog mProgressDialog;
	private ArrayList<MenuItemOption> itemOptions;
	private boolean parkDetection;
	private String cmdString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceSingleton device = DeviceSingleton.getSingleton();
		parkDetection = getIntent().getBooleanExtra("parkDetection", false);
		// The park picker sends under the command the camera reported; the sensitivity picker
		// always sends under 2011.
		cmdString = parkDetection ? device.parkDetectString : "2011";
		int current = parkDetection ? device.park_detection : device.movie_gsensor;

		list = new ArrayList<String>();
		itemOptions = device.findMenuItemOptionsByCmd(cmdString);
		if (itemOptions != null && itemOptions.size() > 0) {
			for (int i = 0; i < itemOptions.size(); i++) {
				MenuItemOption optionItem = itemOptions.get(i);
				// Options are matched by their index text against the current number, e.g. a
				// current value of 2 ticks the option whose index is "2".
				if (optionItem.index.equals("" + current)) {
					mSelectItem = i;
				}
				list.add(optionItem.itemId);
			}
		} else {
			// An empty menu list is treated like none, so updateSetting falls back to row
			// positions.
			itemOptions = null;
			list.addAll(Arrays.asList(getResources().getStringArray(
					parkDetection ? R.array.park_detection_options : R.array.gsensor_options)));
			// With the fixed list the value is the position, so a current value beyond the list
			// ticks nothing.
			if (current < list.size()) {
				mSelectItem = current;
			}
		}

		setContentView(R.layout.activity_gsensor);
		init();
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(parkDetection ? R.string.park_detection : R.string.gsensor_sensitivity));
	}

	public void init() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
		mProgressDialog.setCancelable(false);
		listView = (ListView) findViewById(R.id.listView);

		adapter = new SingleChoicAdapter<String>(this, list,
				R.drawable.selector_checkbox, mSelectItem);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		adapter.addSelectItemCallBack(new SingleChoicAdapter.UpdateSelectItemCallBack() {

			@Override
			public void updateSelectItem(int selectItem) {
				// Choosing the current item sends nothing.
				if (mSelectItem != selectItem)
					updateSetting(selectItem);
			}
		});
	}

	/**
	 * Stops recording, sends the option at this position, keeps it when the camera accepts it and
	 * restarts recording; otherwise puts the tick back and says the change failed.
	 */
	public void updateSetting(final int position) {
		mProgressDialog.show();
		// Recording is stopped first and its reply ignored; the check on the reply below reads
		// isRecording instead.
		NetworkGet.stopRecording(new Success() {

			@Override
			public void run(String result) {

			}
		});
		// A menu option sends its index, which must parse as an int; the fixed list sends the row,
		// e.g. row 1 sends 1.
		final int value = itemOptions != null ? Integer.parseInt(itemOptions.get(position).index) : position;
		// Park detection goes through the generic command URL with the value as par; the
		// sensitivity uses its own ready-made prefix.
		String url = parkDetection
				? Const.COMMAND_URL + cmdString + "&par=" + value
				: Const.movieGSensor + value;
		NetworkGet.netword(this, url, new Success() {
			@Override
			public void run(String result) {
				mProgressDialog.hide();
				boolean isRe = new XmlParserModel(result).isResult();
				// The change is accepted only when the reply parses as a success and the camera is
				// no longer recording.
				if (isRe && !DeviceSingleton.getSingleton().isRecording) {
					mSelectItem = position;
					adapter.notifyDataSetChanged();
					if (parkDetection) {
						DeviceSingleton.getSingleton().park_detection = value;
					} else {
						DeviceSingleton.getSingleton().movie_gsensor = value;
					}
					// Recording is restarted only after an accepted change.
					CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
				} else {
					// The adapter has already moved its tick to the tapped row; this puts it back
					// on the kept setting.
					adapter.setmSelectItem(mSelectItem);
					adapter.notifyDataSetChanged();
					Toast.makeText(GSensorActivity.this,
							getResources().getString(R.string.modify_failed), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
