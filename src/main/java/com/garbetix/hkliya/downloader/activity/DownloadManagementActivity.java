/*
 * Shows download management as a two-tab screen, with an ad banner at the top. Each tab hosts its
 * own activity, started from an intent: one lists finished downloads and the other lists active
 * ones. The TabHost owns switching between these child activities.
 */
package com.garbetix.hkliya.downloader.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.garbetix.hkliya.downloader.R;

public class DownloadManagementActivity extends TabActivity {
	/**
	 * 从哪个activity进入downloadManagement
	 */
	public static final String REQ_FROM_PLAYING="fromPlaying";
	public static final String REQ_FROM_DOWNLOADING="fromDownloading";
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.downloadmanagement_tab);
		// The banner lookup needs the inflated layout, so it comes after setContentView.
		initGuoHead();
		
		// 获得TabHost对象
		tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		// 获得第一个标签页对象
		TabHost.TabSpec tSpec_downloaded = tabHost.newTabSpec("downloaded");
		// 获得第二个标签页对象
		TabHost.TabSpec tSpec_downloading = tabHost.newTabSpec("downloading");
		// Each tab's content is a separate child activity launched by the TabHost, not a view
		// inside this activity.
		tSpec_downloaded.setIndicator("已下载").setContent(new Intent(this, DownloadedListActivity.class));
		tSpec_downloading.setIndicator("下载中").setContent(new Intent(this, DownloadingListActivity.class));

		// 添加标签页到tabhost中去
		tabHost.addTab(tSpec_downloaded);
		// Tabs appear in the order they are added, so the downloaded tab is first and is shown by
		// default.
		tabHost.addTab(tSpec_downloading);
	}

	private void initGuoHead(){
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout footer = (LinearLayout)this.findViewById(R.id.adViewTop_dm);
        GuoheAdLayout ad=new GuoheAdLayout(this);
		footer.addView(ad,lp);
        footer.invalidate();
	}

	@Override
	protected void onDestroy() {
		// The ad manager is finished for this activity before the base class tears it down.
		GuoheAdManager.finish(this);
		super.onDestroy();
	}
	
	
}
