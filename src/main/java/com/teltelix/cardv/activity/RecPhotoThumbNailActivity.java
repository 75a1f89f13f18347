/*
 * Takes the photo list from the PHOTO_LIST extra, sorts it newest first and numbers the day
 * sections for RecPhotoGridAdapter. A tap sends the photo's server path, its grid position and its
 * file path to RecPhotoViewActivity. The reply may remove that position, and each reply that
 * carries data is handed on as this screen's own result.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.adapter.RecPhotoGridAdapter;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.fragment.ResGroupFragment;
import com.teltelix.cardv.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera's photos (extra "phont_list"), newest first under one header a day. A tap opens the
 * photo in RecPhotoViewActivity; a photo deleted there leaves the grid.
 */
public class RecPhotoThumbNailActivity extends BaseActivity {

	private static final int REQUEST_VIEW = 2;

	private List<Photo> photoList = new ArrayList<Photo>();
	private RecPhotoGridAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recphoto_thumbnail);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.tupian));

		List<Photo> photos = (List<Photo>) getIntent().getSerializableExtra(ResGroupFragment.PHOTO_LIST);
		if (photos != null) {
			photoList.addAll(photos);
		}
		// newest first; "yyyy/MM/dd HH:mm:ss" sorts as text
		Collections.sort(photoList, new Comparator<Photo>() {
			@Override
			public int compare(Photo a, Photo b) {
				// A photo without a time counts as "", which sorts after every real time in this
				// descending order.
				String ta = a.getTime() == null ? "" : a.getTime();
				String tb = b.getTime() == null ? "" : b.getTime();
				return tb.compareTo(ta);
			}
		});
		// Sections are numbered 0, 1, 2 in order of first appearance, so after the sort 0 is the
		// newest day; photos without a date share the "" section.
		Map<String, Integer> sections = new HashMap<String, Integer>();
		for (Photo photo : photoList) {
			String date = photo.getDate() == null ? "" : photo.getDate();
			if (!sections.containsKey(date)) {
				sections.put(date, sections.size());
			}
			photo.setSection(sections.get(date));
		}

		StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) findViewById(R.id.photo_grid);
		mAdapter = new RecPhotoGridAdapter(this, photoList);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Photo photo = photoList.get(position);
				Intent intent = new Intent(RecPhotoThumbNailActivity.this, RecPhotoViewActivity.class);
				// The position is also the photo's index in photoList, which the result handling
				// below uses to remove it.
				intent.putExtra("imgPath", photo.serverFilePath());
				intent.putExtra("imgPos", position);
				intent.putExtra("fPath", photo.getFpath());
				startActivityForResult(intent, REQUEST_VIEW);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reply without data ends here, and this screen's result is then left as it was.
		if (requestCode != REQUEST_VIEW || data == null) {
			return;
		}
		// 1: the photo was deleted on the camera; 2: it was saved to the album
		if (resultCode == 1) {
			int position = data.getIntExtra("position", -1);
			// A missing or out-of-range position is ignored, so the list is only shortened at a
			// valid index.
			if (position >= 0 && position < photoList.size()) {
				photoList.remove(position);
				mAdapter.notifyDataSetChanged();
			}
		}
		// Hands the same code and data on as this screen's result, the save code 2 included.
		setResult(resultCode, data);
	}
}
