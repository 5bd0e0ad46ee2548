/*
 * Lists the downloaded .mp3 files in the configured cache directory, lets a tap play one, and
 * offers delete and set-as-ringtone actions through a long-press context menu. refreshList
 * rebuilds the list on every resume and hides names that DownloadingPool still reports as in
 * progress. The shared Player singleton is driven both by row taps and by the single options item,
 * whose title and icon are refreshed from the player state each time the menu opens. Delete and
 * ringtone actions each go through a dialog before touching the file or the MediaStore.
 */
package com.garbetix.hkliya.downloader.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.adapter.FileAdapter;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.DownloadingPool;
import com.garbetix.hkliya.downloader.core.Player;
import com.garbetix.hkliya.downloader.entity.SongModel;
import com.garbetix.hkliya.downloader.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DownloadedListActivity extends ListActivity {

	/**
	 * Rebuilt on each refreshList; confirmDeleteTheFile notifies it after editing fileList.
	 */
	private FileAdapter adapter;

	private Player player = Player.getInstance();
	private Config config = Config.getInstance();
	/**
	 * File names in the cache directory, not full paths; play and delete rebuild the path as cache
	 * dir + "/" + name.
	 */
	private List<String> fileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadmanagementlist);
		// A long press on the list view opens the menu built in onCreateContextMenu.
		registerForContextMenu(findViewById(android.R.id.list));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate picks up downloads that finished and files
		// deleted while the screen was away.
		refreshList();
	}

	private void refreshList() {
		String cacheDir = config.getCacheDir();
		fileList = FileUtils.getChildrenFiles(cacheDir, true, Arrays
				.asList(new String[] { ".mp3" }));
		List<SongModel> downloadingList = DownloadingPool.getInstance()
				.getList();
		// 正在下载的歌曲不显示在已下载列表中
		for (SongModel songModel : downloadingList) {
			// Removal matches by equals, so a download is hidden only when its song's toString
			// equals a listed file name, and remove drops just the first match.
			fileList.remove(songModel.getSong().toString());
		}
		adapter = new FileAdapter(this, R.layout.filelist, fileList);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		final String fileName = (String) getListAdapter().getItem(position);
		String path = config.getCacheDir() + "/" + fileName;
		player.play(path, fileName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 0 is the only item added here, and onMenuItemSelected handles it through case 0.
		menu.add(0, 0, 0, getMenuTitle());
		return super.onCreateOptionsMenu(menu);
	}

	private String getMenuTitle() {
		return player.isPlaying() ? "暂停" : "播放";
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			togglePlayer(item);
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void togglePlayer(MenuItem item) {
		// Toggling needs a track already loaded by a row tap; until then a toast points the user
		// to the song list instead.
		if (!player.isInited()) {
			Toast.makeText(this, "请直接点击歌曲名！", Toast.LENGTH_LONG).show();
			return;
		}
		player.toggle();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Title and icon are reset on every open because playback may have started or stopped
		// since the menu was first created.
		menu.getItem(0).setTitle(getMenuTitle());
		int iconResId = R.drawable.ic_play;
		if (player.isPlaying()) {
			iconResId = R.drawable.ic_pause;
		}
		menu.getItem(0).setIcon(iconResId);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_downloaded, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The row id from the menu info is used as the adapter position for getItem.
		int index = (int) info.id;
		final String fileName = (String) getListAdapter().getItem(index);
		if (item.getItemId() == R.id.menu_delete) {
			confirmDeleteTheFile(fileName);
		}

		if (item.getItemId() == R.id.menu_setRingtong) {
			chooseRingtoneType(fileName);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * 选择Ringtong类型
	 * 
	 * @param fileName
	 */
	private void chooseRingtoneType(final String fileName) {
		// Holds the live check state, with the call option pre-checked: the multi-choice listener
		// writes into it and the OK handler reads it. Example: also ticking alarm gives {true,
		// false, true}, so OK makes the file both the ringtone and the alarm.
		final Boolean[] items = { true, false, false };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.title_ringtonetype);
		String[] options = new String[] { getString(R.string.cb_call),
				getString(R.string.cb_notification),
				getString(R.string.cb_alarm) };
		dialog.setMultiChoiceItems(options, new boolean[] { items[0], items[1],
				items[2] }, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				items[which] = isChecked;
			}
		});
		dialog.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The toast appears even when every box is unchecked, in which case
						// setAsRingtong does nothing.
						setAsRingtong(fileName, items[0], items[1], items[2]);
						Toast.makeText(DownloadedListActivity.this,
								getString(R.string.msg_setRingtong),
								Toast.LENGTH_SHORT).show();
					}
				});

		dialog.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		dialog.create().show();
	}

	private void setAsRingtong(String fileName, boolean isRingtone,
			boolean isNotification, boolean isAlarm) {
		// With no type selected, nothing is inserted into the MediaStore.
		if (isRingtone || isNotification || isAlarm) {
			// 获取存放铃声文件的绝对路径
			File mp3File = new File(Config.getInstance().getCacheDir(), fileName);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, mp3File.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, fileName);
			values.put(MediaStore.MediaColumns.SIZE, mp3File.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.ARTIST, fileName);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
			values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// 加入数据库中
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(mp3File
					.getAbsolutePath());
			Uri newUri = this.getContentResolver().insert(uri, values);
			if (isRingtone) {
				RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_RINGTONE, newUri);
			}
			if (isNotification) {
				RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_NOTIFICATION, newUri);
			}
			if (isAlarm) {
				RingtoneManager.setActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM, newUri);
			}
		}
	}

	private void confirmDeleteTheFile(final String fileName) {
		new AlertDialog.Builder(this)
				.setTitle("确认？")
				.setMessage("删除后不可恢复")
				.setPositiveButton(getString(R.string.alert_dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String filePath = Config.getInstance()
										.getCacheDir()
										+ "/"
										+ fileName;
								// After deleting, the name is taken out of fileList, the list
								// handed to the adapter, and the adapter is told to redraw without
								// rescanning the directory.
								FileUtils.deleteFile(filePath);
								fileList.remove(fileName);
								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(getString(R.string.alert_dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
}
