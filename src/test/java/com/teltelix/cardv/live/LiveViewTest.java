/*
 * Exercises RtspPlayerActivity, the live view, against CameraStandIn, with the stream played by
 * ShadowMediaPlayer. setUp resets the shared CameraStandIn and every DeviceSingleton and Utils
 * field the live view reads. It then registers an hour-long stream at livingAddress and gives each
 * new player a 1920x1080 size. open starts the activity through openRtspActivity, as the app's
 * screens do, and waits until the stream plays. The tests click buttons, send swipes and key
 * events, or change orientation, then check the camera's stored values, the labels and the window.
 * tearDown waits for CarDvApplication.isRelease before the next test.
 */
package com.teltelix.cardv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.IjkVideoView;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.CarDvMallActivity;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.fragment.LeftSlidingMenuFragment;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import standin.CameraStandIn;

/** The live view against the camera stand-in; the stream "prepares" in ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * The shared CameraStandIn; tests set and read its numbered values, tell it to refuse
	 * requests, and read back the requests it received.
	 */
	private CameraStandIn camera;
	/**
	 * Kept after open so tests can send configuration changes to the same activity instance.
	 */
	private ActivityController<RtspPlayerActivity> controller;
	private RtspPlayerActivity live;

	@Before
	public void setUp() {
		// DeviceSingleton and Utils hold process-wide state, so each field a test or the live view
		// may change is put back to a fixed value here; without this, test order would change the
		// outcome.
		camera = CameraStandIn.shared();
		camera.reset();
		DeviceSingleton ds = DeviceSingleton.getSingleton();
		ds.isRecording = false;
		ds.canStartRecord = true;
		ds.recordSwitchOn = true;
		ds.stopByDownload = false;
		ds.storgeStatus = 0;
		ds.capture_state = -1;
		ds.isNewestDevice = false;
		ds.settingByWeb = false;
		ds.settingUrl = null;
		ds.deviceId = null;
		ds.pictureNamesList.clear();
		Utils.isSupport8036 = false;
		Utils.supportPlayBack = false;
		// The camera's stream: a 1920x1080 picture that plays for an hour.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ds.livingAddress()),
				new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		// Reflection sets the shadow's videoWidth and videoHeight on each player as it is created,
		// so every player built later reports 1920x1080 to the live view.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 1920);
			ReflectionHelpers.setField(shadow, "videoHeight", 1080);
		});
	}

	@After
	public void tearDown() {
		// Leaves no camera request in NetworkGet's queue for the next test.
		Loop.until(() -> CarDvApplication.instance.isRelease, 3000);
	}

	/** Opens the live view the way the app's screens do, and waits until the stream plays. */
	private void open() {
		// A plain Activity acts as the caller. Robolectric only records startActivity, so the
		// recorded intent is replayed into a real controller for the live view.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		RtspPlayerActivity.openRtspActivity(home, null);
		Intent started = shadowOf(home).getNextStartedActivity();
		controller = Robolectric.buildActivity(RtspPlayerActivity.class, started).setup();
		live = controller.get();
		// The stream counts as playing once the video reports isPlaying and the loading view has
		// turned invisible; 5000 is the Loop.until limit.
		assertTrue("stream plays", Loop.until(() -> video().isPlaying()
				&& live.findViewById(R.id.video_loading).getVisibility() == View.INVISIBLE, 5000));
	}

	private IjkVideoView video() {
		return live.findViewById(R.id.video_view);
	}

	private String label() {
		return ((TextView) live.findViewById(R.id.tv_time)).getText().toString();
	}

	@Test
	public void playsTheStreamAndStartsRecordingWhenIdle() {
		open();
		// With isRecording false and canStartRecord true from setUp, the live view starts
		// recording on its own. The camera's value under 2001 becomes 1 together with isRecording,
		// and its received requests must include cmd=3014.
		assertTrue(Loop.until(() -> camera.get(2001) == 1 && DeviceSingleton.getSingleton().isRecording, 5000));
		assertTrue(camera.received().contains("/?custom=1&cmd=3014"));
	}

	@Test
	public void recordLabelAndBlinkFollowTheRecordState() {
		// The camera starts with 1 under 2001, so open finds it recording and the label must
		// become is_recording.
		camera.set(2001, 1);
		open();
		View icon = live.findViewById(R.id.tv_icon);
		assertTrue(Loop.until(() -> label().equals(live.getString(R.string.is_recording)), 5000));
		// The icon blinks with a one-second period: after one second it is invisible, and after
		// another second it is visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, icon.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, icon.getVisibility());

		// Stopped elsewhere in the app: the "recordState" broadcast turns the label at once.
		NetworkGet.stopRecording(new Success() {
			// The callback is empty because the test watches the label and the camera's value, not
			// the reply.
			@Override
			public void run(String s) {
			}
		});
		assertTrue(Loop.until(() -> label().equals(live.getString(R.string.record_pause)), 5000));
		// The stop request sets the camera's value under 2001 back to 0.
		assertEquals(0, camera.get(2001));
		// Once recording has stopped, the icon stays visible after a further second instead of
		// blinking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, icon.getVisibility());
	}

	@Test
	public void snapshotAddsThePhotoWithA24HourTimeAndResumesRecording() throws Exception {
		// The default zone is saved and restored in finally, because TimeZone.setDefault changes
		// it for the whole JVM and so for later tests.
		TimeZone saved = TimeZone.getDefault();
		// A zone where it is now 15:xx, so a 12-hour clock would show 03.
		int offset = 15 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// Example of the offset: at UTC hour 9 the offset is 6 and the zone is GMT+6; at UTC hour
		// 20 the offset is -5 and the zone is GMT-5. Either way the local hour becomes 15.
		TimeZone.setDefault(TimeZone.getTimeZone(offset >= 0 ? "GMT+" + offset : "GMT-" + (-offset)));
		try {
			camera.set(2001, 1);
			open();
			live.findViewById(R.id.capture).performClick();
			// Waits until one photo is listed, the camera's 2001 value is back at 1, and the
			// progress dialog has closed, so the snapshot has run to its end.
			assertTrue(Loop.until(() -> DeviceSingleton.getSingleton().pictureNamesList.size() == 1
					&& camera.get(2001) == 1 && !ShadowDialog.getLatestDialog().isShowing(), 15000));
			assertEquals(1, camera.get(3001));
			// Files whose names also exist under stubs/camera/card/CARDV/PHOTO are filtered out,
			// so the files that remain are the ones the capture added.
			File[] shots = new File(camera.cardDir(), "CARDV/PHOTO").listFiles((d, n) -> !new File(
					"stubs/camera/card/CARDV/PHOTO", n).exists());
			assertEquals(1, shots.length);
			Photo photo = DeviceSingleton.getSingleton().pictureNamesList.get(0);
			assertEquals(shots[0].getName(), photo.getName());
			// The photo's fpath uses the camera's A:\CARDV\PHOTO\ form followed by the file name.
			assertEquals("A:\\CARDV\\PHOTO\\" + shots[0].getName(), photo.getFpath());
			// The expected prefix is formatted with HH in the shifted default zone, so the photo's
			// time must start with the date, the 24-hour hour and a colon.
			String hour = new SimpleDateFormat("yyyy/MM/dd HH").format(new Date());
			assertTrue(photo.getTime(), photo.getTime().startsWith(hour + ":"));
			// The stream must play again after the snapshot.
			assertTrue(Loop.until(() -> video().isPlaying(), 5000));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void snapshotRefusedShowsTheInsertCardToast() {
		camera.set(2001, 1);
		// CameraStandIn is told to refuse 1001; the test expects that refusal to show as the
		// insert_sdcard toast.
		camera.refuse(1001, true);
		open();
		live.findViewById(R.id.capture).performClick();
		assertTrue(Loop.until(() -> live.getString(R.string.insert_sdcard).equals(ShadowToast.getTextOfLatestToast()),
				15000));
		// After a refused snapshot, no photo is listed, the progress dialog has closed, and the
		// stream plays again.
		assertTrue(DeviceSingleton.getSingleton().pictureNamesList.isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Loop.until(() -> video().isPlaying(), 5000));
	}

	@Test
	public void switchCameraSendsTheNextModeAndRetitles() {
		open();
		// Waits until the live view has moved capture_state from setUp's -1 to 0, so the switch
		// starts from a known mode.
		assertTrue(Loop.until(() -> DeviceSingleton.getSingleton().capture_state == 0, 5000));
		live.findViewById(R.id.iv_qh).performClick();
		TextView title = live.findViewById(R.id.tv_qzsx);
		assertTrue(Loop.until(() -> title.getText().toString().equals(live.getString(R.string.front_major)), 5000));
		// From mode 0 the next mode is 1: the camera's 3028 value and capture_state both read 1,
		// and the title reads front_major.
		assertEquals(1, camera.get(3028));
		assertEquals(1, DeviceSingleton.getSingleton().capture_state);
	}

	@Test
	public void fullScreenAndBackAndBrightnessOnTheLeftHalf() {
		open();
		// Brightness: an upward swipe on the left half raises it; on the right half nothing changes.
		Settings.System.putInt(live.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		// The swipe starts at brightness 128 of 255 and moves from y 200 up to y 100 at x 10, on
		// the left half; the raised window brightness must exceed 128/255, about 0.502.
		swipe(10, 200, 100);
		float raised = live.getWindow().getAttributes().screenBrightness;
		assertTrue("brightness " + raised, raised > 128 / 255f);
		// An x 10 px from the decor view's right edge puts the second swipe on the right half.
		int right = live.getWindow().getDecorView().getWidth() - 10;
		swipe(right, 200, 100);
		// A delta of 0 means the brightness must be exactly unchanged.
		assertEquals(raised, live.getWindow().getAttributes().screenBrightness, 0f);

		// The enlarge button requests landscape. Robolectric does not rotate on that request, so
		// the test switches the qualifiers and sends the configuration change itself.
		live.findViewById(R.id.iv_buttom_enlarge).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		View stretch = live.findViewById(R.id.iv_buttom_stretch);
		assertEquals(View.VISIBLE, stretch.getVisibility());
		assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Back in full screen turns to portrait instead of leaving.
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back in full screen keeps the activity open and requests portrait; the test then applies
		// the portrait qualifiers and the configuration change itself.
		assertFalse(live.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.GONE, stretch.getVisibility());
		assertEquals(0, live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void turningBackToPortraitBeforeTheStreamPreparesKeepsTheVideoOnScreen() {
		// A preparation delay of -1 keeps the player unprepared, so both rotations below happen
		// while the stream is still loading.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DeviceSingleton.getSingleton().livingAddress()),
				new ShadowMediaPlayer.MediaInfo(3_600_000, -1)); // never prepares
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		RtspPlayerActivity.openRtspActivity(home, null);
		controller = Robolectric.buildActivity(RtspPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		live = controller.get();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		// The video layout's height must be positive and smaller than the window's height: 0 would
		// hide the video, and the full height would be the landscape size.
		int height = live.findViewById(R.id.video_view_layout).getLayoutParams().height;
		assertTrue("height " + height, height > 0 && height < live.getWindow().getDecorView().getHeight());
	}

	private void swipe(float x, float fromY, float toY) {
		// One start time t is used for the whole gesture: MOVE at t+50 and UP at t+60 give a
		// vertical drag of fromY minus toY, for example 100 px upward, with x unchanged.
		long t = SystemClock.uptimeMillis();
		live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		live.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		live.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void iconsOpenTheDrawerPagesOrTheCameraSettingsPage() throws Exception {
		open();
		live.findViewById(R.id.resources_icon).performClick();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(MainSlidingDrawerActivity.class.getName(), next.getComponent().getClassName());
		// The "fragment" extra names the page MainSlidingDrawerActivity opens on, the same extra
		// DrawerTest uses to start on the settings page.
		assertEquals(LeftSlidingMenuFragment.RES_FRAGMENT, next.getIntExtra("fragment", 0));

		live.findViewById(R.id.settings_icon).performClick();
		next = shadowOf(live).getNextStartedActivity();
		assertEquals(MainSlidingDrawerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(LeftSlidingMenuFragment.SETTING_FRAGMENT, next.getIntExtra("fragment", 0));

		// A camera whose heartbeat names a web settings page (its SettingUrl) opens that page instead.
		camera.setSettingPage(true);
		// Building FeatureSelectActivity after these camera changes must turn settingByWeb true;
		// the click below then opens CarDvMallActivity instead of the drawer.
		camera.set(2002, 1);
		Robolectric.buildActivity(FeatureSelectActivity.class).setup();
		assertTrue(Loop.until(() -> DeviceSingleton.getSingleton().settingByWeb, 5000));
		live.findViewById(R.id.settings_icon).performClick();
		next = shadowOf(live).getNextStartedActivity();
		assertEquals(CarDvMallActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("SETTING_FLAG", false));
		// The page at adWebUrl is fetched, and it must contain the camera's value under 2002 and
		// its SSID, so it reflects the camera's current values.
		try (InputStream in = new URL(next.getStringExtra("adWebUrl")).openStream()) {
			String page = new String(in.readAllBytes(), "UTF-8");
			assertTrue(page, page.contains("2002: 1") && page.contains(camera.ssid()));
		}
	}
}
