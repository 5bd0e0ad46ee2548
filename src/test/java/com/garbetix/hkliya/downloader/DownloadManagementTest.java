/*
 * Tests the download management screen and the two list activities its tabs host. Files are
 * created directly in the test's cache folder with chosen modification times, and songs are put in
 * DownloadingPool to mark them as still downloading. The downloaded list shows only .mp3 files,
 * newest first, and hides any file whose name matches a song still in the pool. Context-menu
 * actions are driven by handing the list a menu item that carries a row's AdapterContextMenuInfo.
 * Ringtone setting is checked through a content provider, registered under the media store
 * authority, that records its last insert.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.activity.DownloadManagementActivity;
import com.garbetix.hkliya.downloader.activity.DownloadedListActivity;
import com.garbetix.hkliya.downloader.activity.DownloadingListActivity;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.DownloadingPool;
import com.garbetix.hkliya.downloader.core.Player;
import com.garbetix.hkliya.downloader.entity.Song;
import com.garbetix.hkliya.downloader.entity.SongModel;
import com.guohead.sdk.GuoheAdLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Download management, its downloaded list and its downloading list. */
public class DownloadManagementTest extends AppTestBase {

	/** Stands in for the phone's media store: it keeps what is inserted. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the test can read what the app inserted. It holds only the latest insert and
		 * is never reset between tests.
		 */
		static ContentValues inserted;

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Returns row id 7 appended to the given uri, which is why the ringtone test expects
			// the stored setting to end with /7.
			return Uri.withAppendedPath(uri, "7");
		}

		public String getType(Uri uri) {
			return "audio/mp3";
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries return no cursor, and update and delete report zero rows, so anything that
			// reads the store back gets nothing.
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Set by openManagement and read by openTab, so openManagement must run first.
	 */
	private TabHost tabs;

	/** Opens download management from the main screen's menu. */
	private DownloadManagementActivity openManagement() {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_downloadManagement);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Built from the exact intent the menu click started, so any extras the main screen adds
		// reach the management activity.
		DownloadManagementActivity management = Robolectric.buildActivity(DownloadManagementActivity.class, intent)
				.setup().get();
		tabs = (TabHost) management.findViewById(android.R.id.tabhost);
		return management;
	}

	private <T extends ListActivity> ActivityController<T> openTab(String tag, Class<T> type) {
		// Reads the intent the tab was declared with and checks that it targets the expected
		// activity. That activity is then built separately from the same intent.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * A song with only singer and name set. Its toString gives the file name, [singer]name.mp3,
	 * that the downloaded list matches against the pool.
	 */
	private static SongModel downloading(String singer, String name) {
		Song song = new Song();
		song.setSinger(singer);
		song.setName(name);
		SongModel model = new SongModel(song);
		// The model stays in the shared pool until it is removed. setUpApp clears the pool before
		// each test.
		DownloadingPool.getInstance().put(model);
		return model;
	}

	private File mp3(String name, long modified) throws Exception {
		File file = new File(cacheDir, name);
		// The file is empty; only its name and modification time matter to the list.
		file.createNewFile();
		file.setLastModified(modified);
		return file;
	}

	private static boolean chooseFromContextMenu(ListActivity list, int itemId, int position) {
		// Both position and id are the row position. onContextItemSelected reads the target row
		// from this info.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, position),
				position, position);
		return list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void managementShowsTheDownloadedAndDownloadingTabs() {
		DownloadManagementActivity management = openManagement();
		// The ad banner is inserted as the first child of the top container.
		assertTrue(((LinearLayout) management.findViewById(R.id.adViewTop_dm)).getChildAt(0) instanceof GuoheAdLayout);
		assertEquals("downloaded", tabs.getCurrentTabTag());
		openTab("downloaded", DownloadedListActivity.class);
		openTab("downloading", DownloadingListActivity.class);
	}

	@Test
	public void downloadedListsTheMp3FilesNotDownloadingAndTapPlays() throws Exception {
		// Times are in milliseconds: new at 3000000, the next two at 2000000 and old at 1000000.
		// notes.txt is left out because it is not an .mp3.
		mp3("old.mp3", 1000000L);
		mp3("new.mp3", 3000000L);
		mp3("notes.txt", 2000000L);
		mp3("[李华]老街.mp3", 2000000L);
		// Marks [singer]name.mp3 as still downloading, so the list hides that file until the model
		// leaves the pool.
		SongModel model = downloading("李华", "老街");
		openManagement();
		ActivityController<DownloadedListActivity> controller = openTab("downloaded", DownloadedListActivity.class);
		DownloadedListActivity downloaded = controller.get();
		assertEquals(List.of("new.mp3", "old.mp3"), texts(downloaded, R.id.filename));

		DownloadingPool.getInstance().remove(model);
		// Removing the model shows in the list only after a pause and resume, when the list is
		// rebuilt.
		controller.pause().resume();
		// Once the song is no longer downloading, its file sorts between new and old by its
		// 2000000 time.
		assertEquals(List.of("new.mp3", "[李华]老街.mp3", "old.mp3"), texts(downloaded, R.id.filename));

		clickRow(downloaded, 1);
		// Tapping a row plays the local file by its path.
		assertEquals(DataSource.toDataSource(new File(cacheDir, "[李华]老街.mp3").getPath()), playedSource());
		assertTrue(Player.getInstance().isPlaying());
	}

	@Test
	public void optionsMenuTogglesPlayback() throws Exception {
		mp3("a.mp3", 1000000L);
		openManagement();
		DownloadedListActivity downloaded = openTab("downloaded", DownloadedListActivity.class).get();
		// With nothing played yet, item 0 shows a hint toast and starts nothing.
		shadowOf(downloaded).clickMenuItem(0);
		assertEquals("请直接点击歌曲名！", ShadowToast.getTextOfLatestToast());
		assertFalse(Player.getInstance().isPlaying());

		clickRow(downloaded, 0);
		RoboMenu menu = new RoboMenu(downloaded);
		downloaded.onCreateOptionsMenu(menu);
		// onMenuOpened retitles item 0 from the player's state, so its title changes after each
		// toggle.
		downloaded.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("暂停", menu.getItem(0).getTitle().toString());
		shadowOf(downloaded).clickMenuItem(0);
		assertFalse(Player.getInstance().isPlaying());
		downloaded.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("播放", menu.getItem(0).getTitle().toString());
		shadowOf(downloaded).clickMenuItem(0);
		assertTrue(Player.getInstance().isPlaying());
	}

	@Test
	public void deleteIsConfirmedThenRemovesTheFileAndItsRow() throws Exception {
		File kept = mp3("kept.mp3", 1000000L);
		File gone = mp3("gone.mp3", 2000000L);
		openManagement();
		DownloadedListActivity downloaded = openTab("downloaded", DownloadedListActivity.class).get();

		// Row 0 is gone.mp3, the newer file. The negative button leaves it on disk.
		chooseFromContextMenu(downloaded, R.id.menu_delete, 0);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(gone.exists());
		chooseFromContextMenu(downloaded, R.id.menu_delete, 0);
		// Confirming deletes only that file and drops only its row.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(gone.exists());
		assertTrue(kept.exists());
		assertEquals(List.of("kept.mp3"), texts(downloaded, R.id.filename));
	}

	@Test
	public void setAsRingtoneStoresTheFileForTheChosenTypes() throws Exception {
		File song = mp3("ring.mp3", 1000000L);
		// Registered before the screen opens, so the app's insert into the media store reaches the
		// recording provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		openManagement();
		DownloadedListActivity downloaded = openTab("downloaded", DownloadedListActivity.class).get();

		chooseFromContextMenu(downloaded, R.id.menu_setRingtong, 0);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, types.getListView().getCount());
		// Only item 2 is clicked, yet the ringtone flag ends up true and the notification flag
		// false, so the dialog starts with ringtone checked.
		shadowOf(types).clickOnItem(2);
		click(types, AlertDialog.BUTTON_POSITIVE);

		assertEquals(app.getString(R.string.msg_setRingtong), ShadowToast.getTextOfLatestToast());
		ContentValues values = MediaStoreProvider.inserted;
		assertEquals(song.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		String stored = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
		assertTrue(stored.endsWith("/7"));
		// The system ringtone setting holds the uri the provider returned, and the alarm setting
		// gets the same uri.
		assertEquals(stored, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	@Test
	public void downloadingListShowsEachSongWithItsProgressAndSize() {
		SongModel model = downloading("王小明", "小河");
		// A max of 3 * 1024 * 1024 gives the size text 3.00 mb, so the size comes from the bar's
		// max in units of 1024 * 1024.
		model.getBar().setMax(3 * 1024 * 1024);
		model.getBar().setProgress(1024);
		openManagement();
		DownloadingListActivity list = openTab("downloading", DownloadingListActivity.class).get();
		assertEquals(1, list.getListAdapter().getCount());
		View row = row(list, 0);
		assertEquals("[王小明]小河", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("大小：3.00 mb", ((TextView) row.findViewById(R.id.size)).getText().toString());
		ProgressBar bar = (ProgressBar) ((ViewGroup) row.findViewById(R.id.progressContainer)).getChildAt(0);
		// The row hosts the model's own ProgressBar stretched to the row's width, so progress set
		// on the model shows in the row directly.
		assertSame(model.getBar(), bar);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bar.getLayoutParams().width);
	}
}
