/*
 * Shows the songs DownloadingPool currently holds, one row each, drawn by DownloadingAdapter.
 */
package com.garbetix.hkliya.downloader.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.adapter.DownloadingAdapter;
import com.garbetix.hkliya.downloader.core.DownloadingPool;
import com.garbetix.hkliya.downloader.entity.SongModel;

import java.util.List;

public class DownloadingListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadmanagementlist);
	}

	/**
	 * Builds a fresh adapter from the pool's list on each call, so rows reflect only the pool
	 * state at that moment; onResume calls it every time the screen returns.
	 */
	public void refresh() {
		List<SongModel> list = DownloadingPool.getInstance().getList();
		Log.d("downloader", "downloading=" + list.size());
		setListAdapter(new DownloadingAdapter(this,
				R.layout.rowview_downloading, list));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

}
