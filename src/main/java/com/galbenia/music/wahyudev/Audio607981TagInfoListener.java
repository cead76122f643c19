/*
 * Receives a tag read for the outer screen. Success closes dialog 3, drops metadataTask, takes
 * title and description from the requested item and artist, album and year from the read one, then
 * opens dialog 2. Failure takes the same path with no tags, and cancellation changes nothing.
 */
package com.galbenia.music.wahyudev;

final class Audio607981TagInfoListener implements MetadataListener {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981TagInfoListener(Audio607981 audio607981, AudioItem item) {
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void onGetMetadataSuccess(AudioItem info, ShoutcastStats stats) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null when called from onGetMetadataFailed; the empty strings then replace the previous
        // track's tags.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
 
        // The stats argument goes unused, and the stream field is always emptied here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }

    @Override
    public final void onGetMetadataFailed(AudioItem audioItem, int code) {
        // Without tags the dialog shows the basic info.
        onGetMetadataSuccess(null, ShoutcastStats.empty());
    }

    @Override
    public final void onGetMetadataCancelled(AudioItem audioItem) {
        // Whoever cancels the task (progress dialog, onDestroy) has already cleared the request.
    }
}
