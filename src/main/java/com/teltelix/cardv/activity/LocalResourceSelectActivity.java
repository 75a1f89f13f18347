/*
 * Offers two entries, each opening its thumbnail screen; this screen keeps no state and does not
 * finish, so back returns here.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrovia.sportdv.R;

/**
 * 本地文件选择：已下载的视频或已保存的照片。
 * 从首页的"本地文件"和未连接记录仪时打开。
 */
public class LocalResourceSelectActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_resource_select);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.select_local_files));
		findViewById(R.id.local_video_entry).setOnClickListener(this);
		findViewById(R.id.local_photo_entry).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two entries have this listener; any other id does nothing.
		switch (v.getId()) {
		case R.id.local_video_entry:
			startActivity(new Intent(this, LocalVideoThumbNailActivity.class));
			break;
		case R.id.local_photo_entry:
			startActivity(new Intent(this, LocalPhotoThumbNailActivity.class));
			break;
		}
	}
}
