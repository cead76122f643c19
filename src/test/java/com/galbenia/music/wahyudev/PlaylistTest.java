/*
 * Checks how the two screens list and step through their tracks, and how Audio607981's playlist
 * manager expands an RSS feed, saves the result as JSON, reloads it, refreshes it and cancels it.
 * setUp binds real services, gives every media source a 2000 ms length, clears the manager's
 * current playlist and registers a local receiver that records each manager broadcast's suffix in
 * order; tests count or compare these. Screens opened through open are tracked so that tearDown
 * can close any still alive. Feeds come from a LoopbackServer started per test, and fromArrays
 * builds a playlist from Audio607972's resource arrays for the direct Playlist checks.
 */
package com.galbenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 3: the track list, loading, expanding, saving and refreshing playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the file in the app's files directory where the manager writes the expanded
     * playlist.
     */
    private static final String SAVED = "Audio607981_playlist.json";
    /**
     * Prefix of the manager's action names: broadcasts are MANAGER + broadcast. + name, and
     * commands are MANAGER + action. + name.
     */
    private static final String MANAGER = Audio607981_PlaylistManager.getActionPrefix();
    /**
     * Suffixes of manager broadcasts in arrival order, such as PLAYLIST_SAVED.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Controllers of the screens opened by open, in order; stopAndAwaitSave acts on the last one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Harness.resetLocalBroadcasts();
        Harness.bindRealServices();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Cleared so that no playlist set by an earlier test is already held by the manager when a
        // screen opens.
        Audio607981_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + name);
        // Adding the default category lets broadcasts that carry it still match; an intent with no
        // categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Harness.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and broadcast., leaving a name such as PLAYLIST_EXPANDED.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // stopAndAwaitSave destroys screens itself, so only screens still alive are closed
            // here.
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type) {
        // setup() runs create, start and resume in one call; the controller is kept for the
        // lifecycle calls in tearDown and stopAndAwaitSave.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    /** An RSS 2.0 feed with one enclosure item per title, and one item without an enclosure. */
    private static String feed(String... titles) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Sample</title>");
        for (String title : titles)
            rss.append("<item><title>").append(title).append("</title><description>About ").append(title)
                    .append("</description><enclosure url=\"").append(LoopbackServer.BASE).append("/audio/")
                    .append(title.replace(' ', '_')).append(".wav\" type=\"audio/wav\"/></item>");
        // The final item has no enclosure and gives no row: two titles produce four rows, together
        // with Tone C and Live Stream.
        return rss.append("<item><title>No audio</title></item></channel></rss>").toString();
    }

    private static LoopbackServer feedServer(String... titles) throws Exception {
        return new LoopbackServer().serve("/feed.xml", "application/rss+xml", feed(titles));
    }

    private static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measured and laid out by hand, since there is no window, so that children exist; the
        // 4000-pixel height fits the five rows the largest feed gives.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        // Only laid-out children are collected, in screen order; the list starts at its top here,
        // so this matches adapter order.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> shown(Activity activity, int viewId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity))
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        return texts;
    }

    /** The one row marked current. */
    private static int currentRow(Activity activity) {
        int current = -1;
        List<View> rows = rows(activity);
        // Returns -1 if no row is activated; a second activated row fails the test at once.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isActivated()) {
                assertEquals("only one current row", -1, current);
                current = i;
            }
        }
        return current;
    }

    private static PlaylistStatus status() {
        return Audio607981_PlaylistManager.getStatus(Harness.app());
    }

    private Activity openExpanded(int rowCount) {
        Activity activity = open(Audio607981.class);
        // Waits on the row count, not on a broadcast, so it works the same whether rows came from
        // a feed or from the saved file.
        Harness.await(rowCount + " rows", () -> rows(activity).size() == rowCount);
        return activity;
    }

    private long saves() {
        // Counts every save so far; tests wait for the count to rise by one.
        return broadcasts.stream().filter("PLAYLIST_SAVED"::equals).count();
    }

    /** Stops and closes the last screen opened, which saves its playlist; waits for that save. */
    private void stopAndAwaitSave(int savesThen) {
        ActivityController<?> controller = opened.get(opened.size() - 1);
        // Pause and stop trigger the save, and destroy follows only once the count reaches
        // savesThen, so the file is written before the next screen reads it.
        controller.pause().stop();
        Harness.await("the save on stop", () -> saves() == savesThen);
        controller.destroy();
    }

    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static Playlist fromArrays(String name) {
        // The name set here is what job4's isSamePlaylist compares; the four arrays give files,
        // titles, descriptions and types in row order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Harness.app());
        expander.name = name;
        return expander.fromResources(Harness.app(), R.array.Audio607972_track_files, R.array.Audio607972_track_titles,
                R.array.Audio607972_track_descriptions, R.array.Audio607972_track_types).build();
    }

    @Test
    public void job1_nonExpandablePlaylistIsListedAtOnceInOrder() {
        Activity activity = open(Audio607972.class);
        // no manager round trip: the rows are there before any start intent is delivered
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio607972_track_titles)), shown(activity, R.id.item_title));
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio607972_track_descriptions)), shown(activity, R.id.item_description));
        assertEquals(0, currentRow(activity));
    }

    @Test
    public void job2_prevNextMoveTheCurrentRowAndATapMakesItCurrent() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio607972.class, Audio607981.class)) {
            try (LoopbackServer server = feedServer("Episode 1", "Episode 2")) {
                Harness.bindRealServices();
                AudioService service = Harness.service(AudioService.class);
                // The service holds another playlist first, which shows that prev and next move
                // only the screen's own current row while the service keeps the other playlist.
                Playlist other = fromArrays("Other/playlist");
                service.setPlaylist(other);
                Activity activity = open(screen);
                Harness.await("4 rows", () -> rows(activity).size() == 4);
                assertEquals(0, currentRow(activity));
                // Next from row 0 gives 1; two prevs from 1 go to 0 and then wrap to 3, the last
                // of four.
                activity.findViewById(R.id.next).performClick();
                assertEquals(1, currentRow(activity));
                activity.findViewById(R.id.prev).performClick();
                activity.findViewById(R.id.prev).performClick();
                assertEquals(3, currentRow(activity));
                assertSame(other, service.getPlaylist());

                // A row tap hands the screen's playlist to the service: its name then starts with
                // the screen's simple name and a slash, with index 0 current.
                rows(activity).get(0).performClick();
                Harness.pump();
                assertEquals(0, currentRow(activity));
                assertTrue(service.getPlaylist().name.startsWith(screen.getSimpleName() + "/"));
                assertEquals(0, service.getPlaylist().getCurrentIndex());
            }
        }
    }

    @Test
    public void job3_expandableScreenExpandsTheFeedBroadcastsAndSaves() throws Exception {
        try (LoopbackServer server = feedServer("Episode 1", "Episode 2")) {
            Activity activity = openExpanded(4);
            assertEquals(Arrays.asList("Tone C", "Episode 1", "Episode 2", "Live Stream"), shown(activity, R.id.item_title));
            assertEquals("About Episode 2", shown(activity, R.id.item_description).get(2));
            // The save comes after the rows appear, so it is awaited before checking the broadcast
            // order: not loaded (no saved file yet), expanded, saved.
            Harness.await("saved", () -> saves() == 1);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(PlaylistStatus.SAVED, status());
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), SAVED).toPath()), StandardCharsets.UTF_8));
            assertEquals(4, saved.getJSONArray("tracks").length());
            JSONObject episode = saved.getJSONArray("tracks").getJSONObject(1);
            // Episode 1 is the second saved track, after Tone C; its URI is the enclosure URL and
            // its type is FILE.
            assertEquals(LoopbackServer.BASE + "/audio/Episode_1.wav FILE", episode.getString("uri") + " " + episode.getString("type"));
        }
    }

    /** Saved on stop, loaded while under 24 h old (without the feed), expanded again when older. */
    @Test
    public void job3_savedPlaylistSurvivesARestartWhileFreshAndIsExpandedWhenStale() throws Exception {
        Harness.service(AudioService.class).setPlaylist(fromArrays("Other/playlist"));
        try (LoopbackServer server = feedServer("Episode 1", "Episode 2")) {
            Activity first = openExpanded(4);
            Harness.await("the save after expanding", () -> saves() == 1);
            // Row 3 is made current before the stop, so the saved current index is one the second
            // screen must restore.
            first.findViewById(R.id.prev).performClick();
            assertEquals(3, currentRow(first));
        }
        // The second save is the one on stop; clearing the manager's current playlist afterwards
        // leaves the file as the only source for the next screen.
        stopAndAwaitSave(2);
        Audio607981_PlaylistManager.setCurrentPlaylist(null);

        int mark = broadcasts.size();
        Activity second = openExpanded(4); // no feed server now: only the file can give the episodes
        assertEquals(Arrays.asList("Tone C", "Episode 1", "Episode 2", "Live Stream"), shown(second, R.id.item_title));
        // Row 3, Live Stream, is still current, as saved.
        assertEquals(3, currentRow(second));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(mark));
        // Loading from the file also ends in a save, the third; the stop then gives the fourth.
        Harness.await("the save after loading", () -> saves() == 3);
        stopAndAwaitSave(4);

        File file = new File(second.getFilesDir(), SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Setting savedTimeMillis 25 hours back puts the file past the 24-hour limit, so the third
        // screen expands the feed instead of loading.
        json.put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        mark = broadcasts.size();
        // The new feed adds a third episode, so only a fresh expansion can show five rows with
        // Episode 3 at index 3.
        try (LoopbackServer server = feedServer("Episode 1", "Episode 2", "Episode 3")) {
            Activity third = openExpanded(5);
            assertEquals("Episode 3", shown(third, R.id.item_title).get(3));
            assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(mark));
            assertFalse(broadcasts.subList(mark, broadcasts.size()).contains("PLAYLIST_LOADED"));
        }
    }

    @Test
    public void job3_refreshShowsProgressUntilExpandedAndHidesItOnError() throws Exception {
        try (LoopbackServer server = feedServer("Episode 1", "Episode 2")) {
            Activity activity = openExpanded(4);
            Harness.await("saved", () -> saves() == 1);
            MenuItem refresh = refreshItem(activity);

            // The feed changes before the refresh, so five rows can only come from a new fetch.
            server.serve("/feed.xml", "application/rss+xml", feed("Episode 1", "Episode 2", "Episode 3"));
            assertTrue(activity.onOptionsItemSelected(refresh));
            // Right after refresh is selected its action view is a ProgressBar; once the rows
            // arrive, the action view is cleared.
            assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            Harness.await("5 rows", () -> rows(activity).size() == 5);
            assertNull(MenuItemCompat.getActionView(refreshItem(activity)));

            // A 500 response makes the next refresh fail: the progress clears, the status becomes
            // ERROR_EXPANDING and the five earlier rows stay.
            server.serve("/feed.xml", 500, "text/plain", new byte[0]);
            activity.onOptionsItemSelected(refreshItem(activity));
            assertTrue(MenuItemCompat.getActionView(refreshItem(activity)) instanceof ProgressBar);
            Harness.await("the error", () -> broadcasts.contains("ERROR"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
            assertNull(MenuItemCompat.getActionView(refreshItem(activity)));
            assertEquals(5, rows(activity).size());
        }
    }

    @Test
    public void job3_cancelStopsARunningExpansion() throws Exception {
        // A plain socket on the server's port accepts the feed request but never replies, keeping
        // the expansion running until it is cancelled.
        try (ServerSocket silent = new ServerSocket(LoopbackServer.PORT)) {
            Activity activity = open(Audio607981.class);
            Harness.pump();
            Socket[] accepted = new Socket[1];
            // accept blocks, so it runs on its own thread; the one-element array lets the lambda
            // hand back the socket.
            new Thread(() -> {
                try {
                    accepted[0] = silent.accept(); // and never answers
                } catch (Exception ignored) {
                }
            }).start();
            Harness.await("the feed request", () -> accepted[0] != null);
            // The cancel is a start command to the manager service carrying MANAGER +
            // action.CANCEL.
            activity.startService(new Intent(MANAGER + "action.CANCEL", null, activity, Audio607981_PlaylistManager.class));
            Harness.await("the cancel", () -> broadcasts.contains("ERROR"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
            assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
            // Cancelling leaves no rows, no PLAYLIST_EXPANDED broadcast and no saved file.
            assertEquals(0, rows(activity).size());
            assertFalse(new File(activity.getFilesDir(), SAVED).exists());
            // The accepted socket is closed here and the server socket by the try, freeing the
            // port.
            accepted[0].close();
        }
    }

    @Test
    public void job4_samenessAcrossRebuilds() {
        Playlist a = fromArrays("Audio607972/playlist");
        Playlist b = fromArrays("Audio607972/playlist");
        // Two builds from the same arrays and name are the same playlist; one with a different
        // name is not, and neither is null.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(fromArrays("Audio607972/other")));
        assertFalse(a.isSamePlaylist(null));
        // A different ownerClassName breaks sameness, while a null one counts as unknown and does
        // not.
        b.ownerClassName = "another.Screen";
        assertFalse(a.isSamePlaylist(b));
        b.ownerClassName = null; // a playlist that does not know its owner
        assertTrue(a.isSamePlaylist(b));
        assertTrue(a.isSameInstance(a));
        assertFalse(a.isSameInstance(b));
        // matches holds between two separate instances and also compares the current index and
        // item content: index 2 on one side breaks it, equal indexes restore it, and renaming item
        // 3 breaks it again.
        assertTrue(a.matches(b));
        b.setCurrentIndex(2);
        assertFalse(a.matches(b));
        a.setCurrentIndex(2);
        assertTrue(a.matches(b));
        a.getItem(3).title = "Renamed";
        assertFalse(a.matches(b));
    }

    @Test
    public void job4_lookupsShuffleAndMoves() {
        Playlist list = fromArrays("Audio607972/playlist");
        AudioItem remote = list.getItem(2);
        // indexOf ignores the description but not the type: the same URI and title as a STREAM is
        // not found.
        assertEquals(2, list.indexOf(new AudioItem(remote.type, remote.uri, remote.title, "other text")));
        assertEquals(-1, list.indexOf(new AudioItem(AudioItem.Type.STREAM, remote.uri, remote.title, "")));
        assertEquals(2, list.indexOfUri(remote.uri));
        assertEquals(-1, list.indexOfUri(LoopbackServer.BASE + "/none"));
        assertTrue(list.isValidIndex(0) && list.isValidIndex(3));
        assertFalse(list.isValidIndex(-1) || list.isValidIndex(4));

        Playlist original = fromArrays("Audio607972/playlist");
        // Eight rounds, starting from each index twice: the current item stays the same object
        // through shuffle, and all four original items remain.
        for (int round = 0; round < 8; round++) {
            list.setCurrentIndex(round % 4);
            AudioItem current = list.getCurrentItem();
            list.shuffle();
            assertSame(current, list.getCurrentItem());
            assertEquals(4, list.size());
            for (int i = 0; i < 4; i++)
                assertTrue(list.indexOf(original.getItem(i)) >= 0);
        }

        Playlist moves = fromArrays("Audio607972/playlist");
        moves.setCurrentIndex(3);
        assertFalse(moves.moveToNext(Playlist.MoveType.AUTOMATIC)); // repeat off: the last track ends it
        assertEquals(3, moves.getCurrentIndex());
        // With repeat one, an automatic move stays on index 3 and still returns true, since the
        // track plays again.
        moves.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(moves.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(3, moves.getCurrentIndex());
        assertTrue(moves.moveToNext(Playlist.MoveType.MANUAL)); // manual always moves on, wrapping
        assertEquals(0, moves.getCurrentIndex());
        // moveToPrevious from index 0 wraps to 3.
        assertTrue(moves.moveToPrevious());
        assertEquals(3, moves.getCurrentIndex());
        moves.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, an automatic move from the last index wraps to 0.
        assertTrue(moves.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(0, moves.getCurrentIndex());
    }
}
