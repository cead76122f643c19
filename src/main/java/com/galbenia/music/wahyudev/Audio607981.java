/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, with a control bar for play, pause, previous, next, shuffle,
 * repeat and seeking. onStart binds the audio and cache services and registers local broadcast
 * receivers; onStop saves state, unbinds both and unregisters the receivers, so the service fields
 * are only usable between those calls. The playlist is either built in memory from resource arrays
 * or loaded, expanded and saved to a JSON file by Audio607981_PlaylistManager, whose results come
 * back as broadcasts. Shuffle and repeat modes are kept in shared preferences. Long-pressing a row
 * opens a context menu that sets ringtones (after a settings and storage permission chain),
 * manages downloads through AudioCacheService, and fetches track metadata into a dialog.
 */
package com.galbenia.music.wahyudev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener and as both playlist adapter callbacks; refreshPlaylistView
 * passes this instance three times to the PlaylistAdapter constructor, so row taps and row context
 * menus land in onPlaylistItemClick and onCreatePlaylistItemContextMenu below.
 */
public class Audio607981 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean dialogsEnabled = true;
    /**
     * Static, so every instance of this activity shares one reachability helper; isParentReachable
     * asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppInfo.getThemeId, and
     * the share actions pass it to AppInfo.getAppName for the fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Both colours are replaced by applyColors; activeColor tints the main buttons and texts,
     * inactiveColor the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and several branches compare it with the no_track string to decide
     * whether a service title may overwrite it.
     */
    private String statusText;
    /**
     * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) and the playlist position it
     * targets; -1 means none. They carry the request across the write-settings screen and the
     * permission dialog, and every outcome path resets both to -1.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound is true once onServiceConnected ran; serviceBinding is set when a bind is
     * requested, so onStart does not bind again while a connection is still pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * True when the resource arrays describe a playlist that Audio607981_PlaylistManager must
     * expand; such playlists are then loaded from and saved to Audio607981_playlist.json instead
     * of being built in memory.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are available plays track
     * 0 and clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheBinder cacheBinder;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;
    /**
     * refreshItem is the refresh action once the options menu exists; progressPending records a
     * spinner request made before that, so onCreateOptionsMenu can show it; refreshNeeded decides
     * whether the menu keeps the refresh item at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * This screen's own playlist; the service may hold a different instance, so sameness is always
     * tested with isSamePlaylist rather than ==.
     */
    private Playlist playlist;
    /**
     * Connection to AudioService; on connect it reconciles the screen's playlist with the one the
     * service already holds and starts any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The reference taken from the binder may be null, which is why every step below tests
            // audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar, times, title and play/pause buttons reflect the service
            // before the playlist swap below.
            updateControls();

            // Set blinking time if paused
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkScheduler != null) {
                    blinkScheduler.start();
                }
            }

            // Update the playlist based on the running service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already plays an equal playlist, the screen adopts the service's
                // instance so both share the current index and state; if the service holds no
                // tracks it is given this screen's playlist instead. A non-empty different
                // playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Turning off resume-from-position makes the next play start each track
                        // from its beginning.
                        audioService.resumePosition = 0;
                        audioService.setResumeFromPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);
                }

                // autoPlayTrack comes from the launching intent; it is consumed once here or in
                // refreshPlaylistView, whichever runs first with both playlist and service
                // available, and reset to -1 so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The playlist may have just been replaced by the service's instance, so the
            // indicators are redrawn from the current modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; the cache file is selected and this activity's own cache
     * file merged in before CacheSyncTask runs, so the sync sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio607981_cache.dat");

            syncTask = new CacheSyncTask();
            // The task reads this activity's playlist and service fields from its worker thread,
            // so the reference is set before execute.
            syncTask.activity = Audio607981.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared here; cacheService keeps its last value, so code that
            // tests cacheService for null still sees it set after a disconnect.
            cacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopBlink stops the
     * scheduler and forces the view visible again.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the second shows it again.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2); all of it is saved in onSaveInstanceState and
     * restored in onCreate so the dialog survives recreation. trackInfoItem is the track whose
     * metadata is being fetched for the progress dialog (id 3).
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * Stream URL compared by isNewFailedUrl; a live stream whose URI equals it is not queried
     * again. Declared volatile so a write from any thread is visible when the main thread reads
     * it.
     */
    volatile String lastFailedUrl;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Polls the service once a second to move the seek bar and elapsed time; it reposts itself
     * only while the service is playing, so pausing or stopping ends the loop until updateControls
     * schedules it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label then shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 when none; it
     * is read only on a fresh start so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors AudioService broadcasts in the control bar; everything is ignored unless the service
     * holds this screen's playlist, so playback started from another screen never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.galbenia.music.wahyudev.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galbenia.music.wahyudev.extra.STATE");
                intent.getIntExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);

                // The service must send the name of a State constant; Enum.valueOf throws on a
                // null or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // A track is being prepared: show its title, show the pause button, stop
                        // any blinking and reset the elapsed time to the start.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so a Stopped broadcast can arrive with
                        // it null and it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked on stop, except when it already shows the no_track
                        // message, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused: show the play button and start the elapsed-time blinking that
                        // Playing and Preparing stop.
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update list view current track and buffering
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galbenia.music.wahyudev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galbenia.music.wahyudev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.galbenia.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galbenia.music.wahyudev.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message; while the service is
                // stopped any other text is blanked unless the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    // While stopped, ignore text that was not set by this screen
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galbenia.music.wahyudev.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galbenia.music.wahyudev.extra.ERROR_MESSAGE");

                // Errors replace the title only when the broadcast carries a message; a missing
                // message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galbenia.music.wahyudev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio607981_PlaylistManager: a loaded or expanded playlist replaces the
     * screen's playlist, a failed load falls back to expanding, and an expansion error removes the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying ends false when there is no service, or when the service holds a
                // different playlist; it stays true when the service holds no playlist at all. For
                // example a bound service with a null playlist gives true, so the new playlist is
                // handed to it below.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                // The modes are read before the swap because the loaded playlist carries its own
                // modes, and the user's current choice must win.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio607981_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Hands the new instance to the service when it describes the same playlist,
                    // keeping the playing track's index; see syncServicePlaylist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the JSON file through the manager,
                    // unlike the expanded branch below, whose expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // Set blinking time if paused
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
            } else if ("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded branch, without the save and without the control
                // refresh, and always ending by removing the refresh spinner.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio607981_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefresh();
            } else if ("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // affects the screen, by stopping the refresh spinner.
                String statusCommand = intent.getStringExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.STATUS");
                if (statusCommand != null) {
                    PlaylistStatus response = PlaylistStatus.valueOf(statusCommand);
                    switch (response) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bannerColor, int bodyTextColor) {
        // A banner colour of -1 means no swatch colour, so the control bar keeps its background;
        // the text colour is passed on either way, where -1 again means use the theme colour.
        if (bannerColor != -1) {
            toolbarColor = bannerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(bodyTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607981_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores saved dialog and
     * refresh state, chooses how the playlist is obtained, starts the banner ad and applies theme
     * colours; playback itself waits for the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607981_activity_title);

        // Set up the music controls
        ViewStub musicNavBar = (ViewStub) findViewById(R.id.music_controls);
        if (musicNavBar != null) {
            musicNavBar.setLayoutResource(R.layout.music_controls);
            musicNavBar.setInflatedId(View.NO_ID);
            View v = musicNavBar.inflate();
            if (v == null) {
                musicNavBar.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility on
        // every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates need no relayout of
        // the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // startingInfoProgress becomes true when the info dialog was open or a metadata fetch was
        // under way before recreation; the playlist load below then asks for a maximum age of 0
        // instead of one day.
        boolean startingInfoProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startingInfoProgress = showingTrackInfo;
            // Read under the "LastBad7Html" key, the same key onSaveInstanceState writes it with.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startingInfoProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch reads the autoplay extra, so recreating the activity does not
            // start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the playlist source is chosen here: expandable playlists are
        // loaded by the manager with the result arriving as a broadcast, others are built
        // synchronously from the resource arrays.
        if (!Audio607981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio607981_track_types,
                    R.array.Audio607981_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS as MAX_AGE_MILLISECS; a
                // recreation with the info dialog open passes 0.
                startPlaylistLoad((!showingTrackInfo && !startingInfoProgress) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built in memory under a fixed name, with the
                // shuffle and repeat modes taken from the saved preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio607981/playlist_1047282_893052_607981";
                builder = builder.fromResources(this, R.array.Audio607981_track_files,
                        R.array.Audio607981_track_titles, R.array.Audio607981_track_descriptions,
                        R.array.Audio607981_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding for an earlier instance, so no new request
            // is sent and the result arrives through PlaylistManagerReceiver; the expandable flag
            // is recomputed only on a fresh start because a restored one was already read above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio607981_track_types, R.array.Audio607981_track_files);
            }
            if (Audio607981_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, bannerAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects theme colours until onToolbarSwatchReady supplies a body text colour.
        applyColors(-1);
    }

    /**
     * Control bar clicks: play, pause and stop go to the service as start intents; previous and
     * next go to the service only when it holds this playlist and otherwise just move the local
     * selection; shuffle toggles; repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service first so the TRACK_INDEX extra refers to it;
            // the index is the playlist's current one, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio607981.this,
                        audioService.getClass());
                int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.TRACK_INDEX", trackToPlay);
                serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio607981.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio607981.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds another playlist, pressing previous only moves this list's
            // highlight without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio607981.this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio607981.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio607981.this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.MoveType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio607981.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with a
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; other positions start that
     * track.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 11 download and play, 12 download, 13 stop download, 14 and 15 play, 16 pause, 17
     * stop, 18 reset position, 19 delete download.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio; hasTelephony also
        // returns true when no TelephonyManager is available.
        if (showRingtoneItem && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Download entries appear only for cacheable, non-live tracks. Without a bound cache
        // service CacheItem.empty() stands in for the record, so the status and downloaded checks
        // below need no null test.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_while_downloading);
                menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
            } else if (cacheItem.downloaded) {
                menu.add(14, position, 0, R.string.audio_context_menu_play_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Pause, stop and reset position act on the track playing from this playlist
        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
            if (audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (!audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Reads the position from the item id and dispatches on the group id set in
     * onCreatePlaylistItemContextMenu. Some branches act directly; others only fill intent, which
     * is started once at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        // An item id of -1 was not added by this screen's row menu, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // On API 23 and above the ringtone flow first needs the write-settings grant
            // (requestWriteSettings, result code 50) and then the storage permission
            // (requestStorage); below that canWriteSettings is always true and it goes straight to
            // the storage step.
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStorage(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStorage(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStorage(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 6:
                // Stores the track and shows the progress dialog (id 3); its onPrepareDialog
                // starts the metadata fetch for trackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // nowPlayingText builds the "listening to" text from title, artist,
                            // album, year and, for remote tracks, the URI.
                            String nowPlayingText = nowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Audio607981.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio607981.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The play request is wrapped in a PendingIntent so the cache service can start
            // playback once the download finishes; a second PendingIntent lets the play request
            // reload the playlist file when the service needs it. Each gets its own request code
            // from RequestCodeGenerator so the two are never matched to one another.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();

                        // Local copy taken once so the extras below all read the same playlist.
                        Playlist playlist = this.playlist;
                        String playingTitle = audioItem.title;
                        // Intent that lets the audio service play the track once it is downloaded
                        Intent serviceIntent = new Intent("com.galbenia.music.wahyudev.audio.action.PLAY", null,
                                Audio607981.this, AudioService.class);
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio607981_PlaylistManager.getActionPrefix());
                        if (playingTitle != null && !playingTitle.isEmpty()) {
                            serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.TITLE", playingTitle);
                        }
                        // Intent to use when the playlist needs to be loaded.
                        Intent loadIntent = Audio607981_PlaylistManager.createLoadIntent(Audio607981.this,
                                "Audio607981_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio607981.this,
                                RequestCodeGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio607981.this, requestCode,
                                serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent carrying the URI, the autoplay flag and
                            // the PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.galbenia.music.player.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galbenia.music.player.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galbenia.music.player.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galbenia.music.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio607981.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay: direct call when bound, otherwise an intent
                        // left in intent for the start at the end of the method.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.galbenia.music.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galbenia.music.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galbenia.music.player.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13: // Stop Download
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The menu may be stale by the time an item is picked, so the service is checked again
            // to still hold this playlist on this row before the pause intent is built.
            case 16:
                // Only when the service plays this playlist and this track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio607981.this, audioService.getClass());
                }
                break;
            case 17:
                // Only when the service plays this playlist and this track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio607981.this, audioService.getClass());
                }
                break;
            case 18:
                // On the playing row the service seeks to 0 and the cached progress is zeroed; on
                // any other row only the cached progress is zeroed, which needs the cache service.
                // The list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeFromPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        // Stores the position for when the track gets played
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.galbenia.music.player.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galbenia.music.player.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Collects the intent set by groups 12, 16, 17 and 19 and starts it once here.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // The share action is forced onto the toolbar with its own icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists that can be refreshed; a spinner requested
        // before the menu existed (progressPending) is shown now that the item exists.
        if (refreshNeeded) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item; the shuffle entries leave it
        // false.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio607981.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Saves the scroll position and starts a fresh expansion from the resource arrays,
            // which shows the refresh spinner until the manager replies.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing title when a track is prepared,
                // appending the URI of remote tracks; otherwise the playlist's current item; with
                // neither it falls back to "listening to" plus the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio607981.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Marks the submenu entry matching the current shuffle and repeat modes; any repeat mode other
     * than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the proper shuffle mode selected
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Show the proper repeat mode selected
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action type itself (1 ringtone, 2 notification, 3 alarm), because
     * requestStorage passes the type as request code; the track comes from permissionTrack. The
     * pending pair is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If the grant now exists the flow continues to the storage permission with the saved type
        // and track; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    requestStorage(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Retries the banner ad in the same layout slot that onCreate used.
        AdLoader.load(this, bannerAdLayout);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE so it is created if not running, binds the
     * cache service, and registers the three local receivers, each only if not already registered;
     * onStop undoes each step and nulls the receivers so the next onStart registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.galbenia.music.wahyudev.audio.action.START", null,
                    Audio607981.this, AudioService.class);
            serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Records whether the bind request was accepted; onServiceConnected sets the flag
            // again once the service is actually connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbenia.music.wahyudev.broadcast.STATE_CHANGED");
            filter.addAction("com.galbenia.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galbenia.music.wahyudev.broadcast.POSITION_CHANGED");
            filter.addAction("com.galbenia.music.wahyudev.broadcast.TRACK_CHANGED");
            filter.addAction("com.galbenia.music.wahyudev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galbenia.music.wahyudev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The service connection may not exist yet, in which case this shows the no-track state
        // until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stop, an expandable playlist is re-synced with what the manager last
        // did: after an expansion it expands again, after a save it reloads the file with a
        // one-day maximum age.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio607981_PlaylistManager.getStatus(Audio607981.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's current track and player state in
        // this activity's preferences.
        saveListState();
        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, which
        // would overwrite or race with that work.
        if (playlistExpandable && !Audio607981_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads service fields that are about to be unbound, so it is cancelled
        // first.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views makes the next updateControls look them up again and set the
        // title without the no_track check, as it does when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // A refresh spinner would otherwise stay visible after the screen returns; the playlist
        // receiver is gone, so no broadcast would remove it.
        hideRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track being fetched is saved only while a fetch is pending; onCreate treats its
        // presence as an interrupted fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // previously stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // The option menu will call any refresh functions automatically when created.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the player. It
     * clears download flags for missing files, marks found files downloaded, starts queued
     * downloads on Wi-Fi and writes the playing track's status, returning whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio607981 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedCacheItemData = false;

            // Needs both a playlist and a bound cache service; without either it returns false and
            // nothing is redrawn.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean isConnected = NetworkChecker.isConnected();
                boolean isWifi = NetworkChecker.isWifi();

                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is an empty item so
                    // isSameAs never matches and no row is treated as playing.
                    boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation from onStop is checked once per track, so a pass stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrackPlaying = item.isSameAs(currentItem);

                            // Look for a downloaded file that is stale or has been deleted
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as downloaded keeps the flag only when the
                                // device is connected and the file exists. Example: offline with
                                // the file present, the flag is still cleared.
                                if (cacheItem.downloaded) {
                                    if (!(isConnected && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updatedCacheItemData = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Update the cache item flags based on whether the file exists
                                    if (isConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updatedCacheItemData = true;
                                }
                                // savedStatus comes from the record read before the updates above,
                                // so these checks use the status as it was at the start of the
                                // pass.
                                CacheItem.CacheStatus savedStatus = cacheItem.status;
                                if (isWifi && savedStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Start pending downloads
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((savedStatus == CacheItem.CacheStatus.PLAYING
                                        || savedStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylistPlaying || !isTrackPlaying)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updatedCacheItemData = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its status is left
                            // unchanged.
                            if (isCurrentPlaylistPlaying && isTrackPlaying) {
                                CacheItem.CacheStatus savedStatus = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        savedStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        savedStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    savedStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                if (null != savedStatus) {
                                    activity.cacheService.setItemStatus(uri, savedStatus);
                                    updatedCacheItemData = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run; the continue
                    // statements skip tracks whose record needs no change, so only real updates
                    // set the result.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Look for a downloaded file that is stale or has been deleted
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    // Update the cache item flags based on whether the file exists
                                    if (isConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updatedCacheItemData = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updatedCacheItemData;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, boxed here as Boolean.
            Boolean updatedCacheItemData = (Boolean) result;

            // The list is redrawn only for an uncancelled pass that changed a record, since rows
            // show the cache status.
            if (!isCancelled() && updatedCacheItemData && activity.recyclerView != null) {
                // Update the list view since the status text changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * trackInfoItem. Because this runs each time a dialog is shown, every showDialog(3) starts a
     * new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast only
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Get Track Info progress
            {
                AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // Live streams are queried only when their URI differs from lastFailedUrl; for
                    // the same URI the dialog opens straight away with empty stream statistics.
                    if (infoItem.type.isLiveStream()) {
                        // Only query the stream again if it differs from the last one without usable info
                        if (isNewFailedUrl(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            Audio607981StreamInfoListener callback = new Audio607981StreamInfoListener(this, infoItem);
                            StreamMetadataTask streamTask = new StreamMetadataTask(infoItem, callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        showTrackInfo(infoItem, ShoutcastStats.empty());
                        return;
                    }
                    trackInfoItem = infoItem;
                    Audio607981TagInfoListener callback = new Audio607981TagInfoListener(this, infoItem);
                    // Bundled tracks are read from the app's assets, under the playlist folder
                    // when it is non-empty. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoItem, callback);
                        metadataTask = assetTask;
                        try {
                            String fileName = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio607981ShowBasicInfo(this, infoItem));
                            }
                            return;
                        }
                    }
                    // Any other track is read by URL.
                    UrlMetadataTask urlTask = new UrlMetadataTask(infoItem, callback);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{infoItem.uri});
                    return;
                }
                // Reached with no track to inspect; the unavailable notice is posted to the
                // handler.
                if (handler != null) {
                    handler.post(new Audio607981TrackInfoUnavailable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the info dialog (id 2) and the progress dialog (id 3); both are managed dialogs, so
     * onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(Audio607981.this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio607981.this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Show Get Track Info progress
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, forgets the
                        // track and removes the dialog so the next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch and blinking and drops the service reference so no callback
        // works on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the write-settings grant does not exist, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio607981.this);
        }
        return canWrite;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE report no telephony; a missing TelephonyManager
     * is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without a bound cache service or for a null or empty file name; otherwise checks that
     * the path the cache service gives for the name exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending action, then either asks for WRITE_EXTERNAL_STORAGE (after an explanation
     * dialog when the system suggests one), with the type as request code so
     * onRequestPermissionsResult can finish, or, when already granted, sets the sound immediately
     * and clears the pending pair.
     */
    private void requestStorage(int type, int position) {
        permissionRequest = type;
        permissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed
                String message = getString(R.string.file_save_permission_request);
                showConfirm(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequest still holds the type stored above, so it
                                // serves as request code just as type does in the direct request.
                                ActivityCompat.requestPermissions(Audio607981.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package with request
     * code 50; onActivityResult continues the flow when the user returns. Declining or cancelling
     * clears the pending action.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequest = type;
        permissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirm(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galbenia.music.wahyudev"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default: {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a dismissal
     * without a button goes to the cancel listener.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClickListener,
                             DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(Audio607981.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * The time views are looked up lazily and kept; a missing view makes the call a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so saved state and later
     * comparisons see the intended text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Seeds the manager's current playlist with an empty playlist that carries the name and
     * current modes, then asks the manager to expand the resource arrays and save the result to
     * Audio607981_playlist.json; the PLAYLIST_EXPANDED branch of the receiver reads the result
     * back through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio607981_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio607981/playlist_1047282_893052_607981";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio607981_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio607981_track_files);
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio607981_track_titles);
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio607981_track_descriptions);
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio607981_track_types);
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio607981_playlist.json");
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * The manager reads the playlist from its shared current-playlist slot, so the slot is set
     * before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.SAVE", null,
                Audio607981.this, Audio607981_PlaylistManager.class);
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio607981_playlist.json");
        Audio607981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service, keeping the service on the track it is playing. If the
     * service holds a playlist that neither matches the screen's nor describes the same playlist
     * as newPlaylist, it returns and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    // Different instances may still describe the same playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept as-is when the item there is the one it is
                    // playing; otherwise the playing item is searched in newPlaylist, first as an
                    // item and then by URI. Example: service index 3, playing item now at 5 in the
                    // new list, so index 5 is set.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Try to find the track by its file name
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's player state so rows show the same
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, then starts any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio607981));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when it would not interrupt other playback: the service
                // must be stopped, or paused on a different playlist. Example: the service paused
                // on this playlist keeps its pause, and the request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and starts it with a play
     * intent; nothing is sent when there is no adapter, the row has no item or the service is not
     * yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeFromPosition(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio607981.this, audioService.getClass());
            serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view lets updateControls replace the title with the new
            // track's text.
            trackTitleView = null;
            // If the binding was lost, the play intent is reused to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the mode
     * name under REPEAT_MODE with a synchronous commit; the toast is shown only for a non-empty
     * message, so menu choices pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored value must be the name of a RepeatMode constant, as setRepeatMode writes it;
        // Enum.valueOf throws otherwise.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Shuffles the screen's playlist and the service's, stores the mode under PLAYLIST_MODE and
     * redraws the indicator. When both refer to the same instance it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as the repeat mode: SEQUENTIAL when nothing is stored, and the stored string
        // must name a ShuffleMode constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // A fixed-name preferences file, unlike saveListState, which uses this activity's own
        // getPreferences file.
        return getSharedPreferences("com.galbenia.music.wahyudev.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is created and reused, so a new message replaces the text of the
                // current one instead of queueing another toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means take the text colour from the toolbar theme; any other value is used directly. The
     * inactive colour is derived from that theme and the active colour, and stays equal to the
     * active colour when no toolbar theme is found.
     */
    private void applyColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int theme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, theme));
            }
        } else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeResolver.getInactiveColor(ThemeResolver.getThemedContext(this, theme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them to the active colour for the modes that are on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon, ending tinted in the active colour by the
     * final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeResolver.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the icon and
     * tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist.
        // Example: a service playing another screen's playlist leaves play visible here.
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the non-empty parts, appends the URI for remote
     * tracks, and uses the bare URI for untitled tracks; the result always goes through the
     * listening_to format. Example: title "Song", artist "A" and album "B" give "Song (A, B)".
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += artist;
                        if (hasAlbum) {
                            nowPlayingTitle += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingTitle += album;
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle += year;
                    }
                    nowPlayingTitle += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    nowPlayingTitle += item.uri;
                }
                nowPlayingText = nowPlayingTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Re-reads the seek bar, then either binds the controls to the service when it holds this
     * playlist, or resets them to the no-track state. Called on start, service connect, playlist
     * change and track start.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar works in the service's position units: its maximum is the
                    // duration, and the progress and labels use getCurrentPosition and getDuration
                    // with -1 meaning unknown.
                    seekBar.setMax(audioService.getDuration());
                    // With a cached title view the service title replaces only an empty or
                    // no_track status; when the view was dropped in onStop or playTrack the title
                    // is always replaced.
                    if (trackTitleView != null) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String progressTimeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressTimeText = formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressTimeText = "0:00";
                    }
                    setCurrentTime(progressTimeText);
                    progress = audioService.getDuration();
                    progressTimeText = "0:00";
                    if (progress != -1) {
                        progressTimeText = formatTime(progress);
                    }
                    setTotalTime(progressTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // programmatic setProgress calls also reach this listener and are ignored.
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The service is absent or holds another playlist: the bar is disabled and times,
                // title, buttons and blinking reset, and rows redraw to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewFailedUrl(String nowPlayingUrl) {
        // A null URL counts as already failed, so no stream query is started for it.
        return nowPlayingUrl != null && !nowPlayingUrl.equals(lastFailedUrl);
    }

    private void stopBlink() {
        // Only acts once the elapsed-time view has been looked up, since it must be made visible
        // again after a hidden blink phase.
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible.
            int restoreIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (restoreIndex == RecyclerView.NO_POSITION) {
                restoreIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", restoreIndex);
                    // The playlist's player state and current index are stored together with the
                    // scroll row; playerState must be non-null here, since its name is read.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int restoreIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls to the stored row, or the top when none was stored.
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type; each failure shows a toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the ringtone type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio607981.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio607981.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Audio607981.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio607981.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio607981.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio607981.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Asks the manager to load Audio607981_playlist.json, passing maxAge as MAX_AGE_MILLISECS; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.LOAD", null,
                Audio607981.this, Audio607981_PlaylistManager.class);
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio607981_playlist.json");
        intent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Replaces the refresh action with a progress bar when the menu exists; otherwise remembers
     * the request so onCreateOptionsMenu can show it.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh action and drops any pending spinner request.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Called with the fetched metadata: clears the fetch state, then on the main thread closes the
     * progress dialog, fills the info fields and opens the info dialog (id 2), whose
     * onPrepareDialog shows them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String trackInfoTitleToUse;
                    String trackInfoShoutcastToUse;
                    // A null stats object, or one identical to ShoutcastStats.empty(), shows just
                    // the item title and no statistics section.
                    if (stats == null || stats == ShoutcastStats.empty()) {
                        trackInfoTitleToUse = item.title;
                        trackInfoShoutcastToUse = "";
                    } else {
                        // A non-empty stream title is placed below the item title after a blank
                        // line, for example "Radio", line break, line break, then the stream
                        // title.
                        String nl = System.getProperty("line.separator");
                        if (stats.getStreamTitle().length() > 0) {
                            trackInfoTitleToUse = item.title + nl + nl + stats.getStreamTitle();
                        } else {
                            trackInfoTitleToUse = item.title;
                        }
                        // Status, current and unique listeners, peak, maximum and bitrate each
                        // take their own line in the statistics text.
                        trackInfoShoutcastToUse = getString(stats.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners, stats.currentListeners,
                                stats.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoTitle = trackInfoTitleToUse;
                    trackInfoShoutcast = trackInfoShoutcastToUse;
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections
                    // in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }
}
