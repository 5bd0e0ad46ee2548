/*
 * Process-wide list of songs being downloaded, with every access guarded by the instance lock.
 */
package com.garbetix.hkliya.downloader.core;

import com.garbetix.hkliya.downloader.entity.SongModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadingPool {

    private static final DownloadingPool instance = new DownloadingPool();
    private List<SongModel> list = new ArrayList<SongModel>();

    private DownloadingPool() {

    }

    public static DownloadingPool getInstance() {
        return instance;
    }

    public synchronized void put(SongModel model) {
        list.add(model);
    }

    public synchronized ArrayList<SongModel> getList() {
        // Returns a copy, so callers can iterate while other threads put or remove; the SongModel
        // objects are shared.
        return new ArrayList<SongModel>(list);
    }

    /**
     * Removes only the first equal entry; put allows duplicates.
     */
    public synchronized void remove(SongModel model) {
        list.remove(model);
    }
}
