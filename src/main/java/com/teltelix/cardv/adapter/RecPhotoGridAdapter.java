/*
 * Feeds a photo grid with sticky headers, where each cell's MyImageView gets the photo at that
 * position, loaded by Universal Image Loader from its server file path. While loading or on
 * failure the cell shows default_photo, and images are cached in memory and on disk. Header views
 * show the photo's date, and getHeaderId passes the photo's section to the grid as the header id.
 * Cells and headers reuse inflated views through holder objects stored as view tags. When
 * CarDvApplication.instance.isMachine is set, each new cell's image height comes from
 * Tools.getGirdItemHeigh.
 */
package com.teltelix.cardv.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.view.MyImageView;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class RecPhotoGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter{

	private List<Photo> list;
	private LayoutInflater mInflater;
	/**
	 * One Point is shared by every cell, so each measurement overwrites the previous one and it
	 * holds only the last size reported.
	 */
	private Point mPoint = new Point(0,0);//用来封装ImageView的宽和高的对象
	
	public RecPhotoGridAdapter(Context context,List<Photo> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}
	
	public static class ViewHolder{
		public MyImageView mImageView;
	}
	
	public static class HeaderViewHolder{
		public TextView mTextView;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if(convertView == null){
			mHolder = new ViewHolder();
			// Passing parent with false gives the row layout params for the grid without adding it
			// yet; the grid attaches the returned view itself.
			convertView = mInflater.inflate(R.layout.imggrid_item, parent, false);
			/**
			 * 机器模式下调整条目高度
			 */
			if(CarDvApplication.instance.isMachine){
				MyImageView imgGridItem = (MyImageView)convertView.findViewById(R.id.imggrid_item);
	            // The cast assumes imggrid_item sits directly in a RelativeLayout. Only the height
	            // is changed, so the width still comes from the layout file.
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgGridItem.getLayoutParams();
	            params.height = Tools.getGirdItemHeigh();
	            imgGridItem.setLayoutParams(params);			            
			}
			mHolder.mImageView = (MyImageView)convertView.findViewById(R.id.imggrid_item);
			convertView.setTag(mHolder);
			//记录MyImageView测量后的宽和高
			mHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
		}else{
			// A recycled view always carries the holder set a few lines up, because only this
			// branch creates views of this type.
			mHolder = (ViewHolder)convertView.getTag();
		}
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		String filePath = list.get(position).serverFilePath();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving decoded bitmap
		// memory but dropping transparency.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_photo) // resource or drawable
		.showImageOnFail(R.drawable.default_photo) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		imageLoader.displayImage(filePath, mHolder.mImageView, options);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
		HeaderViewHolder mHolder = null;
		if(convertView == null){
			mHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.grid_header, parent, false);
			mHolder.mTextView = (TextView)convertView.findViewById(R.id.header);
			convertView.setTag(mHolder);
		}else{
			mHolder = (HeaderViewHolder)convertView.getTag();
		}
		// Header text is the date of the photo at this position, read again on every bind because
		// header views are recycled.
		mHolder.mTextView.setText(list.get(position).getDate());
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The section number is the header key, so photos meant to share a header must return the
		// same section.
		return list.get(position).getSection();
	}

}
