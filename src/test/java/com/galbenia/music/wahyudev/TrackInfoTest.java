package com.galbenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * The context menu's "track info": progress dialog, metadata fetch (tags through the retriever
 * shadow, a live stream's stats from 7.html on loopback), the info dialog and its restoring.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private static final String FILE_URL = LoopbackServer.BASE + "/audio/e1.wav";
    /** A titled remote file, then two without title (the first has a title tag). */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Sample</title><item><title>Episode</title>"
            + "<description>A remote episode.</description><enclosure url=\"" + FILE_URL + "\" type=\"audio/wav\"/></item>"
            + "<item><enclosure url=\"" + LoopbackServer.BASE + "/audio/e2.wav\"/></item><item><enclosure url=\"" + LoopbackServer.BASE + "/audio/e3.wav\"/></item></channel></rss>";
    private static final String STATS = "<html><body>12,1,30,100,20,128,Song, with a comma</body></html>";
    private static final Class<?>[] SCREENS = {Audio607972.class, Audio607981.class};

    @Before
    public void setUp() {
        Harness.resetLocalBroadcasts();
        Harness.bindRealServices();
        // Every asset descriptor is one data source for the retriever shadow.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(LoopbackServer.BASE + "/audio/e2.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
    }

    private static LoopbackServer server(String feed) throws Exception {
        return new LoopbackServer().serve("/feed.xml", "application/rss+xml", feed);
    }

    private static ServerSocket socket() throws Exception {
        return new ServerSocket(LoopbackServer.PORT, 5, InetAddress.getLoopbackAddress());
    }

    /** Opens the screen and waits for its playlist (Audio607981's feed expanded into remote files). */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Class<?> type) {
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) type).setup();
        Harness.await("the playlist", () -> indexOf(controller.get(), AudioItem.Type.FILE) >= 0);
        return controller;
    }

    private static int indexOf(Activity activity, AudioItem.Type type) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++)
            if (adapter.getItem(i).type == type) return i;
        return -1;
    }

    private static AudioItem item(Activity activity, AudioItem.Type type) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(indexOf(activity, type));
    }

    /** Long-presses the row (its real context menu), picks "track info"; gives the progress dialog. */
    private static Dialog askInfo(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        MenuItem pick = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(activity.getString(R.string.audio_context_menu_track_info))) pick = menu.getItem(i);
        activity.onContextItemSelected(pick);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private static Dialog awaitInfo(Dialog progress) {
        Harness.await("the info dialog", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog info(Activity activity, AudioItem.Type type) {
        return awaitInfo(askInfo(activity, indexOf(activity, type)));
    }

    /** Asks, then waits for the progress to close with no info dialog after it. */
    private static void expectNoInfo(Activity activity, AudioItem.Type type) {
        Dialog progress = askInfo(activity, indexOf(activity, type));
        Harness.await("the progress to close", () -> !progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** A section's text, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int asked(LoopbackServer server) {
        return Collections.frequency(server.requests, "/7.html");
    }

    /** Job 1: an asset track and a remote file: title (or "no title") and description; empty sections hidden. */
    @Test
    public void assetAndRemoteFileShowTitleAndDescription() throws Exception {
        try (LoopbackServer ignored = server(FEED)) {
            for (Class<?> type : SCREENS) {
                Activity activity = open(type).get();
                boolean first = type == Audio607972.class;
                Dialog dialog = info(activity, AudioItem.Type.ASSET);
                assertEquals(first ? "Tone A" : "Tone C", text(dialog, R.id.title_text));
                assertEquals(item(activity, AudioItem.Type.ASSET).description, text(dialog, R.id.description_text));
                // Audio607981 shows the tags it read; Audio607972 title and description only.
                assertEquals(first ? null : "Asset Artist", text(dialog, R.id.artist_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
                assertEquals(null, text(dialog, R.id.shoutcast_text));
                dialog.dismiss();

                ShadowMediaMetadataRetriever.addMetadata(item(activity, AudioItem.Type.FILE).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
                dialog = info(activity, AudioItem.Type.FILE);
                assertEquals(first ? "Remote Tone" : "Episode", text(dialog, R.id.title_text));
                assertEquals(first ? "A tone downloaded from the sample server." : "A remote episode.", text(dialog, R.id.description_text));
                assertEquals(first ? null : "1999", text(dialog, R.id.year_text));
                assertEquals(null, text(dialog, R.id.shoutcast_text));
            }
            // Audio607981's untitled feed tracks: the title tag, else "track has no title".
            Activity activity = open(Audio607981.class).get();
            Dialog dialog = awaitInfo(askInfo(activity, 2));
            assertEquals("Tag Title", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.description_text));
            dialog.dismiss();
            assertEquals(activity.getString(R.string.track_has_no_title), text(awaitInfo(askInfo(activity, 3)), R.id.title_text));
        }
    }

    /** Job 2: a live stream whose server answers: stream title and the status block. */
    @Test
    public void liveStreamShowsServerStats() throws Exception {
        try (LoopbackServer server = server(FEED)) {
            server.serve("/7.html", "text/html", STATS);
            for (Class<?> type : SCREENS) {
                Activity activity = open(type).get();
                Dialog dialog = info(activity, AudioItem.Type.STREAM);
                assertEquals("Live Stream" + NL + NL + "Song, with a comma", text(dialog, R.id.title_text));
                assertEquals("Stream is online" + NL + "Listeners: 12 (20 unique)" + NL + "Peak listeners: 30" + NL
                        + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
                assertEquals("The sample server's live stream.", text(dialog, R.id.description_text));
            }
            assertEquals(2, asked(server));
        }
    }

    /** Job 3: a stats server that fails: basic info now, and no network for the next request. */
    @Test
    public void failedStreamShowsBasicInfoAndIsNotAskedAgain() throws Exception {
        try (LoopbackServer server = server(FEED)) {
            for (Class<?> type : SCREENS) {
                server.serve("/7.html", 404, "text/html", new byte[0]);
                Activity activity = open(type).get();
                int before = asked(server);
                Dialog dialog = info(activity, AudioItem.Type.STREAM);
                assertEquals("Live Stream", text(dialog, R.id.title_text));
                assertEquals(null, text(dialog, R.id.shoutcast_text));
                assertEquals(before + 1, asked(server));
                dialog.dismiss();

                server.serve("/7.html", "text/html", STATS);
                assertEquals("Live Stream", text(info(activity, AudioItem.Type.STREAM), R.id.title_text));
                assertEquals(before + 1, asked(server));
            }
        }
    }

    /**
     * Job 3's rule per screen: Audio607972 remembers any failure; Audio607981 only a server
     * without a stats page or with a bad one, so after a dropped connection it asks again.
     */
    @Test
    public void streamFailureCodesDecideTheRetry() throws Exception {
        for (Class<?> type : SCREENS) {
            Activity activity;
            try (LoopbackServer ignored = server(FEED)) {
                activity = open(type).get();
            }
            try (ServerSocket dropping = socket()) {
                new Thread(() -> {
                    try {
                        while (true) dropping.accept().close();
                    } catch (IOException e) {
                        // closed
                    }
                }).start();
                assertEquals("Live Stream", text(info(activity, AudioItem.Type.STREAM), R.id.title_text));
            }
            int expected = type == Audio607972.class ? 0 : 1;
            try (LoopbackServer server = server(FEED)) {
                server.serve("/7.html", "text/html", "<html><body>no stats here</body></html>");
                info(activity, AudioItem.Type.STREAM).dismiss();
                assertEquals(expected, asked(server));
                server.serve("/7.html", "text/html", STATS);
                assertEquals("Live Stream", text(info(activity, AudioItem.Type.STREAM), R.id.title_text));
                assertEquals(expected, asked(server));
            }
        }
    }

    /** Job 4: cancelling the progress dialog cancels the running fetch and no info dialog follows. */
    @Test
    public void cancellingProgressCancelsTheFetch() throws Exception {
        for (Class<?> type : SCREENS) {
            Activity activity;
            try (LoopbackServer ignored = server(FEED)) {
                activity = open(type).get();
            }
            // A stats server that takes the connection and never answers.
            try (ServerSocket stalled = socket()) {
                Dialog progress = askInfo(activity, indexOf(activity, AudioItem.Type.STREAM));
                MetadataTask task = type == Audio607972.class ? ((Audio607972) activity).metadataTask : ((Audio607981) activity).metadataTask;
                progress.cancel();
                Harness.pump();
                assertTrue(task.isCancelled());
                assertFalse(progress.isShowing());
                // Closing the server ends the fetch (reset or refused connection).
                stalled.close();
                Harness.await("the task's end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
                Harness.pump();
                assertSame(progress, ShadowDialog.getLatestDialog());
            }
        }
    }

    /**
     * Job 4: a missing asset file: Audio607972 only closes the progress, Audio607981 shows the
     * basic info (closure 18). A remote file whose tags cannot be read splits the same way.
     */
    @Test
    public void missingAssetAndUnreadableFileFollowEachScreensRule() throws Exception {
        try (LoopbackServer ignored = server(FEED)) {
            for (Class<?> type : SCREENS) {
                Activity activity = open(type).get();
                AudioItem asset = item(activity, AudioItem.Type.ASSET);
                asset.uri = "missing.wav";
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(activity, AudioItem.Type.FILE).uri), new IllegalArgumentException("unreadable"));
                if (type == Audio607972.class) {
                    expectNoInfo(activity, AudioItem.Type.ASSET);
                    expectNoInfo(activity, AudioItem.Type.FILE);
                } else {
                    Dialog dialog = info(activity, AudioItem.Type.ASSET);
                    assertEquals("Tone C", text(dialog, R.id.title_text));
                    assertEquals(asset.description, text(dialog, R.id.description_text));
                    dialog.dismiss();
                    assertEquals("Episode", text(info(activity, AudioItem.Type.FILE), R.id.title_text));
                }
            }
        }
    }

    /** Job 5: recreating the screen with the info dialog open shows the same text, without a new fetch. */
    @Test
    public void recreationKeepsTheInfoDialog() throws Exception {
        try (LoopbackServer server = server(FEED)) {
            server.serve("/7.html", "text/html", STATS);
            for (Class<?> type : SCREENS) {
                ActivityController<Activity> controller = open(type);
                Dialog before = info(controller.get(), AudioItem.Type.STREAM);
                int fetches = asked(server);
                controller.recreate();
                Harness.pump();
                Dialog after = ShadowDialog.getLatestDialog();
                assertSame(controller.get(), after.getOwnerActivity());
                assertTrue(after.isShowing());
                assertEquals("Live Stream" + NL + NL + "Song, with a comma", text(after, R.id.title_text));
                assertEquals(text(before, R.id.shoutcast_text), text(after, R.id.shoutcast_text));
                assertEquals(fetches, asked(server));
            }
            // Recreated while an asset's fetch runs and the feed's playlist is still loading: the
            // restored progress ends in the basic info.
            ActivityController<Activity> controller = open(Audio607981.class);
            askInfo(controller.get(), indexOf(controller.get(), AudioItem.Type.ASSET));
            controller.recreate();
            Harness.pump();
            Dialog after = ShadowDialog.getLatestDialog();
            assertSame(controller.get(), after.getOwnerActivity());
            assertTrue(after.isShowing());
            assertEquals("Tone C", text(after, R.id.title_text));
        }
    }
}
