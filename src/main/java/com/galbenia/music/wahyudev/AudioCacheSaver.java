/*
 * onStartCommand puts the service in the foreground before IntentService queues the request.
 * onHandleIntent then runs on the worker thread, writes the registered map through
 * AudioCacheMap.save and broadcasts locally. onDestroy removes the notification once the queue is
 * done.
 */
package com.galbenia.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache map registered under EXTRA_FILENAME to that file in the app's files dir, and
 * broadcasts SAVED, CANCELLED (no such map) or ERROR with the file name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.galbenia.music.player.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.galbenia.music.player.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galbenia.music.player.AudioCacheSaver.broadcast.ERROR";
    /**
     * Kept apart from AudioCacheUpdater's 7202, as both services use the same notification
     * builder.
     */
    private static final int NOTIFICATION_ID = 7201;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheUpdater.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        // EMPTY holds no records, so saving it would replace the file with an empty list; such a
        // request is cancelled instead.
        if ((map == null) || (map == AudioCacheMap.EMPTY)) {
            result = BROADCAST_CANCELLED;
        }
        else {
            try {
                // save writes a .tmp file and renames it, so on ERROR any earlier file stays
                // whole.
                map.save(this, filename);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed, null included, so receivers can match the result to their
        // request.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
