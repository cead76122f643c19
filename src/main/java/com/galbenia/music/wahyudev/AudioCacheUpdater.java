/*
 * Marks one track as downloaded in a cache map and saves that map, on IntentService's worker
 * thread while the service is in the foreground. onHandleIntent checks the action and the three
 * extras, then picks a map: the registered one, else one loaded from the file, else a new one. It
 * sets path, flag and status, saves, and echoes the request's extras in a local broadcast.
 * buildNotification is shared with AudioCacheSaver.
 */
package com.galbenia.music.wahyudev;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the map of another cache file than the service's current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH), taking the registered map or the saved file,
 * and saves that file. Broadcasts SAVED, CANCELLED (missing extras) or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.galbenia.music.player.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.galbenia.music.player.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.galbenia.music.player.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galbenia.music.player.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galbenia.music.player.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.galbenia.music.player.extra.KEY";
    static final String EXTRA_PATH = "com.galbenia.music.player.extra.PATH";
    /**
     * Kept apart from AudioCacheSaver's 7201.
     */
    private static final int NOTIFICATION_ID = 7202;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The notification the cache's helper services show while in the foreground, on the cache's
     * notification channel.
     */
    static Notification buildNotification(Context context) {
        // Notification channels exist only from Android O on; creating one that already exists
        // does not reset it, so this may run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // NotificationCompat ignores the channel id below O; setOnlyAlertOnce keeps repeated
        // starts from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, ends without a broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // Each of the three extras must be non-empty; otherwise nothing is read or written.
        if ((filename == null) || (filename.length() == 0) || (key == null) || (key.length() == 0)
                || (path == null) || (path.length() == 0)) {
            result = BROADCAST_CANCELLED;
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                // A registered map is used first, so its in-memory records go into the file too; a
                // map read or made here is never registered and is dropped after the save.
                if ((map == null) || (map == AudioCacheMap.EMPTY)) {
                    map = getFileStreamPath(filename).exists()
                            ? AudioCacheMap.load(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // setPath makes the record if it is missing, which may evict the oldest record and
                // delete its file. setFlag and setStatus then notify any status listener about a
                // record whose path is already set. With a size bound of zero, none of the three
                // setters changes anything, and the file is still saved.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them,
        // but not its action.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
