/*
 * Runs an Android service that keeps a cache of downloaded audio files, keyed by source URL, in an
 * AudioCacheMap that can be saved to and loaded from named cache files. Clients either start it
 * with ACTION_* intents or bind to it, and it passes the actual work to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by starting them with intents.
 * It learns their outcomes through local broadcasts caught by four inner receivers. Those
 * receivers update the current map, the set of pending URLs, the foreground count and the saving
 * and loading filenames, then re-announce results under this class's BROADCAST_* actions. A static
 * registry maps cache filenames to map instances so a map can be looked up by its file name. Each
 * queued download raises a foreground count that its tracked finish, cancel or error lowers; at
 * zero the map is saved if it changed and the notification is removed.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinder, so bound clients reach this instance through LocalBinder and call the
 * public cache methods directly, while started clients send ACTION_* intents that onStartCommand
 * dispatches. All state lives in instance fields except the static map registry, which is shared
 * by every instance in the process.
 */
public class AudioCacheService extends Service implements CacheBinder {

    //==========================================================================================
    public static final String ACTION_SET_ITEM = "com.galbenia.music.player.AudioCache.action.SET_ITEM";
    /**
     * Intent actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but
     * lead to no work there.
     */
    public static final String ACTION_DOWNLOAD  = "com.galbenia.music.player.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE    = "com.galbenia.music.player.AudioCache.action.DELETE";
    public static final String ACTION_START     = "com.galbenia.music.player.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.galbenia.music.player.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.galbenia.music.player.AudioCache.action.LOAD_CACHE";
    /**
     * Actions of the local broadcasts this service sends to its listeners; each one carries
     * CATEGORY_DEFAULT, and STATUS_CHANGE reports the new status by its enum name in EXTRA_STATUS.
     */
    public static final String BROADCAST_DOWNLOADING = "com.galbenia.music.player.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED  = "com.galbenia.music.player.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED     = "com.galbenia.music.player.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR       = "com.galbenia.music.player.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED       = "com.galbenia.music.player.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.galbenia.music.player.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED      = "com.galbenia.music.player.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED   = "com.galbenia.music.player.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.galbenia.music.player.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared by the commands and broadcasts: EXTRA_FILENAME names a cache file, while
     * EXTRA_FROM_URI and EXTRA_TO_PATH give a download's source URL and its target path.
     */
    public static final String EXTRA_FROM_URI = "com.galbenia.music.player.extra.FROM_URI";
    public static final String EXTRA_TO_PATH  = "com.galbenia.music.player.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.galbenia.music.player.extra.FILENAME";
    public static final String EXTRA_STATUS   = "com.galbenia.music.player.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.galbenia.music.player.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.galbenia.music.player.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.galbenia.music.player.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.galbenia.music.player.extra.MERGE_AND_DELETE";
    //==========================================================================================
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null until onCreate registers it and goes back to null in onDestroy
     * after unregistering, so the null checks keep each receiver registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs of downloads this service started or followed that have not yet finished. The set is
     * allocated on first use and dropped back to null when the last URL leaves it, so null means
     * none are pending.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every progress update, so text set on
     * it carries over to the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads holding the service in the foreground.
     * startForegroundNotification raises it and decrementForeground lowers it, clamping it at
     * zero.
     */
    private int foregroundCount;
    /**
     * Name of the cache file whose map is current, or empty until setCurrentFile or a load picks
     * one. Downloads are tagged with it so their broadcasts can be matched back to this file.
     */
    private String currentFilename;
    /**
     * Name of the file a save is running for, or empty. While it is set, a second save of the same
     * name is ignored, and saver broadcasts for other names are ignored.
     */
    private String savingFilename;
    /**
     * Name of the file a normal load is running for, or empty; it plays the same role for the
     * loader as savingFilename does for the saver.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends. The saver receiver starts that load and clears
     * the field, and startLoader clears it when the same name is loaded directly.
     */
    private String pendingFilename;
    /**
     * Wall-clock time in milliseconds of the last SAVED broadcast for the file being saved;
     * isChangedSinceSave compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time in milliseconds of the last item status change, completed load of the
     * current file, or completed merge.
     */
    private long lastChangeTime;
    /**
     * The map that all item operations go to. It is replaced when switching or merging files and
     * set to null in onDestroy, which is why every public accessor checks it for null.
     */
    private AudioCacheMap cacheMap;
    /**
     * Static registry from cache filename to map, created on first registration and backed by a
     * ConcurrentHashMap, which allows concurrent reads and writes.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Optional listener that itemListener forwards each status change to, after broadcasting it.
     */
    private CacheBinder.StatusListener statusListener;
    // =========================================================================
    static int getDefaultCacheSize() { return 1024; }
    // =========================================================================
    /***
     * Initialize service
     */
    @Override
    public void onCreate()
    {
        // NetworkChecker and AudioCacheMap are initialised with this context before the map below
        // is built and before any download checks connectivity.
        super.onCreate();
        NetworkChecker.init(this);
        AudioCacheMap.init(this);
        // Empty strings, not null, mark "no file"; the filename comparisons throughout this class
        // treat an empty name as unset.
        currentFilename = "";
        pendingFilename = "";
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder passes to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh instance has no map, so it starts with an empty one of the default size whose
        // evictions go to mapListener. The item listener is attached separately because the
        // constructor takes only the eviction listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = itemListener;
        // Create broadcast receivers
        if (downloaderReceiver == null)
        {
            // Subscribes to the five FileDownloader outcomes through the local broadcast manager,
            // so only broadcasts sent inside this process reach the receiver.
            IntentFilter filter = new IntentFilter("com.galbenia.music.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galbenia.music.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galbenia.music.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galbenia.music.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galbenia.music.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            // Registering the saver receiver also resets savingFilename, so no stale save name can
            // block startSaver.
            IntentFilter filter = new IntentFilter("com.galbenia.music.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galbenia.music.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galbenia.music.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            // Loader broadcasts include FILE_NOT_FOUND, which either marks a merge source as not
            // found or ends a normal load with an error.
            IntentFilter filter = new IntentFilter("com.galbenia.music.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galbenia.music.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galbenia.music.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galbenia.music.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            // The updater receiver handles the updater's results for downloads that were tagged
            // with another cache file.
            IntentFilter filter = new IntentFilter("com.galbenia.music.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galbenia.music.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galbenia.music.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    // =========================================================================
    /***
     * Shutdown
     */
    @Override
    public void onDestroy()
    {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered first so no callback can run against the service while it
            // is being torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving must come before cacheMap is cleared below, because saveIfChanged hands cacheMap
        // and currentFilename to the saver.
        saveIfChanged();

        // The map may stay reachable through the static registry, so its listeners are detached to
        // stop it calling back into this destroyed service.
        if (cacheMap != null)
        {
            // Detach the listeners from the cache map
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    // =========================================================================
    /***
     * Check if there is a pending download for the given URL
     * @param fromURI a URL being downloaded from the network service
     * @return true if this file is in the process of being downloaded, otherwise false
     */
    final boolean isPending(String fromURI)
    {
        // A null URL or a missing pending set gives false without throwing.
        return (pendingUrls != null)
                && (fromURI != null)
                && pendingUrls.contains(fromURI);
    }
    // =========================================================================
    /***
     * Register a URL to keep track of files pending download
     * @param fromURI a URL to be added to the set of pending files
     */
    private void markPending(String fromURI)
    {
        // The set is created lazily. Adding a URL that is already present leaves the set
        // unchanged, so each URL counts once.
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromURI);
    }
    // =========================================================================
    /***
     * Remove a URL to keep track of files pending download
     * @param fromURI a URL to no longer be considered as pending
     */
    private void unmarkPending(String fromURI)
    {
        // Removing an absent URL is harmless. When the set becomes empty it is released, keeping
        // null as the empty state that isPending checks first.
        if (pendingUrls != null)
        {
            pendingUrls.remove(fromURI);
            if (pendingUrls.isEmpty())
            {
                pendingUrls = null;
            }
        }
    }
    // =========================================================================
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    // =========================================================================
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder around this service, through which clients reach the
        // CacheBinder methods.
        return new LocalBinder<>(this);
    }
    // =========================================================================
    @Override
    public boolean onUnbind(Intent intent)
    {
        // All clients have unbound with unbindService()
        return true;
    }
    // =========================================================================
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    // =========================================================================
    /***
     * Register a CacheMap in the global static registry
     * @param filename the full filename of the CacheMap
     * @param map the CacheMap to be registered, or null to remove the entry
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        // A null or empty filename is ignored entirely. For example, registerMap("a", m) stores m
        // under "a", and a later registerMap("a", null) removes that entry.
        if ((filename != null) && (filename.length() > 0))
        {
            if (audioCacheMaps == null)
            {
                // Created on first registration; until then getMap returns null for every name.
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (map != null)
                {
                    audioCacheMaps.put(filename, map);
                }
                else
                {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }
    // =========================================================================
    /***
     * Get the CacheMap from the global registry
     * @param filename the full file name of the CacheMap
     * @return the CacheMap for the specified file name
     */
    public static AudioCacheMap getMap(String filename)
    {
        // Returns null for a null or empty name, before any registration, or when no map is stored
        // under the name.
        AudioCacheMap map
                = ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null))
                ? audioCacheMaps.get(filename)
                : null;
        return map;
    }
    // =========================================================================
    private static boolean isNotFound(Context context, String filename)
    {
        SharedPreferences sp;
        boolean notFound = false;
        // The flag lives in the private "AudioCacheService" preferences under "notfound_" plus the
        // filename. A missing key or an empty name gives false.
        if ((filename != null) && (filename.length() > 0))
        {
            sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE
            );
            if (sp != null)
            {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }
    // =========================================================================
    private static void setNotFound(Context context, String filename)
    {
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        // Marks the file so later loadAndMerge calls skip it. apply writes asynchronously, so the
        // value is visible in memory at once but reaches disk later. This class only ever sets the
        // flag to true.
        if ((filename != null) && (filename.length() > 0))
        {
            sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE
            );
            if (sp != null)
            {
                editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    // =========================================================================
    /***
     * Implement callbacks from Android
     * @param intent the Intent that tells us what our assignment is
     * @param flags service flags
     * @param startId start id (not used but provided by Android)
     * @return the mode in which the service should be run
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an action matching none of the branches falls through
        // without doing any work.
        String action = intent.getAction();
        String fromURI;
        String filename;
        boolean autoplay;
        boolean overwrite;
        PendingIntent autoplayIntent;

        if (action.equals(AudioCacheService.ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // An empty or missing filename falls back to the current file. If there is no current
            // file either, the empty name reaches startSaver, which ignores it.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when a change has happened after
            // the last completed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                    || isChangedSinceSave())
            {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Uses the same fallback as the save branch; startLoader ignores an empty name or a
            // name that is already loading.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null)
                    && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // The OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras pass straight to downloadFile.
            // Missing booleans default to false and a missing intent to null.
            fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            overwrite = intent.getBooleanExtra("com.galbenia.music.player.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.galbenia.music.player.extra.AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra("com.galbenia.music.player.extra.AUTOPLAY_INTENT");
            downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            // Deletes the cached copy for the URL; the boolean result is not used here.
            fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(fromURI);
        }
        // START_NOT_STICKY means that if the process is killed, Android does not recreate the
        // service just to deliver a null intent.
        return Service.START_NOT_STICKY;
    }
    /***
     * Handle status changes from within the CacheMap.
     */
    private CacheBinder.StatusListener itemListener =
        (filename, newStatus) ->
        {
            Intent broadcastIntent;
            // Each item status change stamps lastChangeTime, which keeps isChangedSinceSave true
            // until the next save completes. The change is then broadcast with the status's enum
            // name and forwarded to statusListener.
            lastChangeTime = System.currentTimeMillis();
            broadcastIntent = new Intent();
            broadcastIntent.setAction(AudioCacheService.
                    BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.
                    EXTRA_STATUS, newStatus.name());
            broadcastIntent.putExtra(AudioCacheService.
                    EXTRA_FILE, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(filename, newStatus);
            }
        };
    // =========================================================================
    /***
     * Handle cache evictions from within the CacheMap.
     */
    private AudioCacheMap.EvictionListener mapListener
        = (key, filePath, successful) ->
    {
        // Successful evictions are reported as DELETED for the key and path. Failures become an
        // ERROR broadcast with a formatted message naming the path.
        if (successful)
        {
            broadcastDeleted(key, filePath);
        }
        else
        {
            broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, filePath));
        }
    };
    // =========================================================================
    /***
     * Handle callbacks from the broadcast receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /***
         * Handle callbacks from the FileDownloader to the AudioCacheService.
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each FileDownloader broadcast is first checked for whether it belongs to this
            // service. The branches then update the item status, the pending set and the
            // foreground count together.
            String action = intent.getAction();
            Notification notification;
            String fromURI;
            String toFileName;
            String toFilePath;
            long totalBytes;
            long progressBytes;
            String errorMessage;
            boolean autoPlay;
            PendingIntent autoplayIntent;
            String sourceFilename
                    = intent.getStringExtra("com.galbenia.music.player.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to this service only when its cache filename equals the current
            // one; a null filename never matches, so such broadcasts are handled only through the
            // hasItem fallback.
            boolean isOriginator
                    = (sourceFilename != null)
                    && sourceFilename.equals(AudioCacheService.this.currentFilename);

            if ("com.galbenia.music.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    // Besides its own downloads, the service follows URLs its current map already
                    // holds.
                    if (isOriginator || cacheMap.hasItem(fromURI))
                    {
                        // Marking the URL pending here means the DOWNLOADED, CANCELLED or ERROR
                        // branch later treats it as tracked and lowers the foreground count for
                        // it.
                        toFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                        markPending(fromURI);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.
                                BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.
                                EXTRA_FROM_URI, fromURI);
                        broadcastIntent.putExtra(AudioCacheService.
                                EXTRA_TO_PATH, toFilePath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // The flag and the DOWNLOADED status are set before broadcastDownloaded, so the map
            // already holds the new state when the DOWNLOADED broadcast goes out.
            if ("com.galbenia.music.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isOriginator || cacheMap.hasItem(fromURI))
                    {
                        toFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(fromURI, true);
                        cacheMap.setStatus(fromURI,
                                CacheItem.CacheStatus.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so a failed autoplay never stops
                        // the completion steps below.
                        autoPlay = intent.getBooleanExtra("com.galbenia.music.player.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            autoplayIntent
                                    = intent.getParcelableExtra("com.galbenia.music.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // wasPrimary must be read before unmarkPending, since unmarking makes
                        // isPending false. It decides whether this download held a foreground
                        // count.
                        boolean wasPrimary = isOriginator || isPending(fromURI);
                        unmarkPending(fromURI);
                        AudioCacheService.this.broadcastDownloaded(
                                fromURI, toFilePath);
                        if (wasPrimary)
                        {
                            decrementForeground();
                        }
                    }
                    // A download tagged with another cache file, or not tagged at all, is passed
                    // to startUpdater whether or not this map holds the URL. startUpdater does
                    // nothing when the source filename is null or empty.
                    if (!isOriginator)
                    {
                        toFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.startUpdater(sourceFilename, fromURI, toFilePath, intent);
                    }
                }
            } // Downloaded
            else if ("com.galbenia.music.player.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isOriginator || cacheMap.hasItem(fromURI))
                    {
                        // Progress extras default to 0. The shared builder is updated and posted
                        // under the same id as the foreground notification, so the ongoing
                        // notification shows the file name and a determinate bar.
                        progressBytes = intent.getLongExtra(
                                "com.galbenia.music.player.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra(
                                "com.galbenia.music.player.extra.TOTAL_BYTES", 0);
                        toFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown; for example, "/x/y/song.mp3" gives
                        // "song.mp3".
                        toFileName
                                = toFilePath != null
                                ? fileNameOf(toFilePath)
                                : "";
                        notification = getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } // Progressing
            else if ("com.galbenia.music.player.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isOriginator || cacheMap.hasItem(fromURI))
                    {
                        // CANCELLED only sets the status; the foreground count falls only for
                        // downloads this service started or has marked pending.
                        cacheMap.setStatus(fromURI,
                                CacheItem.CacheStatus.CANCELLED);
                        if (isOriginator || isPending(fromURI))
                        {
                            unmarkPending(fromURI);
                            decrementForeground();
                        }
                    }
                }
            } // Download cancelled
            else if ("com.galbenia.music.player.FileDownloader.broadcast.ERROR".equals(action))
            {
                fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isOriginator || cacheMap.hasItem(fromURI))
                    {
                        cacheMap.setStatus(fromURI,
                                CacheItem.CacheStatus.ERROR);
                        // A non-empty message from the downloader is forwarded as it is; otherwise
                        // a generic ERROR with an empty EXTRA_FILE is sent.
                        errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.
                                    BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.
                                    EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        if (isOriginator || isPending(fromURI))
                        {
                            unmarkPending(fromURI);
                            decrementForeground();
                        }
                    }
                }
            } // Download error
        }
    }
    //==============================================================================================
    /***
     * Handle callbacks from the broadcast receiver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /***
         * Handle callbacks from the AudioCacheSaver to the AudioCacheService.
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each outcome counts only for the file currently being saved, so a late broadcast for
            // another save name is ignored. Each counted outcome clears savingFilename and then
            // starts any load deferred in pendingFilename.
            String action = intent.getAction();
            if ("com.galbenia.music.player.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Only a completed save updates lastSaveTime, so after a cancel or an error
                    // isChangedSinceSave stays true and the next check saves again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.
                            BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.
                            EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // pendingFilename is cleared here even when startLoader skips the name because
                    // that load is already running.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.galbenia.music.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.galbenia.music.player.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    //==============================================================================================
    /***
     * Handle callbacks from the broadcast receiver.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /***
         * Handle callbacks from the AudioCacheLoader to the AudioCacheService.
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.galbenia.music.player.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // LOADED has two modes. With EXTRA_MERGE_AND_DELETE, the loaded file is merged
                // into the current map and removed. Otherwise the result is used only when it is
                // for the current file, and a load for a file that was switched away from is
                // dropped.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        // LOADED is announced only when a map was registered under the name and
                        // the merge ran; loadingFilename is not changed in this mode.
                        boolean deleted = mergeAndDelete(filename);
                        if (deleted)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // Runs switchToFile with merging on. If the registry now holds a map for
                        // this name other than cacheMap, the items gathered while loading are
                        // merged into it before it becomes current.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.galbenia.music.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel counts only for the load in progress.
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.galbenia.music.player.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without any broadcast; only a failed normal
                // load of the file in progress is reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.galbenia.music.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that does not exist is remembered as not found, so loadAndMerge
                // never asks for it again; for a normal load the missing file is reported as an
                // error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    setNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    //==============================================================================================
    /***
     * Handle callbacks from the broadcast receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /***
         * Handle callbacks from the AudioCacheUpdater to the AudioCacheService.
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromURI;
            String toFilePath;
            boolean autoPlay;
            PendingIntent autoplayIntent;
            if ("com.galbenia.music.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The URL and path come back under KEY and PATH, the extra names startUpdater puts
                // them under, rather than FROM_URI and TO_PATH.
                fromURI = intent.getStringExtra("com.galbenia.music.player.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    toFilePath = intent.getStringExtra("com.galbenia.music.player.extra.PATH");
                    // Autoplay is handled as in the downloader receiver: a cancelled PendingIntent
                    // is ignored and the steps below still run.
                    autoPlay = intent.getBooleanExtra("com.galbenia.music.player.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        autoplayIntent
                                = intent.getParcelableExtra("com.galbenia.music.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a URL that is still pending
                    // also releases its foreground count.
                    if (isPending(fromURI))
                    {
                        unmarkPending(fromURI);
                        broadcastDownloaded(fromURI, toFilePath);
                        decrementForeground();
                    }
                    else
                    {
                        // Not tracked as pending: report completion without touching the foreground count
                        broadcastDownloaded(fromURI, toFilePath);
                    }
                }
            } // Saved
            else if ("com.galbenia.music.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancel and error release the pending mark and the foreground count only for
                // pending URLs, and they broadcast nothing.
                fromURI = intent.getStringExtra("com.galbenia.music.player.extra.KEY");
                if (    (fromURI != null) && (fromURI.length() > 0)
                        && isPending(fromURI))
                {
                    unmarkPending(fromURI);
                    decrementForeground();
                }
            } // Cancelled
            else if ("com.galbenia.music.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                fromURI = intent.getStringExtra("com.galbenia.music.player.extra.KEY");
                if (    (fromURI != null) && (fromURI.length() > 0)
                        && isPending(fromURI))
                {
                    unmarkPending(fromURI);
                    decrementForeground();
                }
            } // Error
        }
    }
    // =========================================================================
    public final void loadAndMerge(String filename)
    {
        Intent intent;
        // The filename must be non-null, since its length is read first. A file already marked not
        // found, or the current file itself, is skipped. Otherwise the loader is started with
        // EXTRA_MERGE_AND_DELETE, and its LOADED broadcast leads to mergeAndDelete. This load does
        // not set loadingFilename, so it neither blocks a normal load nor is blocked by one.
        if ((filename.length() > 0) && !isNotFound(this, filename)
                && !filename.equals(currentFilename))
        {
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }
    // =========================================================================
    private boolean mergeAndDelete(String filename)
    {
        // Returns true only when the name differs from the current file and a map is registered
        // under it.
        boolean deleted = false;
        File file;
        String filePath;
        if ((filename != null) && (filename.length() > 0)
                && !filename.equals(currentFilename))
        {
            AudioCacheMap map = getMap(filename);
            if (map != null)
            {
                if (map != null)
                {
                    // The loaded map takes over this service's listeners, absorbs the current
                    // map's items, becomes current and is registered under the current filename,
                    // so the loaded contents continue under the current name. For example, with
                    // current "a" and merging "b", map B gets A's items and is stored as "a".
                    map.evictionListener = mapListener;
                    map.statusListener = itemListener;
                    if ((map != cacheMap) && (cacheMap != null))
                    {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs in a FileDeleteTask, and only a failure is broadcast.
                file = getFileStreamPath(filename);
                filePath = file.getAbsolutePath();
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (!success) {
                                broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file,
                                                filePath));
                            }
                        }
                    }).execute(filePath);
                }
                // The file is marked not found and its registry entry removed, so later
                // loadAndMerge calls skip it and getMap no longer returns the merged map under its
                // old name, even if the delete fails.
                setNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0))
                {
                    if (audioCacheMaps != null)
                    {
                        audioCacheMaps.remove(filename);
                    }
                }
                deleted = true;
            }
        }
        return deleted;
    }
    // =========================================================================
    /***
     * Switch to the given cache file, saving the current one first if there is one.
     * @param filename the full filename of the file to switch to.
     */
    public final void setCurrentFile(String filename)
    {
        // The filename must be non-null, and an empty name is ignored. Choosing the file that is
        // already current does nothing.
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }
                // With no current file yet, the items gathered so far are merged into the chosen
                // file's map rather than saved under any name.
                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    switchToFile(filename, true);
                    return;
                }
                // Otherwise the current map is registered and saved under its own name before
                // switching, and the switch does not merge, which keeps the two files apart.
                persistCurrent();
            }
            // With cacheMap null, as after onDestroy, this line runs directly, and the switch
            // likewise does not merge.
            switchToFile(filename, false);
        }
    }
    // =========================================================================
    private void startUpdater(String sourceFilename, String fromURI, String toFilePath, Intent intent)
    {
        Intent updateIntent;
        // Runs only with a non-empty source filename, URL and path. The updater gets every extra
        // from the downloader's broadcast plus the source cache filename, key and path. It is
        // started as a foreground service, which on Android O and later must call startForeground
        // soon after starting.
        if ((sourceFilename != null) && !sourceFilename.isEmpty()
                && (fromURI != null) && !fromURI.isEmpty()
                && (toFilePath != null) && !toFilePath.isEmpty())
        {
            updateIntent = new Intent(
                    "com.galbenia.music.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                    AudioCacheUpdater.class);
            if (intent != null)
            {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.galbenia.music.player.extra.AUDIO_CACHE_FILENAME", sourceFilename);
            updateIntent.putExtra("com.galbenia.music.player.extra.KEY", fromURI);
            updateIntent.putExtra("com.galbenia.music.player.extra.PATH", toFilePath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }
    // =========================================================================
    private void switchToFile(String filename, boolean saveEnabled)
    {
        // A name with no registered map gets a new empty map, which is registered at once so later
        // lookups find it, and a load is started to fill it.
        AudioCacheMap map = getMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            // An already registered map is reused. With saveEnabled, it first absorbs the items of
            // the map being left, unless the two are the same object.
            map.evictionListener = mapListener;
            map.statusListener = itemListener;
            if (saveEnabled && (cacheMap != null) && (map != cacheMap))
            {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentFilename is set last in both cases; the LOADED handler compares against it, and
        // new downloads are tagged with it.
        currentFilename = filename;
    }
    // =========================================================================
    final void startLoader(String filename)
    {
        Intent intent;
        // A name that is already loading is not loaded twice. loadingFilename is set before
        // startService so the loader's broadcasts can be matched, and a deferred pendingFilename
        // for the same name is cleared.
        if ((filename != null) && (filename.length() > 0)
            && !filename.equals(loadingFilename))
        {
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }
    // =========================================================================
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        Intent intent;
        // Skips a null or empty name, a null map, or a name whose save is already running. The map
        // is registered under the filename before the saver starts, so it can be found by that
        // name, and the saver runs as a foreground service.
        if (    (filename != null) && (filename.length() > 0)
             && (cacheMap != null)
             && !filename.equals(savingFilename))
        {
            intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    // =========================================================================
    private boolean isChangedSinceSave()
    {
        // Both times start at 0, so with no change yet the result is false. For example, a change
        // at 5000 ms with the last save at 4000 ms gives true, and a later SAVED at 6000 ms makes
        // it false again.
        return lastChangeTime > lastSaveTime;
    }
    // =========================================================================
    private void persistCurrent()
    {
        // Registration happens even when startSaver then skips, for example while a save of the
        // same name is already running.
        registerMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }
    // =========================================================================
    private void saveIfChanged()
    {
        // Called from onDestroy and from decrementForeground when the last tracked download ends.
        if (isChangedSinceSave())
        {
            startSaver(currentFilename, cacheMap);
        }
    }
    private void saveFile(String cacheFilename)
    {
        // Always saves the current map, whatever file name is given.
        startSaver(cacheFilename, cacheMap);
    }
    // =========================================================================
    /***
     * Download a file without overwriting and without autoplay.
     * @param url URI to download from
     */
    public final boolean download(String url)
    {
        return downloadFile(url, false, false, null);
    }
    // =========================================================================
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once, on channel "audio_cache", as an ongoing notification that alerts only once.
        // Callers set only the text and progress before each build.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    // =========================================================================
    private void startForegroundNotification(Notification notification)
    {
        // Each queued download adds one, and the same notification id is reused, so repeated calls
        // update a single notification rather than adding more.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    // =========================================================================
    private void decrementForeground()
    {
        // For example, two queued downloads give a count of 2. The first one ending leaves 1 and
        // the notification stays. The second brings the count to 0, which saves the map if it
        // changed and removes the notification. Extra calls are clamped at 0.
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    // =========================================================================
    private static String fileNameOf(String filePath)
    {
        int index;
        // Cuts at the last '/', or at the last '\' only when there is no '/'. For example,
        // "/a/b.mp3" gives "b.mp3", "c:\d\e.mp3" gives "e.mp3", "f.mp3" stays as it is, and null
        // gives an empty string.
        if (filePath == null)
        {
            filePath = "";
        }
        else
        {
            index = filePath.lastIndexOf('/');
            if (index < 0)
            {
                index = filePath.lastIndexOf('\\');
            }
            if (index >= 0)
            {
                filePath = filePath.substring(index + 1);
            }
        }
        return filePath;
    }
    // =========================================================================
    /***
     * Queue a download of the given URI with the FileDownloader, unless it is
     * already pending or already in the cache.
     * @param fromURI URI to download from
     * @return true if the file is pending, already cached or queued, otherwise false
     */
    public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
    {
        String toFilePath;
        Intent intent;
        String filePath;
        // A URL already pending returns true at once, so a second request neither queues a second
        // download nor raises the foreground count.
        if (isPending(fromURI))
        {
            return true;
        }
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0))
        {
            // Unless overwriting, a cached entry whose file still exists is reported as already in
            // the cache and set to READY. An entry whose file has vanished falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.hasCachedFile(fromURI))
            {
                toFilePath = cacheMap.getFilePath(fromURI);
                if (new File(toFilePath).exists())
                {
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromURI, toFilePath);
                    return true;
                }
            }
            // With no connection, false is returned and the item's status is left as it was.
            if (!NetworkChecker.isConnected())
            {
                return false;
            }
            // The item is queued, its directory created and a fresh target path recorded before
            // the downloader starts, so the path in the intent is the one the map holds.
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            filePath = cacheMap.newFilePath(fromURI);
            cacheMap.setPath(fromURI, filePath);
            intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromURI);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromURI));
            intent.putExtra("com.galbenia.music.player.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.galbenia.music.player.extra.AUTOPLAY", autoplay);
            // The current cache filename tags the download, so FileDownloaderReceiver can tell
            // this file's downloads from those of other cache files.
            intent.putExtra("com.galbenia.music.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.galbenia.music.player.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null)
            {
                intent.putExtra("com.galbenia.music.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            intent.putExtra("com.galbenia.music.player.extra.OVERWRITE", false);
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra("com.galbenia.music.player.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
            // Foreground starts only once the download is queued; the returns above leave
            // foregroundCount as it was.
            Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
            startForegroundNotification(notification);
            startService(intent);
            markPending(fromURI);
            return true;
        }
        // A null map or a null or empty URL returns false.
        return false;
    }
    // =========================================================================
    /***
     * Cancel the download of the given song.
     * @param fromURI URI to cancel from in-process download
     */
    public final void cancelDownload(String fromURI)
    {
        Intent intent;
        CacheItem.CacheStatus status;
        // Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader with
        // its cancel action; the status, pending mark and foreground count change only when its
        // CANCELLED broadcast reaches FileDownloaderReceiver.
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0))
        {
            status = cacheMap.getStatus(fromURI);
            if (    (status == CacheItem.CacheStatus.QUEUED)
                 || (status == CacheItem.CacheStatus.DOWNLOADING))
            {
                intent = new Intent("com.galbenia.music.player.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra("com.galbenia.music.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galbenia.music.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
    // =========================================================================
    /***
     * Delete the cached file of the given URI and reset its item.
     * @param fromURI the URI whose cached file is to be deleted
     */
    public final boolean deleteCachedFile(String fromURI)
    {
        // Returns false with nothing done when there is no map, when the URL is null or empty, or
        // when the network checker reports no connection.
        if (    (cacheMap == null) || (fromURI == null) || (fromURI.length() == 0)
             || !NetworkChecker.isConnected())
        {
            return false;
        }
        // Returns true whenever the map reports a cached file, even if its path is empty and
        // nothing is deleted.
        if (cacheMap.hasCachedFile(fromURI))
        {
            String filePath = cacheMap.getFilePath(fromURI);
            if ((filePath != null) && (filePath.length() > 0))
            {
                // An existing file is deleted in a FileDeleteTask. Only on success is the item
                // unflagged, set to READY and DELETED broadcast; a failure sends an ERROR message
                // naming the path.
                if (new File(filePath).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(fromURI, false);
                                cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromURI, filePath);
                            }
                            else {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                }
                else
                {
                    // A file that is already gone is treated as deleted: the item is reset at
                    // once, but no DELETED broadcast is sent.
                    cacheMap.setFlag(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }
    // =========================================================================
    public final String getCachedName(String fromURI) {
        // These accessors fall back to empty or false values while cacheMap is null, as it is
        // after onDestroy.
        return cacheMap != null ? cacheMap.getCachedName(fromURI) : "";
    }
    // =========================================================================
    public final String getFilePath(String fromURI) {
        return cacheMap != null ? cacheMap.getFilePath(fromURI) : "";
    }
    // =========================================================================
    public final boolean hasCachedFile(String fromURI) {
        return (cacheMap != null ? cacheMap.hasCachedFile(fromURI) : false);
    }
    // =========================================================================
    public final boolean hasItem(String fromURI) {
        return (cacheMap != null ? cacheMap.hasItem(fromURI) : false);
    }
    // =========================================================================
    public final CacheItem getItem(String url)
    {
        // Returns CacheItem.empty() rather than null when there is no map.
        return (cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty());
    }
    // =========================================================================
    /***
     * Set the progress of a particular item.
     * @param url the URL of the item to change
     * @param progress the current level of progress
     */
    public final void setItemProgress(String url, int progress)
    {
        // The item setters do nothing when there is no map.
        if (cacheMap != null)
        {
            cacheMap.setProgress(url, progress);
        }
    }
    // =========================================================================
    /***
     * Set the progress and the status of a particular item.
     * @param url the URL of the item to change
     * @param newProgress the current level of progress
     * @param newStatus the current CacheItem.CacheStatus
     */
    public final void setItemProgressStatus(
            String url, int newProgress, CacheItem.CacheStatus newStatus)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(url, newProgress, newStatus);
        }
    }
    // =========================================================================
    public final void setItemStatus(String url, CacheItem.CacheStatus newStatus)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(url, newStatus);
        }
    }
    // =========================================================================
    public final void setItemFlag(String fromURI, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(fromURI, flag);
        }
    }
    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
    // =========================================================================
    /***
     * Broadcast an ALREADY_IN_CACHE event to say that the file is already
     * in the cache.
     * @param fromURI the server URL of the item
     * @param toPath the path of the cached file
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        // Sent by downloadFile in place of queuing a download when the file is already present.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
    /***
     * Broadcast a DOWNLOADED event to the listeners to say that the file
     * has been downloaded.
     * @param fromURI the server URL of the item
     * @param toPath the path of the cached file
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        // Sent from both the downloader and updater receivers, with the source URL and the cached
        // path.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
    /***
     * Broadcast a DELETED event to the listeners to say that the file
     * has been deleted.
     * @param fromURI the server URL of the item
     * @param toPath the path of the cached file
     */
    final void broadcastDeleted(String fromURI, String toPath)
    {
        // Used both for evictions reported through mapListener and for deletions made by
        // deleteCachedFile.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
    /***
     * Broadcast an ERROR event to the listeners.
     */
    final void broadcastError()
    {
        // A generic error with an empty EXTRA_FILE and no message, used when no message is
        // available.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.
                BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.
                EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
    /***
     * Broadcast an ERROR event with a message to the listeners.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        // Carries both the message and the file name or key it concerns.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.
                BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.
                EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(AudioCacheService.
                EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
    /***
     * Broadcast a LOADED event to the listeners.
     */
    final void broadcastLoaded(String filename)
    {
        // Sent after a normal load of the current file and after a merge-and-delete.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.
                BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.
                EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
    /***
     * Broadcast a CANCELLED event to the listeners.
     */
    final void broadcastCancelled(String filename)
    {
        // Sent for cancelled saves and loads, naming the file.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.
                BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.
                EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // =========================================================================
}
