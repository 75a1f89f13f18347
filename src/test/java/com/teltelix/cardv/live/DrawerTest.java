/*
 * Drives MainSlidingDrawerActivity under Robolectric. It starts on the settings page, then uses
 * the left drawer menu to switch to the resources page and then the mall page. The single test
 * checks which fragment is current after each click and the drawer's lock mode while the resources
 * page loads. It also checks that the back key on the mall page steps its web view back instead of
 * finishing the activity. settle advances the paused main looper in small steps so the drawer's
 * animated slide can reach its end before each assertion.
 */
package com.teltelix.cardv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.fragment.LeftSlidingMenuFragment;
import com.teltelix.cardv.fragment.MallFragment;
import com.teltelix.cardv.fragment.ResGroupFragment;
import com.teltelix.cardv.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.CameraStandIn;

/** The drawer host and its menu. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	@Test
	public void menuSwitchesThePagesAndBackGoesToTheMallPage() {
		// The shared CameraStandIn is reset before the activity is built, so values left by
		// earlier tests do not reach this one.
		CameraStandIn.shared().reset();
		// The "fragment" extra selects the starting page; SETTING_FRAGMENT must make
		// getCurrentFragment a SettingsFragment, which is the same object getSettingsFragment
		// returns.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSlidingDrawerActivity.class)
				.putExtra("fragment", LeftSlidingMenuFragment.SETTING_FRAGMENT);
		MainSlidingDrawerActivity host = Robolectric.buildActivity(MainSlidingDrawerActivity.class, intent).setup().get();
		DrawerLayout drawer = host.findViewById(R.id.drawer_layout);
		assertTrue(host.getCurrentFragment() instanceof SettingsFragment);
		assertSame(host.getCurrentFragment(), host.getSettingsFragment());

		// The settings page's menu button opens the drawer; the menu's resources entry swaps the page.
		host.getCurrentFragment().getView().findViewById(R.id.ibtn_return).performClick();
		assertTrue(settle(drawer, true));
		host.findViewById(R.id.resBtnLayout).performClick();
		// The menu click commits a fragment transaction; executing pending transactions now makes
		// the swap visible to the assertions that follow.
		host.getFragmentManager().executePendingTransactions();
		assertTrue(host.getCurrentFragment() instanceof ResGroupFragment);
		assertSame(host.getCurrentFragment(), host.getResGroupFragment());
		// While the camera's file list loads the drawer is locked, then freed again.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
		// The drawer closes after the page swap, and settle runs that slide to its end before the
		// wait for the unlock.
		assertTrue(settle(drawer, false));
		// The drawer unlocks after the file list loads, so Loop.until keeps checking the lock mode
		// until it reads unlocked or its 10000 limit passes.
		assertTrue(Loop.until(() -> drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED,
				10000));

		// The mall page (its menu entry shows on some brands only) takes the back key while it has history.
		host.findViewById(R.id.mallBtnLayout).performClick();
		// Idling the main looper runs the fragment swap and the web view's first load, both queued
		// by the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.getCurrentFragment() instanceof MallFragment);
		WebView web = ((PullToRefreshWebView) host.getCurrentFragment().getView()
				.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
		assertEquals(CarDvApplication.getInstance().getHomePageUrl(), shadowOf(web).getLastLoadedUrl());
		// Two history entries give the web view a page to go back to, so the back key below can be
		// taken by goBack rather than by the activity.
		shadowOf(web).pushEntryToHistory(CarDvApplication.getInstance().getHomePageUrl());
		shadowOf(web).pushEntryToHistory(CarDvApplication.getInstance().getHomePageUrl() + "#item");
		host.getCurrentFragment().getView().findViewById(R.id.ibtn_return).performClick();
		// Three checks together show the back key went to the web view: onKeyDown returns true,
		// goBack was called exactly once, and the activity is not finishing.
		assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(host.isFinishing());
		// Waits for the application's isRelease flag before the test ends; the result of this wait
		// is not asserted.
		Loop.until(() -> CarDvApplication.instance.isRelease, 3000);
	}

	/** Runs the drawer's slide to its end; true when it ends open (or closed) as asked. */
	private static boolean settle(DrawerLayout drawer, boolean open) {
		// Runs at most 100 rounds of 20 ms, about 2 s of looper time, and stops as soon as the
		// drawer is in the requested state.
		for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// computeScroll advances the drawer's settling scroll by one step after each advance
			// of the clock.
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(GravityCompat.START) == open;
	}
}
