/*
 * Tests playing and downloading the first song of the main list against the local site, whose
 * newest file song2.mp3 appears under FILE_NAME, and how phone call states pause and resume the
 * Player. Playback and downloads start from a row's buttons. Downloads run in the background, so
 * the tests use idleUntil to wait until the completion or failure toast has shown and
 * DownloadingPool is empty. withSiteDown takes the site offline, and notifications are read from
 * the notification manager's shadow.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.garbetix.hkliya.downloader.activity.DownloadManagementActivity;
import com.garbetix.hkliya.downloader.activity.DownloadedListActivity;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.DownloadingPool;
import com.garbetix.hkliya.downloader.core.HttpDownloader;
import com.garbetix.hkliya.downloader.core.Player;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Play from the list, download, and calls. */
public class PlayDownloadTest extends AppTestBase {
	/** The newest song, first in the list. */
	private static final String FILE_NAME = "[김민]星星 <live>.mp3";

	/**
	 * Lists only notifications still posted, so a cancelled notice disappears from the result.
	 */
	private static List<Notification> shown(android.app.NotificationManager manager) {
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void playStreamsTheSongTheSiteServes() throws Exception {
		MainActivity main = startMain();
		// Play looks up the song's address on the site and then streams that URL rather than a
		// local file.
		row(main, 0).findViewById(R.id.btn_play).performClick();
		assertTrue(Player.getInstance().isPlaying());
		DataSource played = playedSource();
		assertEquals(DataSource.toDataSource(app, android.net.Uri.parse(songUrl("song2.mp3"))), played);
		Notification playing = shown(notifications()).get(0);
		// The play notification's ticker is a fixed prefix followed by the song's file name.
		assertEquals("开始播放：" + FILE_NAME, playing.tickerText.toString());
	}

	@Test
	public void playWithoutTheSiteShowsTheFailureToast() throws Exception {
		MainActivity main = startMain();
		View play = row(main, 0).findViewById(R.id.btn_play);
		// The click runs while the site is stopped, so the song's address cannot be found and
		// nothing plays.
		withSiteDown(play::performClick);
		assertEquals(app.getString(R.string.tip_parse_url_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(Player.getInstance().isPlaying());
	}

	@Test
	public void downloadSavesTheSongIntoTheCacheDirectory() throws Exception {
		MainActivity main = startMain();
		row(main, 0).findViewById(R.id.btn_download).performClick();
		File saved = new File(cacheDir, FILE_NAME);
		// The song leaves the pool last, when the download is over.
		idleUntil(() -> ShadowToast.showedToast(String.format(app.getString(R.string.tip_download_complete), FILE_NAME))
				&& DownloadingPool.getInstance().getList().isEmpty());
		// The start toast names the song without its singer or extension.
		assertTrue(ShadowToast.showedToast("开始下载：星星 <live>"));
		// The saved file is byte-for-byte the site's source file.
		assertArrayEquals(bytes(new File(SONGS, "song2.mp3")), bytes(saved));
		Notification done = shown(notifications()).get(0);
		assertEquals("星星 <live>下载完毕！", done.tickerText.toString());
		assertEquals(DownloadManagementActivity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
		// Details shown before the notice goes: it still goes, 5 s after it came.
		clickRow(main, 0);
		idleUntil(() -> shown(notifications()).isEmpty());
		// A freshly built downloaded list shows the new file first.
		DownloadedListActivity downloaded = Robolectric.buildActivity(DownloadedListActivity.class).setup().get();
		assertEquals(FILE_NAME, downloaded.getListAdapter().getItem(0));
	}

	@Test
	public void aFailedDownloadSaysSoAndDropsItsNotice() throws Exception {
		MainActivity main = startMain();
		View row = row(main, 0);
		// Played first, the song's address is known, and the download itself fails.
		row.findViewById(R.id.btn_play).performClick();
		withSiteDown(() -> {
			row.findViewById(R.id.btn_download).performClick();
			idleUntil(() -> ShadowToast.showedToast(String.format(app.getString(R.string.tip_download_fail), FILE_NAME))
					&& DownloadingPool.getInstance().getList().isEmpty());
		});
		// Only the play notification remains, because the download's notice was removed after it
		// failed.
		assertEquals(1, shown(notifications()).size());
		assertEquals("开始播放：" + FILE_NAME, shown(notifications()).get(0).tickerText.toString());
	}

	@Test
	public void aCancelledDownloadIsNotCompleteAndLeavesNoFile() {
		HttpDownloader downloader = new HttpDownloader(songUrl("song1.mp3"), cacheDir.getPath(), "song1.mp3");
		// Cancelled before it starts, the download returns without completing and writes no file.
		downloader.cancel();
		downloader.download();
		assertFalse(downloader.isComplete());
		assertFalse(new File(cacheDir, "song1.mp3").exists());
	}

	@Test
	public void downloadAsksBeforeOverwritingAnExistingFile() throws Exception {
		MainActivity main = startMain();
		File saved = new File(cacheDir, FILE_NAME);
		// A three-byte file already at the target name makes the download ask before overwriting.
		Files.write(saved.toPath(), new byte[] { 1, 2, 3 });
		View download = row(main, 0).findViewById(R.id.btn_download);

		download.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_file_exists), shadowOf(ask).getMessage().toString());
		// Declining leaves the old bytes in place.
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes(saved));

		download.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		byte[] song = bytes(new File(SONGS, "song2.mp3"));
		// Waits for the full length and an empty pool, because the file grows while the transfer
		// runs.
		idleUntil(() -> saved.length() == song.length && DownloadingPool.getInstance().getList().isEmpty());
		assertArrayEquals(song, bytes(saved));
	}

	@Test
	public void aCallPausesPlaybackAndIdleResumesIt() throws Exception {
		// The controller is kept so the screen can be destroyed later in the test.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Nothing plays: a call pauses nothing and idle resumes nothing.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Player.getInstance().isPlaying());

		// Plays the given URL directly, with no address lookup on the site.
		Player.getInstance().play(songUrl("song1.mp3"), "song1");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(Player.getInstance().isPlaying());
		// Off-hook keeps playback paused; only the idle state resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(Player.getInstance().isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Playback resumes because it was the call that paused it.
		assertTrue(Player.getInstance().isPlaying());

		// Paused by the user, playback stays paused after a call.
		Player.getInstance().pause();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Player.getInstance().isPlaying());

		// Once the screen is gone, calls leave playback alone.
		Player.getInstance().play();
		// After the screen is destroyed, ringing no longer pauses playback.
		screen.pause().stop().destroy();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(Player.getInstance().isPlaying());
	}
}
