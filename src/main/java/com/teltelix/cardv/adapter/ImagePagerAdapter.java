/*
 * Supplies one ImageView per banner position to an adapter view, loading each entry of imageIdList
 * through Universal Image Loader and reporting clicks with the linkUrlArray entry at the same
 * index. The constructor resets and re-initialises the shared loader with a default configuration
 * and builds three placeholder option sets. Positions 0, 1 and 2 each get their own set, and later
 * positions reuse the first. With infinite looping on, the count becomes Integer.MAX_VALUE and
 * each position is folded back into the list by modulo.
 */
package com.teltelix.cardv.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltelix.cardv.utils.VersionInfo;

import java.util.List;

public class ImagePagerAdapter extends BaseAdapter {

	private List<String> imageIdList;
	private List<String> urlTitlesList;
	private List<String> linkUrlArray;

	private Context context;
	/**
	 * Image count captured once at construction and used as the modulo divisor in getPosition; it
	 * stays 0 when the list is null.
	 */
	private int size;
	private boolean isInfiniteLoop;
	private ItemClickListener mClickListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions[] options = new DisplayImageOptions[3];

	public ImagePagerAdapter(Context context,
			List<String> imageIdList,
			List<String> linkUrlArray,
			List<String> urlTitlesList,
			ItemClickListener clickListener) {
		this.context = context;
		this.imageIdList = imageIdList;
		if(imageIdList != null){
			this.size = imageIdList.size();
		}
		this.linkUrlArray = linkUrlArray;
		this.urlTitlesList = urlTitlesList;
		this.isInfiniteLoop = false;
		
		imageLoader = ImageLoader.getInstance();
		// Destroying first drops any earlier configuration, so that init applies this context's
		// default configuration.
		imageLoader.destroy();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		int startBig = R.drawable.ic_launcher;
		int startSmall = R.drawable.ic_launcher;
		int startDetail = R.drawable.ic_launcher;
		
		// When the VersionInfo check passes, the second and third option sets use their own
		// drawables; otherwise all three use the launcher icon.
		if(VersionInfo.isLenovo()){
			startSmall = R.drawable.adw2;
			startDetail = R.drawable.adw3;
		}

		options[0] = new DisplayImageOptions.Builder()
				.showStubImage(startBig)
				.showImageForEmptyUri(startBig)
				.showImageOnFail(startBig)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();
		options[1] = new DisplayImageOptions.Builder()
				.showStubImage(startSmall)
				.showImageForEmptyUri(startSmall)
				.showImageOnFail(startSmall)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();
		options[2] = new DisplayImageOptions.Builder()
				.showStubImage(startDetail)
				.showImageForEmptyUri(startDetail)
				.showImageOnFail(startDetail)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();
		mClickListener = clickListener;

	}

	@Override
	public int getCount() {
		// Infinite loop
		return isInfiniteLoop ? Integer.MAX_VALUE : imageIdList.size();
	}

	/**
	 * get real position when infinite loop is on.
	 *
	 * @param position
	 * @return real position
	 */
	private int getPosition(int position) {
		// With looping on and 3 images, position 7 maps to 7 % 3 = 1.
		return (isInfiniteLoop ? position % size : position);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup container) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = holder.imageView = new ImageView(context);
			holder.imageView
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		String imgUrl = imageIdList.get(getPosition(position));
		// Only URLs starting with "http:", "https:" or "file:" (a cached copy) are loaded. Anything
		// else is displayed as an empty URI, so the empty-URI placeholder shows.
		if(imgUrl.startsWith("http:") || imgUrl.startsWith("https:") || imgUrl.startsWith("file:")){
			// The option set follows the real position: position 1 uses options[1], and position 4
			// falls back to options[0].
			imageLoader.displayImage(
					imgUrl,
					holder.imageView,
					getPosition(position)>2 ? options[0] : options[getPosition(position)]);
		}else{
			imageLoader.displayImage("",
					holder.imageView,
					getPosition(position)>2 ? options[0] : options[getPosition(position)]);
		}
		// The listener is set again on every bind, so a recycled view reports the link for its
		// current position.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String linkUrl = linkUrlArray.get(getPosition(position));
				if (mClickListener != null) {
					mClickListener.onClick(linkUrl);
				}
			}
		});

		return view;
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	public boolean isInfiniteLoop() {
		return this.isInfiniteLoop;
	}

	private static class ViewHolder {
		ImageView imageView;
	}

	public interface ItemClickListener {
		public void onClick(String url);
	}
}
