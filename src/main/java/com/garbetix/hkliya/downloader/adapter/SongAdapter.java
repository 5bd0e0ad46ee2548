/*
 * Fills each song row with title, album, publish date and company, wires its play and download
 * buttons, and expands or collapses the detail section from the model's flag. Play resolves the
 * song's real URL through the shared SongParser and hands it to the Player singleton. Download is
 * delegated to OnDownloadButtonClickListener with the same parser. The context must be a
 * MainActivity, since both the inflater field and the download listener cast it.
 */
package com.garbetix.hkliya.downloader.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.Player;
import com.garbetix.hkliya.downloader.core.SongParser;
import com.garbetix.hkliya.downloader.entity.Song;
import com.garbetix.hkliya.downloader.entity.SongModel;
import com.garbetix.hkliya.downloader.holder.SongViewHolder;
import com.garbetix.hkliya.downloader.listener.OnDownloadButtonClickListener;

import java.io.IOException;
import java.util.List;

/**
 * Adapter for the song list. Rows are recycled, and each keeps its SongViewHolder in the view
 * tag.
 */
public class SongAdapter extends ArrayAdapter<SongModel> {
    private LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
    private SongParser parser = null;

    public SongAdapter(MainActivity context, int textViewResourceId, List<SongModel> objects, SongParser parser,
            Config config) {
        super(context, textViewResourceId, objects);
        this.parser = parser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SongViewHolder viewHolder;
        if (view != null) {
            viewHolder = (SongViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.rowview, parent, false);
            viewHolder = new SongViewHolder(view);
            // A freshly inflated row starts collapsed; the detail state is then set again below
            // from the model.
            viewHolder.hideDetail();
            view.setTag(viewHolder);
        }
        final SongModel model = getItem(position);
        Song song = model.getSong();

        viewHolder.getTitle().setText("[" + song.getSinger() + "] " + song.getName());
        viewHolder.getAl().setText(getContext().getString(R.string.al_name) + song.getAlbum());
        viewHolder.getPublishDate().setText(getContext().getString(R.string.pub_date) + song.getPublishDate());
        viewHolder.getPublishCompany().setText(getContext().getString(R.string.pub_company) + song.getPublishCompany());
        // Both click listeners are replaced on every bind, so a recycled row never keeps the
        // handler of the song it showed before.
        viewHolder.getBtn_play().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // parseRealURL returns at once when the song already has a real URL, so only
                    // the first play of a song makes a request.
                    parser.parseRealURL(model.getSong());
                    Player.getInstance().play(model.getSong()
                            .getRealURL(), model.getSong().toString());
                } catch (IOException e) {
                    // Player.play catches its own errors and returns false, so this toast covers
                    // only failures of the URL lookup.
                    Toast.makeText(getContext(), R.string.tip_parse_url_fail, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        viewHolder.getBtn_download().setOnClickListener(new OnDownloadButtonClickListener((MainActivity) getContext(),
                model, parser));
        // Both branches set background and detail visibility because a recycled row may still
        // carry the other state.
        if (model.isDetailShown()) {
            view.setBackgroundColor(Color.parseColor(getContext().getString(R.string.detail_background_color)));
            viewHolder.showDetail(song.getCoverImgURL());
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.hideDetail();
        }
        return view;
    }
}
