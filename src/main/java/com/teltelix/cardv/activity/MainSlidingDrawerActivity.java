/*
 * onCreate builds the drawer menu and has it pick the first page, which comes back through
 * switchContent to fill the content frame. mCurrentFragment decides whether a switch does anything
 * and whether the back key goes to the mall page first. The resources and settings fragments are
 * remembered once shown, so other code can reach them through the getters.
 */
package com.teltelix.cardv.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.fragment.LeftSlidingMenuFragment;
import com.teltelix.cardv.fragment.MallFragment;
import com.teltelix.cardv.fragment.ResGroupFragment;
import com.teltelix.cardv.fragment.SettingsFragment;

/**
 * Host of the camera's resources, settings and mall pages. A drawer on the left holds
 * LeftSlidingMenuFragment, whose entries swap the content fragment. The int extra "fragment" picks
 * the first page with LeftSlidingMenuFragment's codes (1 resources, 2 mall, 3 settings).
 */
public class MainSlidingDrawerActivity extends BaseActivity {

	private DrawerLayout mDrawerLayout;
	private LeftSlidingMenuFragment mLeftMenuFragment;
	private Fragment mCurrentFragment;
	private ResGroupFragment mResGroupFragment;
	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_sliding_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mLeftMenuFragment = new LeftSlidingMenuFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.left_menu_frame, mLeftMenuFragment).commit();
		// The menu must be attached before it can switch the content.
		getFragmentManager().executePendingTransactions();

		// Without the extra the resources page opens first.
		mLeftMenuFragment.selectFragment(getIntent().getIntExtra("fragment",
				LeftSlidingMenuFragment.RES_FRAGMENT));
	}

	/**
	 * Shows the given fragment as the content and closes the drawer. The resources and settings
	 * fragments shown are kept, so getResGroupFragment/getSettingsFragment hand back the same ones.
	 */
	public void switchContent(Fragment fragment) {
		// Choosing the page already shown runs no transaction, but the drawer is still closed.
		if (fragment != mCurrentFragment) {
			mCurrentFragment = fragment;
			// Only these two are remembered; a mall page replaces mCurrentFragment alone, and a
			// remembered fragment stays set after another page replaces it.
			if (fragment instanceof ResGroupFragment) {
				mResGroupFragment = (ResGroupFragment) fragment;
			} else if (fragment instanceof SettingsFragment) {
				mSettingsFragment = (SettingsFragment) fragment;
			}
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();
		}
		mDrawerLayout.closeDrawer(GravityCompat.START);
	}

	/** The resources fragment once it has been shown, else null. */
	public ResGroupFragment getResGroupFragment() {
		return mResGroupFragment;
	}

	/** The settings fragment once it has been shown, else null. */
	public SettingsFragment getSettingsFragment() {
		return mSettingsFragment;
	}

	/** The content fragment now shown, null before the first switch. */
	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}

	/** Opens the menu drawer, or closes it when it is open. */
	public void showLeftRightSlidingMenu() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}

	/** true keeps the drawer closed and locked (e.g. while a page loads); false frees it again. */
	public void prohibitSlidingMenu(boolean prohibit) {
		mDrawerLayout.setDrawerLockMode(prohibit ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
				: DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The mall page walks its web history back first.
		if (mCurrentFragment instanceof MallFragment
				&& ((MallFragment) mCurrentFragment).onKeyDown(keyCode, event)) {
			// true only when the mall page took the key; other keys and other pages get the
			// default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
