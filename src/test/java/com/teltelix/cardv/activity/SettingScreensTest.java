package com.teltelix.cardv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.adapter.ListViewAdapter;
import com.teltelix.cardv.adapter.SingleChoicAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.CameraStandIn;

/** The settings screens and the Wi-Fi picker against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	private CameraStandIn cam;
	private Application app;

	@Before
	public void setUp() {
		cam = CameraStandIn.shared();
		cam.reset();
		// Drops any request a previous test left pending so it cannot run ahead of this test's
		// requests.
		NetworkGet.removePreRequest();
		DeviceSingleton.getSingleton().isRecording = false;
		app = RuntimeEnvironment.getApplication();
	}

	/** No camera request of this test may still be on its way when the next one starts. */
	@After
	public void drain() {
		// The wait's result is not asserted; after 5 s the next test starts anyway.
		Loop.until(() -> CarDvApplication.instance.isRelease, 5000);
	}

	/** The camera's menus, sizes and state read the way the app reads them after connecting. */
	private void readCamera() {
		DeviceSingleton d = DeviceSingleton.getSingleton();
		// Both lists are cleared first so the queries refill them instead of appending to the
		// previous test's entries.
		d.menuItems.clear();
		d.supportRecordSizeArr.clear();
		NetworkGet.queryMenuItem();
		NetworkGet.requestSupportRecordSize();
		final boolean[] done = new boolean[1];
		// Only this last query's callback is awaited; done is a one-slot array so the lambda can
		// set it.
		NetworkGet.netword(app, Const.queryCurrent, r -> done[0] = true);
		assertTrue(Loop.until(() -> done[0], 5000));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// A null intent becomes an empty one; setup() takes the activity through create, start,
		// resume and visible before it is returned.
		return Robolectric.buildActivity(type, intent == null ? new Intent() : intent).setup().get();
	}

	private static boolean toast(int id) {
		// Passes only when the newest toast has exactly the resource's text; an older matching
		// toast does not count.
		return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	private static boolean checked(Activity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Without a measure and layout pass the ListView has no child rows and getChildAt would
		// return null; the 480x800 box is sized so every row used here is laid out.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkBox)).isChecked();
	}

	private static void pick(Activity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The row index doubles as position and id, as the adapters here give rows ids equal to
		// their positions.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pickersSendTheChoiceAndKeepIt() {
		readCamera();
		CyclicTimeActivity cyclic = start(CyclicTimeActivity.class, null);
		assertTrue(checked(cyclic, 0)); // 1MIN: the OFF option is not offered
		pick(cyclic, 2);
		assertTrue(Loop.until(() -> cam.get(2003) == 3 && DeviceSingleton.getSingleton().cricle_time == 3, 5000));
		// The row stays checked after the camera accepts, which is the "keep it" half of the test.
		assertTrue(checked(cyclic, 2));

		GSensorActivity gsensor = start(GSensorActivity.class, null);
		assertTrue(checked(gsensor, 2));
		pick(gsensor, 0);
		assertTrue(Loop.until(() -> cam.get(2011) == 0 && DeviceSingleton.getSingleton().movie_gsensor == 0, 5000));
		// The same screen with the parkDetection extra writes its pick to 3038 instead of 2011.
		GSensorActivity park = start(GSensorActivity.class, new Intent().putExtra("parkDetection", true));
		pick(park, 1);
		assertTrue(Loop.until(() -> cam.get(3038) == 1, 5000));

		// The camera value is changed before readCamera, so row 2 checked shows the screen opens
		// on the camera's current value and not on a default.
		cam.set(2002, 2);
		readCamera();
		VideoQualityActvity quality = start(VideoQualityActvity.class, null);
		assertTrue(checked(quality, 2));
		pick(quality, 1);
		assertTrue(Loop.until(() -> cam.get(2002) == 1 && DeviceSingleton.getSingleton().movie_size == 1, 5000));
	}

	@Test
	public void aRefusedPickRevertsAndSaysSo() {
		readCamera();
		cam.refuse(1002, true);
		CapturePicSizeActivity size = start(CapturePicSizeActivity.class, null);
		assertTrue(checked(size, 0));
		ListView list = (ListView) size.findViewById(R.id.listView);
		// The tap lands on the row's checkbox rather than on the row, which takes the adapter's
		// click path.
		list.getChildAt(2).findViewById(R.id.checkBox).performClick();
		assertTrue(Loop.until(() -> toast(R.string.modify_failed), 5000));
		// After the refusal the camera, DeviceSingleton.capture_size and the checked row all stay
		// at 0.
		assertEquals(0, cam.get(1002));
		assertEquals(0, DeviceSingleton.getSingleton().capture_size);
		assertTrue(checked(size, 0));
		assertFalse(checked(size, 2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // recording comes back 5 s later
		assertTrue(Loop.until(() -> cam.get(2001) == 1, 5000));
	}

	@Test
	public void aRefusedLoopLengthRecordsAgain() {
		// Recording is on before the change, so 2001 at 0 afterwards shows the app stopped
		// recording for it.
		cam.set(2001, 1);
		readCamera();
		cam.refuse(2003, true);
		CyclicTimeActivity cyclic = start(CyclicTimeActivity.class, null);
		pick(cyclic, 2);
		assertTrue(Loop.until(() -> toast(R.string.modify_failed), 5000));
		assertEquals(0, cam.get(2001));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(Loop.until(() -> cam.get(2001) == 1, 5000));
		// With the write refused, the check returns to row 0, the value read at the start.
		assertTrue(checked(cyclic, 0));
	}

	@Test
	public void aRefusedSizeRevertsToTheRowShownWhenIndicesDifferFromRows() {
		readCamera();
		// With the first supported size gone, row r stands for size index r + 1.
		DeviceSingleton.getSingleton().supportRecordSizeArr.remove(0); // rows 0, 1, 2 are indices 1, 2, 3
		VideoQualityActvity quality = start(VideoQualityActvity.class, null);
		pick(quality, 1);
		// Row 1 is index 2, so both the camera and movie_size must hold 2, not 1.
		assertTrue(Loop.until(() -> cam.get(2002) == 2 && DeviceSingleton.getSingleton().movie_size == 2, 5000));
		cam.refuse(2002, true);
		// Row 0 is index 1 and refused; the screen must return to row 1, where index 2 is shown,
		// and must not check row 2 by taking index 2 as a row number.
		pick(quality, 0);
		assertTrue(Loop.until(() -> toast(R.string.modify_failed), 5000));
		assertTrue(checked(quality, 1));
		assertFalse(checked(quality, 2));
	}

	@Test
	public void adaptersBindTheRowTheyShow() {
		SingleChoicAdapter<String> choice = new SingleChoicAdapter<String>(app,
				new ArrayList<String>(Arrays.asList("1MIN", "3MIN", "5MIN")), R.drawable.selector_checkbox, 0);
		ListView parent = new ListView(app);
		// The row built for position 0 is passed back as convertView for position 2, so the click
		// must select 2 from the position bound last, not from the row first built.
		View row = choice.getView(2, choice.getView(0, null, parent), parent); // a recycled row
		row.findViewById(R.id.checkBox).performClick();
		assertEquals(2, choice.getSelectItem());

		View item = new ListViewAdapter(app).getView(0, null, parent);
		// The menu list's first row must come with an image set.
		assertNotNull(((ImageView) item.findViewById(R.id.imgs)).getDrawable());
	}

	@Test
	public void storageShowsTheCardAndFormatsIt() throws Exception {
		// A 4 GB photo (sparse) takes half of the 8 GB card.
		try (RandomAccessFile big = new RandomAccessFile(new File(cam.cardDir(), "CARDV/PHOTO/2026_1215_100000A.JPG"), "rw")) {
			// 4L << 30 is 4294967296 bytes; the file is sized without writing data.
			big.setLength(4L << 30);
		}
		StorageCapacityActivity storage = start(StorageCapacityActivity.class,
				new Intent().putExtra("photo_num", 0).putExtra("video_num", 0));
		String photos = app.getString(R.string.current_photo) + 3 + app.getString(R.string.photo_unit);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the file list is asked for 300 ms later
		assertTrue(Loop.until(() -> text(storage, R.id.tv_des).equals(photos), 5000));
		assertEquals(app.getString(R.string.current_video) + 4 + app.getString(R.string.video_unit), text(storage, R.id.tv_desp));
		assertTrue(Loop.until(() -> text(storage, R.id.tv_despAll).endsWith(app.getString(R.string.minite)), 3000));
		String reply = new String(new URL(Const.captureNumber).openStream().readAllBytes(), "UTF-8");
		// The regex keeps only the digits inside <Value> and wraps them in spaces, matching how
		// the screen places the number between its two labels.
		String photosLeft = app.getString(R.string.most_storage) + reply.replaceAll("(?s).*<Value>(\\d+)</Value>.*", " $1 ") + app.getString(R.string.photo_unit);
		assertTrue(Loop.until(() -> text(storage, R.id.tv_desAll).equals(photosLeft), 3000));
		int width = app.getResources().getDisplayMetrics().widthPixels;
		// Half the card used means the used-space bar spans half the display width, within 2 px
		// for rounding.
		assertEquals(width / 2, storage.findViewById(R.id.ig_chucunkongjian).getLayoutParams().width, 2);
		assertEquals(1, storage.findViewById(R.id.ig_shipingkongjian).getLayoutParams().width);

		storage.findViewById(R.id.formatt_button).performClick();
		// Confirming the dialog starts the format; the screen finishing is the signal that it
		// completed.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertTrue(Loop.until(storage::isFinishing, 5000));
		assertTrue(toast(R.string.format_success));
		// The format must have emptied the card's photo folder, the 4 GB file included.
		assertEquals(0, new File(cam.cardDir(), "CARDV/PHOTO").list().length);
	}

	@Test
	public void passwordNeeds9To15EqualCharacters() {
		WifiPassWordActivity screen = start(WifiPassWordActivity.class,
				new Intent().putExtra("wifiNameKey", cam.ssid()));
		EditText first = (EditText) screen.findViewById(R.id.modify_wifi_password);
		EditText second = (EditText) screen.findViewById(R.id.wifi_password_again);
		String old = cam.passphrase();
		// Each case is input, repeat, expected toast: 8 characters gives wifi_too_long, and 9
		// characters that differ give wifi_password_inconsistent.
		for (String[] c : new String[][] { { "12345678", "12345678", "too_long" }, { "123456789", "123456780", "inconsistent" } }) {
			first.setText(c[0]);
			second.setText(c[1]);
			screen.findViewById(R.id.txt_right).performClick();
			assertTrue(Arrays.toString(c), toast(c[2].equals("too_long") ? R.string.wifi_too_long : R.string.wifi_password_inconsistent));
			Loop.run(300);
			assertEquals(old, cam.passphrase());
		}
		// 15 equal characters are accepted and must reach the camera.
		first.setText("123456789012345");
		second.setText("123456789012345");
		screen.findViewById(R.id.txt_right).performClick();
		assertTrue(Loop.until(() -> "123456789012345".equals(cam.passphrase()), 5000));
		assertTrue(Loop.until(() -> "请重新连接wifi".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After a change the app hands over to WifiSelectActivity and passes on the same SSID.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WifiSelectActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(cam.ssid(), next.getStringExtra("wifiNameKey"));
	}

	private void scanFinds(String... ssids) {
		ScanResult[] results = new ScanResult[ssids.length];
		for (int i = 0; i < ssids.length; i++) {
			results[i] = new ScanResult();
			results[i].SSID = ssids[i];
			// One hex digit per index, so each of up to ten results gets its own BSSID.
			results[i].BSSID = "02:00:00:00:00:0" + i;
			results[i].capabilities = "[WPA2-PSK-CCMP][ESS]";
			// Signal falls by 20 per index: with two networks the first is at -40 and the second
			// at -60, so the first listed SSID is the strongest.
			results[i].level = -40 - 20 * i;
		}
		// The same WifiManager the picker reads is given these results, so a refresh lists them.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
		// Wi-Fi is reported connected so the picker treats a join as finished; the waiting test
		// replaces this with a connecting state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** Picks the first network, types the password and confirms. */
	private static void join(WifiSelectActivity picker, String password) {
		// The list is filled only by a refresh, so it comes before the layout pass that creates
		// the rows.
		picker.findViewById(R.id.refresh_wifi).performClick();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(password);
		// The password dialog appears because every scanned network reports WPA2-PSK.
		dialog.findViewById(R.id.dialog_positive).performClick();
	}

	@Test
	public void wifiPickerJoinsTheCameraAndOpensTheLiveView() {
		scanFinds(cam.ssid(), "HomeNet");
		WifiSelectActivity picker = start(WifiSelectActivity.class, null);
		join(picker, cam.passphrase());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// WifiManager stores SSIDs wrapped in double quotes, hence the added quotes.
		assertEquals("\"" + cam.ssid() + "\"", wifi.getConfiguredNetworks().get(0).SSID);
		assertTrue(shadowOf(wifi).isNetworkEnabled(wifi.getConfiguredNetworks().get(0).networkId));
		// The live view opens only after the camera answers over the joined network, which can
		// take several seconds.
		assertTrue(Loop.until(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && RtspPlayerActivity.class.getName().equals(next.getComponent().getClassName());
		}, 8000));
	}

	@Test
	public void wifiPickerWaitsForTheNetworkWithoutBlockingTheScreen() throws Exception {
		scanFinds(cam.ssid());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, false));
		WifiSelectActivity picker = start(WifiSelectActivity.class, null);
		join(picker, cam.passphrase());
		long worst = 0;
		// Up to 6 s, the main looper is idled in small steps, each timed; the loop ends early once
		// the giving-up toast appears.
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end && !toast(R.string.unsupport_device);) {
			long t = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			worst = Math.max(worst, System.currentTimeMillis() - t);
			Thread.sleep(10);
		}
		assertTrue(toast(R.string.unsupport_device));
		// Any idle pass over 500 ms means some queued task blocked the main thread while waiting.
		assertTrue("main thread held " + worst + " ms", worst < 500);
	}

	@Test
	public void wifiPickerTimesOutWhenTheCameraDoesNotAnswer() {
		scanFinds(cam.ssid());
		cam.setOnline(false);
		WifiSelectActivity picker = start(WifiSelectActivity.class, null);
		join(picker, cam.passphrase());
		assertTrue(Loop.until(() -> toast(R.string.unsupport_device), 12000));
	}
}
