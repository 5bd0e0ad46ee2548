/*
 * Handles a song row's download button. If a file named after the song already exists in the cache
 * directory, a dialog asks before overwriting; otherwise the download starts at once. The download
 * runs on a new thread. That thread resolves the song's real URL through SongParser, then gives an
 * HttpDownloader callbacks that size and advance the row's ProgressBar, add and remove the model
 * in DownloadingPool, and post notifications. Tips reach MainActivity through its handler. Every
 * notification for one song uses the model's hash as its id, so each new one replaces the previous
 * one.
 */
package com.garbetix.hkliya.downloader.listener;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.activity.DownloadManagementActivity;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.DownloadingPool;
import com.garbetix.hkliya.downloader.core.HttpDownloader;
import com.garbetix.hkliya.downloader.core.SongParser;
import com.garbetix.hkliya.downloader.entity.Song;
import com.garbetix.hkliya.downloader.entity.SongModel;
import com.garbetix.hkliya.downloader.util.FileUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class OnDownloadButtonClickListener implements OnClickListener {
	private MainActivity context;
	private SongModel model;
	private NotificationManager mgr;
	private SongParser parser;
	/**
	 * A model sits in this shared pool from beforeDownload until onDownloadComplete.
	 */
	private DownloadingPool downloadingPool = DownloadingPool.getInstance();

	public OnDownloadButtonClickListener(MainActivity context,
			SongModel model, SongParser parser) {
		this.context = context;
		this.model = model;
		this.parser = parser;
		mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void onClick(View view) {
		final Song song = model.getSong();
		// The same cache path appears in the in-progress notification; fileName comes from
		// Song.toString, so the stored name follows how Song formats itself.
		final String cacheDir = Config.getInstance().getCacheDir()+"/";
		final String fileName = song.toString();
		boolean exists = FileUtils.isFileExists(cacheDir+fileName);
		if(!exists){
			download(song, cacheDir, fileName);
		}else{
			new AlertDialog.Builder(context).setIcon(R.drawable.ic_menu_help)
					.setMessage(R.string.msg_file_exists)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									download(song, cacheDir, fileName);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								// Cancel does nothing beyond closing the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	}

	private void download(final Song song, final String cacheDir,
			final String fileName) {
		// The bar shows empty at max 0 until beforeDownload sets the real size.
		model.getBar().setMax(0);
		model.getBar().setProgress(0);
		model.getBar().setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				try {
					// Fills in the real URL read on the next line. An IOException from parsing, or
					// from creating or running the downloader, ends in the parse-failure tip.
					parser.parseRealURL(song);
					final HttpDownloader httpDownloader = new HttpDownloader(song.getRealURL(), cacheDir, fileName);
					httpDownloader.setListener(new OnFileDownloadListener() {
						// 在开始下载前的回调
						@Override
						public void beforeDownload(int maxSize) {
							// Progress restarts at 0 against the real size, and the downloader is
							// attached before the model enters the pool.
							model.getBar().setMax(maxSize);
							model.getBar().setProgress(0);
							model.setDownloader(httpDownloader);
							downloadingPool.put(model);
							showTip("开始下载："+model.getSong().getName());
							notifyUserInNotificationBar(model);
						}

						// 在下载过程中的回调
						@Override
						public void onDownloading(int downloadSize) {
							// The value is added, not set, so each call must report only the
							// amount newly received.
							model.getBar().incrementProgressBy(downloadSize);
						}

						// 在下载完成后的回调
						@Override
						public void onDownloadComplete(String localUrl,boolean isSuccess) {
							if (isSuccess) {
								showTip(String.format(
										context.getString(R.string.tip_download_complete),
										localUrl));
								notifyUserWithSuccess(model);
							} else {
								// Clears the in-progress notification, since no success notice
								// replaces it on failure.
								mgr.cancel(model.hashCode());
								showTip(String.format(
										context.getString(R.string.tip_download_fail),
										localUrl));
							}
							// Runs for both outcomes, after the tip and any notification work.
							downloadingPool.remove(model);
						}
					});
					httpDownloader.download();
				} catch (IOException e) {
					e.printStackTrace();
					showTip(context.getString(R.string.tip_parse_url_fail));
				}
			}
		}).start();
	}
	
	/**
	 * Callable from the download thread, since it only posts a message to MainActivity's handler.
	 */
	private void showTip(String msg) {
		Message message = context.getHandler().obtainMessage();
		// MSG_SHOW_TIP carries the tip text in obj.
		message.what = MainActivity.MSG_SHOW_TIP;
		message.obj = msg;
		context.getHandler().sendMessage(message);
	}
	
	private void notifyUserInNotificationBar(SongModel model){
		Notification notification = new Notification(R.drawable.note_download, "开始下载："+model.getSong().getName(), System.currentTimeMillis());
		Intent intent = new Intent(context,DownloadManagementActivity.class);
		// The extra marks the management screen as opened from an ongoing download; the success
		// notification leaves it out.
		intent.putExtra(DownloadManagementActivity.REQ_FROM_DOWNLOADING, true);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
		notification.setLatestEventInfo(context, "正在下载...", Config.getInstance().getCacheDir()+"/"+model.getSong().toString(), contentIntent);
		// Keyed by the model's hash, so the success path and the failure branch can cancel this
		// same entry.
		mgr.notify(model.hashCode(), notification);
	}
	
	private void notifyUserWithSuccess(final SongModel model){
		// Removes the in-progress notice before posting the success notice under the same id.
		mgr.cancel(model.hashCode());
		Notification notification = new Notification(R.drawable.note_download, model.getSong().getName()+"下载完毕！", System.currentTimeMillis());
		Intent intent = new Intent(context,DownloadManagementActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
		notification.setLatestEventInfo(context, "下载成功", model.getSong().getName()+"下载完毕！", contentIntent);
		mgr.notify(model.hashCode(), notification);
		delayCancelNotify(model);
	}
	
	private void delayCancelNotify(final SongModel model){
		TimerTask task = new TimerTask(){
	         public void run() {
	        	 mgr.cancel(model.hashCode());
	         }
	     };
	     Timer timer = new Timer();
	     // Clears the success notice after 5000 ms (5 s); each call creates its own Timer.
	     timer.schedule(task, 5000);
	}
}
