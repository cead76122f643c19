/*
 * Runs on the outer screen when no track info can be got: it closes dialog 3 and shows a long
 * toast, leaving the track-info fields as they were.
 */
package com.galbenia.music.wahyudev;

import android.widget.Toast;

final class Audio607981TrackInfoUnavailable implements Runnable {
    final Audio607981 outer;
 
    Audio607981TrackInfoUnavailable(Audio607981 audio607981) {
        this.outer = audio607981;
    }
 
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
