/*
 * Tests for start and exit drive MainActivity and CacheDirChooseActivity through the Config
 * singleton. Each test sets Config flags or device state (first use, cache folder, Wi-Fi, storage)
 * before building the activity, because these are read while the activity starts. The first-use
 * question, the Wi-Fi warning and the back-key confirmation are each answered by clicking one
 * button of the latest alert dialog. The last test checks the Player singleton directly when a new
 * track is played right after shutdown.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.garbetix.hkliya.downloader.activity.CacheDirChooseActivity;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.Player;
import com.guohead.sdk.GuoheAdLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

/** Start and first run, the Wi-Fi check, and exit. */
public class StartTest extends AppTestBase {

	/**
	 * The first-use flag must be set before setup(), because the cache-folder question is decided
	 * during start.
	 */
	private MainActivity startFirstTime() {
		Config.getInstance().setFirstTimeUse(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void firstRunYesOpensTheChooserAndItsFolderIsKept() {
		MainActivity main = startFirstTime();
		// The window has no title, and the ad footer holds a GuoheAdLayout as its first child.
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		LinearLayout footer = (LinearLayout) main.findViewById(R.id.adLayout);
		assertTrue(footer.getChildAt(0) instanceof GuoheAdLayout);

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The question quotes the current cache folder.
		assertTrue(shadowOf(ask).getMessage().toString().contains(cacheDir.getPath()));
		// The flag is cleared as soon as the question is shown, before any answer, which is why
		// answering no is not asked again.
		assertFalse(Config.getInstance().isFirstTimeUse());
		click(ask, AlertDialog.BUTTON_POSITIVE);

		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CacheDirChooseActivity.class.getName(), chooser.intent.getComponent().getClassName());
		// The chooser receives the current folder under "default_value" and answers under
		// "file_choosed". The keys are spelled exactly as the activities use them.
		assertEquals(cacheDir.getPath(), chooser.intent.getStringExtra("default_value"));
		Intent chosen = new Intent().putExtra("file_choosed", "/sdcard/songs");
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
		assertEquals("/sdcard/songs", Config.getInstance().getCacheDir());
		// After the folder is chosen, the list still loads as usual.
		idleUntil(() -> main.getListAdapter() != null);
	}

	@Test
	public void firstRunWithoutAnSdCardOffersTheAppsOwnFolder() {
		// With the card unmounted and no folder set, the default offered is the app's own folder
		// string, which ends the message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Config.getInstance().setCacheDir(null);
		startFirstTime();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.endsWith(app.getString(R.string.config_default_cache_dir_no_sdcard)));
	}

	@Test
	public void firstRunNoGoesOnAndIsNotAskedAgain() {
		MainActivity main = startFirstTime();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Answering no starts no activity at all, yet the list still loads.
		assertNull(shadowOf(main).getNextStartedActivity());
		idleUntil(() -> main.getListAdapter() != null);

		// Reset clears the first dialog, so a null result on the next start shows that no question
		// was asked.
		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * This field is set by wifiOffTip so that the Wi-Fi tests can check the activity after
	 * clicking.
	 */
	private MainActivity main;

	private AlertDialog wifiOffTip() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_wifi_disabled), shadowOf(tip).getMessage().toString());
		return tip;
	}

	@Test
	public void wifiOffGoOnShowsTheList() {
		// "Go on" loads the list but keeps the warning enabled for later starts.
		click(wifiOffTip(), AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> main.getListAdapter() != null);
		assertFalse(Config.getInstance().isWifiTipDisabled());
	}

	@Test
	public void wifiOffCancelExits() {
		// Cancel finishes the activity at once.
		click(wifiOffTip(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void wifiOffDontRemindIsStoredAndGoesOn() {
		// "Don't remind" stores the flag in Config, so the next start shows no alert.
		click(wifiOffTip(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(Config.getInstance().isWifiTipDisabled());
		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAsksThenExitStopsThePlayer() throws Exception {
		MainActivity main = startMain();
		Player.getInstance().play(songUrl("song1.mp3"), "song1");
		assertTrue(Player.getInstance().isPlaying());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key is consumed, returning true, and opens an exit confirmation instead of
		// closing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_exit_confirm), shadowOf((AlertDialog) confirm).getMessage().toString());
		// Declining leaves both the activity and the playback running.
		click((AlertDialog) confirm, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertTrue(Player.getInstance().isPlaying());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// Confirming finishes the activity, and playback stops only afterwards, so the test waits
		// for it.
		idleUntil(() -> !Player.getInstance().isPlaying());
	}

	@Test
	public void aTrackStartedRightAfterShutdownKeepsPlaying() throws Exception {
		Player player = Player.getInstance();
		player.play(songUrl("song1.mp3"), "song1");
		// The shutdown's fade-out must not stop a track started after it: the second play must
		// survive it.
		player.shutdown();
		player.play(songUrl("song2.mp3"), "song2");
		// Past the shutdown's fade-out of about a second.
		Thread.sleep(1500);
		assertTrue(player.isPlaying());
		// Both the Player's own flag and its mp MediaPlayer must report playing, and the source
		// must be song2, not song1.
		assertTrue(((MediaPlayer) get(player, "mp")).isPlaying());
		assertEquals(DataSource.toDataSource(app, Uri.parse(songUrl("song2.mp3"))), playedSource());
	}
}
