/*
 * Binds a list of Strings to rows inflated from the layout given at construction. It reuses
 * recycled row views and keeps each row's FileViewHolder in the view's tag, so a row's text view
 * is looked up only when the row is first inflated.
 */
package com.garbetix.hkliya.downloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garbetix.hkliya.downloader.holder.FileViewHolder;

import java.util.List;

/**
 * Adapter for folder paths and file names: each row shows its String in R.id.filename. Rows are
 * recycled, and each keeps its FileViewHolder in the view tag.
 */
public class FileAdapter extends ArrayAdapter<String> {
    /**
     * The layout id passed as textViewResourceId. getView inflates it for every new row, so it
     * must be a whole row layout and not just a text view.
     */
    private int resource;

    public FileAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.resource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FileViewHolder viewHolder;
        // A recycled view already carries the holder set when it was inflated, so the cast holds
        // only while every row comes from this adapter.
        if (view != null) {
            viewHolder = (FileViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            viewHolder = new FileViewHolder(view);
            view.setTag(viewHolder);
        }
        viewHolder.getFilename().setText(getItem(position));
        return view;
    }
}
