package com.galbenia.music.wahyudev;

/**
 * Receives the result of a MetadataTask. Each callback gets the AudioItem the task was handed, and
 * runs on the main thread.
 */
interface MetadataListener {
    /**
     * The stream server answered with an HTTP error, so it offers no stats page.
     */
    int ERROR_NO_STATS = -1;
    /**
     * The connection failed or timed out; a later try may work.
     */
    int ERROR_CONNECTION = -2;
    /**
     * The answer or the file could not be read as metadata.
     */
    int ERROR_BAD_DATA = -3;

    /**
     * StreamMetadataTask passes the server's stats. AssetMetadataTask and UrlMetadataTask pass
     * ShoutcastStats.empty(); the tags they read are already set on the item (see MetadataTask).
     */
    void onGetMetadataSuccess(AudioItem item, ShoutcastStats stats);

    /**
     * code is one of the ERROR_ constants.
     */
    void onGetMetadataFailed(AudioItem item, int code);

    void onGetMetadataCancelled(AudioItem item);
}
