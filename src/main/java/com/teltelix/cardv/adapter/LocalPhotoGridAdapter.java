/*
 * Backs a sticky-header photo grid: each cell loads a Photo's file from Const.ALBUM_PATH through
 * the shared ImageLoader, and each header shows a photo's date. The header key for a position is
 * that photo's section value from getHeaderId, and getHeaderView supplies the header's text.
 */
package com.teltelix.cardv.adapter;

import android.content.Context;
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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.Tools;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.view.MyImageView;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class LocalPhotoGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private LayoutInflater mInflater;
	private List<Photo> mPhotoList;
	private DisplayImageOptions options;
	/**
	 * Holds the most recent width and height reported by any cell's image view.
	 */
	private Point mPoint = new Point(0, 0);

	public LocalPhotoGridAdapter(Context context, List<Photo> photoList) {
		this.mPhotoList = photoList;
		mInflater = LayoutInflater.from(context);
		options = Utils.getDisplatOption();
	}

	@Override
	public int getCount() {
		return mPhotoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.imggrid_item, arg2,
					false);
			// When isMachine is set, the image height is replaced by Tools.getGirdItemHeigh().
			// This happens only at inflation, and recycled cells keep that height.
			if(CarDvApplication.instance.isMachine){
				MyImageView imageView = (MyImageView) convertView
						.findViewById(R.id.imggrid_item);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
						.getLayoutParams();
				params.height = Tools.getGirdItemHeigh();
				imageView.setLayoutParams(params);
			}
			holder.mImageView = (MyImageView) convertView
					.findViewById(R.id.imggrid_item);
			convertView.setTag(holder);
			holder.mImageView
					.setOnMeasureListener(new MyImageView.OnMeasureListener() {

						@Override
						public void onMeasureSize(int width, int height) {
							mPoint.set(width, height);
						}
					});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position past the list's end skips loading, and the recycled cell keeps whatever image
		// it had.
		if (position < mPhotoList.size()) {
			String uri = Const.ALBUM_PATH + mPhotoList.get(position).getName();
			 // The path is wrapped with the file scheme, so the loader reads the image from local
			 // storage.
			 ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(uri), holder.mImageView, options);
		}
		return convertView;
	}

	public static class ViewHolder {
		public MyImageView mImageView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.grid_header, parent, false);
			holder.mTextView = (TextView) convertView
					.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		if (position < mPhotoList.size()) {
			// The text is the date of the photo at the given position.
			holder.mTextView.setText(mPhotoList.get(position).getDate());
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Photos with the same section value share the same header key.
		return mPhotoList.get(position).getSection();
	}

	public static class HeaderViewHolder {
		public TextView mTextView;
	}
}
