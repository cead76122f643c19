/*
 * Drives the two audio screens, Audio607972 and Audio607981, through row taps, control clicks and
 * options-menu choices, then checks AudioService's state, the screen's views and the latest toast.
 * Each test gets a loopback server serving FEED at /feed.xml and a MediaPlayer info provider that
 * sets each track's length; the server is closed after the test. Screens come from open, which
 * binds real services before building the activity and, for Audio607981, waits until its recycler
 * has rows. The helpers lay out the recycler by hand to reach rows, rebuild the options menu on
 * each use, and advance the main looper's clock so playback time moves on.
 */
package com.galbenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback from both audio screens' controls and menus through the real AudioService; the
 * MediaPlayer shadow plays every track for 1:05, Episode 1 for 1:02:05. Rows: Audio607972 Tone A,
 * Tone B, Remote Tone, Live Stream; Audio607981 Tone C, Episode 1, Episode 2 (its feed, served on
 * loopback), Live Stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track URLs on the loopback server: REMOTE is the remote row of Audio607972, and the two
     * episode URLs are the enclosures FEED gives Audio607981.
     */
    private static final String REMOTE = LoopbackServer.BASE + "/audio/remote1.wav";
    private static final String EPISODE_1 = LoopbackServer.BASE + "/audio/e1.wav";
    private static final String EPISODE_2 = LoopbackServer.BASE + "/audio/e2.wav";
    /**
     * Two items, each with an enclosure pointing at one episode URL; job6 replaces it with a 404
     * and then serves it again.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Sample</title>"
            + "<item><title>Episode 1</title><enclosure url=\"" + EPISODE_1 + "\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"" + EPISODE_2 + "\" type=\"audio/wav\"/></item></channel></rss>";

    /**
     * Created in setUp and closed in tearDown, so every test starts with the feed served at
     * /feed.xml.
     */
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        Harness.resetLocalBroadcasts();
        server = new LoopbackServer();
        server.serve("/feed.xml", "application/rss+xml", FEED);
        // The provider picks each player's duration by data source: Episode 1's URL gets 3,725,000
        // ms, shown as 1:02:05, and every other source gets 65,000 ms, shown as 1:05. The second
        // argument, 0, is the preparation delay; failuresMidPlayAndAPauseWhilePreparing raises it
        // to 1000 ms to hold a track in Preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.equals(DataSource.toDataSource(EPISODE_1)) ? 3725000 : 65000, 0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens a screen on fresh services; Audio607981 once its feed is expanded. */
    private static Activity open(Class<? extends Activity> type) {
        // setup() takes the new activity through create, start and resume; the pump that follows
        // lets it settle before callers assert.
        Harness.bindRealServices();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Harness.pump();
        if (type == Audio607981.class)
            awaitPlaylist(activity);
        return activity;
    }

    private static void awaitPlaylist(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter can still be null right after creation, so it is checked before counting; a
        // count above zero means the expanded rows are bound.
        Harness.await("the expanded playlist", () -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));
    }

    /** Each screen in turn, opened as the loop reaches it. */
    private static Iterable<Activity> bothScreens() {
        // The Iterable is lazy: each screen is opened only when the for-each loop asks for it.
        // Audio607981 therefore opens, on newly bound services, after the loop body has finished
        // with Audio607972.
        return () -> List.<Class<? extends Activity>>of(Audio607972.class, Audio607981.class).stream().map(PlaybackTest::open).iterator();
    }

    private static AudioService service() {
        return Harness.service(AudioService.class);
    }

    private static String nowPlaying() {
        // The title of the service's current item, which tests compare with the screen's track
        // title.
        return service().getCurrentItem().title;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compared with VISIBLE, so both INVISIBLE and GONE count as hidden; the blinking time label
     * is checked this way.
     */
    private static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // With no real window, the list is measured and laid out by hand at 480 by 4000 pixels,
        // tall enough for the four rows either screen lists. Without this,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(Activity activity, int position) {
        // performClick runs the row's click listener directly, as a tap would; the pump then runs
        // before the caller asserts.
        row(activity, position).performClick();
        Harness.pump();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Harness.pump();
    }

    /** Lets playback run for a while on the main looper's clock. */
    private static void play(long millis) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due, so the
        // shadow player's position and the screen's periodic updates advance together. For
        // example, play(2000) after a tap makes the time label read 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Harness.pump();
    }

    /** The screen's own options menu, as prepared for showing. */
    private static Menu optionsMenu(Activity activity) {
        // The PopupMenu anchored on the play button only supplies an empty Menu to inflate into.
        // Calling onCreateOptionsMenu and then onPrepareOptionsMenu sets the check marks as the
        // screen would show them at that moment.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity activity, int id) {
        // The menu is built anew for each choice, so the item passed to onOptionsItemSelected
        // reflects the current state.
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(id));
        Harness.pump();
    }

    @Test
    public void job1TappingATrackPlaysItAndTheControlsFollow() {
        for (Activity activity : bothScreens()) {
            // Audio607972 comes first in the loop; on Audio607981, row 1 is Episode 1, whose
            // longer length makes the total read 1:02:05.
            boolean first = activity instanceof Audio607972;
            tap(activity, 1);
            assertEquals(AudioService.State.Playing, service().getState());
            // Tone B comes from the assets under the playlist's folder.
            assertEquals(first ? "Tone B" : "Episode 1", nowPlaying());
            assertEquals(nowPlaying(), text(activity, R.id.track_title));
            assertEquals(first ? "1:05" : "1:02:05", text(activity, R.id.time_total));
            assertTrue(!shows(activity, R.id.play) && shows(activity, R.id.pause));
            // Only the tapped row is activated; row 0 was the current row before the tap.
            assertTrue(row(activity, 1).isActivated() && !row(activity, 0).isActivated());
            // The foreground notification opens the screen that plays.
            Intent opens = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
            // getSavedIntent gives the intent wrapped by the PendingIntent, so its component and
            // extra show which screen a tap on the notification opens.
            assertEquals(activity.getClass().getName(), opens.getComponent().getClassName());
            assertTrue(opens.getBooleanExtra("fromNotification", false));
            play(2000);
            // Two seconds of looper time after the tap: the label reads 0:02, and the seek bar's
            // progress, in milliseconds, is at least 2000.
            assertEquals("0:02", text(activity, R.id.time_current));
            assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        }
    }

    @Test
    public void job2PauseBlinksPlayResumesStopResets() {
        for (Activity activity : bothScreens()) {
            tap(activity, 0);
            // The pause comes three seconds in; the position captured here is what later checks
            // compare against.
            play(3000);
            click(activity, R.id.pause);
            // Read right after the pause, so any later change would come from the blink steps or
            // the resume.
            int pausedAt = service().getCurrentPosition();
            assertEquals(AudioService.State.Paused, service().getState());
            assertTrue(shows(activity, R.id.play) && !shows(activity, R.id.pause));
            // While paused, the current time blinks: it is hidden 500 ms later and shown again
            // after another 500 ms, and the position stays where the pause left it.
            play(500);
            assertFalse(shows(activity, R.id.time_current));
            play(500);
            assertTrue(shows(activity, R.id.time_current));
            assertEquals(pausedAt, service().getCurrentPosition());

            click(activity, R.id.play);
            assertEquals(AudioService.State.Playing, service().getState());
            // Resuming continues from the paused position, 0:03, so one more second shows 0:04
            // rather than a restart from zero.
            assertTrue(service().getCurrentPosition() >= pausedAt);
            play(1000);
            assertEquals("0:04", text(activity, R.id.time_current));

            // Stop is reached only through the options menu; it resets the time label and seek bar
            // to zero and brings back the play button.
            select(activity, R.id.stop);
            assertEquals(AudioService.State.Stopped, service().getState());
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
            assertTrue(shows(activity, R.id.play) && !shows(activity, R.id.pause));
        }
    }

    @Test
    public void job3NextPrevAndTrackEndsFollowRepeatAndShuffle() {
        for (Activity activity : bothScreens()) {
            // Starting from row 1, next gives index 2; two prevs return to index 0, and playback
            // continues throughout.
            tap(activity, 1);
            click(activity, R.id.next);
            assertEquals(2, service().getPlaylist().getCurrentIndex());
            assertEquals(nowPlaying(), text(activity, R.id.track_title));
            click(activity, R.id.prev);
            click(activity, R.id.prev);
            assertEquals(AudioService.State.Playing, service().getState());
            assertTrue(row(activity, 0).isActivated());
        }
        // The rest runs on Audio607972 alone. Each play(66000) is one second longer than a
        // 65-second track, so exactly one track end falls inside it.
        Activity activity = open(Audio607972.class);
        // Repeat off: a track's end moves on, the last one's end stops.
        tap(activity, 2);
        // Row 2, Remote Tone, ends and Live Stream plays next; Live Stream is the last row, so
        // with repeat off its end stops playback.
        play(66000);
        assertEquals("Live Stream", nowPlaying());
        assertEquals(AudioService.State.Playing, service().getState());
        play(66000);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shows(activity, R.id.play));
        // Repeat one: the same track again from the top; repeat all: from the last to the first.
        click(activity, R.id.indicator_repeat);
        tap(activity, 1);
        play(66000);
        assertEquals("Tone B", nowPlaying());
        // A position under 2000 ms after 66 s shows the track restarted instead of continuing.
        assertTrue(service().isPlaying() && service().getCurrentPosition() < 2000);
        click(activity, R.id.indicator_repeat);
        // With repeat all, the end of row 3, Live Stream, is followed by row 0, Tone A.
        tap(activity, 3);
        play(66000);
        assertEquals("Tone A", nowPlaying());
        // Shuffle (toggled until the order changes): the current track first, then the new order.
        List<String> before = titles(service().getPlaylist());
        // Shuffling can produce the same order by chance, so up to 20 rounds are tried. A click
        // that leaves the mode SEQUENTIAL is followed by a second click so that shuffle ends up
        // on.
        for (int i = 0; i < 20 && titles(service().getPlaylist()).equals(before); i++) {
            click(activity, R.id.indicator_shuffle);
            if (service().getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                click(activity, R.id.indicator_shuffle);
        }
        Playlist shuffled = service().getPlaylist();
        assertNotEquals(before, titles(shuffled));
        // Tone A was playing when shuffle took effect, so it moves to index 0 and stays current;
        // the next track end plays index 1 of the new order.
        assertEquals("Tone A", shuffled.getItem(0).title);
        assertEquals(0, shuffled.getCurrentIndex());
        play(66000);
        assertEquals(shuffled.getItem(1).title, nowPlaying());
    }

    private static List<String> titles(Playlist playlist) {
        // Titles in playlist order, used to compare the order before and after shuffling.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    @Test
    public void job4DraggingTheSeekBarSeeks() {
        for (Activity activity : bothScreens()) {
            tap(activity, 0);
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            // The seek bar also lacks a window, so it gets an exact 1000 by 50 pixel size. On row
            // 0's 65,000 ms track, x = 500 lands near 32,500 ms, shifted by the thumb padding,
            // hence the wide 20,000 to 45,000 bounds.
            seekBar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
            seekBar.layout(0, 0, 1000, 50);
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            for (int i = 0; i < 3; i++)
                seekBar.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], (i == 0) ? 100 : 500, 25, 0));
            Harness.pump();
            int target = seekBar.getProgress();
            // The message carries the actual progress, so a failure shows where the drag landed.
            assertTrue("dragged to " + target, target > 20000 && target < 45000);
            // The service has sought to the dropped progress: its position is less than 100 ms
            // past the target.
            assertTrue(service().getCurrentPosition() - target < 100);
            assertEquals(TimeFormatter.format(target), text(activity, R.id.time_current));
            play(1000);
            // One more second advances the label from the seek target, so playback went on from
            // there.
            assertEquals(TimeFormatter.format(target + 1000), text(activity, R.id.time_current));
        }
    }

    @Test
    public void job5ShuffleAndRepeatButtonsAndMenusPersist() {
        for (Activity activity : bothScreens()) {
            ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            // The play button wears the active tint.
            Object active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
            assertNotEquals(active, shuffle.getColorFilter());
            click(activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(active, shuffle.getColorFilter());
            assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
            click(activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertNotEquals(active, shuffle.getColorFilter());
            assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());

            String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
            int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
            int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            // Each click cycles repeat through single, all and off. The icon is repeat-one only
            // for single, and the tint is active for single and all (i < 2) but not for off.
            for (int i = 0; i < 3; i++) {
                click(activity, R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
                assertEquals(i < 2, active.equals(repeat.getColorFilter()));
                assertTrue(optionsMenu(activity).findItem(checked[i]).isChecked());
            }

            // The menu's choices reach the service's playlist and outlive the screen.
            select(activity, R.id.shuffle_mode_on);
            select(activity, R.id.repeat_mode_all);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
            // open binds new services before building the screen, yet the shuffle tint and checked
            // items must still match, so the modes outlast the earlier activity.
            Activity again = open(activity.getClass());
            assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
            Menu menu = optionsMenu(again);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            // Set back to off so the next screen in the loop starts with shuffle off, which its
            // first assertion needs.
            select(again, R.id.shuffle_mode_off);
            select(again, R.id.repeat_mode_off);
        }
    }

    @Test
    public void job6ShareTellsWhatPlaysAndGoToCurrentTrackToasts() {
        // No playlist at all (its feed cannot be fetched): the app's name.
        server.serve("/feed.xml", 404, "text/plain", new byte[0]);
        Harness.bindRealServices();
        Audio607981 failed = Robolectric.buildActivity(Audio607981.class).setup().get();
        Harness.await("the failed expansion", () -> Audio607981_PlaylistManager.getStatus(failed) == PlaylistStatus.ERROR_EXPANDING);
        assertEquals("Listening to " + failed.getString(R.string.app_name), shared(failed));
        // Served again before the loop, so the Audio607981 opened by bothScreens can expand.
        server.serve("/feed.xml", "application/rss+xml", FEED);
        for (Activity activity : bothScreens()) {
            boolean first = activity instanceof Audio607972;
            // Nothing playing: the list's current track.
            assertEquals(first ? "Listening to Tone A" : "Listening to Tone C", shared(activity));
            // Row 2 on Audio607972 and row 1 on Audio607981 are remote tracks, whose shared text
            // has the URL after the title; after tapping row 0, the text has the title alone.
            tap(activity, first ? 2 : 1);
            assertEquals(first ? "Listening to Remote Tone " + REMOTE : "Listening to Episode 1 " + EPISODE_1, shared(activity));
            tap(activity, 0);
            assertEquals(first ? "Listening to Tone A" : "Listening to Tone C", shared(activity));
            select(activity, R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }

    private static String shared(Activity activity) {
        select(activity, R.id.share);
        // getNextStartedActivity removes the intent it returns, so each call to shared sees only
        // the share it triggered.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void job7LiveStateOnOpeningOtherPlaylistsAndAutoPlay() {
        Activity first = open(Audio607972.class);
        tap(first, 1);
        play(3000);
        // A second screen on the playing playlist shows the live state as it connects.
        Activity second = Robolectric.buildActivity(Audio607972.class).setup().get();
        Harness.pump();
        assertEquals("Tone B", text(second, R.id.track_title));
        assertEquals("1:05", text(second, R.id.time_total));
        // Tone B had played for three seconds before this screen opened, so it connects showing
        // 0:03.
        assertEquals("0:03", text(second, R.id.time_current));
        assertTrue(shows(second, R.id.pause));
        assertTrue(row(second, 1).isActivated());
        // Another playlist's playback leaves a screen's controls alone.
        Activity other = Robolectric.buildActivity(Audio607981.class).setup().get();
        awaitPlaylist(other);
        click(first, R.id.next);
        play(2000);
        assertEquals("Remote Tone", nowPlaying());
        assertEquals("No track", text(other, R.id.track_title));
        assertEquals("0:00", text(other, R.id.time_current));
        assertTrue(shows(other, R.id.play));

        // AutoPlayTrack: Audio607972 plays it as the service connects, Audio607981 once its feed
        // is expanded; a rotation or reconnecting later (paused) does not play it again, and the
        // time blinks.
        for (Class<? extends Activity> type : List.of(Audio607972.class, Audio607981.class)) {
            Harness.bindRealServices();
            // The extra is a row index: 2 is Remote Tone on Audio607972 and Episode 2 on
            // Audio607981.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(Harness.app(), type).putExtra("AutoPlayTrack", 2));
            controller.setup();
            Harness.await("the auto-played track", () -> service().isPlaying());
            assertEquals(type == Audio607972.class ? "Remote Tone" : "Episode 2", nowPlaying());
            click(controller.get(), R.id.pause);
            // recreate destroys and rebuilds the activity as a rotation does; the rebuilt screen
            // must not start the AutoPlayTrack row again, so the state stays Paused.
            Activity activity = controller.recreate().get();
            awaitPlaylist(activity);
            assertEquals(AudioService.State.Paused, service().getState());
            // After a full background and foreground cycle the screen reconnects to the service,
            // again without auto-playing.
            controller.pause().stop().restart().start().resume();
            Harness.pump();
            assertEquals(AudioService.State.Paused, service().getState());
            // The blink's phase depends on when the reconnect started it: over 1.1 s it shows both.
            Set<Boolean> shown = new HashSet<>();
            // Eleven 100 ms steps span 1.1 s, longer than one 1 s blink cycle (500 ms hidden, 500
            // ms shown, as job2 times it), so both visibilities appear whatever the phase.
            for (int i = 0; i < 11; i++) {
                play(100);
                shown.add(shows(activity, R.id.time_current));
            }
            assertEquals(2, shown.size());
        }
    }

    @Test
    public void job8AFailedTrackShowsTheErrorMessage() {
        // Setting either URL as a data source throws, so tapping row 2 fails at once: Remote Tone
        // on Audio607972, Episode 2 on Audio607981.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException("unreachable"));
        for (Activity activity : bothScreens()) {
            tap(activity, 2);
            // The failure leaves the service Stopped, and the title view shows the error instead
            // of the track name.
            assertEquals(AudioService.State.Stopped, service().getState());
            assertEquals(activity instanceof Audio607972 ? "Unable to play Remote Tone" : "Unable to play Episode 2", text(activity, R.id.track_title));
            assertTrue(shows(activity, R.id.play));
        }
    }

    /**
     * A remote track failing mid-play opens again once from where it was; a second failure before
     * it plays on ends in the error, as does an asset's first. A pause while preparing holds.
     */
    @Test
    public void failuresMidPlayAndAPauseWhilePreparing() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the service creates is recorded, so the last one belongs to the current
        // track and errors can be raised on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity activity = open(Audio607972.class);
        tap(activity, 2);
        play(3000);
        // The first error comes after 3 s of Remote Tone: playback resumes from at least 3000 ms
        // and the state stays Playing.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        Harness.pump();
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Remote Tone", text(activity, R.id.track_title));
        assertTrue(service().getCurrentPosition() >= 3000);
        // A second error on the same track ends it in Stopped with the error title.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        Harness.pump();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Remote Tone", text(activity, R.id.track_title));
        tap(activity, 0);
        play(1000);
        // Tone A gets no second try: a single error after one second shows Unable to play Tone A.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        Harness.pump();
        assertEquals("Unable to play Tone A", text(activity, R.id.track_title));

        // From here every source takes 1000 ms to prepare, so a tap leaves the service in
        // Preparing long enough to pause it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 1000));
        tap(activity, 1);
        assertEquals(AudioService.State.Preparing, service().getState());
        click(activity, R.id.pause);
        // Two seconds let preparation finish, but the pending pause holds: the track is prepared
        // yet Paused at position 0, and play then starts it from the beginning.
        play(2000);
        assertTrue(service().isPrepared());
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(0, service().getCurrentPosition());
        click(activity, R.id.play);
        play(1000);
        assertEquals("Tone B", nowPlaying());
        assertEquals("0:01", text(activity, R.id.time_current));
    }
}
