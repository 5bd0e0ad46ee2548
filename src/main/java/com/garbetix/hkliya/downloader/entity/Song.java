/*
 * A plain serializable record of one song's listing data: two URLs, the title, singer, album,
 * publisher details and a cover image URL, all held as Strings with getters and setters. toString
 * gives the file name the song is saved under.
 */
package com.garbetix.hkliya.downloader.entity;

import java.io.Serializable;

/**
 * One song of the site's listing. It is Serializable because SongDaoFileImpl stores the whole list
 * with an ObjectOutputStream.
 */
public class Song implements Serializable {
	/**
	 * Kept fixed so that lists written with ObjectOutputStream still read back after compatible
	 * changes to this class. A changed value makes lists stored earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String hashedURL;
	private String realURL;
	private String name;
	private String singer;
	private String album;
	private String publishCompany;
	private String publishDate;
	private String coverImgURL;

	public String getHashedURL() {
		return hashedURL;
	}

	public void setHashedURL(String hashedURL) {
		this.hashedURL = hashedURL;
	}

	public String getRealURL() {
		return realURL;
	}

	public void setRealURL(String realURL) {
		this.realURL = realURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getPublishCompany() {
		return publishCompany;
	}

	public void setPublishCompany(String publishCompany) {
		this.publishCompany = publishCompany;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getCoverImgURL() {
		return coverImgURL;
	}

	public void setCoverImgURL(String coverImgURL) {
		this.coverImgURL = coverImgURL;
	}

	/**
	 * The file name the song is downloaded under, e.g. "[singer]name.mp3".
	 */
	@Override
	public String toString() {
		// A null singer or name prints as the text null, so singer null and name x give
		// [null]x.mp3. The downloaded-list tests build their cache files in this same bracketed
		// form.
		return "[" + singer + "]" + name + ".mp3";
	}
}
