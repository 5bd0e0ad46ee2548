/*
 * Pairs one Song with its row's UI state: whether its detail panel is open, a lazily created
 * horizontal ProgressBar, and the HttpDownloader working on it. The download listener attaches the
 * downloader and drives the bar. The model's hash serves as the id of every download notification
 * for the song.
 */
package com.garbetix.hkliya.downloader.entity;

import android.widget.ProgressBar;

import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.HttpDownloader;

public class SongModel {
	/**
	 * Compared in equals, so two models of the same song are unequal while only one of them shows
	 * its detail.
	 */
	private boolean isDetailShown;
	private Song song;
	private ProgressBar bar;
	/**
	 * Null until a download listener's beforeDownload attaches the running downloader.
	 */
	private HttpDownloader downloader;
	
	public SongModel(Song song) {
		this.song =song;
	}
	
	public Song getSong() {
		return song;
	}
	public void setSong(Song song) {
		this.song = song;
	}
	public boolean isDetailShown() {
		return isDetailShown;
	}
	public void setDetailShown(boolean isDetailShown) {
		this.isDetailShown = isDetailShown;
	}
	
	public ProgressBar getBar() {
		// Built on first request with the Config context; later calls return the same bar until
		// setBar replaces it.
		if(bar==null){
			bar = new ProgressBar(Config.getInstance().getContext(), null,
					android.R.attr.progressBarStyleHorizontal);
		}
		return bar;
	}

	public void setBar(ProgressBar bar) {
		this.bar = bar;
	}

	public HttpDownloader getDownloader() {
		return downloader;
	}

	public void setDownloader(HttpDownloader downloader) {
		this.downloader = downloader;
	}
	
	/**
	 * Depends on the song alone, so toggling isDetailShown keeps it; the download notifications use
	 * it as their id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((song == null) ? 0 : song.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SongModel other = (SongModel) obj;
		if (isDetailShown != other.isDetailShown)
			return false;
		if (song == null) {
			if (other.song != null)
				return false;
		} else if (!song.equals(other.song))
			return false;
		return true;
	}
}
