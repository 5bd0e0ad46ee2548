/*
 * Hosts the song catalogue screen and drives startup: onCreate either runs a one-time
 * cache-directory prompt or goes straight to checkWifi, which leads to showMain. showMain loads
 * the saved song list through SongDaoFactory and, if it is empty, starts SongParser on a
 * background thread whose completion is posted to the handler and rendered by parseComplete.
 * renderAndSaveList wraps songs in SongModel rows for SongAdapter, shows the count and writes the
 * list back. A phone-state listener pauses the shared Player during calls, and every exit path
 * goes through exit(), which shuts the player and ad manager before finishing.
 */
package com.garbetix.hkliya.downloader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.adapter.SongAdapter;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.Player;
import com.garbetix.hkliya.downloader.core.SongParser;
import com.garbetix.hkliya.downloader.core.dao.SongDaoFactory;
import com.garbetix.hkliya.downloader.entity.Song;
import com.garbetix.hkliya.downloader.entity.SongModel;
import com.garbetix.hkliya.downloader.holder.SongViewHolder;
import com.garbetix.hkliya.downloader.listener.OnParseListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity {

	/**
	 * Ids for managed dialogs built in onCreateDialog.
	 */
	public static final int DIALOG_LOADING = 1;
	public static final int DIALOG_EXIT_CONFIRM = 2;

	/**
	 * REQ_START resumes startup with checkWifi once the chooser returns; REQ_MENU only stores the
	 * new directory.
	 */
	private static final int REQ_START = 1;
	private static final int REQ_MENU = 2;
	private static final Config config = Config.getInstance();
	private static final Player player = Player.getInstance();
	/**
	 * Shared by the parsing thread, the menu refresh guard and SongAdapter.
	 */
	private final SongParser parser = new SongParser();

	/**
	 * Set only when a call paused playback, so the return to idle resumes just what the call
	 * stopped.
	 */
	private boolean isAbortByCall = false;
	private TextView txt_tip;
	private PhoneStateListener phoneStateListener;

	/**
	 * Message codes for handler; MSG_ALERT shows obj.toString(), MSG_SHOW_CV needs obj as
	 * {ImageView, Bitmap}, MSG_SHOW_TIP needs a String.
	 */
	public static final int MSG_ALERT = 1001;
	public static final int MSG_PARSE_COMPLETE = 1002;
	public static final int MSG_SHOW_CV = 1004;
	public static final int MSG_SHOW_TIP = 1005;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views for messages sent from other threads.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ALERT:
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("Sorry...").setMessage(msg.obj.toString())
						.show();
				break;
			case MSG_PARSE_COMPLETE:
				parseComplete();
				break;
			case MSG_SHOW_CV:
				showCoverImage(msg);
				break;
			case MSG_SHOW_TIP:
				Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * On an empty result only the failure toast is shown; the loading dialog is removed only after
	 * a successful render.
	 */
	private void parseComplete() {
		final List<Song> songList = parser.getSongList();
		if (songList.isEmpty()) {
			Toast.makeText(this, R.string.tip_parse_list_fail, Toast.LENGTH_LONG).show();
		} else {
			renderAndSaveList(songList);
			Toast.makeText(this, R.string.tip_loaded, Toast.LENGTH_LONG).show();
			removeDialog(DIALOG_LOADING);
		}
	}

	private void showCoverImage(Message msg) {
		Object[] objs = (Object[]) msg.obj;
		ImageView iv = (ImageView) objs[0];
		Bitmap bitmap = (Bitmap) objs[1];
		iv.setImageBitmap(bitmap);
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		listenPhoneState();
		initGuoHead();

		// Config gets the context before the first-run and cache-dir reads below.
		config.setContext(this);
		if (!config.isFirstTimeUse()) {
			checkWifi();
		} else {
			// The flag is cleared before the dialog, so it appears only once; the dialog cannot be
			// cancelled, and both buttons end in checkWifi, directly or via onActivityResult for
			// REQ_START.
			config.setFirstTimeUse(false);
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_dialog_title)
					.setMessage(
							String.format(
									getString(R.string.msg_firstTimeUse),
									config.getCacheDir()))
					.setPositiveButton(
							getString(R.string.alert_dialog_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startFileChooseActivityForCacheDir(REQ_START);
								}
							})
					.setNegativeButton(getString(R.string.alert_dialog_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									checkWifi();
								}
							}).setCancelable(false).show();
		}

	}

	private void listenPhoneState() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in a field so onDestroy can unregister the same instance.
		tm.listen(phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Any non-idle state (ringing or off-hook) pauses only if playing. Example:
				// playing, then RINGING pauses and sets the flag, OFFHOOK does nothing as playback
				// is already paused, IDLE resumes and clears the flag.
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (isAbortByCall) {
						player.play();
						isAbortByCall = false;
					}
				} else {
					Log.e("downloader", state + "");
					if (player.isPlaying()) {
						player.pause();
						isAbortByCall = true;
					}
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	protected void onDestroy() {
		// The call listener is dropped with the screen, or it would keep controlling playback.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void initGuoHead() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The ad view is appended full-width to the adLayout container from the main layout.
		LinearLayout footer = (LinearLayout) findViewById(R.id.adLayout);
		GuoheAdLayout adLayout = new GuoheAdLayout(this);
		footer.addView(adLayout, lp);
		footer.invalidate();
	}

	protected void startFileChooseActivityForCacheDir(int requestCode) {
		Intent i = new Intent(this, CacheDirChooseActivity.class);
		// The chooser gets the label for its parent entry and starts at the current cache
		// directory.
		i.putExtra(CacheDirChooseActivity.KEY_PARENT_TEXT, getString(R.string.btn_parent));
		String oldValue = config.getCacheDir();
		i.putExtra(CacheDirChooseActivity.KEY_DEFAULT_VALUE, oldValue);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned Intent overwrites the cache directory regardless of resultCode; a null
		// Intent keeps the old value.
		if (data != null) {
			String newValue = data.getStringExtra(CacheDirChooseActivity.KEY_FILE_CHOOSED);
			config.setCacheDir(newValue);
		}

		if (requestCode == REQ_START) {
			checkWifi();
		}
	}

	public void checkWifi() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// 未禁用提示且Wi-Fi未开启时提醒
		if (!config.isWifiTipDisabled()
				&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			// Continue shows the main list, cancel exits the app, and the neutral button turns the
			// tip off for good before continuing; the dialog cannot be dismissed without choosing.
			new AlertDialog.Builder(this).setMessage(R.string.msg_wifi_disabled)
					.setPositiveButton(R.string.alert_dialog_goon,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showMain();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exit();
								}
							})
					.setNeutralButton(R.string.alert_dialog_no_tip,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									config.disableWifiTip();
									showMain();
								}
							}).setCancelable(false).show();
		} else {
			showMain();
		}
	}

	private void showMain() {
		// txt_tip is looked up here because renderAndSaveList writes to it.
		txt_tip = (TextView) findViewById(R.id.tip);
		// The parser's URLs are set before any parse can start.
		initDownloader();
		List<Song> songList = SongDaoFactory.createSongDao().loadSongList();
		if (songList.isEmpty()) {
			showDialog(DIALOG_LOADING);
			refreshSongList();
		} else {
			renderAndSaveList(songList);
		}
	}

	private void initDownloader() {
		parser.setBaseURL(getString(R.string.xinge_base_url));
		parser.setFileURL(getString(R.string.xinge_file_url));
		parser.setCvURL(getString(R.string.xinge_cv_url));
	}

	private void renderAndSaveList(final List<Song> songList) {
		List<SongModel> modelList = new ArrayList<SongModel>();
		for (Song song : songList) {
			modelList.add(new SongModel(song));
		}

		// SongAdapter receives the same parser and config instances this activity uses.
		ListAdapter adapter = new SongAdapter(this, R.layout.rowview,
				modelList, parser, config);
		setListAdapter(adapter);

		txt_tip.setBackgroundColor(Color.LTGRAY);
		txt_tip.setTextColor(Color.BLACK);
		txt_tip.setText(String.format(getString(R.string.total_count),
				songList.size()));
		// The list is saved even when it was just loaded from the DAO.
		SongDaoFactory.createSongDao().saveList(songList);
	}

	private void startParser() {
		// Parsing runs off the UI thread; completion is handed to the handler, so parseComplete
		// and its view updates run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				parser.parseSongs(new OnParseListener() {
					@Override
					public void onComplete() {
						Message msg = handler.obtainMessage();
						msg.what = MSG_PARSE_COMPLETE;
						handler.sendMessage(msg);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SongModel model = (SongModel) getListAdapter().getItem(position);
		SongViewHolder holder = (SongViewHolder) v.getTag();
		// Detail state lives in the SongModel, not the row view. Example: first tap shows the
		// cover detail and sets the highlight, second tap hides it and clears the background.
		if (model.isDetailShown()) {
			holder.hideDetail();
			v.setBackgroundColor(Color.TRANSPARENT);
			model.setDetailShown(false);
		} else {
			holder.showDetail(model.getSong().getCoverImgURL());
			v.setBackgroundColor(Color.parseColor(getString(R.string.detail_background_color)));
			model.setDetailShown(true);
		}

	}

	/**
	 * Back on the main screen asks before exiting, so exit() shuts the player down.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 keeps a held Back key from reopening the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showDialog(DIALOG_EXIT_CONFIRM);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.tip_loading));
			dialog.setIndeterminate(true);
			// Cancelling the loading dialog quits the app rather than leaving an empty list.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					exit();
				}
			});
			return dialog;
		case DIALOG_EXIT_CONFIRM:
			AlertDialog exit_confirm = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_help)
					.setTitle("我在这儿等着你回来...")
					.setMessage(R.string.msg_exit_confirm)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exit();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return exit_confirm;

		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A refresh is ignored while a parse is running, so no second parser thread starts.
			if (!parser.isParsing()) {
				Toast.makeText(this, R.string.tip_loading, Toast.LENGTH_SHORT)
						.show();
				refreshSongList();
			}
			break;
		case R.id.menu_setup:
			startFileChooseActivityForCacheDir(REQ_MENU);
			break;
		case R.id.menu_downloadManagement:
			viewDownload();
			break;

		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void viewDownload() {
		Intent intent = new Intent(this, DownloadManagementActivity.class);
		startActivity(intent);
	}

	private void refreshSongList() {
		startParser();
	}

	private void exit() {
		// Playback and the ad manager are stopped before the activity finishes.
		player.shutdown();
		GuoheAdManager.finish(MainActivity.this);
		finish();
	}
}
