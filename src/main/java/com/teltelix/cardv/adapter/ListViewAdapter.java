/*
 * Shows three fixed rows built from parallel arrays; each row fills its description, count, time
 * text and image from the same index of msg, num, jilu and img.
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

public class  ListViewAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * All four arrays are read at the same index, and getCount uses msg's length, so a shorter
	 * array throws when its row is bound.
	 */
	private String msg[]={"拍照","收藏","停车记录"};
	private String jilu[]={"2015-11-3 15:30","","2015-11-3 15:30"};
	private int img[]={R.drawable.default_photo,R.drawable.default_photo,R.drawable.default_photo};
	private String num[]={"3","2","34"};
	private Context contexts;
	private ImageView imgs;
	private TextView des,shijian,size;
	
	public ListViewAdapter(Context context){
		System.out.println("fffffffffffffffffffffffffffff");
		this.contexts = context;
		mInflater = LayoutInflater.from(contexts);
	
	}

	@Override
	public int getCount() {
		return msg.length;
	}

	@Override
	public Object getItem(int arg0) {
		return msg[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
 private class ViewHolder{
	public TextView size,shijian,des;
	public ImageView imgs;
}
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		if(view==null){
			System.out.println("$$$$$$$");
			// Inflating without a parent means the root layout attributes in the item XML are not
			// applied.
			view = mInflater.inflate(R.layout.zhaopian_item, null);
			holder=new ViewHolder();
			holder.size=(TextView) view.findViewById(R.id.size);
			holder.des=(TextView) view.findViewById(R.id.des);
			holder.shijian=(TextView) view.findViewById(R.id.shijian);
			holder.imgs=(ImageView) view.findViewById(R.id.imgs);
			// The holder caches the four child views on the row, so recycled rows skip
			// findViewById.
			view.setTag(holder);
		}else{
			holder=(ViewHolder) view.getTag();
		}
		System.out.println(msg.length+"$$$$$$$");
		holder.des.setText(msg[position]);
		holder.size.setText(num[position]);
		holder.shijian.setText(jilu[position]);
		holder.imgs.setImageResource(img[position]);
		return view;
	}

}
