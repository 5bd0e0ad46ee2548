/*
 * Singleton around one MediaPlayer that adds fade-in and fade-out volume ramps and shows a
 * status-bar notification while playing. play(path, name) resets the player, loads a local path or
 * http URL, prepares synchronously, starts with a fade-in and posts the notification; pause,
 * toggle and shutdown undo this. The context is taken lazily from Config, so Config.setContext
 * must run before the first play. The public control methods lock the instance, so a roughly
 * one-second fade blocks other callers.
 */
package com.garbetix.hkliya.downloader.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.activity.DownloadManagementActivity;

import java.util.concurrent.TimeUnit;

public class Player {
    private static final int NOTE_PLAYING = 1;

    private static final Player instance = new Player();

    private MediaPlayer mp = new MediaPlayer();
    private boolean isPlaying;
    private boolean isInited; // 音乐文件是否已经就绪
    private volatile int tracks; // 已开始的曲目数，shutdown 据此不停止其后开始的曲目
    private NotificationManager mgr;

    private Context context;

    private Player() {
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setLooping(true);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mgr.cancel(NOTE_PLAYING);
                isPlaying = false;
                isInited = false;
            }
        });
    }

    public Context getContext() {
        if (context == null) {
            // Copied on first use; later Config.setContext calls do not change it.
            context = Config.getInstance().getContext();
        }
        return context;
    }

    public NotificationManager getMgr() {
        if (mgr == null) {
            mgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mgr;
    }

    public static Player getInstance() {
        return instance;
    }

    public synchronized boolean play(String path, String name) {
        // Counted before anything can fail, so even a failed load makes a pending shutdown stand
        // down.
        tracks++;
        try {
            mp.reset();
            if (path.startsWith("http://")) {
                mp.setDataSource(getContext(), Uri.parse(path));
            } else {
                mp.setDataSource(path);
            }
            // prepare blocks until the source is ready, including network buffering for a URL,
            // while the lock is held.
            mp.prepare();
            play();
            // Set only after start and fade-in; on an exception the method returns false and
            // leaves this flag as it was.
            isInited = true;
            notifyUser(name);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void notifyUser(String name) {
        Notification notification = new Notification(R.drawable.note_download, "开始播放：" + name,
                System.currentTimeMillis());
        Intent intent = new Intent(getContext(), DownloadManagementActivity.class);
        intent.putExtra(DownloadManagementActivity.REQ_FROM_PLAYING, true);
        PendingIntent activity = PendingIntent.getActivity(getContext(), 0, intent, 0);
        notification.setLatestEventInfo(getContext(), "正在播放...", name, activity);
        // The same id is reused, so a new track replaces the previous notification instead of
        // adding one.
        getMgr().notify(NOTE_PLAYING, notification);
    }

    public synchronized void play() {
        // Volume is zeroed before start so the fade-in begins from silence.
        mp.setVolume(0, 0);
        mp.start();
        fadeIn();
        isPlaying = true;
    }

    public synchronized void pause() {
        // The fade runs before pause so the sound ramps down instead of cutting off.
        fadeOut();
        mp.pause();
        isPlaying = false;
    }

    public void shutdown() {
        // Runs on a new thread so the one-second fade-out does not block the caller. A track started
        // after this call is left playing.
        final int track = tracks;
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (Player.this) {
                    // Example: shutdown captures 3, then play raises the count to 4 before this
                    // thread gets the lock, so it returns and the new track keeps playing.
                    if (tracks != track) {
                        return;
                    }
                    fadeOut();
                    mp.stop();
                    isPlaying = false;
                    isInited = false;
                    getMgr().cancel(NOTE_PLAYING);
                }
            }
        }).start();
    }

    private void fadeOut() {
        float volume = 1.0f;
        // From 1.0 in steps of 0.01 until at or below 0.02: about 98 steps of 10 ms, roughly one
        // second, ending near 0.02 rather than zero.
        while (volume > 0.02) {
            volume -= 0.01f;
            mp.setVolume(volume, volume);
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void fadeIn() {
        float volume = 0.0f;
        // Mirrors fadeOut, ending near 0.98 rather than full volume.
        while (volume < 0.98) {
            volume += 0.01f;
            mp.setVolume(volume, volume);
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isInited() {
        return isInited;
    }

    public synchronized void toggle() {
        // Decides from the isPlaying flag, not from the MediaPlayer's own state.
        if (isPlaying) {
            pause();
        } else {
            play();
        }
    }
}
