/*
 * Tests for the song list run MainActivity under Robolectric against the local SongSite server
 * that the shared base fields app and site point at. They check that the first load shows a
 * loading dialog, a count tip and a toast, and that the list is kept and shown again when the site
 * is down. They also check that a failed load leaves the dialog open so it can be cancelled, that
 * the refresh menu re-reads a replaced site, that tapping a row expands and collapses it, and that
 * SongParser, used directly, decodes entities.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.SongParser;
import com.garbetix.hkliya.downloader.entity.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import songsite.SongSite;

/** The song list, refresh and row detail. */
public class SongListTest extends AppTestBase {

	@Test
	public void parsedListIsShownSavedAndShownAgainWithoutTheSite() throws Exception {
		// setup() takes the activity through resume, so the loading dialog is already up when it
		// returns. The adapter is set only later, so the test waits for it instead of checking at
		// once.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		idleUntil(() -> main.getListAdapter() != null);
		// Each row title reads "[singer] name", newest first. The literal "<live>" shows that the
		// entities on the page come back decoded.
		assertEquals(List.of("[김민] 星星 <live>", "[王小明] 小河", "[李华] 老街"), texts(main, R.id.title));
		// The tip counts the rows: three songs give "共3首歌曲".
		assertEquals("共3首歌曲", ((TextView) main.findViewById(R.id.tip)).getText().toString());
		assertEquals(app.getString(R.string.tip_loaded), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog drops the dialog without dismissing it.
		assertNull(shadowOf(main).getDialogById(MainActivity.DIALOG_LOADING));

		// With the site unreachable, a second start can only fill its list from what the first run
		// kept.
		withSiteDown(() -> {
			// Reset forgets the first run's dialog, so a null latest dialog proves that the second
			// start opened none.
			ShadowDialog.reset();
			MainActivity again = startMain();
			assertNull(ShadowDialog.getLatestDialog());
			// The rows are compared with those of the first activity, so the kept list must match
			// in content and order.
			assertEquals(texts(main, R.id.title), texts(again, R.id.title));
		});
	}

	@Test
	public void noSongsShowsTheFailureToastAndCancellingTheLoadingExits() throws Exception {
		// If the site is down on a first start, the list fails to load. The failure toast shows,
		// no adapter is set, and the loading dialog stays open as the only way out.
		withSiteDown(() -> {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			idleUntil(() -> app.getString(R.string.tip_parse_list_fail).equals(ShadowToast.getTextOfLatestToast()));
			assertNull(main.getListAdapter());
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			loading.cancel();
			// Dialog.cancel delivers its cancel callback through the main looper, so the looper is
			// idled before checking that cancelling finished the activity.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(main.isFinishing());
		});
	}

	@Test
	public void refreshParsesTheSiteAgain() throws Exception {
		MainActivity main = startMain();
		assertEquals(3, main.getListAdapter().getCount());
		// This builds a one-song site in a fresh folder. The songs.txt line holds file, cover,
		// album, title, singer, an empty company and the date, separated by tabs.
		File folder = tmp.newFolder("site");
		Files.copy(new File(SONGS, "song3.mp3").toPath(), new File(folder, "song3.mp3").toPath());
		Files.write(new File(folder, "songs.txt").toPath(), "song3.mp3\tcover3.jpg\t新专辑\t新歌\t李华\t\t2012-01-01\n".getBytes("UTF-8"));
		// The old server is stopped first because the new one binds the same port, and binding a
		// port still in use fails.
		site.stop();
		site = new SongSite(folder, SongSite.PORT);

		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		// Refresh shows the loading toast at once. The list is replaced only after the new parse,
		// hence the wait for a count of 1.
		assertEquals(app.getString(R.string.tip_loading), ShadowToast.getTextOfLatestToast());
		idleUntil(() -> main.getListAdapter().getCount() == 1);
		assertEquals(List.of("[李华] 新歌"), texts(main, R.id.title));
		assertEquals("共1首歌曲", ((TextView) main.findViewById(R.id.tip)).getText().toString());
	}

	@Test
	public void tappingARowShowsItsDetailAndCoverThenHidesThem() {
		MainActivity main = startMain();
		// Row 1 is the second title, "[王小明] 小河". Its detail lines carry the labels "专辑：", "发行日期："
		// and "发行公司：".
		View row = clickRow(main, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.detailContainer).getVisibility());
		assertEquals("专辑：春天的故事", ((TextView) row.findViewById(R.id.al)).getText().toString());
		assertEquals("发行日期：2010-03-15", ((TextView) row.findViewById(R.id.publishDate)).getText().toString());
		assertEquals("发行公司：Tom's 唱片", ((TextView) row.findViewById(R.id.publishCompany)).getText().toString());
		// An expanded row takes the detail background color from resources, while a collapsed one
		// is transparent.
		assertEquals(Color.parseColor(app.getString(R.string.detail_background_color)),
				((ColorDrawable) row.getBackground()).getColor());
		ImageView cover = (ImageView) row.findViewById(R.id.cv);
		// cover1.jpg is red; the default cover is grey.
		idleUntil(() -> {
			Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
			// The cover arrives later than the detail text, so the test polls until the pixel at
			// (5, 5) turns red.
			return Color.red(shown.getPixel(5, 5)) > 200;
		});

		// A second click on the same position collapses the row it expanded.
		main.getListView().performItemClick(row, 1, 1);
		assertEquals(View.GONE, row.findViewById(R.id.detailContainer).getVisibility());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void parserReadsTheSiteNewestFirstWithEntitiesDecoded() throws Exception {
		// The parser takes the base and file URLs in its constructor, and the cover URL is set
		// separately before parsing.
		SongParser parser = new SongParser(app.getString(R.string.xinge_base_url), app.getString(R.string.xinge_file_url));
		parser.setCvURL(app.getString(R.string.xinge_cv_url));
		// The callback asserts isParsing, so if the parser calls it, the parsing flag must still
		// be set at that point.
		parser.parseSongs(() -> assertTrue(parser.isParsing()));
		List<Song> songs = parser.getSongList();
		assertEquals(3, songs.size());
		Song newest = songs.get(0);
		// The album's "&" and the title's "<" and ">" are decoded back from named entities. The
		// singer checks that text sent as numeric entities is decoded too.
		assertEquals("夜空 & 海", newest.getAlbum());
		assertEquals("星星 <live>", newest.getName());
		assertEquals("김민", newest.getSinger());
		assertEquals("2011-08-02", newest.getPublishDate());
		// The hashed URL is the song's sid, which is the MD5 of the file name with ".mp3". The
		// cover URL is the cover base followed by the MD5 of the cover name with ".jpg".
		assertEquals(SongSite.md5("song2.mp3") + ".mp3", newest.getHashedURL());
		assertEquals(app.getString(R.string.xinge_cv_url) + SongSite.md5("cover2.jpg") + ".jpg", newest.getCoverImgURL());
		// The oldest song has an empty company field, which comes back as "" rather than null.
		assertEquals("", songs.get(2).getPublishCompany());
		assertEquals("2009-12-01", songs.get(2).getPublishDate());

		// parseRealURL asks the site for the song's path and stores the full URL on the song.
		parser.parseRealURL(newest);
		assertEquals(songUrl("song2.mp3"), newest.getRealURL());
		// Resolved once, the URL is kept on the song.
		withSiteDown(() -> parser.parseRealURL(newest));
		assertEquals(songUrl("song2.mp3"), newest.getRealURL());
	}
}
