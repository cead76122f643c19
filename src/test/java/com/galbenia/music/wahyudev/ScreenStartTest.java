/*
 * Opens each launcher screen under Robolectric and checks what it first shows. For the two audio
 * screens that is the action bar title, the playlist rows and the playback controls in their
 * stopped state; for the web screen it is the URL its WebView loaded. describeAudioScreen turns an
 * audio screen into text, laying out the RecyclerView itself so its rows exist, and the tests
 * print it before their assertions. Every test goes through setUp's Harness calls first, and
 * through open, which builds the activity and calls Harness.pump before any view is read.
 */
package com.galbenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start: each launcher screen opens and shows its title, its track list and the stopped
 * controls, or its web page. It prints what each screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    @Before
    public void setUp() {
        // Both Harness calls run before every test, ahead of any activity being built, and in this
        // order.
        Harness.resetLocalBroadcasts();
        Harness.bindRealServices();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // Robolectric's setup() drives create, start, post-create, resume and visible, so the
        // action bar and the view tree exist when get() returns.
        T activity = Robolectric.buildActivity(type).setup().get();
        Harness.pump();
        return activity;
    }

    private static String describeAudioScreen(AppCompatActivity activity) {
        // The heading comes from the support action bar, so the screen must be an
        // AppCompatActivity that has one.
        StringBuilder out = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Nothing lays the list out on its own here, so it is measured and laid out by hand. The
        // 4000-pixel height leaves room for a short playlist's rows to be bound as children; rows
        // past that height would not be printed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // Only bound child views are walked, numbered from 1, each as "title | description"; four
        // rows print as 1. to 4.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("  ").append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.item_title)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.item_description)).getText()).append('\n');
        }
        // Prints "track current/total", then [play] when the play button is visible and [pause]
        // otherwise. A freshly opened screen is expected to read 0:00 with [play].
        out.append("  controls: ").append(text(activity, R.id.track_title))
                .append(" ").append(text(activity, R.id.time_current)).append("/").append(text(activity, R.id.time_total))
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : " [pause]");
        return out.toString();
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView on the screen; a missing view or another view type throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void audio607972OpensWithItsTracksAndStoppedControls() {
        Audio607972 activity = open(Audio607972.class);
        String shown = describeAudioScreen(activity);
        System.out.println(shown);
        // The title must equal the string resource, and the adapter must hold exactly as many
        // items as the track-title array.
        assertEquals(activity.getString(R.string.Audio607972_activity_title), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(activity.getResources().getStringArray(R.array.Audio607972_track_titles).length, list.getAdapter().getItemCount());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Its feed entry is expanded from the sample feed on localhost, between its two own tracks. */
    @Test
    public void audio607981OpensWithItsExpandedTracks() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Sample</title>"
                    + "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + LoopbackServer.BASE + "/audio/e1.wav\" type=\"audio/wav\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"" + LoopbackServer.BASE + "/audio/e2.wav\" type=\"audio/wav\"/></item>"
                    + "</channel></rss>");
            Audio607981 activity = open(Audio607981.class);
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The feed entry is fetched from the loopback server after the screen opens, so the
            // test waits for four items: the screen's two own tracks plus the two episodes that
            // replace the entry. With Tone C at 0 and Episode 2 at 2, the order is own track,
            // Episode 1, Episode 2, own track.
            Harness.await("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
            System.out.println(describeAudioScreen(activity));
            assertEquals(activity.getString(R.string.Audio607981_activity_title), activity.getSupportActionBar().getTitle().toString());
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            assertEquals("Tone C", adapter.getItem(0).title);
            assertEquals("Episode 2", adapter.getItem(2).title);
            assertEquals("0:00", text(activity, R.id.time_current));
        }
    }

    @Test
    public void website788300OpensTheStartPage() {
        Website788300 activity = open(Website788300.class);
        WebView webView = activity.findViewById(R.id.webView1);
        // Robolectric's WebView shadow records the last URL passed to loadUrl instead of loading
        // it, so the URL can be compared with the resource string.
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + "\n  page: " + url);
        assertEquals(activity.getString(R.string.Website788300_webview_content), url);
        assertTrue(activity.getSupportActionBar().getTitle().length() > 0);
    }
}
