package com.galbenia.music.wahyudev;

/**
 * One record of the audio cache: the state of a remote track (its URL is the key in
 * AudioCacheMap), the file it is cached in, whether that file is complete, and a progress value.
 */
class CacheItem {

    /**
     * What is happening to a track, as the cache service and the screens record it.
     */
    enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Full path of the cached file, or "" when none was assigned. */
    String filePath = "";
    /** Name part of filePath. */
    String fileName = "";
    /** True when the cached file holds the whole track. */
    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    int progress;
    /** Time of the last change, used to pick the newer record when two maps are merged. */
    long modified;

    /**
     * A record that says nothing is known about a track.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        item.modified = modified;
        return item;
    }
}
