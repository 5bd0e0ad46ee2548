/*
 * Tests SortUtils.sortByChinese, which sorts a list or an array in place by a String property read
 * through its getter, and LogUtil.print, which shows any value's text as a toast.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garbetix.hkliya.downloader.entity.Song;
import com.garbetix.hkliya.downloader.util.LogUtil;
import com.garbetix.hkliya.downloader.util.SortUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** SortUtils.sortByChinese and LogUtil.print. */
public class HelperTest extends AppTestBase {

	private static Song song(String singer) {
		Song song = new Song();
		song.setSinger(singer);
		return song;
	}

	private static List<String> singers(List<Song> songs) {
		List<String> singers = new ArrayList<String>();
		for (Song song : songs) {
			singers.add(song.getSinger());
		}
		return singers;
	}

	@Test
	public void sortByChineseOrdersByPinyinKeepingEqualValuesTogether() throws Exception {
		Song zhang = song("张三");
		// The two equal singers end up adjacent, and the first instance lands at index 3, ahead of
		// the later one, so equal keys keep their input order.
		List<Song> songs = new ArrayList<Song>(List.of(zhang, song("李四"), song("王五"), song("阿明"), song("张三")));
		SortUtils.sortByChinese(songs, Song.class, "singer");
		assertEquals(List.of("阿明", "李四", "王五", "张三", "张三"), singers(songs));
		assertEquals(zhang, songs.get(3));

		Song[] array = { song("王五"), song("阿明") };
		SortUtils.sortByChinese(array, Song.class, "singer");
		assertEquals(List.of("阿明", "王五"), singers(List.of(array)));
	}

	@Test
	public void sortByChineseRefusesAMissingOrNonStringProperty() {
		List<Song> songs = new ArrayList<Song>(List.of(song("李四")));
		// A property with no getter throws NoSuchMethodException. getClass returns a non-String,
		// and a blank name is refused; both throw IllegalArgumentException.
		assertThrows(NoSuchMethodException.class, () -> SortUtils.sortByChinese(songs, Song.class, "length"));
		assertThrows(IllegalArgumentException.class, () -> SortUtils.sortByChinese(songs, Song.class, "class"));
		assertThrows(IllegalArgumentException.class, () -> SortUtils.sortByChinese(songs, Song.class, " "));
	}

	/** A song whose singer cannot be read. */
	public static class Unreadable extends Song {
		@Override
		public String getSinger() {
			throw new IllegalStateException("unreadable");
		}
	}

	@Test
	public void sortByChineseStopsOnAFailingGetterAndKeepsTheList() {
		// This element's getter throws, so sorting fails with IllegalArgumentException and the
		// list is left in its input order.
		Song unreadable = new Unreadable();
		List<Song> songs = new ArrayList<Song>(List.of(song("李四"), unreadable, song("阿明")));
		assertThrows(IllegalArgumentException.class, () -> SortUtils.sortByChinese(songs, Song.class, "singer"));
		assertEquals(3, songs.size());
		assertEquals(unreadable, songs.get(1));
	}

	@Test
	public void printShowsTheMessageAsAToast() {
		// An int is accepted and shown as its decimal text.
		LogUtil.print(app, 42);
		assertEquals("42", ShadowToast.getTextOfLatestToast());
	}
}
