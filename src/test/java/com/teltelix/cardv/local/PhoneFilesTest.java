/*
 * Covers the phone-side screens for downloaded videos, clips and saved photos: the chooser, both
 * thumbnail grids, the two players, sharing, and cutting a clip. clean empties the Const folders
 * and the download record file before each test. It also registers LegacyMediaStore under the
 * "media" authority, so MediaStore writes and reads go to one in-memory list. Tests copy real MP4
 * resources into the folders with lay. media reads each file's true length from its MP4 header and
 * registers it with the shadowed retriever and player. The helpers at the end read grid cells,
 * texts and started intents.
 */
package com.teltelix.cardv.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.IjkVideoView;
import com.teltelix.cardv.Loop;
import com.teltelix.cardv.activity.ClipVideoActivity;
import com.teltelix.cardv.activity.IJkMediaPlayerActivity;
import com.teltelix.cardv.activity.LocalPhotoThumbNailActivity;
import com.teltelix.cardv.activity.LocalResourceSelectActivity;
import com.teltelix.cardv.activity.LocalVideoThumbNailActivity;
import com.teltelix.cardv.activity.MediaPlayerActivity;
import com.teltelix.cardv.entity.DownloadVideoModel;
import com.teltelix.cardv.entity.LocalVideo;
import com.teltelix.cardv.entity.Photo;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.view.FrameImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's own videos and photos, the players, sharing and clipping. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {
	/**
	 * A name in the camera's naming pattern. The players take the title from it without the .mp4
	 * extension and the hour from the third group, so 201530 shows as pm, then 8, then hour.
	 */
	private static final String CAM = "2024_0612_201530_001A.mp4";

	@Before
	public void clean() {
		// Each test starts from empty app folders. Failed deletes are ignored, and mkdirs
		// recreates any missing folder so lay can write into it.
		for (String dir : new String[] { Const.VIDEO_PATH, Const.CLIP_PATH, Const.ALBUM_PATH, Const.Thumbnail_Dir, Const.TEMP_VIDEO }) {
			File d = new File(dir);
			File[] files = d.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			d.mkdirs();
		}
		// The download record file is removed as well, so records from earlier tests do not appear
		// in the lists.
		new File(Const.DownloadVideoDat).delete();
		// A new LegacyMediaStore is registered for each test, so its rows start empty.
		ShadowContentResolver.registerProviderInternal("media", new LegacyMediaStore());
	}

	/**
	 * The media store as a targetSdk 28 app sees it, writing the _data column itself (Robolectric's
	 * own FakeMediaProvider acts as for a scoped-storage app and refuses it).
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Inserted rows are kept in insert order; a row's id is its 1-based position in this list.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy of the values so later changes by the caller do not reach the stored
			// row. The returned uri ends with the new size, so the first insert gives id 1.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// With a where clause, the number of rows whose _data equals args[0] is reported as
			// updated, but nothing is changed. Without one, the uri's id counts as one updated row
			// when it lies between 1 and the size; for example, id 2 with one stored row gives 0.
			if (where != null) {
				return (int) rows.stream().filter(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA))).count();
			}
			int id = (int) ContentUris.parseId(uri);
			return id > 0 && id <= rows.size() ? 1 : 0;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// Removes rows whose _data equals args[0] and ignores the where text; it returns how
			// many rows were removed.
			int before = rows.size();
			rows.removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
			return before - rows.size();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			// Every query returns all rows with _data as the only column, whatever projection,
			// selection or order is asked for; rows() does the path filtering itself.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			rows.forEach(v -> c.addRow(new Object[] { v.getAsString(MediaStore.MediaColumns.DATA) }));
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void chooserOpensDownloadedVideosAndSavedPhotos() {
		Activity act = Robolectric.buildActivity(LocalResourceSelectActivity.class).setup().get();
		act.findViewById(R.id.local_video_entry).performClick();
		// next removes the intent it returns, so each click's started activity is checked in turn.
		assertEquals(LocalVideoThumbNailActivity.class.getName(), next(act).getComponent().getClassName());
		act.findViewById(R.id.local_photo_entry).performClick();
		assertEquals(LocalPhotoThumbNailActivity.class.getName(), next(act).getComponent().getClassName());
	}

	@Test
	public void downloadedVideosListPlayAndDelete() throws Exception {
		// The same resource is copied twice: once as a downloaded video under the CAM name and
		// once as a clip in CLIP_PATH.
		File video = lay("clip6s.mp4", Const.VIDEO_PATH + CAM);
		File clip = lay("clip6s.mp4", Const.CLIP_PATH + "2024_0612_201600_42.mp4");
		// Writes an 8x6 PNG named after the video into Thumbnail_Dir; the video's grid item must
		// then carry a non-null bitmap.
		Bitmap thumb = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(Const.Thumbnail_Dir + "2024_0612_201530_001A.png")) {
			thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// as a finished download leaves it: its record (camera time) and its MediaStore row
		DownloadVideoModel.storeVideoModel(CAM, "2024/06/12 20:15:00");
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, video.getPath());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The row is inserted through LegacyMediaStore, so the delete below can be checked by
		// querying for zero rows.
		resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		LocalVideoThumbNailActivity act = Robolectric.buildActivity(LocalVideoThumbNailActivity.class).setup().get();
		GridView grid = act.findViewById(R.id.downvideo_cnt);
		List<String> texts = texts(grid);
		// texts collects every TextView with text in every cell, so section titles, the day and
		// both times are in one list. The time 20:15:00 comes from the stored record, and 20:16:00
		// from the clip's name.
		assertTrue(texts.toString(), texts.contains("Local videos") && texts.contains("Clip video"));
		assertTrue(texts.toString(), texts.contains("2024/06/12") && texts.contains("20:15:00") && texts.contains("20:16:00"));
		int cell = position(grid, video.getPath());
		assertNotNull(((LocalVideo) grid.getAdapter().getItem(cell)).getBitmap());

		// performItemClick works on the position, so a null view is enough. Outside edit mode, the
		// click starts IJkMediaPlayerActivity with FilePath and FileName.
		grid.performItemClick(null, cell, 0);
		Intent play = next(act);
		assertEquals(IJkMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video.getPath(), play.getStringExtra("FilePath"));
		assertEquals(CAM, play.getStringExtra("FileName"));

		// img_right enters edit mode, so the next item click selects the video instead of playing
		// it, and txt_delete asks for confirmation in a dialog.
		act.findViewById(R.id.img_right).performClick();
		grid.performItemClick(null, cell, 0);
		act.findViewById(R.id.txt_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		// Deletion finishes after the click returns, so the test waits until the file is gone and
		// the grid holds one item, the clip.
		assertTrue(Loop.until(() -> !video.exists() && items(grid) == 1, 5000));
		assertTrue(clip.exists());
		// Deleting also removes the download record and the MediaStore row, and the item click in
		// edit mode started no player.
		assertNull(DownloadVideoModel.modelByPath(CAM));
		try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		assertNull(next(act));

		// deleting the rest leaves the empty view and no edit icon
		act.findViewById(R.id.img_right).performClick();
		// After edit mode is entered again, txt_right selects the remaining clip for deletion.
		act.findViewById(R.id.txt_right).performClick();
		act.findViewById(R.id.txt_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertTrue(Loop.until(() -> !clip.exists() && items(grid) == 0, 5000));
		// With nothing left, the empty view shows and the edit icon is hidden.
		assertEquals(View.VISIBLE, act.findViewById(R.id.empty_view).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.img_right).getVisibility());
	}

	@Test
	public void savedPhotosUnderDateHeadersNewestFirst() throws Exception {
		// The three JPEG names are written out of order; the grid must sort them newest first by
		// the time in their names.
		for (String name : new String[] { "2024_0612_081530_001A.JPG", "2024_0701_100000_003A.JPG", "2024_0612_090000_002A.JPG" }) {
			try (FileOutputStream out = new FileOutputStream(Const.ALBUM_PATH + name)) {
				Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		Activity act = Robolectric.buildActivity(LocalPhotoThumbNailActivity.class).setup().get();
		GridView grid = act.findViewById(R.id.photo_grid);
		List<String> names = new ArrayList<>();
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			Object o = grid.getAdapter().getItem(p);
			// Section cells have null items and are skipped, so names holds the photos alone.
			if (o != null) {
				names.add(((Photo) o).getName());
			}
		}
		assertEquals("[2024_0701_100000_003A.JPG, 2024_0612_090000_002A.JPG, 2024_0612_081530_001A.JPG]", names.toString());
		// The photo cells contain no text, so texts yields the section titles alone: one per day,
		// newest first.
		assertEquals("[2024-07-01, 2024-06-12]", texts(grid).toString());
	}

	@Test
	public void playerPlaysLocalFileSharesAndOpensClip() throws Exception {
		File video = lay("clip6s.mp4", Const.VIDEO_PATH + CAM);
		int ms = media(video.getPath());
		Intent start = new Intent().putExtra("FilePath", video.getPath()).putExtra("FileName", CAM);
		ActivityController<IJkMediaPlayerActivity> controller = Robolectric.buildActivity(IJkMediaPlayerActivity.class, start).setup();
		IJkMediaPlayerActivity act = controller.get();
		assertEquals("2024_0612_201530_001A", text(act, R.id.media_title_date));
		// The hour group 20 in CAM is shown as pm, then 8, then hour.
		assertEquals(act.getString(R.string.pm) + 8 + act.getString(R.string.hour), text(act, R.id.media_title_time));
		// Loop.run lets the player prepare and start. The seek bar's max must then equal the file
		// length in ms, and the length label must read 00:06.
		Loop.run(1600);
		IjkVideoView view = act.findViewById(R.id.video_view);
		assertTrue(view.isPlaying());
		assertEquals(ms, ((SeekBar) act.findViewById(R.id.media_player_overlay_seekbar)).getMax());
		assertEquals("00:06", text(act, R.id.media_player_overlay_length));
		// The overlay's play button pauses the video, and the stretch button requests landscape.
		act.findViewById(R.id.media_player_overlay_play).performClick();
		assertFalse(view.isPlaying());
		act.findViewById(R.id.media_play_stretch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());

		// The download overlay shares the file in the background, so the test waits for a started
		// chooser that wraps an ACTION_SEND whose stream is the file's uri.
		act.findViewById(R.id.media_player_overlay_download).performClick();
		assertTrue(Loop.until(() -> shadowOf(act).peekNextStartedActivity() != null, 5000));
		Intent chooser = next(act);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// sharing it again keeps its one MediaStore row
		act.findViewById(R.id.media_player_overlay_download).performClick();
		assertTrue(Loop.until(() -> shadowOf(act).peekNextStartedActivity() != null, 5000));
		assertEquals(Intent.ACTION_CHOOSER, next(act).getAction());
		assertEquals(1, rows(video.getPath()));

		// The crop button opens ClipVideoActivity with the path in a lowercase "filePath" extra
		// and finishes the player.
		act.findViewById(R.id.media_crop_video).performClick();
		Intent clip = next(act);
		assertEquals(ClipVideoActivity.class.getName(), clip.getComponent().getClassName());
		assertEquals(video.getPath(), clip.getStringExtra("filePath"));
		assertTrue(act.isFinishing());
		controller.pause().stop().destroy();
		// A duration of -1 after destroy shows the view no longer holds a prepared player.
		assertEquals(-1, view.getDuration());
	}

	@Test
	public void filePlayerTakesAnyNameSharesAStoredVideoAndStopsItsTimer() throws Exception {
		// This name does not follow the camera pattern, so no hour can be read and the time label
		// shows the unknow string.
		File video = lay("clip6s.mp4", Const.VIDEO_PATH + "holiday_at_the_sea.mp4");
		media(video.getPath());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, video.getPath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		Intent start = new Intent().putExtra("FilePath", video.getPath()).putExtra("FileName", video.getName());
		ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, start).setup();
		MediaPlayerActivity act = controller.get();
		assertEquals(act.getString(R.string.unknow), text(act, R.id.media_title_time));
		// The fake holder does not call its callbacks on its own, so each callback gets
		// surfaceCreated by hand. The list is copied first so a callback can change the holder's
		// list during the loop.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) act.findViewById(R.id.media_surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Pausing and resuming after the surface exists runs the activity's resume path again. Two
		// seconds of looper time then fill in the length label.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:06", text(act, R.id.media_player_overlay_length));

		act.findViewById(R.id.media_player_overlay_download).performClick();
		assertTrue(Loop.until(() -> shadowOf(act).peekNextStartedActivity() != null, 5000));
		assertEquals(Intent.ACTION_CHOOSER, next(act).getAction());
		// The row inserted above is reused, so sharing leaves exactly one row for the path.
		assertEquals(1, rows(video.getPath()));
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After destroy and two more seconds of looper time, no task is left scheduled on the main
		// looper, so the activity's repeating timer has stopped.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void videoListFollowsTheFoldersOnResumeAfterAClip() throws Exception {
		ActivityController<LocalVideoThumbNailActivity> controller = Robolectric.buildActivity(LocalVideoThumbNailActivity.class).setup();
		LocalVideoThumbNailActivity act = controller.get();
		GridView grid = act.findViewById(R.id.downvideo_cnt);
		View empty = act.findViewById(R.id.empty_view);
		View edit = act.findViewById(R.id.img_right);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// the clip screen asks the list to reload once it stored a clip
		File clip = lay("clip6s.mp4", Const.CLIP_PATH + "2024_0612_201600_42.mp4");
		// localVideoNeedRefresh is set before each pause and resume so the list reloads from the
		// folders; the grid, the empty view and the edit icon must then follow the folder's
		// content.
		DeviceSingleton.getSingleton().localVideoNeedRefresh = true;
		controller.pause().resume();
		assertEquals(1, items(grid));
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, edit.getVisibility());
		clip.delete();
		DeviceSingleton.getSingleton().localVideoNeedRefresh = true;
		controller.pause().resume();
		assertEquals(0, items(grid));
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, edit.getVisibility());
	}

	@Test
	public void storeCutsTheChosenSecondsIntoClipPathAndPlaysTheClip() throws Exception {
		// key frames at 0, 2 and 4 s: a start at 0 s stays there
		File video = lay("keyframes2s.mp4", Const.VIDEO_PATH + CAM);
		// media returns milliseconds, and integer division truncates to whole seconds; for
		// example, 6020 becomes 6.
		int whole = media(video.getPath()) / 1000;
		ClipVideoActivity act = clipScreen(video);
		View right = act.findViewById(R.id.right_cursor_button);
		// Dragging 80 px right pushes the right slider past its end. It is held inside its parent,
		// and the label shows the whole length.
		drag(right, 80);
		// past its stop, the right slider stays on screen with the whole video chosen
		assertTrue(right.getRight() <= ((View) right.getParent()).getWidth());
		assertEquals(act.getString(R.string.clip_duration) + whole + "s", text(act, R.id.clip_duration));
		int stop = right.getLeft();
		// Dragging back 40 px must move the slider exactly 40 px, which leaves a chosen length
		// strictly between 1 and 6 seconds.
		drag(right, -40);
		assertEquals(stop - 40, right.getLeft());
		// The label is clip_duration followed by the seconds and "s"; removing both leaves the
		// number.
		String shown = text(act, R.id.clip_duration).replace(act.getString(R.string.clip_duration), "");
		int chosen = Integer.parseInt(shown.replace("s", ""));
		assertTrue(shown, chosen > 1 && chosen < 6);

		act.findViewById(R.id.store_clip_btn).performClick();
		assertTrue(Loop.until(() -> shadowOf(act).peekNextStartedActivity() != null, 10000));
		Intent play = next(act);
		assertEquals(IJkMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
		// FilePath holds a uri string here, and its path must be CLIP_PATH plus FileName plus
		// .mp4.
		File out = new File(Uri.parse(play.getStringExtra("FilePath")).getPath());
		assertEquals(new File(Const.CLIP_PATH, play.getStringExtra("FileName") + ".mp4"), out);
		// The output name keeps the source's prefix up to its minute digits, then two digits, an
		// underscore and one or two digits.
		assertTrue(out.getName().matches("2024_0612_2015\\d\\d_\\d{1,2}\\.mp4"));
		// The written clip's own header length must be within 0.15 s of the chosen seconds.
		assertEquals(chosen, seconds(out), 0.15);
		assertTrue(act.isFinishing());
		// The clip screen finishes after storing, and its preview no longer has a duration.
		assertEquals(-1, ((IjkVideoView) act.findViewById(R.id.video_view)).getDuration());
	}

	@Test
	public void clipTooShortOrDamagedSourceOpensNothing() throws Exception {
		File shortVideo = lay("short.mp4", Const.VIDEO_PATH + CAM);
		media(shortVideo.getPath());
		ClipVideoActivity act = clipScreen(shortVideo);
		// Storing from a source this short shows the clip_video_short toast and opens nothing,
		// while the preview keeps its duration.
		act.findViewById(R.id.store_clip_btn).performClick();
		assertEquals(act.getString(R.string.clip_video_short), ShadowToast.getTextOfLatestToast());
		IjkVideoView preview = act.findViewById(R.id.video_view);
		assertTrue(preview.getDuration() > 0);
		// Back on the clip screen opens the player and releases the preview, whose duration then
		// drops to -1.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(IJkMediaPlayerActivity.class.getName(), next(act).getComponent().getClassName());
		assertEquals(-1, preview.getDuration());

		File damaged = new File(Const.VIDEO_PATH + "2024_0612_203000_002A.mp4");
		// The file has 4096 zero bytes and a registered 6000 ms duration. The screen accepts it as
		// six seconds long, but the cut cannot produce a clip.
		Files.write(damaged.toPath(), new byte[4096]);
		ShadowMediaMetadataRetriever.addMetadata(damaged.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		ClipVideoActivity bad = clipScreen(damaged);
		bad.findViewById(R.id.store_clip_btn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog closes, and after 200 more of Loop.run there is still no started
		// intent and CLIP_PATH is empty.
		assertTrue(Loop.until(() -> !progress.isShowing(), 10000));
		Loop.run(200);
		assertNull(next(bad));
		assertEquals(0, new File(Const.CLIP_PATH).list().length);
	}

	@Test
	public void frameViewFromALayoutShowsItsFrame() throws Exception {
		File video = lay("short.mp4", Const.VIDEO_PATH + CAM);
		Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// The shadowed retriever returns this 8x6 frame for time 0 of the file, and the view must
		// show exactly that bitmap.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
		// The view is built with an attribute set, as when it is inflated from a layout, rather
		// than with the context-only constructor.
		FrameImageView view = new FrameImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		view.setFileString(video.getPath());
		view.getBitmapsFromVideo();
		// The frame arrives after getBitmapsFromVideo returns, so Loop.run gives it time before
		// the drawable is read.
		Loop.run(50);
		assertTrue(frame.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
	}

	// ------------------------------------------------------------------ helpers

	private static int rows(String path) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			int n = 0;
			while (c.moveToNext()) {
				// LegacyMediaStore returns _data as the only column, so column 0 is the path, and
				// only rows equal to it are counted.
				n += path.equals(c.getString(0)) ? 1 : 0;
			}
			return n;
		}
	}

	private static File lay(String resource, String path) throws Exception {
		File f = new File(path);
		// Copies a resource from /videos/ over any file already at the path; a missing resource
		// makes in null and Files.copy throws.
		try (InputStream in = PhoneFilesTest.class.getResourceAsStream("/videos/" + resource)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/** Tells the shadowed retriever and player the file's real length, read with isoparser. */
	private static int media(String path) throws Exception {
		// Rounds the header length to milliseconds, for example 6.02 s to 6020. That value is
		// registered for the retriever's duration key and for a player with no preparation delay.
		int ms = (int) Math.round(seconds(new File(path)) * 1000);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return ms;
	}

	private static double seconds(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			MovieHeaderBox mvhd = new IsoFile(in.getChannel()).getMovieBox().getMovieHeaderBox();
			// The movie header's duration is in timescale units: 6000 at timescale 1000 is 6.0 s.
			return (double) mvhd.getDuration() / mvhd.getTimescale();
		}
	}

	private static ClipVideoActivity clipScreen(File video) {
		Intent start = new Intent().putExtra("filePath", video.getPath()).putExtra("fileName", video.getName());
		ClipVideoActivity act = Robolectric.buildActivity(ClipVideoActivity.class, start).setup().get();
		// Loop.run lets the screen load its preview and lay out its sliders before tests press or
		// drag them.
		Loop.run(100);
		return act;
	}

	private static void drag(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		// The coordinates are relative to the view, and only the x of MOVE and UP changes, so the
		// view sees a horizontal drag of dx. Loop.run then lets the layout settle.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, dx, 0, 0));
		Loop.run(50);
	}

	private static Intent next(Activity act) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next one,
		// and it returns null when none is left.
		return shadowOf(act).getNextStartedActivity();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Grid position of the video whose path ends with the given text. */
	private static int position(GridView grid, String end) {
		ListAdapter a = grid.getAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			Object o = a.getItem(p);
			String path = o instanceof LocalVideo ? ((LocalVideo) o).getFpath() : null;
			if (path != null && path.endsWith(end)) {
				return p;
			}
		}
		// Throws instead of returning -1, so a missing video fails with its path in the message.
		throw new AssertionError("no cell for " + end);
	}

	private static int items(GridView grid) {
		int n = 0;
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Counts only non-null items, so section cells are left out.
			n += grid.getAdapter().getItem(p) != null ? 1 : 0;
		}
		return n;
	}

	/** The non-empty texts of every cell the grid's adapter makes, in order. */
	private static List<String> texts(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Each cell is built with a null convertView, so no recycled view's text is carried
			// into another cell.
			collect(grid.getAdapter().getView(p, null, grid), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A TextView with text is added and not searched further; empty TextViews and other leaf
		// views add nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
