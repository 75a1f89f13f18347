/*
 * Lets the user pick the loop-recording length from the device menu options for command "2003" and
 * sends the choice to the device. A tap on a new row stops recording, sends the value and waits
 * behind a non-cancelable progress dialog. On success the shared DeviceSingleton is updated and an
 * EventBus event tells subscribers the record time changed; otherwise the list goes back to the
 * old row. Auto-recording is restarted in both cases.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.adapter.SingleChoicAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.MenuItemOption;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.XmlParserModel;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CyclicTimeActivity extends BaseActivity {

	private ListView listView;
	private List<String> list;
	private SingleChoicAdapter<String> adapter;
	private int mSelectItem = -1;
	private ProgressDialog mProgressDialog;
	public ArrayList<MenuItemOption> itemOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		list = new ArrayList<String>();
        // An option whose index is "0" is dropped when it comes first. For example, indexes
        // "0","1","3","5" leave "1","3","5" at positions 0 to 2.
        itemOptions = DeviceSingleton.getSingleton().findMenuItemOptionsByCmd("2003");
        if (itemOptions != null && itemOptions.size() > 0 ){
        	if (itemOptions.get(0).index.equals("0")){
				itemOptions.remove(0);
			}
		}
		// The stored length is compared as a string with each option index; with no match the
		// selection stays -1 and no row is checked.
		int param = DeviceSingleton.getSingleton().cricle_time;
        if (itemOptions != null) {
            for (int i = 0; i < itemOptions.size(); i++) {
                MenuItemOption optionItem = itemOptions.get(i);
                if (optionItem.index.equals("" + param)) {
                    mSelectItem = i;
                }
                list.add(optionItem.itemId);
            }
        }

        // The list is filled before init runs, because the adapter is created from it there.
        setContentView(R.layout.activity_cyclic_time);
        init();
        setTitleBarBack();
        setTitleBarTitle(getResources().getString(R.string.cyclic_time));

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
				// Tapping the row that is already confirmed sends nothing to the device.
				if (mSelectItem != selectItem)
					updateCyclicTime(selectItem);
			}
		});
        
	}
	
	public int getSelectItem() {
		return adapter.getSelectItem();
	}
	
	public void updateCyclicTime(final int size) {
		mProgressDialog.show();
		NetworkGet.stopRecording(new Success() {

			@Override
			public void run(String result) {

			}
		});
		// A position maps to its option's index; a position past the options falls back to the
		// position itself as the value.
		String param = ("" + size);
		if (size < itemOptions.size())
            param = itemOptions.get(size).index;
        final String cricleTime = param;
		NetworkGet.netword(this,Const.cyclicRecord + param, 
				new Success() {
			@Override
			public void run(String result) {
				mProgressDialog.dismiss();
				boolean isRe = new XmlParserModel(result).isResult();
				if (isRe && !DeviceSingleton.getSingleton().isRecording){
					// 更新录像时间
					EventBus.getDefault().post(RtspPlayerActivity.CHANGE_RECORD_TIME);
					mSelectItem = size;
					adapter.notifyDataSetChanged();
					// The index string is parsed here, so a non-numeric index would throw
					// NumberFormatException after the request had already succeeded.
					DeviceSingleton.getSingleton().cricle_time = Integer.parseInt(cricleTime);
				}else {
					adapter.setmSelectItem(mSelectItem);
					adapter.notifyDataSetChanged();
					Toast.makeText(CyclicTimeActivity.this, 
							getResources().getString(R.string.modify_failed), Toast.LENGTH_SHORT).show();
				}
				// Recording restarts after the change, and after a refused one too.
				CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
			}
		});
	}
	
}
