/*
 * Displays the activity_suibiankankan layout and adds nothing beyond the base activity.
 */
package com.teltelix.cardv.activity;

import android.os.Bundle;

import com.jalrovia.sportdv.R;

/**
 * ClassName:SuiBianKanKanActivity
 * 随便看看
 */
public class SuiBianKanKanActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_suibiankankan);

	}
}
