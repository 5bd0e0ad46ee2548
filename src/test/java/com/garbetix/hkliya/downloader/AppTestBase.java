/*
 * Shared Robolectric base for the app's screen tests. Each test class starts SongSite over the
 * stubs/site/songs folder. Before each test, setUpApp resets the app's singletons, points Config
 * at a fresh temporary cache folder and makes every MediaPlayer source report one second of audio.
 * Subclasses drive activities through the helpers here: they read list rows through the adapter,
 * click rows and dialog buttons, and run the main looper until background work such as a download
 * finishes. Private fields are read and written by reflection, so renaming them in the app breaks
 * setUpApp and playedSource.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.BitmapCache;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.DownloadingPool;
import com.garbetix.hkliya.downloader.core.Player;
import com.garbetix.hkliya.downloader.core.dao.SongDaoFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import songsite.SongSite;

/**
 * Runs the app under Robolectric against the stand-in song site of stubs/site, started for each
 * test class on the port that the app's strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Resolved against the test run's working directory. Tests also read the expected song bytes
	 * from this folder.
	 */
	protected static final File SONGS = new File("stubs/site/songs");
	/**
	 * Static, so one server serves every test of a class. withSiteDown stops it and then replaces
	 * it through startSite.
	 */
	protected static SongSite site;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	protected File cacheDir;

	@BeforeClass
	public static void startSite() throws IOException {
		site = new SongSite(SONGS, SongSite.PORT);
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	/**
	 * Works like Runnable but may throw, so test bodies can call methods that declare checked
	 * exceptions.
	 */
	protected interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with the site down, as when it cannot be reached. */
	protected static void withSiteDown(Steps steps) throws Exception {
		site.stop();
		try {
			steps.run();
		} finally {
			// Restarting in finally leaves the site up for the class's later tests even when a
			// step fails. startSite builds a new SongSite on the same port.
			startSite();
		}
	}

	@Before
	public void setUpApp() throws Exception {
		// The app's singletons outlive a test in Robolectric's sandbox: give them this test's app.
		set(SongDaoFactory.class, null, "songDao", null);
		set(Player.class, Player.getInstance(), "context", null);
		set(Player.class, Player.getInstance(), "mgr", null);
		set(Player.class, Player.getInstance(), "isPlaying", false);
		set(Player.class, Player.getInstance(), "isInited", false);
		((Map<?, ?>) get(BitmapCache.getInstance(), "cache")).clear();
		((List<?>) get(DownloadingPool.getInstance(), "list")).clear();
		// The host's audio device: every source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		// Each test gets an empty music folder under the rule's temporary root, and the rule
		// deletes it after the test.
		cacheDir = tmp.newFolder("music");
		Config.getInstance().setContext(app);
		Config.getInstance().setCacheDir(cacheDir.getPath());
		Config.getInstance().setFirstTimeUse(false);
	}

	/** Starts the main screen, past the first run, and waits for its song list. */
	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list adapter is set only once loading finishes, so the looper is run until it
		// appears.
		idleUntil(() -> main.getListAdapter() != null);
		return main;
	}

	/** The row view of the list at position, as the list shows it. */
	protected static View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// Passing no convertView makes the adapter build a fresh row from the current data, even
		// for a row the ListView has not laid out.
		return activity.getListAdapter().getView(position, null, list);
	}

	/** The text of the view viewId in each row of the list, as the list shows it. */
	protected static List<String> texts(ListActivity activity, int viewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			texts.add(((TextView) row(activity, i).findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	/**
	 * Builds the row the same way row does, and passes the position as both position and id to the
	 * activity's item-click listener.
	 */
	protected static View clickRow(ListActivity activity, int position) {
		View row = row(activity, position);
		activity.getListView().performItemClick(row, position, position);
		return row;
	}

	/** Clicks a dialog button; the dialog hands the click to its listener through the main looper. */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, and waits for background threads, until the condition holds. */
	protected static void idleUntil(BooleanSupplier condition) {
		// The 15-second deadline is checked only after the condition fails, so a condition that is
		// already true never times out. The 20 ms sleep lets background threads make progress
		// between looper runs.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static DataSource playedSource() throws Exception {
		// Reads Player's private MediaPlayer field mp, then Robolectric's record of the data
		// source last set on it.
		return shadowOf((MediaPlayer) get(Player.getInstance(), "mp")).getDataSource();
	}

	protected NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The URL the site serves a song file of its folder at. */
	protected static String songUrl(String file) {
		// For song1.mp3, for example, this gives /songs/ followed by SongSite.md5 of that name and
		// .mp3, on the loopback address where the site listens.
		return "http://127.0.0.1:" + SongSite.PORT + "/songs/" + SongSite.md5(file) + ".mp3";
	}

	protected static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	protected static Object get(Object target, String name) throws Exception {
		// Looks only at fields declared by the runtime class of target, not at inherited ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		// The field is looked up on the given class rather than on target, so a static field can
		// be set with a null target, as for SongDaoFactory.songDao.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
