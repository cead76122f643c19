/*
 * Drives the two audio screens' context menus and the cache service's start intents against a
 * local HTTP server, then checks the service's records, the files on disk, the notification and
 * the menu entries each screen offers afterwards. setUp runs before each test: it fills AUDIO,
 * turns the network on, builds fresh services through newProcess, and only then registers one
 * local receiver that appends every status broadcast to changes and every progress broadcast to
 * shownProgress. Harness.pump and Harness.await move work forward by delivering queued start
 * intents and idling the main looper. Only one server can hold the port at a time, so each one is
 * closed before the next opens.
 */
package com.galbenia.music.wahyudev;

import static com.galbenia.music.wahyudev.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The audio cache as both audio screens use it, from their context menus or the cache service's
 * start intents, against a loopback server: download, download and play, queue / stop download,
 * delete, pause / stop / reset position, and the records kept across service instances.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Row 2 of Audio607972, as screens() pairs them.
     */
    private static final String REMOTE = LoopbackServer.BASE + "/audio/remote1.wav";
    /**
     * First enclosure of the sample feed, row 1 of the expanded Audio607981 list.
     */
    private static final String EPISODE = LoopbackServer.BASE + "/audio/e1.wav";
    // Context-menu groups
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, QUEUE_OR_STOP_DOWNLOAD = 13, PLAY_DOWNLOAD = 14,
            PAUSE = 16, STOP = 17, RESET_POSITION = 18, DELETE = 19;
    /**
     * 48000 bytes, so a complete download reports the progress "48000/48000".
     */
    private static final byte[] AUDIO = new byte[48000];

    /** "url STATUS" of each status broadcast, and "progress/max" shown at each progress report. */
    private final List<String> changes = new ArrayList<>(), shownProgress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Byte i is (i * 7) truncated to a byte, so a dropped, repeated or reordered chunk makes
        // assertArrayEquals fail, which a run of equal bytes would not.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7);
        setNetwork(true);
        // This must come before the receiver is registered: newProcess drops the
        // LocalBroadcastManager singleton, so a receiver registered earlier would sit on the
        // discarded instance and never see this test's broadcasts.
        newProcess();
        // Every data source reports a 2000 ms duration with no preparation delay, long enough for
        // the 1500 ms idle in the pause/stop test to reach a position of 1000 or more.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        // A broadcast is delivered only if every category it carries is in the filter, so adding
        // the default category lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Harness.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) {
                    // The notification is read at the moment of each progress broadcast, so
                    // shownProgress records what the user saw at that step rather than the
                    // broadcast's own extras.
                    Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    shownProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else
                    changes.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }, filter);
    }

    /** Job 1: QUEUED, DOWNLOADING with its progress shown, DOWNLOADED; the file holds the bytes. */
    @Test
    public void downloadFromTheContextMenu() throws Exception {
        // try-with-resources stops the server on exit, freeing the fixed port for the next test.
        try (LoopbackServer server = serveAudio(server())) {
            for (Object[] screen : screens(server)) {
                Activity activity = (Activity) screen[0];
                int row = (int) screen[1];
                // Each entry of screens() is {activity, row, url}.
                String url = (String) screen[2];
                // With the network down nothing is queued, and no download notification stays.
                setNetwork(false);
                select(activity, row, DOWNLOAD);
                assertNull(shadowOf(cache().getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
                setNetwork(true);
                select(activity, row, DOWNLOAD);
                // The record already reads QUEUED straight after the menu call, before anything is
                // pumped.
                assertEquals(QUEUED, cache().getItem(url).status);
                assertFalse(shadowOf(cache()).isForegroundStopped());
                // Polls for at most 10 seconds, delivering start intents and running the main
                // looper on each pass.
                Harness.await("download of " + url, () -> cache().getItem(url).status == DOWNLOADED);
                // (a flag change is broadcast too, with the status the record has then)
                assertEquals(List.of(url + " QUEUED", url + " DOWNLOADING", url + " DOWNLOADED"),
                        changes.stream().distinct().filter(c -> c.startsWith(url)).collect(Collectors.toList()));
                // Shows that the final report, all 48000 of 48000 bytes, reached the notification.
                assertTrue(shownProgress.contains(AUDIO.length + "/" + AUDIO.length));
                assertTrue(cache().getItem(url).downloaded);
                assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache().getItem(url).filePath).toPath()));
                // Once the job ends the service leaves the foreground and its notification goes.
                assertTrue(shadowOf(cache()).isForegroundStopped());
                assertNull(shadowOf(cache().getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
                // The row's menu now offers playing the download in place of DOWNLOAD.
                assertNotNull(entry(activity, row, PLAY_DOWNLOAD));
                assertNull(entry(activity, row, DOWNLOAD));
            }
        }
    }

    /** Job 2: the track plays once its file is in; a service holding another playlist first loads
     * the screen's through the manager's load intent (the screen has gone meanwhile). */
    @Test
    public void downloadAndPlayStartsTheTrackWhenTheFileIsIn() throws Exception {
        try (LoopbackServer server = serveAudio(server())) {
            select(open(Audio607972.class).get(), 2, DOWNLOAD_AND_PLAY);
            // A single pump delivers the start intents, yet REMOTE must not be current yet,
            // because play waits for the file.
            Harness.pump();
            assertNotEquals(REMOTE, audio().getCurrentItem() == null ? null : audio().getCurrentItem().uri);
            Harness.await("play of the downloaded track", () -> playing(REMOTE));
            assertTrue(cache().getItem(REMOTE).downloaded);

            ActivityController<Audio607981> second = openExpanded(server);
            select(second.get(), 1, DOWNLOAD_AND_PLAY);
            // The screen is paused and stopped before the file arrives, so the service has to
            // start the track without it.
            second.pause().stop();
            Harness.await("play of the downloaded episode", () -> playing(EPISODE));
            // The service's playlist is now the feed's: index 2 carries the second enclosure's
            // title.
            assertEquals("Episode 2", audio().getPlaylist().getItem(2).title);
        }
    }

    /** Job 3: a queued track (Audio607972) is started by the sync task once connected; stop download
     * (Audio607981) cancels a running one. */
    @Test
    public void queueStartsWhenConnectedAndStopDownloadCancels() throws Exception {
        try (LoopbackServer server = serveAudio(server())) {
            ActivityController<Audio607972> controller = open(Audio607972.class);
            // The track is queued while the network is still up; it is cut right after.
            select(controller.get(), 2, QUEUE_OR_STOP_DOWNLOAD);
            setNetwork(false);
            // Cycling the screen through stop and resume runs its sync task; while offline, the
            // 300 ms wait and the empty request log show that nothing was fetched.
            controller.pause().stop().restart().resume();
            Harness.pump();
            Thread.sleep(300);
            Harness.pump();
            assertEquals(QUEUED, cache().getItem(REMOTE).status);
            assertTrue(server.requests.isEmpty());
            setNetwork(true);
            // The same cycle, now connected, lets the sync task start the queued download.
            controller.pause().stop().restart().resume();
            Harness.await("queued download", () -> cache().getItem(REMOTE).status == DOWNLOADED);
        }
        Audio607981 screen;
        // This server only serves the feed and is closed at once, so the trickle server can bind
        // the same port; the screen stays open with its list already expanded.
        try (LoopbackServer server = server()) {
            screen = openExpanded(server).get();
        }
        // Sends 1000 KiB at about 10 ms per KiB, roughly ten seconds, so the download is still
        // running when stop is chosen.
        HttpServer trickle = trickleServer();
        try {
            select(screen, 1, DOWNLOAD);
            Harness.await("download start", () -> cache().getItem(EPISODE).status == DOWNLOADING);
            // Taken while the download runs, because the checks after the cancel need the path.
            String path = cache().getItem(EPISODE).filePath;
            select(screen, 1, QUEUE_OR_STOP_DOWNLOAD);
            Harness.await("cancel", () -> cache().getItem(EPISODE).status == CANCELLED);
            assertFalse(new File(path).exists());
            // The cancel must remove both the final file and its ".part" companion.
            assertFalse(new File(path + ".part").exists());
            assertTrue(shadowOf(cache()).isForegroundStopped());
        } finally {
            // Stopping closes the connection; the handler's failing write is swallowed there.
            trickle.stop(0);
        }
    }

    /** Job 4: delete from the menu; the DELETE start intent with no screen bound. */
    @Test
    public void deleteRemovesTheFileAndResetsTheRecord() throws Exception {
        try (LoopbackServer server = serveAudio(server())) {
            for (Object[] screen : screens(server)) {
                String url = (String) screen[2];
                // download() returns the record's file path once the downloaded flag is set.
                String path = download((Activity) screen[0], (int) screen[1], url);
                select((Activity) screen[0], (int) screen[1], DELETE);
                // Deleting resets the record to READY as well as removing the file.
                Harness.await("delete of " + url, () -> !new File(path).exists() && cache().getItem(url).status == READY);
                assertFalse(cache().getItem(url).downloaded);
                assertNotNull(entry((Activity) screen[0], (int) screen[1], DOWNLOAD));
            }
            ActivityController<Audio607972> controller = open(Audio607972.class);
            String path = download(controller.get(), 2, REMOTE);
            // Destroying the screen leaves nothing bound, so the delete must act on the start
            // intent alone.
            controller.pause().stop().destroy();
            Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, Harness.app(), AudioCacheService.class);
            // Harness.await pumps this intent into the service's onStartCommand.
            Harness.app().startService(delete.putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE));
            Harness.await("delete by start intent", () -> !new File(path).exists() && cache().getItem(REMOTE).status == READY);
            assertFalse(cache().getItem(REMOTE).downloaded);
        }
    }

    /** Job 5: reset position, pause and stop on the playing track. */
    @Test
    public void pauseStopAndResetPositionActOnThePlayingTrack() throws Exception {
        // No audio body is served, since the player's media comes from the provider set in setUp;
        // the server is needed only for the feed of Audio607981.
        try (LoopbackServer server = server()) {
            for (Class<? extends Activity> type : List.of(Audio607972.class, Audio607981.class)) {
                // A stopped player stops itself, which the harness answers with a new instance.
                Harness.bindRealServices();
                Activity activity = (type == Audio607981.class ? openExpanded(server) : open(type)).get();
                ((PlaylistAdapter.PlaylistItemListener) activity).onPlaylistItemClick(0);
                Harness.await("playing", () -> audio().isPlaying());
                // Advances the main looper's clock by 1500 ms of the 2000 ms track.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                assertTrue(audio().getCurrentPosition() >= 1000);
                select(activity, 0, RESET_POSITION);
                Harness.pump();
                // Reset brings the position back below 1000 ms.
                assertTrue(audio().getCurrentPosition() < 1000);
                select(activity, 0, PAUSE);
                Harness.await("paused", () -> audio().isPaused());
                // Once paused, the row no longer offers PAUSE; likewise for STOP below.
                assertNull(entry(activity, 0, PAUSE));
                select(activity, 0, STOP);
                Harness.await("stopped", () -> audio().isStopped());
                assertNull(entry(activity, 0, STOP));
            }
        }
    }

    /** Job 6: SAVE_CACHE writes the records, a new service instance loads them, and a screen's old
     * cache file is merged once and deleted. */
    @Test
    public void theRecordsSurviveAndAnOldFileIsMergedOnce() throws Exception {
        try (LoopbackServer server = serveAudio(server())) {
            ActivityController<Audio607972> controller = open(Audio607972.class);
            String path = download(controller.get(), 2, REMOTE);
            controller.pause().stop().destroy();
            // SAVE_CACHE writes the records to audio_cache.dat.
            Harness.app().startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, Harness.app(), AudioCacheService.class));
            File saved = Harness.app().getFileStreamPath("audio_cache.dat");
            // The file is polled until both the URL and its status are in it, since the save
            // happens as the intent is pumped.
            Harness.await("saved records", () -> read(saved).contains("remote1.wav") && read(saved).contains("DOWNLOADED"));

            // An old-format map with room for 8 records and no eviction listener, pointing EPISODE
            // at REMOTE's downloaded file with its flag set.
            AudioCacheMap old = new AudioCacheMap(8, null);
            old.setPath(EPISODE, path);
            old.setFlag(EPISODE, true);
            old.save(Harness.app(), "Audio607981_cache.dat");
            File oldFile = Harness.app().getFileStreamPath("Audio607981_cache.dat");
            // Fresh services, so whatever the cache holds from now on must come from the two
            // files.
            newProcess();
            Audio607981 screen = openExpanded(server).get();
            // Loading and merging happen after the screen opens, so all three conditions are
            // polled together.
            Harness.await("loaded and merged", () -> cache().getItem(REMOTE).downloaded && cache().getItem(EPISODE).downloaded && !oldFile.exists());
            // The loaded record of REMOTE keeps the path the first service stored.
            assertEquals(path, cache().getFilePath(REMOTE));
            // The merged flag shows in the screen's menu as DELETE for row 1.
            assertNotNull(entry(screen, 1, DELETE));

            // Once: a file of that name turning up again is not read.
            old.setFlag(EPISODE, false);
            // Saved again with the flag cleared; if this file were read, EPISODE would lose its
            // flag.
            old.save(Harness.app(), "Audio607981_cache.dat");
            open(Audio607981.class);
            Thread.sleep(300);
            Harness.pump();
            // The file is left alone, and the flag from the first merge stays set.
            assertTrue(oldFile.exists());
            assertTrue(cache().getItem(EPISODE).downloaded);
        }
    }

    /** A server answering a web page or an error: ERROR, no file kept, the notification goes. */
    @Test
    public void aWebPageOrAnErrorIsNotKept() throws Exception {
        try (LoopbackServer server = server()) {
            Audio607972 activity = open(Audio607972.class).get();
            // A page answered with 200 but an HTML type, then a 404 with a plain-text type; the
            // same path is served again each pass.
            for (Object[] answer : new Object[][] {{200, "text/html; charset=utf-8"}, {404, "text/plain"}}) {
                // serve replaces the previous answer for this path.
                server.serve("/audio/remote1.wav", (Integer) answer[0], (String) answer[1], "<html></html>".getBytes());
                select(activity, 2, DOWNLOAD);
                // Read right after the selection, since the checks after the error need the path.
                String path = cache().getItem(REMOTE).filePath;
                Harness.await("error for " + answer[1], () -> cache().getItem(REMOTE).status == ERROR);
                assertFalse(cache().getItem(REMOTE).downloaded);
                assertFalse(new File(path).exists());
                assertFalse(new File(path + ".part").exists());
                // A failed job ends the foreground state just as a finished one does.
                assertTrue(shadowOf(cache()).isForegroundStopped());
            }
        }
    }

    /** The sync task keeps the flag of a record while its file is there, and clears it once it went
     * (the record's file is found by its file name). */
    @Test
    public void syncClearsTheRecordOfAFileThatWent() throws Exception {
        try (LoopbackServer server = serveAudio(server())) {
            for (Object[] screen : screens(server)) {
                String url = (String) screen[2];
                String path = download((Activity) screen[0], (int) screen[1], url);
                // Opening the screen again runs its sync task while the file is still there; after
                // 300 ms and a pump the flag must still be set.
                ActivityController<? extends Activity> again = open(((Activity) screen[0]).getClass());
                Thread.sleep(300);
                Harness.pump();
                assertTrue(cache().getItem(url).downloaded);
                // The file is removed behind the service's back; the returned true shows it
                // existed.
                assertTrue(new File(path).delete());
                // Another stop-and-resume runs the sync task again, which now finds no file.
                again.pause().stop().restart().resume();
                Harness.await("flag cleared for " + url, () -> !cache().getItem(url).downloaded);
                assertNotNull(entry(again.get(), (int) screen[1], DOWNLOAD));
            }
        }
    }

    /** The records are bounded: the oldest goes, with its file. */
    @Test
    public void theMapEvictsTheOldestRecordAndItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        // A capacity of 2; the listener records each evicted key with the boolean it gets.
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, ok) -> evicted.add(key + " " + ok));
        File first = new File(Harness.app().getFilesDir(), "first.wav");
        Files.write(first.toPath(), AUDIO);
        map.setPath("a", first.getPath());
        map.setFlag("a", true);
        // With a and b the map is full; adding c makes three records, one more than allowed, so a,
        // the oldest, goes and its file is deleted.
        map.setStatus("b", QUEUED);
        map.setStatus("c", QUEUED);
        assertEquals(List.of("a true"), evicted);
        assertFalse(first.exists());
        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("c"));
    }

    // ----------------------------------------------------------------------------------- helpers

    /**
     * New service instances, as in a new process. Statics outlive a test (unlike a process), so
     * the broadcast manager (with earlier screens' and services' receivers) and the registry go.
     */
    private static void newProcess() {
        // Broadcasts are reset first, so that services created afterwards register their receivers
        // on the new manager.
        Harness.resetLocalBroadcasts();
        // Registers the records' file name, the one the SAVE_CACHE test reads back.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Clears the service map and binds new instances of both services.
        Harness.bindRealServices();
    }

    private static LoopbackServer server() throws Exception {
        return new LoopbackServer();
    }

    private static LoopbackServer serveAudio(LoopbackServer server) {
        // Both tracks get the same AUDIO bytes as audio/wav with status 200.
        return server.serve("/audio/remote1.wav", 200, "audio/wav", AUDIO).serve("/audio/e1.wav", 200, "audio/wav", AUDIO);
    }

    /** Serves a long body a little at a time, so that its download keeps running. */
    private static HttpServer trickleServer() throws Exception {
        // Binds the same port as LoopbackServer without retrying, so no LoopbackServer may be open
        // at that moment.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), LoopbackServer.PORT), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 1000 * 1024 bytes, exactly what the loop writes.
            exchange.sendResponseHeaders(200, 1000 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    /** Both screens, each with the row and URL of a remote track. */
    private static Object[][] screens(LoopbackServer server) {
        // Both screens are open at the same time; each entry is {activity, row, url}.
        return new Object[][] {{open(Audio607972.class).get(), 2, REMOTE}, {openExpanded(server).get(), 1, EPISODE}};
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup() takes the activity through create, start and resume; the pump then delivers any
        // start intents it sent.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        Harness.pump();
        return controller;
    }

    /** Audio607981 with its feed entry expanded from the sample feed. */
    private static ActivityController<Audio607981> openExpanded(LoopbackServer server) {
        // Served before the screen opens, so its feed request finds the body.
        server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Sample</title>"
                + "<item><title>Episode 1</title><enclosure url=\"" + EPISODE + "\" type=\"audio/wav\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + LoopbackServer.BASE + "/audio/e2.wav\" type=\"audio/wav\"/></item>"
                + "</channel></rss>");
        ActivityController<Audio607981> controller = open(Audio607981.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The adapter fills in asynchronously, so this polls until it reports 4 rows.
        Harness.await("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return controller;
    }

    private static String download(Activity activity, int row, String url) {
        select(activity, row, DOWNLOAD);
        // Waits on the downloaded flag rather than on a status.
        Harness.await("download of " + url, () -> cache().getItem(url).downloaded);
        return cache().getItem(url).filePath;
    }

    /** The entry of the group in the row's own context menu, or null when it is not offered. */
    private static MenuItem entry(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A 4000 px tall layout binds view holders for the rows used here;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.layout(0, 0, 480, 4000);
        // A fresh builder each call, so the entries reflect the row's current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        return null;
    }

    private static void select(Activity activity, int row, int group) {
        MenuItem item = entry(activity, row, group);
        assertNotNull("menu entry " + group + " for row " + row, item);
        // The screen must report the selection as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as disconnected; otherwise it is a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static AudioCacheService cache() {
        // Returns the current instance, or a new one if the previous one stopped itself.
        return Harness.service(AudioCacheService.class);
    }

    private static AudioService audio() {
        return Harness.service(AudioService.class);
    }

    private static boolean playing(String url) {
        return audio().isPlaying() && url.equals(audio().getCurrentItem().uri);
    }

    private static String read(File file) {
        try {
            // Decoded as UTF-8 so the record text can be searched.
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            // A file not yet written reads as empty, so await keeps polling instead of failing.
            return "";
        }
    }
}
