/*
 * Caches the child views of a song row, finding each with findViewById on first access, and
 * expands or collapses the row's detail panel. Showing the detail posts the bundled default cover
 * first. It then fetches the real cover through BitmapCache on a new background thread. Neither
 * image is set directly: both go as MSG_SHOW_CV messages to the handler of the MainActivity that
 * owns the row.
 */
package com.garbetix.hkliya.downloader.holder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.BitmapCache;

import java.io.InputStream;

public class SongViewHolder {
	private View base;
	private TextView title,al,publishDate,publishCompany;
	private Button btn_play, btn_download;
	private View detailContainer;
	private ImageView cv;
	/**
	 * Opened once and then reused; BitmapCache receives this same stream under the key defaultcv
	 * on every default-cover request.
	 */
	private InputStream defaultCvInputStream;

	public SongViewHolder(View base) {
		this.base = base;
	}

	public TextView getTitle() {
		if (title == null) {
			title = (TextView) base.findViewById(R.id.title);
		}
		return title;
	}

	public TextView getAl() {
		if (al == null) {
			al = (TextView) base.findViewById(R.id.al);
		}
		return al;
	}

	public TextView getPublishDate() {
		if (publishDate == null) {
			publishDate = (TextView) base.findViewById(R.id.publishDate);
		}
		return publishDate;
	}

	public TextView getPublishCompany() {
		if (publishCompany == null) {
			publishCompany = (TextView) base.findViewById(R.id.publishCompany);
		}
		return publishCompany;
	}

	public Button getBtn_play() {
		if (btn_play == null) {
			btn_play = (Button) base.findViewById(R.id.btn_play);
		}
		return btn_play;
	}

	public Button getBtn_download() {
		if (btn_download == null) {
			btn_download = (Button) base.findViewById(R.id.btn_download);
		}
		return btn_download;
	}

	public ImageView getCv() {
		if(cv==null){
			cv = (ImageView) base.findViewById(R.id.cv);
		}
		return cv;
	}

	public void setCv(ImageView cv) {
		this.cv = cv;
	}

	public View getDetailContainer() {
		if(detailContainer==null){
			detailContainer = base.findViewById(R.id.detailContainer);
		}
		return detailContainer;
	}

	public void showDetail(final String cvURL) {
		// The selected state set here is cleared again by hideDetail.
		getTitle().setSelected(true);
		getDetailContainer().setVisibility(View.VISIBLE);
		// The default goes out synchronously first, so the panel has an image while the real cover
		// loads on another thread and replaces it when posted.
		showDefaultCoverImage();
		showCoverImage(cvURL);
	}

	private void showDefaultCoverImage() {
		if(defaultCvInputStream==null){
			defaultCvInputStream = base.getResources().openRawResource(R.drawable.defaultcv);
		}
		Bitmap defaultCvBitmap = BitmapCache.getInstance().getBitmap("defaultcv", defaultCvInputStream);
		showCoverImageWithBitmap(defaultCvBitmap);
	}

	private void showCoverImage(final String cvURL) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A fresh default-cover stream is opened on each call here rather than reusing the
				// cached field.
				Bitmap cvBitmap = BitmapCache.getInstance().getBitmap(cvURL,base.getResources().openRawResource(R.drawable.defaultcv));
				// A null bitmap posts nothing, leaving the default cover in place.
				if(cvBitmap!=null){
					showCoverImageWithBitmap(cvBitmap);
				}
			}
		});
		thread.start();
	}
	
	private void showCoverImageWithBitmap(Bitmap cvBitmap) {
		// base must belong to a MainActivity or the cast fails; MSG_SHOW_CV carries the image
		// view and bitmap as an Object array.
		Handler handler = ((MainActivity)base.getContext()).getHandler();
		Message msg = handler.obtainMessage();
		msg.what = MainActivity.MSG_SHOW_CV;
		msg.obj = new Object[]{getCv(),cvBitmap};
		handler.sendMessage(msg);
	}

	public void hideDetail() {
		getDetailContainer().setVisibility(View.GONE);
		getTitle().setSelected(false);
	}
	
	public boolean isDetailShown(){
		// Reads the field directly, so getDetailContainer, showDetail or hideDetail must have run
		// first; isShown is true only if the row and all its ancestors are visible and attached.
		return detailContainer.isShown();
	}
}
