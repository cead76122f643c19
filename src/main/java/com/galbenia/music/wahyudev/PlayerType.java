package com.galbenia.music.wahyudev;

/**
 * How the screens have the service play their tracks. The PLAYER_TYPE extra of the service's start
 * intents and state broadcasts carries the ordinal.
 */
enum PlayerType {
    STREAM
}
