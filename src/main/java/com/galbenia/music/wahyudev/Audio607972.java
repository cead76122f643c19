/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, mostly by sending
 * it start intents, then mirrors the service's state in a seek bar, time labels, title and
 * play/pause buttons. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio607972_PlaylistManager, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. The activity and the service share one
 * Playlist object whenever both hold the same list, and shuffle and repeat choices persist in
 * shared preferences. onStart binds the service and registers the receivers; onStop saves, unbinds
 * and unregisters them. Track metadata is fetched behind a progress dialog, and the context menu
 * can set a track as a system sound after a chain of permission checks.
 */
package com.galbenia.music.wahyudev;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio607972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Context-menu group id for the track-info entry. Every context entry is added with the track
     * position as its item id and the action as its group id, so onContextItemSelected switches on
     * the group and reads the track from the item id.
     */
    static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    /**
     * Dialog ids for showDialog and removeDialog. GET_TRACK_INFO_DIALOG is the progress dialog
     * shown while onPrepareDialog fetches metadata, and TRACK_INFO_DIALOG then shows the fetched
     * fields. removeDialog is always used on the progress dialog, so each request builds a fresh
     * instance.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Background of the music controls bar, set only when the toolbar swatch delivers a value
     * other than -1.
     */
    private int toolbarColor;
    /**
     * The three set-sound codes double as the permission request codes given to
     * ActivityCompat.requestPermissions. onRequestPermissionsResult maps them back to
     * RingtoneManager types, so they must stay distinct from each other and from
     * WRITE_SETTINGS_REQUEST.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_AUDIO = 4;

    /**
     * Group ids for the cache and transport actions handled in onContextItemSelected. As with the
     * other entries, the item id of such an entry is the track's position in the playlist.
     */
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_QUEUE = 13;
    private static final int CONTEXT_MENU_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_CACHE_PLAY_WHILE_DOWNLOADING = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume the
     * sound change parked in pendingRequestCode and pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and it is later passed to
     * AppInfo.getAppName when building share text.
     */
    int themeId = -1;
    /**
     * These two fields park a set-sound action while permission dialogs are open: the menu code
     * and the track position. -1 in either means nothing is pending, and every path that finishes
     * or abandons the action resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so all instances of this screen share one reachability object across recreations.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Tints for enabled and disabled controls. Both start equal and are replaced in applyColors,
     * where inactiveColor is derived from activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Assigned only in serviceConnection and cleared in onDestroy. Many methods run before the
     * connection arrives, so each use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop. serviceBinding marks a bind
     * request in flight, so onStart does not call bindService a second time before the connection
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connection the controls are refreshed and a paused blink resumes. The service's playlist
     * is then reconciled with the one this screen built, and any pending auto-play runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder only carries a reference to the service. audioService can still end up
            // null, and the checks below allow for that.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so it reflects whatever playlist the
            // service already held when the screen reconnected.
            refreshPlayerState();
            // A paused track from this playlist makes the elapsed time flash, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
                if (blinkScheduler != null)
                    blinkScheduler.start();
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this screen's playlist and starts from
                // position 0 rather than from any stored resume position.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one. The list, current index and shuffle order shown are then exactly
                    // the ones the service plays. A different playlist in the service is left
                    // untouched.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An auto-play index from the launching intent wins over the generic pending flag.
                // Both are cleared once used, so a later reconnection does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode may fall back
            // to the service, which only becomes available at this point.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so null checks still
            // see the old service until onDestroy.
            serviceBound = false;
        }

    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheBinder cacheSession;
    private boolean cacheBound;
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;
    /**
     * When the cache service connects, it is pointed at its working file, and the cache records
     * saved under CACHE_FILENAME are merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            // The records are checked against the files and playback once per connection.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio607972.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session reference is dropped together with the bound flag.
            cacheBound = false;
            cacheSession = null;
        }

    };
    /**
     * Flipped on each tick of the blink runnable, so the elapsed-time label alternates between
     * visible and invisible. stopBlinking forces it back to visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Metadata
     * callbacks go through it whenever they touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    private int displayRotation = -1;
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on pause or stop. It also ends once onStop sets
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int seekPos = audioService.getCurrentPosition();
            // -1 means the service has no position, and the label then shows 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }

    };
    /**
     * True when Audio607972_PlaylistManager builds the playlist instead of it coming straight from
     * resources. It controls saving on stop, reloading on restart and the refresh menu item, and
     * it is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when the extra is absent. It is
     * consumed by refreshList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that refresh progress was requested before any refresh menu item
     * existed, and onCreateOptionsMenu applies it once the menu is built. needsRefresh decides
     * whether that menu keeps the refresh item at all.
     */
    private boolean progressWhenReady;
    private boolean needsRefresh;
    /**
     * State of the track-info dialog. It is kept in fields and in the saved bundle, so after
     * recreation the dialog shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched; non-null means a GET_TRACK_INFO_DIALOG request is
     * open. It is saved in the bundle, and onPrepareDialog restarts the fetch for it after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that dialog cancellation and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose metadata fetch failed. A later request for the same URI
     * skips the network and shows basic info. volatile makes a write from a callback on another
     * thread visible to the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * File names handed to the cache service and the playlist manager. The playlist file is the
     * one the manager loads, expands into and saves.
     */
    private static final String CACHE_FILENAME = "Audio607972_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio607972_playlist.json";
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat choices. It is
     * separate from getPreferences, which holds the list position and player state.
     */
    private static final String PREFS_NAME = "com.galbenia.music.wahyudev.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The stored key text differs from the constant's name. Changing either key text would make
     * previously saved choices unreadable, and the defaults would apply instead.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences, written in saveListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_FAILED_URL_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch colour, so the controls bar background changes only for a real value. The
     * toolbar background is then used as the accent colour for all control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkWithAlpha, int toolbarBackground) {
        if (primaryDarkWithAlpha != -1) {
            toolbarColor = primaryDarkWithAlpha;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyColors(toolbarBackground);
    }

    /**
     * Works out activeColor and inactiveColor, then tints every control. With accentColor -1 the
     * toolbar theme's text colour is used; if the theme attribute is missing, activeColor keeps
     * its previous value.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, toolbarTheme));

                activeColor = accentColor;
            }
        }
        else
            activeColor = accentColor;
        // inactiveColor defaults to activeColor and is dimmed only when a toolbar theme exists to
        // derive it from.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeResolver.getInactiveColor(ThemeResolver.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start out inactive here. updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * A negative position, such as a row no longer bound to the adapter, is ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        makeEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Transport clicks reach the service as start intents rather than direct calls, so the service
     * handles them the same way as its other start requests.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService == null)
                    break;
                // Play always hands this screen's playlist to the service first. Pressing play
                // therefore switches the service to this list and starts at the list's current
                // index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galbenia.music.wahyudev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                makeEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.pause:
                if (audioService == null)
                    break;
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            case R.id.stop:
                if (audioService == null)
                    break;
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            case R.id.prev:
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves and the list is redrawn, and playback
                // does not start.
                if (isCurrentPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                // Next mirrors prev. The service advances when it holds this playlist; otherwise
                // the local selection moves manually and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.MoveType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between its two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click,
                // each step with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Builds the event name from literals: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String makeEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and the list and restores saved state. It then either starts loading the
     * expandable playlist through the manager service or builds a fixed playlist straight from
     * resources. Binding to the player happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607972_activity_title);

        // The controls layout is inflated from the stub before any button lookup, because the
        // buttons live in it. NO_ID as the inflated id leaves the root with whatever id the
        // inflated layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields, and updatePlayPauseButtons repeats the
        // same lookups lazily if they are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getThemeId(this);

        // gettingTrackInfo becomes true when a metadata fetch was open at save time. Together with
        // showingTrackInfo, it picks the max age for the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

            lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL_KEY);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            // The saved title is shown at once, so the track name survives recreation before the
            // service reconnects and sends new text.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needsRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which turns off index auto-play. A recreated screen
            // keeps -1, so a rotation does not play the track again.
            if (savedInstanceState == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;
        // If the manager is idle, a fresh load or build starts. If it is already loading or
        // expanding, for example after recreation mid-load, no second request is sent, and the
        // result arrives through PlaylistManagerReceiver, registered in onStart.
        if (!Audio607972_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio607972_track_types, R.array.Audio607972_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A normal start loads a saved playlist up to a day old.
                // While track info is open or being fetched, 0 is passed instead.
                final long maxAgeMillisecs = !(showingTrackInfo || gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                refreshPlaylist(maxAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, with the user's saved shuffle and repeat modes, and shown at once. It
                // carries the same name that expandPlaylist gives its template.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio607972/playlist_1047282_893052_607972";
                expander = expander.fromResources(this, R.array.Audio607972_track_files, R.array.Audio607972_track_titles, R.array.Audio607972_track_descriptions, R.array.Audio607972_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {

            // On a fresh start the expandable flag is recomputed; after recreation the bundle
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio607972_track_types, R.array.Audio607972_track_files);
                needsRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh progress again, or records the request until
            // the menu exists.
            if (Audio607972_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Theme-based tints apply until onToolbarSwatchReady supplies a colour.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container once the delayed load fires.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch, so its callbacks do not show dialogs on a destroyed activity,
     * and stops the blink, so it does not keep running on the destroyed views.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinkScheduler != null)
            blinkScheduler.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Precedence is saved preference, then local playlist, then service, then OFF. The
     * fallbacks run only when getAppPrefs returns null, because a missing preference
     * key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException when the stored name is no longer a RepeatMode
     * constant, so renaming constants breaks saved preferences.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences selectionPreferences = getAppPrefs();
        if (selectionPreferences != null)
            return Playlist.RepeatMode.valueOf(selectionPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        return null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences listPreferences = getPreferences(Context.MODE_PRIVATE);
        if (listPreferences != null) {
            int listIndex = listPreferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index.
     * commit writes synchronously, so the values are on disk before this returns.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
        // empty list or a row taller than the screen; 0 is stored instead.
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences listPreferences = getPreferences(Context.MODE_PRIVATE);
        if (listPreferences != null) {
            SharedPreferences.Editor editor = listPreferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Back from the system write-settings screen. With the permission granted, the parked sound
     * action continues to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the
     * offset is left out of the bundle, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_FAILED_URL_KEY, lastFailedUrl);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        outState.putBoolean(REFRESH_ACTION_KEY, needsRefresh);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * The share item is forced into the toolbar, and the refresh item exists only when the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // A refresh requested before the menu existed is applied now that refreshMenuItem is set.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshButton();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries leave handled false, so they also pass
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first, because the expanded playlist replaces the list
            // contents.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                makeEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text precedence: first the service's now-playing text, unless it is the
                // no-track placeholder, plus the URI for remote items. Failing that, the local
                // current item formatted by buildNowPlayingText. Failing that, a listening-to line
                // with the app name.
                String playbackInfo = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track)))
                        playbackInfo = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (playbackInfo.length() > 0)
                                playbackInfo += " ";
                            playbackInfo += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    playbackInfo = buildNowPlayingText(playlist.getCurrentItem());
                if (playbackInfo.length() == 0)
                    playbackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playbackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Only shows a fixed no-current-track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu apply only when a playlist exists; without one, the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Closing the dialog by button or cancel clears
     * showingTrackInfo, so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });
                dialog = builder.create();
                break;
            }
            // The progress dialog only waits; the fetch itself starts in onPrepareDialog.
            // Cancelling stops the task, forgets pendingItem and removes the dialog, so the next
            // request creates a new one.
            case GET_TRACK_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic re-showing of managed dialogs after
     * recreation. That is why the metadata fetch starts here rather than from the context menu.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each optional section has a heading, a line and a text view. All three are shown
            // with the value when it is non-empty, and hidden with GONE otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }


                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, so it runs after the
                        // dialog content is laid out. Only the description section restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                }
                else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            // pendingItem is the item chosen in the context menu or restored from the bundle.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams whose metadata request failed before only get the basic track info.
                    if (isNewFailedUrl(item.uri)) {
                        // Stays set while the fetch runs, so a recreation restarts it.
                        pendingItem = item;
                        final MetadataListener listener = new MetadataListener() {

                            @Override
                            public void onGetMetadataSuccess(AudioItem audioItem, ShoutcastStats stats) {
                                showTrackInfo(audioItem, stats);
                            }

                            @Override
                            public void onGetMetadataFailed(AudioItem audioItem, int code) {
                                // The URI is remembered, so the next request for this stream shows
                                // basic info without another network attempt. Info is still shown
                                // now, with empty stats.
                                lastFailedUrl = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastStats.empty());
                            }

                            @Override
                            public void onGetMetadataCancelled(AudioItem audioItem) {
                                // Cancellation drops the request and closes the progress dialog on
                                // the main thread.
                                pendingItem = null;
                                metadataTask = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    });

                            }

                        };
                        // The task is stored before execute, so the cancel listener and onDestroy
                        // can reach it.
                        StreamMetadataTask streamTask = new StreamMetadataTask(item, listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, ShoutcastStats.empty());
                }
                else {
                    pendingItem = item;
                    final MetadataListener listener = new MetadataListener() {

                        @Override
                        public void onGetMetadataSuccess(AudioItem audioItem, ShoutcastStats stats) {
                            showTrackInfo(audioItem, stats);
                        }

                        @Override
                        public void onGetMetadataFailed(AudioItem audioItem, int code) {
                            // For non-stream items a failed fetch only closes the progress dialog,
                            // and no info dialog appears.
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }

                                });
                        }

                        @Override
                        public void onGetMetadataCancelled(AudioItem audioItem) {
                            pendingItem = null;
                            metadataTask = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }

                                });
                        }

                    };
                    // Asset tracks are read from the app's assets, prefixed by the playlist folder
                    // when one is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(item, listener);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            // A restored fetch may run before the playlist is loaded again.
                            String path = (playlist != null) ? playlist.folder : null;
                            if ((path != null) && !"".equals(path))
                                filename = path + '/' + filename;
                            final AssetFileDescriptor fd = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }

                                });
                        }
                    }
                    else {
                        // Every other non-stream item has its metadata read from its URI.
                        UrlMetadataTask urlTask = new UrlMetadataTask(item, listener);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Nothing to fetch, so the progress dialog is removed again. The removal is
                // posted, so it runs after the current showDialog call has finished.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }

                    });
            }
        }
    }

    /**
     * Entries are added only for a valid position, each with the position as item id and the
     * action as group id. Without an item, the generic header is used and the track-info entry is
     * left out, but the sound and share entries still appear.
     */
    @Override
    public void onCreatePlaylistItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs a phone radio; devices reporting PHONE_TYPE_NONE do not get
            // it.
            if (contextRingtoneEnabled && hasPhoneService())
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (contextNotificationEnabled)
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (contextAlarmEnabled)
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(CONTEXT_MENU_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            // Cache entries follow the item's cache record: a file being fetched can be played,
            // a downloaded one played or deleted, any other fetched or queued (queuing needs the
            // bound cache service).
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                final CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                if ((cacheItem.status == CacheItem.CacheStatus.QUEUED) || (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING))
                    menu.add(CONTEXT_MENU_CACHE_PLAY_WHILE_DOWNLOADING, position, 0, R.string.audio_context_menu_play_while_downloading);
                else if (cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_CACHE_PLAY, position, 0, R.string.audio_context_menu_play_download);
                    menu.add(CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    if (audioCacheService != null)
                        menu.add(CONTEXT_MENU_CACHE_QUEUE, position, 0, R.string.audio_context_menu_queue_download);
                }
            }
            // Pause, stop and reset position act only on the current track of the playlist the
            // service holds.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                if (audioService.isPlaying())
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                if (!audioService.isStopped())
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Item id -1 is not a track position and goes to the superclass. Every recognised group
     * returns true, even when its preconditions stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case CONTEXT_MENU_SHOW_TRACK_INFO: {
                final AudioItem audioItem = (playlist != null) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    // Only the item is stored here; showing the progress dialog triggers
                    // onPrepareDialog, which starts the fetch.
                    pendingItem = audioItem;

                    showDialog(GET_TRACK_INFO_DIALOG);
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE:
                // Setting a sound is a two-step permission chain: first the system write-settings
                // permission, granted on a settings screen, then the storage permission in
                // setSoundWithPermission.
                if (contextRingtoneEnabled)
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (contextNotificationEnabled)
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (contextAlarmEnabled)
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                break;
            case CONTEXT_MENU_SHARE_AUDIO:
                // The share text comes from buildNowPlayingText for the chosen row. A missing
                // playlist or item shows an error toast instead.
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            errorId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorId = R.string.error_no_playlist;
                    if (errorId != 0)
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download-then-play: a play request for this row is wrapped in a PendingIntent that
            // the cache service fires when the download is ready. Live streams and non-cacheable
            // items are skipped without a message.
            case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY: {
                final AudioItem cacheAudioItem = (playlist != null) ? playlist.getItem(itemId) : null;
                if (cacheAudioItem != null) {
                    final String uri = cacheAudioItem.uri;
                    if (cacheAudioItem.isCacheable() && !cacheAudioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct. The platform
                        // treats PendingIntents with equal intent action, component and request
                        // code as one, and extras do not tell them apart.
                        int playRequestCode = RequestCodeGenerator.next();
                        final Playlist playlist = this.playlist;
                        String itemTitle = cacheAudioItem.title;

                        final Intent cacheStreamPlayIntent = new Intent("com.galbenia.music.wahyudev.audio.action.PLAY", null, this, AudioService.class);
                        cacheStreamPlayIntent.putExtra("com.galbenia.music.wahyudev.extra.TRACK_INDEX", itemId);
                        cacheStreamPlayIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            cacheStreamPlayIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYLIST_ID", playlist.id);

                        cacheStreamPlayIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYLIST_MANAGER_PREFIX", Audio607972_PlaylistManager.getPrefix());

                        if ((itemTitle != null) && !itemTitle.isEmpty())
                            cacheStreamPlayIntent.putExtra("com.galbenia.music.wahyudev.extra.TITLE", itemTitle);

                        // The play intent carries a second PendingIntent that loads the saved
                        // playlist file, plus the playlist id and the manager prefix. That lets
                        // the audio service restore the playlist when this screen is gone.
                        Intent loadPlaylistIntent = Audio607972_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0);
                        cacheStreamPlayIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingCacheStreamPlayIntent = PendingIntent.getService(this, playRequestCode, cacheStreamPlayIntent, 0);
                        if (pendingCacheStreamPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD start intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {

                                audioCacheService.downloadFile(uri, false, true, pendingCacheStreamPlayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.galbenia.music.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galbenia.music.player.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.galbenia.music.player.extra.AUTOPLAY", true);

                                downloadIntent.putExtra("com.galbenia.music.player.extra.AUTOPLAY_INTENT", pendingCacheStreamPlayIntent);

                                startService(downloadIntent);
                            }

                            makeEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_DOWNLOAD: {
                final AudioItem downloadAudioItem = (playlist != null) ? playlist.getItem(itemId) : null;
                if (downloadAudioItem != null) {
                    final String uri = downloadAudioItem.uri;
                    // A plain download with autoplay off, using the same skip rules as
                    // download-and-play.
                    if (downloadAudioItem.isCacheable() && !downloadAudioItem.type.isLiveStream())
                        if (audioCacheService != null)
                            audioCacheService.download(uri);
                        else {
                            final Intent downloadIntent = new Intent("com.galbenia.music.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galbenia.music.player.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.galbenia.music.player.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_QUEUE:
                // Queuing needs the bound cache service; without one, nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem queueAudioItem = playlist.getItem(itemId);
                    if (queueAudioItem != null) {
                        final String uri = queueAudioItem.uri;
                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_PLAY:
            case CONTEXT_MENU_CACHE_PLAY_WHILE_DOWNLOADING:
                // Both groups simply play the row, the same as a tap on it.
                playTrack(itemId);

                makeEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing. The resume position is reset first.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeFromPosition(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the playing row, the player seeks to 0 and the cached position is cleared. For
            // any other row, only the cached position is cleared, which needs the cache service.
            // The list is redrawn only if one of these happened.
            case CONTEXT_MENU_RESET_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeFromPosition(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete goes to the bound cache service, or, without one, out as a DELETE start
            // intent.
            case CONTEXT_MENU_CACHE_DELETE: {
                final AudioItem deleteAudioItem = (playlist != null) ? playlist.getItem(itemId) : null;
                if (deleteAudioItem != null) {
                    final String uri = deleteAudioItem.uri;
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(uri);
                    else {
                        final Intent deleteIntent = new Intent("com.galbenia.music.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galbenia.music.player.extra.FROM_URI", uri);

                        startService(deleteIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause covers both leaving the screen and recreation.
        saveListPosition();

        configRetained = false;
    }


    /**
     * The request codes here are the set-sound menu codes used in setSoundWithPermission, and only
     * a first result of PERMISSION_GRANTED continues. Pending state is cleared after every result,
     * including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded on return. An EXPANDED status expands again, a SAVED
     * status loads the saved file with a 24-hour max age, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio607972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Pairs with onStop. Binding and the three receivers are set up once per start, each guarded
     * by a flag or null check, so a repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed. The START action is part of the
            // intent, but bindService does not deliver intents to onStartCommand.
            final Intent serviceIntent = new Intent("com.galbenia.music.wahyudev.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // All receivers are registered with the local broadcast manager, so they only see
            // broadcasts sent inside this app.
            final IntentFilter intentFilter = new IntentFilter("com.galbenia.music.wahyudev.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galbenia.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galbenia.music.wahyudev.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galbenia.music.wahyudev.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galbenia.music.wahyudev.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galbenia.music.wahyudev.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Before the connection arrives, audioService may be null, which leaves the controls in
        // their stopped state until onServiceConnected refreshes them.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio607972_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater loop at its next tick. Clearing titleView
        // makes setTrackTitle look the view up again.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Brings the seek bar, times, title and play/pause state in line with the service. Live values
     * appear only when the service holds this playlist; otherwise everything resets to the stopped
     * look.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when none is set yet, when the view was dropped,
                // or when it still shows the no-track placeholder. playTrack drops the view
                // precisely so that this rewrite happens.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                final int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-per-second progress loop while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);
            // A user drag seeks only when the service holds this playlist, but the time label
            // follows the thumb either way. The fromUser check ignores programmatic progress
            // changes.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, if it is no older than maxAgeMillisecs.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.action.LOAD", null, this, Audio607972_PlaylistManager.class);
        loadIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Builds a template playlist with the usual name and the current modes, then hands it to the
     * manager through its static current-playlist slot. The intent sends the resource array ids,
     * so the manager expands and then saves it. Refresh progress stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607972_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio607972/playlist_1047282_893052_607972";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio607972_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607972_track_files);
        expandIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607972_track_titles);
        expandIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607972_track_descriptions);
        expandIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607972_track_types);
        expandIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Clears the request state at once, then does all dialog work through uiHandler, because the
     * callers may be metadata callbacks.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String newShoutcastString;

                    // stats is compared by reference with ShoutcastStats.empty(); a real result
                    // adds the stream's title and a status block. For a stream title "Live Set",
                    // the title becomes the item title, two line separators, then "Live Set".
                    if ((stats != null) && (stats != ShoutcastStats.empty())) {

                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getStreamTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + stats.getStreamTitle() : item.title;


                        newShoutcastString = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        newShoutcastString = "";
                    }
                    trackInfoShoutcast = newShoutcastString;
                    // Artist, album and year are blanked, so those sections stay hidden. Only the
                    // title, the stream status and the description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(Audio607972.TRACK_INFO_DIALOG);

                    isNewFailedUrl(item.uri);
                }

            });
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; read-only and all other
     * states give false.
     */
    private static boolean isStorageMounted() {
        boolean storageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            storageMounted = true;
        return storageMounted;
    }

    /**
     * Before API level M no runtime grant exists for this, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        return hasPermission;
    }

    /**
     * Parks the action, then asks the user before opening the system screen where this app can be
     * allowed to modify system settings. The answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.galbenia.music.wahyudev"));
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    /**
     * Checks the storage permission and either asks for it, with a rationale dialog first when the
     * platform suggests one, or applies the sound at once. The menu code is reused as the
     * permission request code, so onRequestPermissionsResult knows which sound type to set.
     */
    private void setSoundWithPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio607972.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio607972.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            }
            else
                ActivityCompat.requestPermissions(
                        Audio607972.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        else {
            // Only the three set-sound codes do anything; any other code just clears the pending
            // state.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and, for ringtones, a phone radio. Each failure shows its own toast. SetRingtoneService does
     * the actual work and receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galbenia.music.wahyudev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galbenia.music.wahyudev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringId);
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, shuffling each
     * distinct instance once. When both hold the same object it is shuffled only once, since a
     * second shuffle would reorder it again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = (this.playlist != null) ? !playlist.isSameInstance(this.playlist) : true;
                if (shouldShuffle)
                    playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences selectionPreferences = getAppPrefs();
        if (selectionPreferences != null) {
            SharedPreferences.Editor selectionEditor = selectionPreferences.edit();
            if (selectionEditor != null) {
                // Persisted, so on the next start the choice wins over playlist defaults in
                // getShuffleMode.
                selectionEditor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                selectionEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Repeat reaches the service through setRepeatMode but the local playlist through its field.
     * It is then persisted the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences selectionPreferences = getAppPrefs();
        if (selectionPreferences != null) {
            SharedPreferences.Editor selectionEditor = selectionPreferences.edit();
            if (selectionEditor != null) {
                selectionEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                selectionEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }


    /**
     * A missing key yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences selectionPreferences = getAppPrefs();
        if (selectionPreferences != null)
            return Playlist.ShuffleMode.valueOf(selectionPreferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     * Callers combine it with the service state when they need actual playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null))
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set before
     * the SAVE intent is sent. The intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.action.SAVE", null, this, Audio607972_PlaylistManager.class);
        saveIntent.putExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio607972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Formats the title, then a bracket of the non-empty artist, album and year joined by ", ".
     * For example, title "Song", artist "A", no album and year "Y" give "Song (A, Y)". Remote
     * items get their URI after a space, untitled items use the URI alone, and the result is
     * always wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                String trackTitle = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += itemArtist;
                        if (hasAlbum)
                            trackTitle += ", " + itemAlbum;
                        if (hasYear)
                            trackTitle += ", " + itemYear;
                    }
                    else if (hasAlbum) {
                        trackTitle += itemAlbum;
                        if (hasYear)
                            trackTitle += ", " + itemYear;
                    }
                    else if (hasYear)
                        trackTitle += itemYear;
                    trackTitle += ")";
                }
                if (audioItem.isRemote())
                    nowPlayingText = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + audioItem.uri;
                else
                    nowPlayingText = trackTitle;
            }
            else {
                String fileName = audioItem.uri;
                if ((fileName != null) && (fileName.length() > 0))
                    nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stops the blink and leaves the time label visible, so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinkScheduler == null) || (currentTimeView == null))
            return;
        blinkScheduler.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the local selection even without a service. Then, if the adapter has the item and a
     * service exists, this playlist becomes the service's, playback starts at the given index from
     * position 0, and the controls refresh. Without a bound service, the play intent is also used
     * to bind.
     */
    private void playTrack(int position) {
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, so the position must be a row index of the list on
        // screen.
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(this.playlist);
            audioService.resumePosition = 0;
            audioService.setResumeFromPosition(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galbenia.music.wahyudev.extra.TRACK_INDEX", position);

            startService(intent);
            // Cleared so that refreshPlayerState rewrites the title for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerState();
        }
    }

    /**
     * statusText mirrors the shown title and is saved in the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Without a refresh menu item yet, only the request is recorded, and onCreateOptionsMenu
     * applies it once the item exists.
     */
    private void showRefreshButton() {
        boolean waitForReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            waitForReady = false;
        }
        progressWhenReady = waitForReady;
    }

    /**
     * Also clears any recorded request, so a later menu creation does not apply it.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    /**
     * Creates the adapter once, with this activity as its click, item and context-menu listener,
     * and afterwards only swaps the playlist. Auto-play runs only if the service is stopped, or
     * paused on a different playlist, so an ongoing session is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607972));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending request nothing more happens. With one, the first track plays
                // under the same conditions.
                if (!autoPlayPending)
                    return;
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Exactly one of play and pause is visible: pause only while this screen's playlist is
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackInProgress = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playbackInProgress) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playbackInProgress) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * True when the URL differs from the last failed one; null gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * One Toast is reused with its text replaced, so rapid mode changes update the shown message
     * instead of queueing several.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0))
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The same click listener goes to two builder calls, and the callers' listeners tell the
     * buttons apart by the which argument.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
     * tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleIconColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK has its own drawable. OFF and ALL_TRACKS share one and differ only in tint,
     * inactive versus active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int repeatIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeResolver.getColor(this, R.attr.colorPrimary));
                    repeatIconColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives the player's local broadcasts and ignores all of them unless the service holds this
     * screen's playlist, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.galbenia.music.wahyudev.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galbenia.music.wahyudev.extra.STATE");
                intent.getIntExtra("com.galbenia.music.wahyudev.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not an AudioService.State
                // name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track leaves an empty title, unless the no-track placeholder
                        // is shown, in which case it stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        refreshPlayerState();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    // Paused shows the play button and starts the time blink; Playing and
                    // Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ((blinkScheduler != null))
                            blinkScheduler.start();

                        break;
                }
                // The list is redrawn after every state change, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galbenia.music.wahyudev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.galbenia.music.wahyudev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.galbenia.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galbenia.music.wahyudev.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text that arrives while stopped is
                // blanked, unless the placeholder is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.galbenia.music.wahyudev.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galbenia.music.wahyudev.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title.
                String errorMessage = intent.getStringExtra("com.galbenia.music.wahyudev.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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
            if ("com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.galbenia.music.wahyudev.SetRingtoneService.ERROR".equals(action))
                ;
        }

    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist with the user's saved modes; only LOADED saves it again, and only EXPANDED ends the
     * refresh progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. True when the service has no playlist or
                // holds the one this screen showed until now.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode selectedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode selectedShuffleMode = getShuffleMode();
                Playlist fileListPlaylist = Audio607972_PlaylistManager.getCurrentPlaylist();
                if (fileListPlaylist != null) {
                    playlist = fileListPlaylist;
                    playlist.repeatMode = selectedRepeatMode;
                    playlist.shuffleMode = selectedShuffleMode;
                    updatePlaylistSelection(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The service gets the new instance only when it was on this list or empty,
                    // and its resume position is reset to 0.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                    }
                    refreshPlayerState();

                    // As on connection, a paused track from this playlist restarts the time blink
                    // after the reload.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused))
                        if (blinkScheduler != null)
                            blinkScheduler.start();
                }
            }
            else if ("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, computed before the playlist field changes.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode selectedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode selectedShuffleMode = getShuffleMode();
                Playlist fileListPlaylist = Audio607972_PlaylistManager.getCurrentPlaylist();
                if (fileListPlaylist != null) {
                    playlist = fileListPlaylist;
                    playlist.repeatMode = selectedRepeatMode;
                    playlist.shuffleMode = selectedShuffleMode;
                    updatePlaylistSelection(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                    }
                }
                hideRefreshButton();
            }
            else if ("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.galbenia.music.wahyudev.Audio607972.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galbenia.music.wahyudev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the reloaded playlist to the service, keeping the track it is currently on.
        private void updatePlaylistSelection(Playlist newPlaylist) {
            // Callers have already assigned newPlaylist to the playlist field, so the matches
            // check below compares the service's playlist with the new one. If the service is on
            // an unrelated playlist, it is left alone.
            if ((audioService == null) || (newPlaylist == null))
                return;
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only while it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an
                    // item, then by URI, and -1 means not found.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is not valid in the new list leaves that list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, then replaces the service's
                // playlist with resume position 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }

    }


    /**
     * Reconciles the cache service's record for every playlist row with the files on disk and with
     * playback. owner must be set before execute, and its fields are read on the background
     * thread. Returns true when any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio607972 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check.
            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                if (owner.playlist != null) {

                }

                return changed;
            }
            // checkFiles gates the file-existence test: while it is false, exists is false for
            // every item. startLoads gates the start of queued downloads.
            final boolean checkFiles = NetworkChecker.isReady();
            final boolean startLoads = NetworkChecker.isConnected();
            if (owner.audioService != null) {
                final Playlist currentPlaylist = owner.audioService.getPlaylist();
                final boolean currentPlaylistPlaying = owner.playlist.isSamePlaylist(currentPlaylist);
                // When another playlist is playing, AudioItem.empty() stands in for the service's
                // item in the comparisons below.
                final AudioItem currentItem = currentPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                final int size = owner.playlist.size();
                // The loop also stops early once the task is cancelled.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.uri;
                        final boolean samePlayItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(uri)) {

                            final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A downloaded record whose file is missing is marked as not
                            // downloaded.
                            if (cacheItem.downloaded) {
                                final boolean exists = checkFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (!exists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;

                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A DOWNLOADED status without the downloaded flag is settled by
                                // the file: a present file sets the flag, and a missing one resets
                                // the status to NONE.
                                final boolean exists = checkFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (exists)
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                changed = true;

                            }
                            // The status comes from the record fetched before the updates above.
                            // QUEUED items start downloading when connected, and PLAYING or
                            // STREAMING marks on rows other than the one being played become
                            // STOPPED.
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            if (startLoads && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    owner.audioCacheService.download(item.uri);
                            }
                            else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING))
                                if (!currentPlaylistPlaying || !samePlayItem) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;

                                }
                        }
                        // The row the service is playing gets STREAMING or PLAYING while playing,
                        // and PAUSED while paused.
                        if (currentPlaylistPlaying && samePlayItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                changed = true;

                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;

                            }
                        }
                    }
                }

            }
            else {

                // Without the player, only the file checks run.
                final int size = owner.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.uri;
                        if (owner.audioCacheService.hasItem(uri)) {

                            final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                final boolean exists = checkFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (!exists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;

                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                final boolean exists = checkFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (exists)
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                changed = true;

                            }

                        }
                    }
                }

            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * A cancelled task leaves the list alone; otherwise the list is redrawn only when a record
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled())
                return;
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
