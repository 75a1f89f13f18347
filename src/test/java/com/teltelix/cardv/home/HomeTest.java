/*
 * Exercises FeatureSelectActivity: the camera status icon, what a tap on the camera does online
 * and offline, the Wi-Fi network callbacks it registers, the advert carousel, the double back
 * press and the personal button. Every test resets the shared CameraStandIn and WebStandIn and
 * clears CarDvApplication.closeAdFlag first. Started activities are read through
 * StartTest.started, which runs the main looper while it waits and discards other starts. drain
 * waits for isRelease so camera commands do not leak into the next test.
 */
package com.teltelix.cardv.home;

import static com.teltelix.cardv.home.StartTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.CarDvMallActivity;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.activity.LocalResourceSelectActivity;
import com.teltelix.cardv.activity.PersonalActivety;
import com.teltelix.cardv.adapter.ImagePagerAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.view.ViewFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.CameraStandIn;
import standin.WebStandIn;

/** The home screen (FeatureSelectActivity). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private CameraStandIn camera;
	private WebStandIn web;

	@Before
	public void setUp() {
		camera = CameraStandIn.shared();
		camera.reset();
		web = WebStandIn.shared();
		web.reset();
		// The flag is static and set by the start flow (see StartTest), so it is cleared to keep
		// one test's result out of the next.
		CarDvApplication.closeAdFlag = false;
	}

	/** Lets the camera commands in flight come back now: a reply lost with this test would hold up the next test's queue. */
	@After
	public void drain() {
		// The wait's result is ignored, so drain never fails a test.
		Loop.until(() -> CarDvApplication.getInstance().isRelease, 6000);
	}

	private static int icon(FeatureSelectActivity home) {
		// getCreatedFromResId returns the drawable resource the status image was set from, which
		// tests compare with R.drawable.cardv_connect.
		return shadowOf(((ImageView) home.findViewById(R.id.cardv_status_right)).getDrawable()).getCreatedFromResId();
	}

	private static FeatureSelectActivity connectedHome() {
		FeatureSelectActivity home = Robolectric.buildActivity(FeatureSelectActivity.class).setup().get();
		// Connected means the status icon turns to cardv_connect within 5 s.
		assertTrue(Loop.until(() -> icon(home) == R.drawable.cardv_connect, 5000));
		return home;
	}

	@Test
	public void cameraTapWhenConnectedOpensLiveView() {
		ActivityController<FeatureSelectActivity> controller = Robolectric.buildActivity(FeatureSelectActivity.class).setup();
		FeatureSelectActivity home = controller.get();
		assertTrue(Loop.until(() -> icon(home) == R.drawable.cardv_connect, 5000));
		home.findViewById(R.id.car_dv).performClick();
		// Each started() call consumes the intent, so the second tap is seen to start the live
		// view again on its own.
		assertNotNull(started(RtspPlayerActivity.class, 5000));
		home.findViewById(R.id.car_dv).performClick();
		assertNotNull(started(RtspPlayerActivity.class, 5000));
		assertEquals(1, wifiRequests()); // each opening asks for the camera Wi-Fi anew: one request, not a pile
		controller.pause().stop().destroy();
		// After destroy no callback owned by FeatureSelectActivity stays registered.
		assertEquals(0, wifiRequests());
	}

	private static long wifiRequests() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Counts only callbacks whose class is nested or anonymous in FeatureSelectActivity (name
		// prefix "FeatureSelectActivity$"); callbacks from other classes are ignored.
		return shadowOf(cm).getNetworkCallbacks().stream()
				.filter(c -> c.getClass().getName().startsWith(FeatureSelectActivity.class.getName() + "$")).count();
	}

	@Test
	public void cameraTapWhenNotConnectedOffersWifiOrLocalFiles() {
		// With the camera offline, tapping the camera shows a dialog instead of opening the live
		// view.
		camera.setOnline(false);
		FeatureSelectActivity home = Robolectric.buildActivity(FeatureSelectActivity.class).setup().get();
		// Gives the status check half a second to find the camera offline before the tap.
		Loop.run(500);
		home.findViewById(R.id.car_dv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		// Reads the start queue directly, so the Wi-Fi settings intent must be the first start
		// recorded.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		home.findViewById(R.id.car_dv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		// Choosing local files opens LocalResourceSelectActivity and sets the app's isOffline
		// flag.
		assertNotNull(started(LocalResourceSelectActivity.class, 500));
		assertTrue(CarDvApplication.getInstance().isOffline);
	}

	@Test
	public void carouselShowsTheAdvertsFlowsAndOpensTheTappedLink() {
		camera.setOnline(false);
		CarDvApplication app = CarDvApplication.getInstance();
		// Adverts are fetched before the home screen is built, as the carousel is filled when the
		// activity is created; getActionImage becoming non-null marks the fetch as done.
		app.updateAdvertise();
		assertTrue(Loop.until(() -> app.getActionImage() != null, 5000));
		FeatureSelectActivity home = Robolectric.buildActivity(FeatureSelectActivity.class).setup().get();
		ViewFlow flow = home.findViewById(R.id.viewflow);
		// Two adverts give two views; idling the looper 5000 ms moves the carousel on by exactly
		// one slide.
		assertEquals(2, flow.getViewsCount());
		int first = flow.getSelectedItemPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(first + 1, flow.getSelectedItemPosition());
		flow.getSelectedView().performClick();
		// The tapped slide's link is passed to CarDvMallActivity as the adWebUrl extra.
		assertEquals(Const.server + "/adv2.html", started(CarDvMallActivity.class, 1000).getStringExtra("adWebUrl"));
	}

	@Test
	public void aSlideWhoseImageIsOnASecureAddressLoadsIt() {
		camera.setOnline(false);
		FeatureSelectActivity home = Robolectric.buildActivity(FeatureSelectActivity.class).setup().get();
		// An https address on the loopback port 1; nothing is loaded, the test only checks that
		// the image loader took this URI for the view.
		String image = "https://127.0.0.1:1/images/adv1.png";
		ImagePagerAdapter slides = new ImagePagerAdapter(home, Arrays.asList(image), Arrays.asList(Const.server + "/adv1.html"), null, null);
		ImageView slide = (ImageView) slides.getView(0, null, null);
		String loading = ImageLoader.getInstance().getLoadingUriForView(slide);
		// The message shows the URI actually recorded, or "null".
		assertTrue(String.valueOf(loading), loading != null && loading.startsWith(image));
	}

	@Test
	public void emptyHomeImageAndAdvertListLeaveNoSplashAndTheFallbackSlide() throws Exception {
		camera.setOnline(false);
		File dir = Files.createTempDirectory("web").toFile();
		// A data file whose home.image is empty and whose home.url is set.
		Files.write(new File(dir, "data.properties").toPath(), "home.image=\nhome.url=/home.html\n".getBytes("UTF-8"));
		// The cardv.web property is set only for the update and cleared in finally, so later tests
		// do not see this directory.
		System.setProperty("cardv.web", dir.getPath());
		CarDvApplication app = CarDvApplication.getInstance();
		try {
			app.updateAdvertise();
			// Waits until two requests whose app_action starts with "300" have reached the web
			// side, then runs the looper 500 ms more so their replies are handled.
			assertTrue(Loop.until(() -> web.received().stream().filter(f -> String.valueOf(f.get("app_action")).startsWith("300")).count() == 2, 5000));
			Loop.run(500);
		} finally {
			System.clearProperty("cardv.web");
		}
		// An empty home image leaves no home bitmap, and an empty advert list leaves one fallback
		// slide.
		assertNull(app.getHomePageBitmap());
		FeatureSelectActivity home = Robolectric.buildActivity(FeatureSelectActivity.class).setup().get();
		assertEquals(1, ((ViewFlow) home.findViewById(R.id.viewflow)).getViewsCount());
	}

	@Test
	public void backTwiceStartsRecordingAndClosesTheApp() {
		FeatureSelectActivity home = connectedHome();
		// Waits for the work after connecting to finish, so 2001 is known to be 0 before back is
		// pressed.
		Loop.until(() -> CarDvApplication.getInstance().isRelease, 5000); // the preparation after connecting is done
		assertEquals(0, camera.get(2001));
		DeviceSingleton.getSingleton().recordSwitchOn = true; // as the record switch in the settings leaves it
		// The first back press only arms the exit; the activity keeps running.
		back(home);
		assertFalse(home.isFinishing());
		back(home);
		// The second press sets 2001 to 1 on the camera, marks all activities to close, broadcasts
		// finishAllActivity and finishes home.
		assertTrue(Loop.until(() -> camera.get(2001) == 1, 5000));
		assertTrue(CarDvApplication.getInstance().isCloseAllActivity());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "finishAllActivity".equals(i.getAction())));
		assertTrue(home.isFinishing());
	}

	private static void back(FeatureSelectActivity home) {
		// Sends a full down and up pair, as a real key press does.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void personalButtonOpensPersonalScreen() {
		camera.setOnline(false);
		FeatureSelectActivity home = Robolectric.buildActivity(FeatureSelectActivity.class).setup().get();
		home.findViewById(R.id.personal_btn).performClick();
		assertNotNull(started(PersonalActivety.class, 500));
	}
}
