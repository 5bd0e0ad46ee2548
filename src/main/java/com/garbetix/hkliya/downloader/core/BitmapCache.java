/*
 * Process-wide in-memory cache of decoded bitmaps keyed by URL string. On a miss, getBitmap
 * fetches http and https URLs through HttpUtils, falls back to the caller's stream, decodes, and
 * stores the result. Entries are never evicted and the map is not synchronized.
 */
package com.garbetix.hkliya.downloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.garbetix.hkliya.downloader.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();

    private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    private BitmapCache() {

    }

    public static BitmapCache getInstance() {
        return instance;
    }

    /**
     * A null decode result is stored too, but a null lookup counts as a miss, so that URL is tried
     * again on the next call.
     */
    public Bitmap getBitmap(String urlStr, InputStream defaultInputStream) {
        Bitmap bitmap = cache.get(urlStr);
        if (bitmap == null) {
            InputStream is = null;
            // Any other scheme, or a fetch that returns null, uses defaultInputStream instead.
            if (URLUtil.isHttpUrl(urlStr) || URLUtil.isHttpsUrl(urlStr)) {
                is = HttpUtils.getInputStream(urlStr);
            }
            if (is == null) {
                is = defaultInputStream;
            }
            bitmap = BitmapFactory.decodeStream(is);
            // The caller's default stream stays open; a fetched one is closed here.
            if (is != defaultInputStream) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            putIntoCache(urlStr, bitmap);
        }
        return bitmap;
    }

    public void putIntoCache(String urlStr, Bitmap bitmap) {
        cache.put(urlStr, bitmap);
    }
}
