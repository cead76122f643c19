package com.galbenia.music.wahyudev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the three metadata tasks. doInBackground returns the stats on success, or null after
 * setting errorCode. The listener hears the outcome on the main thread; a cancelled task only
 * reports onGetMetadataCancelled.
 *
 * The tag tasks read title, artist, album and year in the background, and onPostExecute copies
 * each one into the item where the item has none of its own, so the track info and the share text
 * can use them.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastStats> {
    final AudioItem item;
    private final MetadataListener listener;
    int errorCode;
    private String tagTitle;
    private String tagArtist;
    private String tagAlbum;
    private String tagYear;

    MetadataTask(AudioItem item, MetadataListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    final ShoutcastStats readTags(MediaMetadataRetriever retriever) {
        tagTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tagArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tagAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tagYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return ShoutcastStats.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        if (stats == null) {
            listener.onGetMetadataFailed(item, errorCode);
            return;
        }
        item.title = ownOrTag(item.title, tagTitle);
        item.artist = ownOrTag(item.artist, tagArtist);
        item.album = ownOrTag(item.album, tagAlbum);
        item.year = ownOrTag(item.year, tagYear);
        listener.onGetMetadataSuccess(item, stats);
    }

    @Override
    protected void onCancelled(ShoutcastStats stats) {
        listener.onGetMetadataCancelled(item);
    }

    private static String ownOrTag(String own, String tag) {
        return ((own == null) || (own.length() == 0)) && (tag != null) ? tag : own;
    }
}
