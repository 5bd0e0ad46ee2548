/*
 * Contract for loading and saving the whole song list as a single unit.
 */
package com.garbetix.hkliya.downloader.core.dao;

import com.garbetix.hkliya.downloader.entity.Song;

import java.util.List;

public interface SongDao {
	public abstract List<Song> loadSongList();

	public abstract boolean saveList(List<Song> songList);
}
