/*
 * Each test drives the app's camera layer (NetworkGet's request queue, Utils and the
 * DeviceSingleton state) against the one camera server that CameraStandIn.shared() runs, then
 * checks the app's state, what the camera now holds and the requests it received. setUp puts the
 * camera and the static device fields back to known values before each test. drain waits for the
 * application's isRelease flag afterwards, so a request still in flight does not spill into the
 * next test. Every call is asynchronous: the helpers hand the app a callback and spin Loop.until,
 * whose boolean result the tests assert, until it fires or 5 s pass.
 */
package com.teltelix.cardv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.MenuItem;
import com.teltelix.cardv.entity.MenuItemOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.CameraStandIn;

/** The app's camera connection (NetworkGet's queue, Utils, DeviceSingleton) on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {

	/**
	 * One camera per JVM: shared() starts it once and every sandbox's copy works on the same
	 * state, so whatever a test changes lasts until the reset() in setUp.
	 */
	private final CameraStandIn camera = CameraStandIn.shared();
	private final DeviceSingleton device = DeviceSingleton.getSingleton();

	@Before
	public void setUp() {
		// Back to default settings, online, nothing refused, the seed card, the real clock and an
		// empty received() list, which sent() reads.
		camera.reset();
		// DeviceSingleton and the Utils flags are statics that outlive a test.
		device.isRecording = false;
		// These values let a start request through the app's filter: the filter test shows that
		// isRecording true, recordSwitchOn false, motion_detection 1 or canStartRecord false each
		// make begainRecording answer Goon without sending cmd=2001.
		device.canStartRecord = true;
		device.recordSwitchOn = true;
		device.recordBySocket = false;
		device.stopByDownload = false;
		device.motion_detection = 0;
		Utils.supportPlayBack = false;
		Utils.isSupport8036 = false;
	}

	/**
	 * NetworkGet's queue and Volley outlive a test, but the main looper's pending deliveries do
	 * not: a request still in flight at the end would block the next test's requests.
	 */
	@After
	public void drain() {
		// The boolean is not asserted: if isRelease stays false for 5 s, the test still passes and
		// the next one starts anyway.
		Loop.until(() -> CarDvApplication.instance.isRelease, 5000);
	}

	/**
	 * Returns the reply NetworkGet hands to the callback. A callback that never fires, or fires
	 * with null, fails the test after 5 s with the URL in the message, while an empty reply still
	 * counts as an answer.
	 */
	private String send(String url) {
		final AtomicReference<String> got = new AtomicReference<String>();
		NetworkGet.netword(CarDvApplication.instance, url, got::set);
		assertTrue("no answer to " + url, Loop.until(() -> got.get() != null, 5000));
		return got.get();
	}

	/**
	 * Substring match over every path?query the camera answered since reset(), so "cmd=2001"
	 * matches any request carrying that command.
	 */
	private boolean sent(String query) {
		for (String r : camera.received()) {
			if (r.contains(query)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The resource id the view's drawable was made from, or 0 with no drawable, so a comparison
	 * with an R.drawable id just stays false until the status icon is set.
	 */
	private int drawable(ImageView view) {
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void heartbeatShowsConnectedThenDisconnected() {
		send(Const.deviceVersion); // loads the HTTP classes first: a heartbeat may take 300 ms only
		ActivityController<FeatureSelectActivity> controller = Robolectric.buildActivity(FeatureSelectActivity.class).setup();
		ImageView right = controller.get().findViewById(R.id.cardv_status_right);
		// cardv_status_right turns to cardv_connect once the screen's heartbeat is answered.
		assertTrue(Loop.until(() -> drawable(right) == R.drawable.cardv_connect, 5000));

		// From here the camera drops every connection unanswered and closes its notification
		// sockets, so the next beat fails.
		camera.setOnline(false);
		controller.pause().resume(); // the home screen beats again on resume
		assertTrue(Loop.until(() -> drawable(right) == R.drawable.cardv_disconnect, 5000));
	}

	@Test
	public void preparationReadsOptionsAndSetsTheClock() {
		// Connected before to another camera, whose options are still held.
		device.setWifiSSidString("OTHER_CAMERA");
		// A stale 1002 list with a single "2M" option; the four-option assert below shows the
		// lookup now returns the camera's list and not this one.
		MenuItem old = new MenuItem();
		old.menuCmdString = "1002";
		old.menuItemOptions = new ArrayList<MenuItemOption>();
		old.menuItemOptions.add(new MenuItemOption());
		old.menuItemOptions.get(0).itemId = "2M";
		device.menuItems.add(old);
		CarDvApplication.instance.firstNeedPerpare = false;
		// A clock far off, so the last assert can only pass if the app set the camera's date and
		// time.
		camera.setDateTime("2020-01-01 00:00:00");

		final AtomicReference<String> done = new AtomicReference<String>();
		Utils.perpareJobAfterConnect(done::set);
		// Both must hold: the callback, and a request with cmd=3006, which sets the camera's time
		// of day.
		assertTrue(Loop.until(() -> done.get() != null && sent("cmd=3006"), 5000));

		List<MenuItemOption> sizes = device.findMenuItemOptionsByCmd("1002");
		// The camera's 1002 menu lists 12M, 10M, 8M and 5M at indexes 0 to 3, so the first and the
		// last option are checked.
		assertEquals(4, sizes.size());
		assertEquals("12M", sizes.get(0).itemId);
		assertEquals("5M", sizes.get(3).itemId);
		// The index is kept as text: option 3 of 2003 carries "3".
		assertEquals("3", device.findMenuItemOptionsByCmd("2003").get(3).index);
		assertEquals(4, device.supportRecordSizeArr.size());
		// From the record size list: 720P is the second entry and keeps index 1.
		assertEquals("720P", device.supportRecordSizeArr.get(1).name);
		assertEquals("1", device.supportRecordSizeArr.get(1).index);
		// The camera's "yyyy-MM-dd HH:mm:ss" gets a 'T' so LocalDateTime.parse reads it; a camera
		// still near 2020-01-01 00:00:00 fails the 60 s bound, while one set moments ago passes.
		assertTrue(Loop.until(() -> Math.abs(Duration.between(LocalDateTime.now(), LocalDateTime.parse(
				camera.dateTime().replace(' ', 'T'))).getSeconds()) < 60, 3000));
	}

	@Test
	public void startAndStopRecording() {
		// Success answers Goon, not the camera's XML; camera.get(2001) holds the recording
		// setting, 1 after the start and 0 after the stop.
		assertEquals(NetworkGet.RESP_GOON, sendRecording(true));
		assertEquals(1, camera.get(2001));
		assertTrue(device.isRecording);

		assertEquals(NetworkGet.RESP_GOON, sendRecording(false));
		assertEquals(0, camera.get(2001));
		assertFalse(device.isRecording);
	}

	/**
	 * Starts or stops recording through NetworkGet and returns whatever its callback gets within 5
	 * s.
	 */
	private String sendRecording(boolean start) {
		final AtomicReference<String> got = new AtomicReference<String>();
		if (start) {
			NetworkGet.begainRecording(got::set);
		} else {
			NetworkGet.stopRecording(got::set);
		}
		assertTrue(Loop.until(() -> got.get() != null, 5000));
		return got.get();
	}

	@Test
	public void recordingFilterAnswersGoonWithoutAskingTheCamera() {
		device.isRecording = true; // already in the asked state
		assertEquals(NetworkGet.RESP_GOON, sendRecording(true));
		device.isRecording = false;
		device.recordSwitchOn = false; // the user switched recording off
		assertEquals(NetworkGet.RESP_GOON, sendRecording(true));
		device.recordSwitchOn = true;
		device.motion_detection = 1; // the camera records on motion itself
		assertEquals(NetworkGet.RESP_GOON, sendRecording(true));
		device.motion_detection = 0;
		device.canStartRecord = false; // after a -26 answer
		assertEquals(NetworkGet.RESP_GOON, sendRecording(true));
		// None of the four filtered calls reached the camera, whose recording setting is still 0.
		assertFalse(sent("cmd=2001"));
		assertEquals(0, camera.get(2001));

		// Sent, and refused: the caller gets the camera's reply and nothing changes.
		device.canStartRecord = true;
		// From now on the camera answers cmd=2001 with Status -1.
		camera.refuse(2001, true);
		String reply = sendRecording(true);
		// Status -1 is not a result for XmlParserModel, so the caller gets the camera's refusal as
		// it came.
		assertFalse(new XmlParserModel(reply).isResult());
		assertFalse(device.isRecording);
		assertTrue(device.canStartRecord);
	}

	@Test
	public void autoStartRecordingRestartsAfterAChangeUnlessStopped() {
		// The restart falls due within the 6 s that the main looper's clock is advanced below;
		// Loop.run(300) then gives any request time to reach the camera.
		AutoStartRecording auto = CarDvApplication.instance.autoStartRecording;
		auto.startAutoRecord();
		sendRecording(false); // a stop request cancels the pending restart
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Loop.run(300);
		assertEquals(0, camera.get(2001));

		// Without a stop, the same 6 s brings the restart: isRecording turns true and the camera's
		// 2001 becomes 1.
		auto.startAutoRecord();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(Loop.until(() -> device.isRecording, 5000));
		assertEquals(1, camera.get(2001));
	}

	@Test
	public void statusQueryFillsSettingsAndBroadcastsRecordState() {
		// Values the status reply carries back; each assert below maps one command to the field it
		// fills, e.g. 2002=3 to movie_size and 3028=2 to capture_state.
		camera.set(1002, 2);
		camera.set(2002, 3);
		camera.set(2003, 0);
		camera.set(2006, 1);
		camera.set(2007, 0);
		camera.set(2011, 1);
		camera.set(3028, 2);
		camera.set(2001, 1);
		final AtomicInteger broadcasts = new AtomicInteger();
		// Counts "recordState" broadcasts; this one query must send exactly one.
		CarDvApplication.instance.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.incrementAndGet();
			}
		}, new IntentFilter("recordState"));

		send(Const.queryCurrent);

		assertEquals(2, device.capture_size);
		assertEquals(3, device.movie_size);
		assertEquals(0, device.cricle_time);
		assertEquals(1, device.motion_detection);
		assertEquals(0, device.movie_audio);
		assertEquals(1, device.movie_gsensor);
		assertEquals(2, device.capture_state);
		// The camera's recording setting 2001=1 comes back as isRecording.
		assertTrue(device.isRecording);
		assertTrue(Loop.until(() -> broadcasts.get() == 1, 2000));
	}
}
