package com.galbenia.music.wahyudev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened; the descriptor is
 * closed afterwards. A file the retriever cannot read fails with ERROR_BAD_DATA.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(AudioItem item, MetadataListener listener) {
        super(item, listener);
    }

    @Override
    protected ShoutcastStats doInBackground(AssetFileDescriptor... fds) {
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            errorCode = MetadataListener.ERROR_BAD_DATA;
            return null;
        }
        finally {
            release(retriever);
            try {
                fd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
