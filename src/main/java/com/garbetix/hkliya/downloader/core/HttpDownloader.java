/*
 * Downloads one URL into path/name in 1 KB chunks, reporting through an OnFileDownloadListener:
 * beforeDownload with the content length, onDownloading per chunk, and onDownloadComplete once at
 * the end whether or not it succeeded. download runs on the caller's thread and blocks until done,
 * while cancel may be called from another thread; the flags are AtomicBooleans so the loop sees
 * that change.
 */
package com.garbetix.hkliya.downloader.core;

import com.garbetix.hkliya.downloader.listener.OnFileDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpDownloader {
    private String urlStr;
    private String path;
    private String name;
    private OnFileDownloadListener listener;
    /**
     * Set by cancel() and never reset, so a later download call on this instance stops before its
     * first read and ends incomplete.
     */
    private AtomicBoolean isCancel;

    private AtomicBoolean isComplete;

    public HttpDownloader(String urlStr, String path, String name) {
        this.urlStr = urlStr;
        this.path = path;
        this.name = name;
        this.isCancel = new AtomicBoolean(false);
        isComplete = new AtomicBoolean(false);
    }

    public HttpDownloader(String urlStr, String path, String name, OnFileDownloadListener listener) {
        this(urlStr, path, name);
        this.listener = listener;
    }

    public void setListener(OnFileDownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        this.isCancel.set(true);
    }

    private boolean isCancel() {
        return this.isCancel.get();
    }

    public boolean isComplete() {
        return isComplete.get();
    }

    public void download() {
        // With no listener set, a no-op one is installed so the callbacks below need no null
        // checks.
        checkAndSetListener();
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "mozilla/5.0");
            // getContentLength is -1 when the server sends no length.
            listener.beforeDownload(conn.getContentLength());

            in = conn.getInputStream();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, name);
            // An existing file with the same name is replaced, never resumed.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Cancel is checked once per chunk, so it takes effect only after the current read
            // returns.
            while (!isCancel()) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                // The listener gets the chunk's byte count before the chunk is written.
                listener.onDownloading(len);
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();

            // A cancelled download is not complete, and its partial file is dropped.
            if (isCancel()) {
                file.delete();
            }
            isComplete.set(!isCancel());
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, from connecting, reading or writing, marks the download incomplete;
            // unlike cancel, this path leaves any partial file on disk.
            isComplete.set(false);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    // On success out was already closed above; closing a FileOutputStream again
                    // has no effect.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on every path, so each download call reports completion once, with the final
            // flag.
            listener.onDownloadComplete(name, isComplete.get());
        }
    }

    private void checkAndSetListener() {
        if (listener == null) {
            listener = new OnFileDownloadListener() {

                @Override
                public void onDownloading(int length) {
                }

                @Override
                public void onDownloadComplete(String fileName, boolean isComplete) {
                }

                @Override
                public void beforeDownload(int contentLength) {
                }
            };
        }
    }

}
