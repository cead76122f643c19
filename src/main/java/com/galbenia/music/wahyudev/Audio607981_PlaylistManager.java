/*
 * Runs load, expand and save requests for playlists one at a time on a background intent service.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, so
 * other components can poll it through the static helpers without a service instance. The intent's
 * action picks a branch in onHandleIntent, and results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A successful load or expansion publishes its
 * playlist in a static field, and later expand and save requests read that field, so they depend
 * on an earlier load or on setCurrentPlaylist. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the loader or expander the worker thread is using.
 */
package com.galbenia.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio607981_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; STATUS_KEY is the only key this class writes to it.
     */
    private static final String PLAYLIST_MANAGER = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.galbenia.music.wahyudev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galbenia.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galbenia.music.wahyudev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galbenia.music.wahyudev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galbenia.music.wahyudev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galbenia.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbenia.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbenia.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbenia.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks the max-age extra; intents from createLoadIntent always
     * carry 0, so they skip the staleness check.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, which stops once its queue drains; expand and
     * save requests read it later.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio607981_PlaylistManager() {
        super("Audio607981_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; the result comes back as a loaded,
     * not-loaded or error broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio607981_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 means off-line playlists are never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the file through a new loader kept in the field so a cancel can reach it, then checks
     * the file's age. Example: with maxAge 86,400,000 and a file saved 90,000,000 ms ago, age
     * exceeds maxAge, so the status becomes STALE and null is returned. A saved time in the future
     * gives a negative age, which also counts as stale. If the load is cancelled without failing,
     * the status is left at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before loading, so the time spent reading does not count toward the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (! (loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.savedTimeMillis;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist; a stale one is
                        // neither returned nor reported.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before creating a loader. Otherwise it
     * wraps the playlist in a new loader held in the shared field; while the status is SAVING,
     * onDestroy does not mark that loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so getStatus called afterward sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change in this class goes through here, so the field and the stored value stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Publishes the playlist as currentPlaylist before broadcasting, so receivers can fetch it
     * with getCurrentPlaylist. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like the loaded broadcast, but it carries only the id, because the expansion has no filename
     * of its own.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name comes from the field, so callers set the status first; a null filename or id
     * is left out rather than sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored value, not an instance field, so any context can call it while the service
     * is idle; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other checks, this reads the stored status, so it reports whatever state was last
     * written, even by an earlier instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the leading part of every ACTION_ and BROADCAST_ constant; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.galbenia.music.wahyudev.Audio607981.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is in progress, so
        // a write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so pollers see activity even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Any cancel wins over a result: a playlist loaded just before the cancel is
                    // dropped. A cancelled expander left over from an earlier expand on this
                    // instance also makes this load report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result that was not cancelled carries the status loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
                        // stopped without failing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The trunk is whatever playlist was last published; without one, the expansion
                // fails with an error broadcast that has no id.
                Playlist trunk = currentPlaylist;
                if (trunk != null) {
                    String trunkId = trunk.id;
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag; a missing filename still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveTreeAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, trunk.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel arriving
                            // during addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(trunk.id, trunk.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayResId);
                                String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // the expanded playlist inherits these properties from its trunk
                                playlistExpander.description = trunk.description;
                                playlistExpander.version = trunk.version;
                                playlistExpander.author = trunk.author;
                                playlistExpander.created = trunk.created;
                                playlistExpander.ownerClassName = trunk.ownerClassName;
                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, as in the load branch, so a
                    // finished expansion is still discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, trunkId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the trunk. The broadcast that follows replaces
                        // currentPlaylist with the expanded playlist, and only then does the
                        // optional save run, so receivers see EXPANDED before SAVING.
                        AudioService.onPlaylistReplaced(trunk);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveTreeAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, trunkId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the loader or expander while onHandleIntent is still busy. The cancel intent still goes
        // to super and later reaches the empty branch in onHandleIntent. stopSelf leads to
        // onDestroy, which applies the same cancel marks.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
