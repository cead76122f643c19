package com.galbenia.music.wahyudev;

final class Audio607981Closure18 implements Runnable {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981Closure18(Audio607981 audio607981, AudioItem item) {
        super();
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio607981.access$5300(this.outer);
        Audio607981.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio607981.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
