/*
 * Lists Wi-Fi networks, one row per WifiItemInfo, showing its SSID and one of four signal icons
 * chosen from the absolute value of its level. getView inflates a new row on every call and
 * ignores convertView, so no views are reused.
 */
package com.teltelix.cardv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.entity.WifiItemInfo;

import java.util.List;

public class WiFiInfoAdapter extends BaseAdapter{
	
	LayoutInflater inflater;
	List<WifiItemInfo> list;
	
	public WiFiInfoAdapter(Context c,List<WifiItemInfo> list) {
		inflater = LayoutInflater.from(c);
		this.list = list;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer rather than the WifiItemInfo, so callers must read
		// the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.item_wifi_list, null);
		WifiItemInfo wifiInfo = list.get(position);
		/**
		 * TextView-wifi name
		 */
		TextView textViewWifiName = (TextView) convertView.findViewById(R.id.textView_wifiname);
		textViewWifiName.setText(wifiInfo.getSSID());
		/**
		 * ImageView-level
		 */
		ImageView wifi_level = (ImageView) convertView.findViewById(R.id.imageView_wifi);
		// Thresholds on the magnitude, checked from largest down. For example, level -65 gives 65,
		// which is not over 70 but is over 50, so it picks iconfont_wifi3. Exactly 70 also lands
		// on wifi3, and 40 picks wifi4.
		if (Math.abs(wifiInfo.getLevel()) > 100) { 
			wifi_level.setBackgroundResource(R.drawable.iconfont_wifi1); 
		} else if (Math.abs(wifiInfo.getLevel()) > 70) { 
			wifi_level.setBackgroundResource(R.drawable.iconfont_wifi2); 
		} else if (Math.abs(wifiInfo.getLevel()) > 50) { 
			wifi_level.setBackgroundResource(R.drawable.iconfont_wifi3); 
		} else { 
			wifi_level.setBackgroundResource(R.drawable.iconfont_wifi4); 
		} 
		return convertView;
	}

}
