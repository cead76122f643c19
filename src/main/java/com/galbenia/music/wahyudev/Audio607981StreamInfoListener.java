package com.galbenia.music.wahyudev;

final class Audio607981StreamInfoListener implements MetadataListener {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981StreamInfoListener(Audio607981 audio607981, AudioItem item) {
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void onGetMetadataSuccess(AudioItem audioItem, ShoutcastStats stats) {
        this.outer.showTrackInfo(this.item, stats);
    }
   
    @Override
    public final void onGetMetadataFailed(AudioItem audioItem, int code) {
        // Only a missing or unusable stats page is remembered; the next request skips the network.
        if((code == ERROR_BAD_DATA) || (code == ERROR_NO_STATS)) {
            this.outer.lastFailedUrl = this.item.uri;
        }
        this.outer.showTrackInfo(this.item, ShoutcastStats.empty());
    }

    @Override
    public final void onGetMetadataCancelled(AudioItem audioItem) {
        // Whoever cancels the task (progress dialog, onDestroy) has already cleared the request.
    }
}
