package com.galbenia.music.wahyudev;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's playback preferences from the default shared preferences.
 */
class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored. As with the screens' saved modes, a
     * stored name that is no longer a PlayerType makes valueOf throw.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
