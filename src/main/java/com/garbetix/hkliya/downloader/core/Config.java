/*
 * Singleton wrapper around one SharedPreferences file named by the app_name_english string,
 * holding the first-use flag, the cache directory and the wifi tip flag. setContext must be called
 * before any other accessor, since they all read context and sharedPreferences, which stay null
 * until then. Keys come from string resources, and each setter commits synchronously.
 */
package com.garbetix.hkliya.downloader.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.util.FileUtils;

public class Config {
    private static final Config instance = new Config();
    private Context context;
    private SharedPreferences sharedPreferences;

    private Config() {
    }

    /**
     * Calling again replaces the context and reopens the preferences; Player copies this context
     * the first time it needs one.
     */
    public void setContext(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name_english),
                Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public static Config getInstance() {
        return instance;
    }

    public boolean isFirstTimeUse() {
        String key = context.getString(R.string.config_key_isFirstTimeUse);
        // With no stored value this is true, so a fresh install counts as first use until
        // setFirstTimeUse(false) is stored.
        return sharedPreferences.getBoolean(key, true);
    }

    public String getCacheDir() {
        // When no path is stored, getDefaultCacheDir picks the default for the SD card's state.
        String cacheDir = sharedPreferences.getString(context.getString(R.string.config_key_cacheDir),
                null);
        if (cacheDir == null) {
            cacheDir = getDefaultCacheDir();
        }
        return cacheDir;
    }

    public void setCacheDir(String path) {
        String key = context.getString(R.string.config_key_cacheDir);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, path);
        // commit blocks until the write finishes; its boolean result is not checked.
        editor.commit();
    }

    public boolean isWifiTipDisabled() {
        // Defaults to false, so the tip shows until disableWifiTip stores true; nothing in this
        // class sets it back.
        return sharedPreferences.getBoolean(context.getString(R.string.config_key_disableWifiTip), false);
    }

    public void disableWifiTip() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(context.getString(R.string.config_key_disableWifiTip), true);
        edit.commit();
    }

    public void setFirstTimeUse(boolean isFirstTimeUse) {
        String key = context.getString(R.string.config_key_isFirstTimeUse);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, isFirstTimeUse);
        editor.commit();
    }

    private String getDefaultCacheDir() {
        // The SD card state is checked on each call, so the default follows the current mount
        // state whenever no path is stored.
        return FileUtils.isSDCardMounted() ? context.getString(R.string.config_default_cache_dir) : context
                .getString(R.string.config_default_cache_dir_no_sdcard);
    }
}
