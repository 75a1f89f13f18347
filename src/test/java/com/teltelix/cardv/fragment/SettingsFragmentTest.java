/*
 * Drives the settings page inside MainSlidingDrawerActivity under Robolectric, with CameraStandIn
 * as the camera the app talks to, and checks both the screen and the camera's stored values after
 * each action. setUp resets the shared camera, clears queued network requests and fixes
 * DeviceSingleton's cached flags, so every test starts from the same state. open() must run before
 * any helper that reads page. The helpers read views, answer the latest dialog and consume started
 * intents and toasts. Camera replies arrive asynchronously, so checks wait through Loop.until, and
 * drain waits for the app's isRelease flag after each test.
 */
package com.teltelix.cardv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.activity.AboutUsActivity;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.activity.WifiSelectActivity;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CameraStandIn;

/** The camera settings page against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * Obtained from CameraStandIn.shared(), so the same object serves every test; setUp calls
	 * reset() on it before each one.
	 */
	private CameraStandIn cam;
	private Application app;
	/**
	 * Kept after open() so tests can drive pause() and resume() on the host activity.
	 */
	private ActivityController<MainSlidingDrawerActivity> host;
	/**
	 * Root view of the settings fragment; null until open() runs, so text(), on() and the clicks
	 * all need open() first.
	 */
	private View page;

	@Before
	public void setUp() {
		cam = CameraStandIn.shared();
		cam.reset();
		// Drops requests still queued from an earlier test before this one sends its own.
		NetworkGet.removePreRequest();
		DeviceSingleton d = DeviceSingleton.getSingleton();
		// These cached flags are read by the page before the camera answers; recordSwitchOn true
		// is why the record switch first shows on.
		d.isRecording = false;
		d.recordSwitchOn = true;
		d.motion_detection = -1;
		app = RuntimeEnvironment.getApplication();
	}

	/** No camera request of this test may still be on its way when the next one starts. */
	@After
	public void drain() {
		// The result of Loop.until is ignored, so drain waits up to 5000 ms but never fails the
		// test.
		Loop.until(() -> CarDvApplication.instance.isRelease, 5000);
	}

	/** Opens the settings page in its host, with the phone on the camera's Wi-Fi. */
	private void open() {
		// The shadowed WifiManager reports the camera's SSID as the current connection, which the
		// page then shows as wifi_name.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(cam.ssid());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The "fragment" extra set to SETTING_FRAGMENT opens the host on the settings page;
		// setup() runs create, start and resume.
		host = Robolectric.buildActivity(MainSlidingDrawerActivity.class,
				new Intent(app, MainSlidingDrawerActivity.class).putExtra("fragment", LeftSlidingMenuFragment.SETTING_FRAGMENT)).setup();
		page = host.get().getSettingsFragment().getView();
		// The help text containing this firmware string is taken as the sign that the camera's
		// reply reached the page; open() fails if it does not appear within 5 s.
		assertTrue(Loop.until(() -> text(R.id.tv_help).contains("CARDV-V1.0.3"), 5000));
	}

	private String text(int id) {
		// Casts to TextView, so id must name a TextView in page.
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private boolean on(int id) {
		// Switch state is read from isSelected(), which the page uses instead of a checked state.
		return page.findViewById(id).isSelected();
	}

	private static void confirm() {
		// Uses only the most recently created dialog, so the caller must have just opened the one
		// to confirm.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_positive).performClick();
	}

	/** The next activity the app asked for, by class name. */
	private String started() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Intents without a component are implicit ones and are skipped; every intent read is
		// removed from the queue, so each call sees only newer starts.
		while (next != null && next.getComponent() == null) {
			next = shadowOf(app).getNextStartedActivity();
		}
		// Returns null when no explicit start is queued.
		return next == null ? null : next.getComponent().getClassName();
	}

	private static boolean toast(int id) {
		// False when no toast was shown, since equals(null) is false.
		return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsWifiNameFirmwareAndCameraStateOnOpenAndResume() {
		// Set before open() so the page's first read sees them; the test expects 2006 = 1 to show
		// motion_detection on and 2007 = 0 to show check_audio off.
		cam.set(2006, 1);
		cam.set(2007, 0);
		open();
		assertEquals(cam.ssid(), text(R.id.wifi_name));
		assertTrue(Loop.until(() -> on(R.id.motion_detection), 3000));
		assertFalse(on(R.id.check_audio));

		// The camera changes behind the page; it is only seen after pause/resume, which checks
		// that the page rereads the camera on resume.
		cam.set(2007, 1);
		host.pause().resume();
		assertTrue(Loop.until(() -> on(R.id.check_audio), 3000));
	}

	@Test
	public void switchesChangeTheCameraAndThePreference() {
		open();
		assertTrue(Loop.until(() -> on(R.id.check_audio), 3000));
		page.findViewById(R.id.check_audio).performClick();
		// Waits for both the camera value and the switch, so the switch is shown to follow the
		// camera's accepted change.
		assertTrue(Loop.until(() -> cam.get(2007) == 0 && !on(R.id.check_audio), 5000));
		page.findViewById(R.id.motion_detection).performClick();
		assertTrue(Loop.until(() -> cam.get(2006) == 1 && on(R.id.motion_detection), 5000));

		// check_download touches only the preference: the click flips DOWNLOAD_BIG_FILE from its
		// default true to false at once, with no wait.
		assertTrue(on(R.id.check_download));
		page.findViewById(R.id.check_download).performClick();
		assertFalse(on(R.id.check_download));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsFragment.DOWNLOAD_BIG_FILE, true));
	}

	@Test
	public void recordSwitchFollowsTheCameraAndStartsRecording() {
		open();
		// Shown on from the cached flag, then off once the camera reports it is not recording.
		assertTrue(Loop.until(() -> !on(R.id.record_switch), 3000));
		// Turning the switch on must set the camera's 2001 to 1 as well as select the switch.
		page.findViewById(R.id.record_switch).performClick();
		assertTrue(Loop.until(() -> cam.get(2001) == 1 && on(R.id.record_switch), 5000));

		cam.set(2001, 0);
		host.pause().resume();
		assertTrue(Loop.until(() -> !on(R.id.record_switch), 3000));
	}

	@Test
	public void renamesTheCameraWifiAndShowsAFailure() {
		open();
		// Tapping the Wi-Fi name line opens the edit dialog whose dialog_edit field takes the new
		// name.
		page.findViewById(R.id.wifi_name_line).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit)).setText("CARDV_GARAGE");
		confirm();
		// A rename that succeeds shows the reconnect toast, changes the camera's SSID and starts
		// WifiSelectActivity.
		assertTrue(Loop.until(() -> toast(R.string.wifi_connect_again), 5000));
		assertEquals("CARDV_GARAGE", cam.ssid());
		assertEquals(WifiSelectActivity.class.getName(), started());

		// With 3003 refused, the rename fails: the failure toast appears, the dialog closes and
		// the SSID stays as set by the first rename.
		cam.refuse(3003, true);
		page.findViewById(R.id.wifi_name_line).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit)).setText("CARDV_OTHER");
		confirm();
		assertTrue(Loop.until(() -> toast(R.string.modify_failed), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("CARDV_GARAGE", cam.ssid());
	}

	@Test
	public void resetsAfterConfirmOpensAboutAndUnbinds() {
		// Set to 3 before opening so the reset can be seen to bring 2003 back to 1.
		cam.set(2003, 3);
		open();
		page.findViewById(R.id.btn_tuchu).performClick();
		confirm();
		assertTrue(Loop.until(() -> toast(R.string.system_reset_success), 5000));
		assertEquals(1, cam.get(2003));

		page.findViewById(R.id.tv_help).performClick();
		assertEquals(AboutUsActivity.class.getName(), started());
		// started() only records the intent, so AboutUsActivity is built here separately to check
		// its name and version text.
		AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals(app.getString(R.string.app_name), ((TextView) aboutUs.findViewById(R.id.tv_app_name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) aboutUs.findViewById(R.id.tv_app_version)).getText().toString());

		// Unbinding is checked without waiting: the home start and the success toast are both
		// present right after confirm().
		page.findViewById(R.id.btn_jiechu).performClick();
		confirm();
		assertEquals(FeatureSelectActivity.class.getName(), started());
		assertTrue(toast(R.string.jiechu_success));
	}
}
