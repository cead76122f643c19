package com.galbenia.music.wahyudev;

import android.app.PendingIntent;

/**
 * What a bound client (the audio screens) can ask of the audio cache. Records are keyed by the
 * track's URL.
 */
interface CacheBinder {

    /**
     * Told whenever a record's status or downloaded flag changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    /** Switch to the given cache file, saving the current one first. */
    void setCurrentFile(String filename);

    /** Merge the records saved in the given file into the current ones, then delete that file. */
    void loadAndMerge(String filename);

    /** Queue a download; autoPlayIntent is sent once the file is in. */
    boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    /** Queue a download without overwriting and without autoplay. */
    boolean download(String url);

    void cancelDownload(String fromURI);

    boolean deleteCachedFile(String fromURI);

    /** True when the cache holds a record for the URL. */
    boolean isDownloaded(String fromURI);

    /** A copy of the record for the URL, or an empty record. */
    CacheItem getItem(String url);

    /** The cached file's path, looked up by URL or by the record's file name. */
    String getFilePath(String fromURI);

    void setItemProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.CacheStatus newStatus);

    void setItemFlag(String fromURI, boolean flag);
}
