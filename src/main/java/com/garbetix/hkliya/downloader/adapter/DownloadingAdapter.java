/*
 * Builds one list row per song being downloaded, showing its title, the model's own ProgressBar
 * and the download's total size. Each row is inflated fresh, and the ProgressBar held by the
 * SongModel is moved out of whatever container held it before and into the new row, so one bar
 * object follows its song.
 */
package com.garbetix.hkliya.downloader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.entity.SongModel;
import com.garbetix.hkliya.downloader.util.FormatUtils;

import java.util.List;

public class DownloadingAdapter extends ArrayAdapter<SongModel> {
    /**
     * The constructor's context must be an Activity, or this cast throws as soon as the adapter is
     * created.
     */
    private LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();

    public DownloadingAdapter(Context context, int textViewResourceId, List<SongModel> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View view = inflater.inflate(R.layout.rowview_downloading, parent, false);
        SongModel model = getItem(position);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText("[" + model.getSong().getSinger() + "]" + model.getSong().getName());

        ProgressBar bar = model.getBar();
        // A view can have only one parent, so the bar's old container is emptied first;
        // removeAllViews drops every child of that container, not only the bar.
        ViewGroup parentBar = (ViewGroup) bar.getParent();
        if (parentBar != null) {
            parentBar.removeAllViews();
        }

        ViewGroup progressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
        progressContainer.addView(bar);
        progressContainer.updateViewLayout(bar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView sizeText = (TextView) view.findViewById(R.id.size);
        // The bar's maximum is divided by 1024², so a max of 5242880 gives 5.0 before formatting.
        String size = FormatUtils.format(bar.getMax() / Math.pow(1024, 2));
        sizeText.setText("大小：" + size + " mb");
        return view;
    }
}
