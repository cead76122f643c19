package com.galbenia.music.wahyudev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. A source the retriever cannot open or read fails
 * with ERROR_BAD_DATA.
 */
class UrlMetadataTask extends MetadataTask<String> {

    UrlMetadataTask(AudioItem item, MetadataListener listener) {
        super(item, listener);
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that opens http(s) URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            errorCode = MetadataListener.ERROR_BAD_DATA;
            return null;
        }
        finally {
            release(retriever);
        }
    }
}
