package com.galbenia.music.wahyudev;

final class Audio607981Closure16 implements StreamMetadataTask.StreamMetadataListener {
    final Audio607981 outer;
    final AudioItem item;
 
    Audio607981Closure16(Audio607981 audio607981, AudioItem item) {
        super();
        this.outer = audio607981;
        this.item = item;
    }
 
    @Override
    public final void onMetadata(ShoutcastStats stats) {
        Audio607981.access$3300(this.outer, this.item, stats);
    }
   
    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 keep the message.
        if((code == -3) || (code == -1)) {
            this.outer.errorMessage = message;
        }
    }
}
