package com.galbenia.music.wahyudev;

final class Audio607981Closure17 implements MetadataListener {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981Closure17(Audio607981 audio607981, AudioItem item) {
        super();
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void onGetMetadataSuccess(AudioItem info, ShoutcastStats stats) {
        this.outer.removeDialog(3);
        Audio607981.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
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
 
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio607981.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio607981.access$5500(this.outer);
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
