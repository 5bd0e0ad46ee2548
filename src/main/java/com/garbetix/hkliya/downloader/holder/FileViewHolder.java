/*
 * Wraps a row view and looks up its filename TextView on first access, caching it so later calls
 * skip findViewById.
 */
package com.garbetix.hkliya.downloader.holder;

import android.view.View;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.R;

public class FileViewHolder {
	private View base;
	private TextView filename;
	
	public FileViewHolder(View base){
		this.base = base;
	}
	public TextView getFilename() {
		if(filename==null){
			filename = (TextView)base.findViewById(R.id.filename);
		}
		return filename;
	}
	public void setFilename(TextView filename) {
		this.filename = filename;
	}
}
