/*
 * Runs on the outer screen to show track info without tags. It closes dialog 3 and drops the
 * pending metadataTask and trackInfoItem. It fills the info fields with the item's title and
 * description and empty tag strings, then opens dialog 2.
 */
package com.galbenia.music.wahyudev;

final class Audio607981ShowBasicInfo implements Runnable {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981ShowBasicInfo(Audio607981 audio607981, AudioItem item) {
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
