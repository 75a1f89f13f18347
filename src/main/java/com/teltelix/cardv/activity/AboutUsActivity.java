/*
 * Fills the about screen once in onCreate: the app name comes from resources, and the version line
 * joins the trimmed version label, a space and the package's versionName.
 */
package com.teltelix.cardv.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrovia.sportdv.R;

/**
 * About screen: the app's name and the installed version.
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.about_us));

		// Stays empty if the package lookup fails, so the line then shows the label alone followed
		// by a space.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.tv_app_version)).setText(
				getResources().getString(R.string.version_name).trim() + " " + versionName);
	}
}
