/*
 * Tests the update check that FeatureSelectActivity starts against the WebStandIn server. A newer
 * latest version shows a dialog whose confirm button downloads the package and asks to view it as
 * an APK. A save that cannot happen closes the progress dialog and shows a toast, and no newer
 * version shows nothing. The camera is offline during each test and comes back in tearDown. form()
 * reads the forms the web server received, and dialogWith and find search the showing dialogs'
 * view trees for an exact text.
 */
package com.teltelix.cardv.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import standin.CameraStandIn;
import standin.WebStandIn;

/** Jobs against the web server stand-in: check update (the start's ad switch: StartTest; the home adverts: HomeTest). */
@RunWith(RobolectricTestRunner.class)
public class WebServerJobsTest {
	private final WebStandIn web = WebStandIn.shared();
	private CarDvApplication app;

	@Before
	public void setUp() {
		app = CarDvApplication.getInstance();
		web.reset();
		CameraStandIn.shared().reset();
		// Offline, the camera drops every connection unanswered, so only the web server answers
		// what the app asks.
		CameraStandIn.shared().setOnline(false);
	}

	@After
	public void tearDown() {
		Loop.until(() -> app.isRelease, 6000); // camera commands in flight come back before the next test
		// reset() also turns the camera back online for tests that follow.
		CameraStandIn.shared().reset();
	}

	@Test
	public void newerVersionShowsUpdateDialogAndItsDownloadFetchesTheApk() {
		// Latest version 2 against the app's own "1", which the check form reports below.
		web.setLatestVersion(2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(FeatureSelectActivity.class).setup();
		String info = app.getString(R.string.check_update_info);
		assertTrue(Loop.until(() -> dialogWith(info) != null, 10000));
		// The check is posted as a form with app_action 2004 carrying the app's version.
		assertEquals("1", form("2004").get("version"));
		android.content.Context c = dialogWith(info).getContext();
		// Unwraps ContextWrappers until the activity, to prove the dialog was built on the
		// activity and not on the application.
		while (c instanceof android.content.ContextWrapper && !(c instanceof FeatureSelectActivity)) {
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		assertTrue("dialog built on the activity", c instanceof FeatureSelectActivity);
		View update = find(dialogWith(info).getWindow().getDecorView(), app.getString(R.string.update_conform));
		update.performClick();
		// A one-slot array, since the lambda may only capture effectively final locals;
		// getNextStartedActivity consumes each intent, so the first ACTION_VIEW one is kept here.
		final Intent[] install = new Intent[1];
		assertTrue(Loop.until(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
				install[0] = i;
			}
			return install[0] != null;
		}, 15000));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The saved updata.apk must match the served package byte count for byte count.
		assertEquals(new File("stubs/web/app/update.apk").length(),
				new File(Environment.getExternalStorageDirectory(), "updata.apk").length());
	}

	@Test
	public void aFailedDownloadClosesItsProgressAndSaysSo() {
		web.setLatestVersion(2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // nowhere to save the package
		Robolectric.buildActivity(FeatureSelectActivity.class).setup();
		String info = app.getString(R.string.check_update_info);
		assertTrue(Loop.until(() -> dialogWith(info) != null, 10000));
		find(dialogWith(info).getWindow().getDecorView(), app.getString(R.string.update_conform)).performClick();
		// The latest dialog after the click is the download's progress dialog, kept to check that
		// it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(Loop.until(() -> app.getString(R.string.download_apk_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(progress.isShowing());
	}

	@Test
	public void noNewerVersionShowsNothing() {
		Robolectric.buildActivity(FeatureSelectActivity.class).setup();
		// The 2004 form shows the check ran; Loop.run(500) leaves time for a late dialog before
		// asserting there is none.
		assertTrue(Loop.until(() -> form("2004") != null, 10000));
		Loop.run(500);
		assertNull(dialogWith(app.getString(R.string.check_update_info)));
	}

	private Map<String, String> form(String action) {
		for (Map<String, String> f : web.received()) {
			if (action.equals(f.get("app_action"))) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The first dialog still showing with a TextView of exactly that text; isShowing skips dialogs
	 * already closed, or null.
	 */
	private static Dialog dialogWith(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
				return d;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		// contentEquals compares the text of any CharSequence, so styled text matches too; the
		// depth-first search returns the first hit.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
