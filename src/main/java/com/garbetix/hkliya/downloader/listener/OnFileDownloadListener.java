/*
 * Callbacks a downloader makes before, during and after a file download.
 */
package com.garbetix.hkliya.downloader.listener;

public interface OnFileDownloadListener {
	public void beforeDownload(int maxSize);

	public void onDownloading(int downloadSize);

	public void onDownloadComplete(String localUrl, boolean isSuccess);
}
