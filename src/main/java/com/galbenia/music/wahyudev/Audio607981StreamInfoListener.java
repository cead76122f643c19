package com.galbenia.music.wahyudev;

final class Audio607981Closure16 implements MetadataListener {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981Closure16(Audio607981 audio607981, AudioItem item) {
        super();
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void onGetMetadataSuccess(AudioItem audioItem, ShoutcastStats stats) {
        Audio607981.access$3300(this.outer, this.item, stats);
    }
   
    @Override
    public final void onGetMetadataFailed(AudioItem audioItem, int code) {
        // Only codes -3 and -1 (no stats page) are remembered; the next request skips the network.
        if((code == -3) || (code == -1)) {
            this.outer.lastBadHtml = this.item.uri;
        }
        Audio607981.access$3300(this.outer, this.item, ShoutcastStats.empty());
    }

    @Override
    public final void onGetMetadataCancelled(AudioItem audioItem) {
        // Whoever cancels the task (progress dialog, onDestroy) has already cleared the request.
    }
}
