package com.galbenia.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads a cache map file (EXTRA_FILENAME, in the app's files dir) into the map registered under
 * that name, registering a new one when none is, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED
 * (no file name) or ERROR with the file name and the request's EXTRA_MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.galbenia.music.player.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.galbenia.music.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.galbenia.music.player.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galbenia.music.player.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if ((filename == null) || (filename.length() == 0)) {
            result = BROADCAST_CANCELLED;
        }
        else if (!getFileStreamPath(filename).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            try {
                AudioCacheMap loaded = AudioCacheMap.load(this, filename);
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if ((map == null) || (map == AudioCacheMap.EMPTY)) {
                    AudioCacheService.registerMap(filename, loaded);
                }
                else {
                    // Records changed since the file was written stay as they are
                    map.mergeFrom(loaded);
                }
                result = BROADCAST_LOADED;
            }
            catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
