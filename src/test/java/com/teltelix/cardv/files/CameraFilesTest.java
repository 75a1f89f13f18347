package com.teltelix.cardv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.activity.IJkMediaPlayerActivity;
import com.teltelix.cardv.activity.LockVideoActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.activity.RecPhotoThumbNailActivity;
import com.teltelix.cardv.activity.RecPhotoViewActivity;
import com.teltelix.cardv.entity.DownloadVideoModel;
import com.teltelix.cardv.entity.Video;
import com.teltelix.cardv.fragment.ResGroupFragment;
import com.teltelix.cardv.service.DownloadFile;
import com.teltelix.cardv.service.DownloadFileService;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.widget.stickygridheaders.PullToRefreshGridHeadersView;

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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CameraStandIn;

/** The camera's files on the resources page, downloads, playing, deleting, locked videos, photos. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
	/**
	 * The names sort newest first as NEW, MID, OLD; NEW falls on one day and MID and OLD on the
	 * earlier one, which gives two date headers.
	 */
	private static final String NEW = "2026_1215_093000A.MP4", MID = "2026_1214_082500B.MP4", OLD = "2026_1214_081500A.MP4";
	private CameraStandIn camera;
	private ActivityController<MainSlidingDrawerActivity> hostController;
	private MainSlidingDrawerActivity host;
	private GridView grid;
	/** The media players the app makes, e.g. to read a downloaded file's duration. */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		camera = CameraStandIn.shared();
		camera.reset();
		// Earlier tests' downloads are removed so local files and thumbnails are never mistaken
		// for this test's.
		for (String dir : new String[] { Const.VIDEO_PATH, Const.Thumbnail_Dir, Const.ALBUM_PATH }) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		new File(Const.DownloadVideoDat).delete();
		// Recording is marked off with capture allowed, so a test starts recording only by setting
		// it.
		DeviceSingleton.getSingleton().canStartRecord = true;
		DeviceSingleton.getSingleton().capture_state = -1;
		DeviceSingleton.getSingleton().setRecording(false);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DownloadFileService service = Robolectric.setupService(DownloadFileService.class);
		// Binding to DownloadFileService from the app returns this instance's binder, so downloads
		// run in this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadFileService.class), service.onBind(null));
		// Every MediaPlayer created from here on is recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void drain() {
		// lets the app's last camera request (a recording restart) finish before the next test
		Loop.run(300);
		// The result is not asserted; after 3 s the next test begins anyway.
		until(() -> CarDvApplication.instance.isRelease, 3000);
	}

	/** Runs the main looper, delayed tasks included, until the condition holds or the time is up. */
	private static boolean until(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Each 10 ms slice runs the main looper; the condition is checked again on return, so a
		// last-moment pass is still reported.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Loop.run(10);
		}
		return condition.getAsBoolean();
	}

	/** The resources page, loaded from the camera. */
	private void open() {
		// The fragment extra 1 opens the resources page.
		hostController = Robolectric.buildActivity(MainSlidingDrawerActivity.class, new Intent().putExtra("fragment", 1)).setup();
		host = hostController.get();
		PullToRefreshGridHeadersView pull = host.getResGroupFragment().getView().findViewById(R.id.pull_refresh_grid);
		grid = pull.getRefreshableView();
		// Done means the pull-to-refresh has ended and at least one grid cell has been laid out,
		// within 8 s.
		assertTrue(until(() -> !pull.isRefreshing() && grid.getChildCount() > 0, 8000));
	}

	/** A downloaded file the media player can open: 5 s long. */
	private static void playable(String name) {
		// MediaInfo takes 5000 ms duration and no preparation delay for this local path; the app's
		// duration read on a finished download otherwise finds no media.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Const.VIDEO_PATH + name), new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	private boolean playersReleased() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() != ShadowMediaPlayer.State.END) {
				return false;
			}
		}
		// All players must have reached END, and an empty list counts as not released, so at least
		// one player must have been made.
		return !players.isEmpty();
	}

	private static List<Video> videos(GridView grid) {
		List<Video> out = new ArrayList<>();
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Positions whose item is null are skipped, so the list holds only Video items in grid
			// order.
			if (grid.getAdapter().getItem(p) != null) {
				out.add((Video) grid.getAdapter().getItem(p));
			}
		}
		return out;
	}

	private static String names(GridView grid) {
		List<String> names = new ArrayList<>();
		for (Video v : videos(grid)) {
			names.add(v.getName());
		}
		return names.toString();
	}

	/**
	 * Depth-first walk that records every R.id.header text when headers is given, and returns the
	 * first view whose tag is a Video with the wanted name; passing "-" matches no video, so the
	 * walk covers the whole tree and only gathers headers.
	 */
	private static View find(View v, Object tagName, List<String> headers) {
		if (v.getId() == R.id.header && headers != null) {
			headers.add(((TextView) v).getText().toString());
		}
		if (tagName != null && v.getTag() instanceof Video && tagName.equals(((Video) v.getTag()).getName())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), tagName, headers);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void answer(boolean positive) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(positive ? R.id.dialog_positive : R.id.dialog_negative).performClick();
	}

	/** Taps the video's thumbnail and asks for the HD file (and confirms the playback-mode question). */
	private static void download(GridView grid, String name) {
		find(grid, name, null).performClick();
		answer(true);
		// A second dialog is confirmed only when it shows, as it does not appear for every tap.
		if (ShadowDialog.getLatestDialog().isShowing()) {
			answer(true);
		}
	}

	private boolean downloaded(String name, String cardPath) {
		File local = new File(Const.VIDEO_PATH + name);
		try {
			// Complete only when the service flag says no download runs and the local file matches
			// the card file byte for byte; a read error counts as not yet.
			return DownloadFileService.bDownComplete && local.exists()
					&& java.util.Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(camera.cardDir(), cardPath).toPath()));
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void listNewestFirstUnderDateHeadersWithThumbnailsWhileRecordingPauses() {
		// Recording on before the page opens lets the test see the page pause it.
		camera.set(2001, 1);
		DeviceSingleton.getSingleton().setRecording(true);
		open();
		assertEquals("[" + NEW + ", " + MID + ", " + OLD + "]", names(grid));
		List<String> headers = new ArrayList<>();
		find(grid, "-", headers);
		assertEquals("[2026/12/15, 2026/12/14]", headers.toString());
		// The listing request is sent, and recording is set to 0 while it runs.
		assertTrue(camera.received().contains("/?custom=1&cmd=3015"));
		assertEquals(0, camera.get(2001));
		// The thumbnail of the newest video is requested from the card.
		assertTrue(until(() -> camera.received().contains("/CARDV/MOVIE/" + NEW + "?custom=1&cmd=4001"), 5000));
		// recording resumes 15 s after the last thumbnail came
		assertTrue(until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			return camera.get(2001) == 1;
		}, 8000));
		assertEquals(View.VISIBLE, host.findViewById(R.id.right_menu).getVisibility());
	}

	@Test
	public void downloadSavesTheCardsBytesThumbnailAndRecord() {
		playable(MID);
		open();
		download(grid, MID);
		assertTrue(until(() -> downloaded(MID, "CARDV/MOVIE/" + MID), 8000));
		// The thumbnail is named after the file's stem with a .png ending.
		assertTrue(new File(Const.Thumbnail_Dir + "2026_1214_082500B.png").exists());
		assertNotNull(DownloadVideoModel.modelByPath(MID));
		// 150 is the progress value the grid shows for a finished download; MID is at index 1 as
		// the list is newest first.
		assertTrue(until(() -> videos(grid).get(1).getProgress() == 150, 3000));
		// the player that read the duration is released
		assertTrue(until(this::playersReleased, 3000));
		// The download marker beside the finished video is hidden.
		assertEquals(View.GONE, ((View) find(grid, MID, null).getParent()).findViewById(R.id.video_download).getVisibility());
	}

	@Test
	public void failedDownloadIsReportedAndTheNextOneRuns() {
		open();
		// The card file is removed after listing, so the grid still offers it but the request
		// fails.
		new File(camera.cardDir(), "CARDV/MOVIE/" + NEW).delete();
		download(grid, NEW);
		// 200 is the progress value for a failed download; bDownComplete set again frees the
		// service for the next one.
		assertTrue(until(() -> videos(grid).get(0).getProgress() == 200, 8000));
		assertTrue(DownloadFileService.bDownComplete);
		assertFalse(new File(Const.VIDEO_PATH + NEW).exists());
		// Neither the final file nor its .tmp partial is left behind.
		assertFalse(new File(Const.VIDEO_PATH + NEW + ".tmp").exists());
		download(grid, OLD);
		assertTrue(until(() -> downloaded(OLD, "CARDV/MOVIE/" + OLD), 8000));
	}

	@Test
	public void secondTapStopsTheRunningDownloadAndQueuesItsVideo() throws Exception {
		String big = "2026_1216_100000A.MP4";
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(camera.cardDir(), "CARDV/MOVIE/" + big), "rw")) {
			// 64 << 20 is 67108864 bytes.
			file.setLength(64 << 20); // long enough to be still running at the second tap
		}
		open();
		download(grid, big);
		find(grid, NEW, null).performClick();
		assertEquals(host.getString(R.string.stop_other_download_file), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
		answer(true);
		assertTrue(until(() -> downloaded(NEW, "CARDV/MOVIE/" + NEW), 10000));
		// The big file's name sorts after NEW's, so it lists first; index 0 showing 200 means the
		// stopped download is marked ended, and its partial file is gone.
		assertEquals(200, videos(grid).get(0).getProgress());
		assertFalse(new File(Const.VIDEO_PATH + big).exists());
	}

	@Test
	public void smoothPlaysTheCameraFile() {
		open();
		find(grid, OLD, null).performClick();
		// Declining the HD download plays the file straight from the card through
		// IJkMediaPlayerActivity.
		answer(false);
		Intent play = shadowOf(host).getNextStartedActivity();
		assertEquals(IJkMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The URL is built from Const.host and the card path, with the bare name passed
		// separately.
		assertEquals("http://" + Const.host + "/CARDV/MOVIE/" + OLD, play.getStringExtra("FilePath"));
		assertEquals(OLD, play.getStringExtra("FileName"));
	}

	@Test
	public void deleteInEditModeRemovesOnlyWhatTheCameraDeleted() {
		open();
		// right_menu switches the grid to edit mode, where a tap selects instead of downloading.
		host.findViewById(R.id.right_menu).performClick();
		find(grid, NEW, null).performClick();
		Loop.run(100);
		// Drawing the grid onto a bitmap makes it bind its cells again, so the selection is
		// applied before delete is pressed.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		host.findViewById(R.id.txt_delete).performClick();
		answer(true);
		assertTrue(until(() -> names(grid).equals("[" + MID + ", " + OLD + "]"), 5000));
		assertFalse(new File(camera.cardDir(), "CARDV/MOVIE/" + NEW).exists());

		camera.refuse(4003, true);
		find(grid, OLD, null).performClick();
		host.findViewById(R.id.txt_delete).performClick();
		answer(true);
		assertTrue(until(() -> camera.received().contains("/CARDV/MOVIE/" + OLD + "?del=1"), 5000));
		Loop.run(300);
		// After the refused request the list keeps OLD; only files the camera actually removed
		// leave the grid.
		assertEquals("[" + MID + ", " + OLD + "]", names(grid));
	}

	@Test
	public void failedListAndEmptyReloadEndTheRefresh() throws Exception {
		// A one-byte file with an empty stem is placed in the movie folder before the page loads.
		Files.write(new File(camera.cardDir(), "CARDV/MOVIE/.MOV").toPath(), new byte[1]);
		host = Robolectric.buildActivity(MainSlidingDrawerActivity.class, new Intent().putExtra("fragment", 1)).setup().get();
		PullToRefreshGridHeadersView pull = host.getResGroupFragment().getView().findViewById(R.id.pull_refresh_grid);
		assertTrue(until(() -> camera.received().contains("/?custom=1&cmd=3015"), 5000));
		assertTrue(until(() -> !pull.isRefreshing(), 3000));
		DrawerLayout drawer = host.findViewById(R.id.drawer_layout);
		// Even with that file present the listing request is sent, the refresh ends and the drawer
		// stays unlocked.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

		new File(camera.cardDir(), "CARDV/MOVIE/.MOV").delete();
		// The fragment's private mPullTime is read by reflection so it can be set to 0 before the
		// second pull.
		Field pullTime = host.getResGroupFragment().getClass().getDeclaredField("mPullTime");
		pullTime.setAccessible(true);
		pull.autoRefresh();
		grid = pull.getRefreshableView();
		// With the odd file gone, the first pull lists the three videos.
		assertTrue(until(() -> grid.getAdapter() != null && videos(grid).size() == 3, 5000));
		for (String name : new String[] { NEW, MID, OLD }) {
			new File(camera.cardDir(), "CARDV/MOVIE/" + name).delete();
		}
		pullTime.setLong(host.getResGroupFragment(), 0);
		pull.autoRefresh();
		// The third listing request, after open's and the first pull's, must be sent and its
		// refresh must end although the card is now empty.
		assertTrue(until(() -> camera.received().stream().filter(r -> r.endsWith("cmd=3015")).count() == 3 && !pull.isRefreshing(), 5000));
		Loop.run(100);
		// The empty reply leaves no cell for MID in the grid.
		assertEquals(null, find(grid, MID, null));
	}

	@Test
	public void lockedVideosShowEditIconAndDownload() {
		playable("2026_1215_094200A.MP4");
		open();
		host.findViewById(R.id.lock_button).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		// The locked page is built from the intent the lock button started, so its extras match
		// the app's own.
		LockVideoActivity locked = Robolectric.buildActivity(LockVideoActivity.class, intent).setup().get();
		GridView lockedGrid = locked.findViewById(R.id.downvideo_cnt);
		assertTrue(until(() -> lockedGrid.getChildCount() > 0, 3000));
		assertEquals("[2026_1215_094200A.MP4]", names(lockedGrid));
		// img_right, the edit icon, shows on the locked page.
		assertEquals(View.VISIBLE, locked.findViewById(R.id.img_right).getVisibility());
		download(lockedGrid, "2026_1215_094200A.MP4");
		// The locked copy is fetched from the card's MOVIE/RO folder.
		assertTrue(until(() -> downloaded("2026_1215_094200A.MP4", "CARDV/MOVIE/RO/2026_1215_094200A.MP4"), 8000));
		assertTrue(until(() -> videos(lockedGrid).get(0).getProgress() == 150, 3000));
		assertTrue(until(this::playersReleased, 3000));
	}

	@Test
	public void pausedDownloadWaitsUntilResumedAndADroppedOneLeavesNoTempFile() throws Exception {
		String big = "2026_1216_100000A.MP4";
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(camera.cardDir(), "CARDV/MOVIE/" + big), "rw")) {
			file.setLength(8 << 20);
		}
		// Loading the class here means its handler binds to the main looper before the download
		// thread touches it.
		Class.forName(Utils.class.getName()); // the app loads Utils, and its handler, on the main thread
		List<Integer> codes = new CopyOnWriteArrayList<>();
		DownloadFile[] download = new DownloadFile[1];
		download[0] = new DownloadFile("http://" + Const.host + "/CARDV/MOVIE/" + big, big, progress -> {
			codes.add(progress);
			if (progress == 0) {
				// Pausing from inside the first callback stops reading before any further progress
				// is reported.
				download[0].pauseReadData();
			}
		}, "2026/12/16 10:00:00");
		download[0].start();
		assertTrue(until(() -> !codes.isEmpty(), 5000));
		// After 500 ms the thread must still be alive with only the 0 code, proving the pause
		// holds it.
		Thread.sleep(500);
		assertTrue(download[0].isAlive());
		assertEquals("[0]", codes.toString());
		download[0].resumeReadData();
		download[0].join(10000);
		// After the resume the last code is 150 and the file has all 8 << 20 = 8388608 bytes.
		assertEquals(150, (int) codes.get(codes.size() - 1));
		assertEquals(8 << 20, new File(Const.VIDEO_PATH + big).length());

		camera.setOnline(false); // drops the connection without an answer
		codes.clear();
		DownloadFile dropped = new DownloadFile("http://" + Const.host + "/CARDV/MOVIE/" + NEW, NEW, codes::add, "2026/12/15 09:30:00");
		dropped.start();
		dropped.join(10000);
		camera.setOnline(true);
		// The dropped connection gives exactly one code, 200, and leaves no .tmp file.
		assertEquals("[200]", codes.toString());
		assertFalse(new File(Const.VIDEO_PATH + NEW + ".tmp").exists());
	}

	@Test
	public void pageShownAgainHasOneReceiverAndUnbindsWhenGone() throws Exception {
		open();
		ResGroupFragment page = host.getResGroupFragment();
		// The fragment's private service connection is kept to count its bindings later.
		Field field = ResGroupFragment.class.getDeclaredField("connection");
		field.setAccessible(true);
		Object connection = field.get(page);
		Application app = RuntimeEnvironment.getApplication();
		// the view is made again while the fragment lives on, then the page is left and shown again
		host.getFragmentManager().beginTransaction().detach(page).commitNow();
		host.getFragmentManager().beginTransaction().attach(page).commitNow();
		host.switchContent(new android.app.Fragment());
		host.getFragmentManager().executePendingTransactions();
		host.switchContent(page);
		host.getFragmentManager().executePendingTransactions();
		Loop.run(100);
		// After all that, exactly one pictureChange receiver is registered and the connection is
		// bound once, so no step adds a second.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("pictureChange")).count());
		assertEquals(1, Collections.frequency(shadowOf(app).getBoundServiceConnections(), connection));
		// Tearing the host down must unregister the receiver and unbind the connection.
		hostController.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("pictureChange")).count());
		assertEquals(0, Collections.frequency(shadowOf(app).getBoundServiceConnections(), connection));
	}

	@Test
	public void photosGridViewAndDeleteOnTheCamera() {
		open();
		host.findViewById(R.id.tabItemImage).performClick();
		Loop.run(200);
		// The photo tab counts the card's two photos.
		assertEquals("2" + host.getString(R.string.photo_unit), ((TextView) host.findViewById(R.id.photo_count)).getText().toString());
		host.findViewById(R.id.ll_layout).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		RecPhotoThumbNailActivity photos = Robolectric.buildActivity(RecPhotoThumbNailActivity.class, intent).setup().get();
		GridView photoGrid = photos.findViewById(R.id.photo_grid);
		Loop.run(200);
		List<String> headers = new ArrayList<>();
		find(photoGrid, "-", headers);
		assertEquals(2, headers.size());
		int first = -1;
		// The first position with a non-null item is the first photo.
		for (int p = 0; first < 0; p++) {
			first = photoGrid.getAdapter().getItem(p) != null ? p : -1;
		}
		// A null view is passed, so the click relies only on the position.
		photoGrid.performItemClick(null, first, 0);
		Intent view = shadowOf(photos).getNextStartedActivity();
		assertEquals("http://" + Const.host + "/CARDV/PHOTO/2026_1215_093215A.JPG", view.getStringExtra("imgPath"));
		RecPhotoViewActivity viewer = Robolectric.buildActivity(RecPhotoViewActivity.class, view).setup().get();
		camera.refuse(4003, true);
		viewer.findViewById(R.id.iv_imgdel).performClick();
		answer(true);
		assertTrue(until(() -> host.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// A refused delete shows delete_failed and keeps the viewer open.
		assertFalse(viewer.isFinishing());
		camera.refuse(4003, false);
		viewer.findViewById(R.id.iv_imgdel).performClick();
		answer(true);
		assertTrue(until(viewer::isFinishing, 5000));
		assertFalse(new File(camera.cardDir(), "CARDV/PHOTO/2026_1215_093215A.JPG").exists());
		assertTrue(camera.received().toString(), camera.received().stream().anyMatch(r -> r.contains("cmd=4003")));
		// The viewer's result is handed to the thumbnail page as it would be on return, so the
		// grid drops the deleted photo.
		shadowOf(photos).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(1, videosOrPhotos(photoGrid));
	}

	/**
	 * Counts positions holding an item, skipping null ones.
	 */
	private static int videosOrPhotos(GridView grid) {
		int n = 0;
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			n += grid.getAdapter().getItem(p) != null ? 1 : 0;
		}
		return n;
	}
}
