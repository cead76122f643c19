package com.galbenia.music.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer: assets from the app's assets under the
 * playlist folder, remote files and live streams by URL. The screens bind it to read its state and
 * hand it their playlist, and drive it with start intents (the actions get*Action() return, plus
 * START). It reports through local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, a
 * POSITION_CHANGED every second while playing, TRACK_CHANGED and ERROR. At a track's end it moves
 * on according to the playlist's repeat mode, in the playlist's (possibly shuffled) order.
 *
 * A PLAY intent may name a playlist the service does not hold (the cache service's autoplay, sent
 * when the screen may be gone). The service then sends the PLAYLIST_LOAD_INTENT it carries, and
 * plays the track once the playlist manager reports the loaded playlist through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.galbenia.music.wahyudev.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.galbenia.music.wahyudev.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.galbenia.music.wahyudev.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 607900;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running service, so that the playlist managers' static hooks reach it. Written on the
     * main thread, read on the managers' worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms the current track has reached; kept up to date while it plays. When a remote
     * track fails mid-play and resume-from-position is off, the service turns it on and prepares
     * the track again, which then starts from here; a second failure before the next position tick
     * ends the track with an ERROR. The screens clear both before they start a track themselves.
     */
    public int resumePosition;
    private boolean resumeFromPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlayerType playerType = PlayerType.STREAM;

    /** A PLAY request waiting for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver loadFailureReceiver;

    private final Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if ((state != State.Playing) || !prepared)
                return;
            resumePosition = mediaPlayer.getCurrentPosition();
            // A full second of playback ends a retry, so a later failure may retry again.
            setResumeFromPosition(false);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, resumePosition);
            broadcastManager.sendBroadcast(broadcast);
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        final String action = intent.getAction();
        playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action)) {
            clearPendingLoad();
            stop();
            stopSelf();
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.MoveType.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // START (sent with bindService) only brings the service up; the screens then use the binder.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPendingLoad();
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread with every playlist it loads. A PLAY
     * request waiting for that playlist now plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if ((service == null) || (loaded == null))
            return;
        service.handler.post(new Runnable() {

            @Override
            public void run() {
                if ((service.pendingPlaylistId == null) || !service.pendingPlaylistId.equals(loaded.id))
                    return;
                final int index = service.pendingTrackIndex;
                service.clearPendingLoad();
                service.setPlaylist(loaded);
                service.play(index);
            }

        });
    }

    /**
     * Called by a playlist manager on its worker thread when an expansion has replaced the given
     * playlist. A stopped service drops its copy of it, so that the next screen to connect hands
     * over the expanded one instead of taking the old one; a playing or paused service keeps the
     * copy it plays until a screen swaps in the new one.
     */
    static void onPlaylistReplaced(final Playlist replaced) {
        final AudioService service = instance;
        if ((service == null) || (replaced == null))
            return;
        service.handler.post(new Runnable() {

            @Override
            public void run() {
                if ((service.state == State.Stopped) && (service.playlist != null) && service.playlist.isSamePlaylist(replaced))
                    service.playlist = null;
            }

        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the given playlist the one PLAY, PREV, NEXT and the track ends work on. A track that
     * is playing goes on until the next of those.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setResumeFromPosition(boolean resumeFromPosition) {
        this.resumeFromPosition = resumeFromPosition;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True once the current track is prepared, until it is stopped or fails.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track comes over the network.
     */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    /**
     * The track loaded in the player, which may differ from the current item of the playlist
     * after setPlaylist.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in ms, or -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, or -1 while no track is prepared or when it has none (live streams).
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared && !currentItem.type.isLiveStream()) {
            mediaPlayer.seekTo(millis);
            resumePosition = millis;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track the intent names. When the intent names a playlist this service does not
     * hold and carries the intent that loads it, the track waits for onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if ((playlistId == null) || (loadIntent == null) || ((playlist != null) && playlistId.equals(playlist.id))) {
            play(index);
            return;
        }
        clearPendingLoad();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        final String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);
        // The manager reports a failed load with its own broadcasts, named after its prefix.
        final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            loadFailureReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearPendingLoad();
                }

            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            clearPendingLoad();
        }
    }

    private void clearPendingLoad() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /**
     * Plays the playlist's track at index (-1: the playlist's current track, or the first when it
     * has none). The track already in the player goes on from where it is; any other starts from
     * the top.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (index == -1)
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        if (!playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        if ((state != State.Stopped) && item.isSameAs(currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(State.Playing);
                }
                else
                    setState(State.Preparing);
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Opens the item in a new player and prepares it asynchronously; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
        Intent trackBroadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackBroadcast.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackBroadcast);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String filename = item.uri;
                if ((playlist.folder != null) && !"".equals(playlist.folder))
                    filename = playlist.folder + '/' + filename;
                AssetFileDescriptor fd = getAssets().openFd(filename);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else
                mediaPlayer.setDataSource(item.uri);
            setState(State.Preparing);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeFromPosition && (resumePosition > 0) && !currentItem.type.isLiveStream())
            mediaPlayer.seekTo(resumePosition);
        // A pause that came while preparing keeps the prepared track paused.
        if (state == State.Preparing) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    /**
     * Moves on per the playlist's repeat mode (see Playlist.moveToNext): ONE_TRACK plays the
     * track again, ALL_TRACKS goes on and from the last track back to the first, OFF stops after
     * the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        resumePosition = 0;
        if ((playlist != null) && playlist.moveToNext(Playlist.MoveType.AUTOMATIC))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    /**
     * A remote track that fails while playing is opened again once, resuming from the position
     * reached; any other failure stops it with an ERROR broadcast.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if ((state == State.Playing) && !resumeFromPosition && currentItem.isRemote() && (playlist != null)) {
            setResumeFromPosition(true);
            startTrack(currentItem);
        }
        else
            fail();
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            resumePosition = mediaPlayer.getCurrentPosition();
            setState(State.Paused);
        }
        else if (state == State.Preparing)
            setState(State.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Stops the track and reports why in an ERROR broadcast, sent after the Stopped state, whose
     * handler clears the screen's title.
     */
    private void fail() {
        final String name = nowPlayingText;
        stop();
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing)
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        updateForeground();
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keeps the service in the foreground, with a notification naming the track, while a track
     * plays or prepares, so playback goes on after the screens have gone.
     */
    private void updateForeground() {
        if ((state == State.Playing) || (state == State.Preparing)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true)
                    .setShowWhen(false);
            // A tap opens the screen the playlist belongs to.
            if ((playlist != null) && (playlist.ownerClassName != null)) {
                Intent screenIntent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(NOTIFICATION_ID, notification);
        }
        else
            stopForeground(true);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
