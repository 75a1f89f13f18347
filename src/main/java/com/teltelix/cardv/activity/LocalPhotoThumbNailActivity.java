/*
 * Reads the album folder once on creation and keeps only .jpg, .jpeg and .png files in any letter
 * case, each given a time and a day label from photoDate. The list is then sorted newest first and
 * numbered into day sections from 1. LocalPhotoGridAdapter shows those sections under sticky
 * headers, and with no photos the empty view replaces the grid.
 */
package com.teltelix.cardv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.adapter.LocalPhotoGridAdapter;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 收藏的照片：Const.ALBUM_PATH 下的照片按日期分组显示，最新的在前。
 */
public class LocalPhotoThumbNailActivity extends BaseActivity {

	private StickyGridHeadersGridView mGridView;
	private LinearLayout lEmpty;
	private List<Photo> photoList = new ArrayList<Photo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localphoto);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.saved_photos));
		lEmpty = (LinearLayout) findViewById(R.id.empty_view);
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.photo_grid);
		loadData();
	}

	private void loadData() {
		photoList.clear();
		// null when the folder is missing or cannot be read, which ends in the empty view.
		String[] names = new File(Const.ALBUM_PATH).list();
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if (names != null) {
			for (String name : names) {
				String lower = name.toLowerCase();
				if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))) {
					continue;
				}
				Date date = photoDate(name);
				Photo photo = new Photo();
				photo.setName(name);
				photo.setFpath(Const.ALBUM_PATH + name);
				// This pattern sorts as text in time order, which the comparator below relies on.
				photo.setTime(timeFormat.format(date));
				photo.setDate(dateText(date));
				photoList.add(photo);
			}
		}
		// 最新的照片在前，同一天的照片同一组
		Collections.sort(photoList, new Comparator<Photo>() {
			@Override
			public int compare(Photo a, Photo b) {
				return b.getTime().compareTo(a.getTime());
			}
		});
		String lastDate = null;
		int section = 0;
		// After the sort one day's photos sit together, so each change of label starts the next
		// section: three photos from two days get 1, 1, 2.
		for (Photo photo : photoList) {
			if (!photo.getDate().equals(lastDate)) {
				section++;
				lastDate = photo.getDate();
			}
			photo.setSection(section);
		}

		if (photoList.size() > 0) {
			lEmpty.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(new LocalPhotoGridAdapter(this, photoList));
		} else {
			mGridView.setVisibility(View.GONE);
			lEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 照片时间：文件名以记录仪的 yyyy_MMdd_HHmmss 开头时取文件名，否则取文件的修改时间。
	 */
	private Date photoDate(String name) {
		// 16 is the length of the yyyy_MMdd_HHmmss prefix; strict parsing rejects digits that are
		// not a real time, and such names fall back to the file's modified time.
		if (name.length() >= 16) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy_MMdd_HHmmss");
				format.setLenient(false);
				return format.parse(name.substring(0, 16));
			} catch (ParseException e) {
			}
		}
		return new Date(new File(Const.ALBUM_PATH + name).lastModified());
	}

	/** yyyy年MM月dd日，与记录仪照片列表的分组标题一致 */
	private String dateText(Date date) {
		// Each part comes from its own pattern and each suffix from resources, so the label
		// follows the app's language.
		return new SimpleDateFormat("yyyy").format(date) + getResources().getString(R.string.year)
				+ new SimpleDateFormat("MM").format(date) + getResources().getString(R.string.month)
				+ new SimpleDateFormat("dd").format(date) + getResources().getString(R.string.day);
	}
}
