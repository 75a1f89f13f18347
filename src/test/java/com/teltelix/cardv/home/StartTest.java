/*
 * Covers the app's start: MainActivity as launcher entry, the consent dialog and its links,
 * agreeing or refusing, routing to home or the splash, the splash countdown and the web page
 * activities. Each test resets the shared CameraStandIn and WebStandIn and clears closeAdFlag;
 * drain waits for isRelease afterwards. started() is the shared helper that runs the main looper
 * until an activity of a given class is started; HomeTest imports it too. launch() builds
 * MainActivity from the package's launcher intent.
 */
package com.teltelix.cardv.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.CarDvMallActivity;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.activity.MainActivity;
import com.teltelix.cardv.activity.ProtocolActivity;
import com.teltelix.cardv.activity.SelectBrandActivity;
import com.teltelix.cardv.activity.SplashActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.Const;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;
import standin.WebStandIn;

/** The app's start: consent, MainActivity's routing, the splash and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private CameraStandIn camera;
	private WebStandIn web;

	@Before
	public void setUp() {
		camera = CameraStandIn.shared();
		camera.reset();
		web = WebStandIn.shared();
		web.reset();
		// Static and set true by the ad switch (asserted below), so it must be cleared before each
		// test.
		CarDvApplication.closeAdFlag = false;
	}

	/** Lets the camera commands in flight come back now: a reply lost with this test would hold up the next test's queue. */
	@After
	public void drain() {
		Loop.until(() -> CarDvApplication.getInstance().isRelease, 6000);
	}

	/** Runs the main looper (delayed tasks too) until an activity of class c is started; others are skipped. */
	static Intent started(Class<?> c, long ms) {
		// The do-while makes at least one pass even when ms is 0; with ms = 1000 it makes about 50
		// rounds of 20 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			Intent i;
			// Non-matching intents are read and discarded, so they are gone for later calls.
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					return i;
				}
			}
			// Runs the looper, delayed tasks included, for 20 ms between passes over the start
			// queue.
			Loop.run(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private MainActivity launch() throws Exception {
		CarDvApplication app = (CarDvApplication) RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms MainActivity is the package's launcher entry before building it.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void launcherShowsConsentWithItsLinks() throws Exception {
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("我已阅读并同意上述条款", ((CheckBox) dialog.findViewById(R.id.dialog_check)).getText().toString());
		// The positive button stays disabled until the dialog_check box is ticked.
		assertFalse(dialog.findViewById(R.id.dialog_positive).isEnabled());
		TextView msg = dialog.findViewById(R.id.dialog_msg);
		// Each ClickableSpan in the message is clicked and must open ProtocolActivity within 1 s.
		ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class);
		Set<String> pages = new HashSet<>();
		for (ClickableSpan link : links) {
			link.onClick(msg);
			String url = started(ProtocolActivity.class, 1000).getStringExtra("webUrl");
			// Cuts the "?t=" query off the address; a link without it would make indexOf return -1
			// and substring throw.
			pages.add(url.substring(0, url.indexOf("?t=")));
		}
		// Set equality means exactly these two pages and no other; two links to the same page
		// would collapse into one.
		assertEquals(new HashSet<>(Arrays.asList(Const.Service_URL, Const.Privacy_URL)), pages);
	}

	@Test
	public void agreeingGoesOnThroughTheAdSwitchToHome() throws Exception {
		camera.setOnline(false);
		MainActivity main = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The box is ticked first because the positive button is disabled until then.
		dialog.findViewById(R.id.dialog_check).performClick();
		dialog.findViewById(R.id.dialog_positive).performClick();
		assertFalse(dialog.isShowing());
		// Agreeing clears the first-install state, so consent is not asked again.
		assertFalse(CarDvApplication.getInstance().isFirstInstall());
		assertTrue(((TextView) main.findViewById(R.id.version_textview)).getText().toString().startsWith("Version"));
		assertNotNull(started(FeatureSelectActivity.class, 5000));
		assertTrue(main.isFinishing());
		// The ad switch request has app_action 2010; the web side's reply sets closeAdFlag.
		assertTrue(web.received().stream().anyMatch(f -> "2010".equals(f.get("app_action"))));
		assertTrue(CarDvApplication.closeAdFlag); // the stand-in's ad switch says ads are off
	}

	@Test
	public void aRefusedAdSwitchStillGoesHomeAndOpensThePushedPage() throws Exception {
		camera.setOnline(false);
		// The web side refuses the 2010 request, so the start must go on without the ad switch's
		// answer.
		web.refuse("2010", true);
		CarDvApplication app = CarDvApplication.getInstance();
		// Agreeing ahead of launch means MainActivity shows no consent dialog.
		app.agreeProtocol();
		Bundle push = new Bundle();
		// The pushed page address travels in a Bundle under "notification_data" in the launcher
		// intent.
		push.putString("noticifation_url", Const.server + "/adv1.html");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("notification_data", push);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent home = started(FeatureSelectActivity.class, 5000);
		// Home is built from the very intent MainActivity started, so the push data reaches it and
		// it opens the page.
		Robolectric.buildActivity(FeatureSelectActivity.class, home).setup();
		assertEquals(Const.server + "/adv1.html", started(CarDvMallActivity.class, 1000).getStringExtra("adWebUrl"));
	}

	@Test
	public void aDeviceBuildStartsTheNextScreenOnlyOnce() throws Exception {
		camera.setOnline(false);
		CarDvApplication app = CarDvApplication.getInstance();
		app.agreeProtocol();
		app.isMachine = true; // its delayed launch and the ad switch's jump both lead on
		Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		int next = 0;
		long end = System.currentTimeMillis() + 7000;
		// Runs the full 7 s: the looper only advances when the queue is empty, and each
		// FeatureSelectActivity or SplashActivity start counts, so a second start from either path
		// would give 2.
		while (System.currentTimeMillis() < end) {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i == null) {
				Loop.run(20);
			} else if (i.getComponent() != null && (i.getComponent().getClassName().equals(FeatureSelectActivity.class.getName())
					|| i.getComponent().getClassName().equals(SplashActivity.class.getName()))) {
				next++;
			}
		}
		assertEquals(1, next);
	}

	@Test
	public void exitingClosesTheApp() throws Exception {
		MainActivity main = launch();
		// The negative button exits: MainActivity finishes, first-install stays true,
		// finishAllActivity is broadcast and home does not start within 300 ms.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		assertTrue(main.isFinishing());
		assertTrue(CarDvApplication.getInstance().isFirstInstall());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "finishAllActivity".equals(i.getAction())));
		assertNull(started(FeatureSelectActivity.class, 300));
	}

	@Test
	public void laterStartAfterTheOtherBrandChoiceOpensSplash() throws Exception {
		CarDvApplication app = CarDvApplication.getInstance();
		app.agreeProtocol(); // fetches the home page and its image
		// Waits for the home page bitmap so the later launch has an image to show on the splash.
		assertTrue(Loop.until(() -> app.getHomePageBitmap() != null, 5000));
		SelectBrandActivity brands = Robolectric.buildActivity(SelectBrandActivity.class).setup().get();
		ListView list = brands.findViewById(R.id.brand_list);
		// The footer is the adapter's last item; getView builds it fresh, so the click goes to
		// that new view.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.brand_other_textview).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick(); // stores the hdid
		launch();
		// no consent; camera online: the heartbeat answers, the start waits for an ad, then goes on
		assertNotNull(started(SplashActivity.class, 6000));
	}

	@Test
	public void splashCountsDownToHomeOrOpensTheHomePage() {
		CarDvApplication app = CarDvApplication.getInstance();
		// Fetches the adverts and home page first, since the splash shows the fetched bitmap.
		app.updateAdvertise();
		assertTrue(Loop.until(() -> app.getHomePageBitmap() != null, 5000));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A BitmapDrawable means the fetched home page bitmap is shown, not a resource drawable.
		assertTrue(((ImageView) splash.findViewById(R.id.fullscreen_content)).getDrawable() instanceof BitmapDrawable);
		// the countdown ticks on the looper, not by sleeping on the main thread (it had run out by the end of setup)
		assertEquals("3sSkip", ((TextView) splash.findViewById(R.id.time_splash)).getText().toString());
		for (String left : new String[] {"2SSkip", "1SSkip", "0SSkip"}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertEquals(left, ((TextView) splash.findViewById(R.id.time_splash)).getText().toString());
		}
		// After the last tick the splash starts home and finishes.
		assertNotNull(started(FeatureSelectActivity.class, 1000));
		assertTrue(splash.isFinishing());
		// The bt_interest button opens home.html in CarDvMallActivity with jump_feature true.
		splash.findViewById(R.id.bt_interest).performClick();
		Intent mall = started(CarDvMallActivity.class, 1000);
		assertEquals(Const.server + "/home.html", mall.getStringExtra("adWebUrl"));
		assertTrue(mall.getBooleanExtra("jump_feature", false));
	}

	@Test
	public void webPagesLoadTheirAddressAndBackWalksHistory() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CarDvMallActivity.class)
				.putExtra("adWebUrl", Const.server + "/adv1.html").putExtra("jump_feature", true);
		CarDvMallActivity mall = Robolectric.buildActivity(CarDvMallActivity.class, in).setup().get();
		// The activity's title is "Mall" whatever page it loads.
		assertEquals("Mall", ((TextView) mall.findViewById(R.id.txt_title)).getText().toString());
		WebView view = webView(mall);
		assertEquals(Const.server + "/adv1.html", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).setCanGoBack(true);
		// With history, back calls goBack once and the activity stays open.
		mall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(mall.isFinishing());
		shadowOf(view).setCanGoBack(false);
		// Without history, back finishes the activity and, with jump_feature set, starts home.
		mall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mall.isFinishing());
		assertNotNull(started(FeatureSelectActivity.class, 500));

		// With no adWebUrl extra, the page falls back to Const.defaultLink().
		mall = Robolectric.buildActivity(CarDvMallActivity.class).setup().get();
		assertEquals(Const.defaultLink(), shadowOf(webView(mall)).getLastLoadedUrl());

		// ProtocolActivity loads the address given in its webUrl extra in its own
		// protocol_webview.
		ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class,
				new Intent().putExtra("webUrl", Const.Privacy_URL)).setup().get();
		assertEquals(Const.Privacy_URL, shadowOf((WebView) protocol.findViewById(R.id.protocol_webview)).getLastLoadedUrl());
	}

	private static WebView webView(Activity a) {
		// Unwraps the WebView held inside the pull-to-refresh view.
		return ((PullToRefreshWebView) a.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
	}
}
