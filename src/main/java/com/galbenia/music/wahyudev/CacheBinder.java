package com.galbenia.music.wahyudev;

/**
 * The audio cache as its bound clients (the audio screens) hold it. Records are keyed by the
 * track's URL.
 */
interface CacheBinder {

    /**
     * Told whenever a record's status or downloaded flag changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}
