/*
 * Robolectric tests that build the Website788300 activity and then act as its WebView, calling the
 * screen's own WebViewClient, WebChromeClient and download listener by hand. Each test checks what
 * the shadows record: loaded URLs, started intents, toasts, dialogs and permission requests. Each
 * test starts with open(), which rebuilds the activity and stores both the controller and the
 * activity in fields. web(), client() and tap() read those fields, so they reach whichever screen
 * was built last. A test that builds a screen some other way must reassign both fields itself.
 */
package com.galbenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The website screen: its pages, the links of its start page, load errors, refresh and Back,
 * downloads and the page's location prompt, driven through the screen's own WebView clients.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Intent extra the screen reads for the page to show; open() puts it only when a page is
     * given, so null means the start page.
     */
    private static final String EXTRA_PAGE = "com.galbenia.music.wahyudev.NAVIGATION_PAGE";
    private static final String PAGES = "file:///android_asset/Website788300/";
    /**
     * Remote-looking address passed as a plain string to requests, errors, downloads and prompts;
     * the tests never fetch it.
     */
    private static final String SERVER = "http://localhost:8607/";

    /**
     * Reassigned by every open(), so recreate() and pause() in a test act on the screen built
     * last.
     */
    private ActivityController<Website788300> controller;
    private Website788300 activity;

    private Website788300 open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website788300.class);
        if (page != null) {
            intent.putExtra(EXTRA_PAGE, page);
        }
        // setup() runs create, start, resume and visible in order, so the WebView and its clients
        // exist before the test touches them.
        controller = Robolectric.buildActivity(Website788300.class, intent).setup();
        activity = controller.get();
        // Runs what the screen posted to the main looper during setup, so it has taken effect
        // before any assertion reads the last loaded URL.
        idle();
        return activity;
    }

    private ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds a GET request that has a user gesture, no redirect and no headers; mainFrame decides
     * whether an error on it counts as the page failing or only a subresource failing.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Fixed error object; no assertion depends on its code or its text.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }

    /** A link tapped in the page, as the WebView asks the screen about it. */
    private boolean tap(String url) {
        // A true result means the screen dealt with the URL itself, by an intent or a toast; false
        // lets the WebView load it in place.
        return client().shouldOverrideUrlLoading(activity.webView, request(url, true));
    }

    private String readAsset(String url) throws Exception {
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Installs another app whose one screen takes the action on links of the scheme (any type). */
    private void installApp(String name, String action, String scheme) {
        ComponentName component = new ComponentName(name, name + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // The default category is needed because an implicit intent passed to startActivity
        // carries it, and a filter without it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void pressBack() {
        // Both halves are sent, so that handling tied to either the key-down or the key-up runs as
        // it would for a real press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Job 1: the start page, a named asset page, a climbing path, and recreation. */
    @Test
    public void opensStartPageNamedPageAndSavedState() throws Exception {
        open(null);
        // The expected start URL comes from a string resource, so a change to that resource moves
        // the expectation with it.
        String start = activity.getString(R.string.Website788300_webview_content);
        assertEquals(start, web().getLastLoadedUrl());
        assertTrue(readAsset(start).contains("<a href="));

        // The leading slash is dropped before the join: /page2.html becomes PAGES + page2.html.
        open("/page2.html");
        assertEquals(PAGES + "page2.html", web().getLastLoadedUrl());
        assertTrue(readAsset(web().getLastLoadedUrl()).contains("About the app"));

        // Paths that climb out of the asset folder, with forward or back slashes, must fall back
        // to the start page.
        for (String climbing : new String[]{"/../../shared_prefs/prefs.xml", "/..\\..\\databases\\x.db"}) {
            open(climbing);
            assertEquals(climbing, start, web().getLastLoadedUrl());
        }

        open(null);
        // Two history entries leave a page to go back to, so after recreate() both the current URL
        // and canGoBack() must come back.
        web().pushEntryToHistory(start);
        web().pushEntryToHistory(PAGES + "page2.html");
        controller.recreate();
        // recreate() makes a new activity instance, so the field is refreshed before webView is
        // read.
        activity = controller.get();
        assertEquals(PAGES + "page2.html", activity.webView.getUrl());
        assertTrue(activity.webView.canGoBack());
    }

    /** Job 2: each link of the start page goes where its scheme says. */
    @Test
    public void startPageLinksOpenTheirApps() throws Exception {
        open(null);
        String start = web().getLastLoadedUrl();
        // Collects every double-quoted href in the start page; single-quoted or unquoted links are
        // not matched.
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(readAsset(start));
        List<String> seen = new ArrayList<>();
        while (links.find()) {
            // A value with no colon is a relative asset link and is joined to PAGES; a value with
            // a colon is kept as an absolute URL with its own scheme.
            String url = links.group(1).contains(":") ? links.group(1) : PAGES + links.group(1);
            String scheme = Uri.parse(url).getScheme();
            seen.add(scheme);
            boolean handled = tap(url);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // file and http links stay in the WebView: the client returns false and starts
            // nothing.
            if (scheme.equals("file") || scheme.equals("http")) {
                assertFalse(url, handled);
                assertNull(url, started);
            } else if (scheme.equals("andromo")) {
                assertTrue(handled);
                // The link's host names the screen, and the component is the package plus that
                // host; host Website788300 gives com.galbenia.music.wahyudev.Website788300.
                assertEquals(activity.getPackageName() + "." + Uri.parse(url).getHost(), started.getComponent().getClassName());
            } else {
                assertTrue(url, handled);
                // tel goes to ACTION_DIAL, sms to ACTION_SENDTO and the other schemes to
                // ACTION_VIEW, each with the link unchanged as its data.
                assertEquals(url, scheme.equals("tel") ? Intent.ACTION_DIAL : scheme.equals("sms") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, started.getAction());
                assertEquals(url, started.getDataString());
            }
        }
        // Fails if the start page loses one of these kinds of link, since that would leave its
        // branch above untested.
        for (String scheme : new String[]{"file", "andromo", "tel", "sms", "mailto", "geo", "market", "vnd.youtube", "http"}) {
            assertTrue(scheme, seen.contains(scheme));
        }
        assertNull(ShadowToast.getLatestToast());
    }

    /** Job 2: an internal link with a page opens that screen on that page; an unknown one toasts. */
    @Test
    public void internalLinksOpenTheNamedScreenAndPage() {
        open(null);
        assertTrue(tap("andromo://Website788300/page2.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website788300.class.getName(), started.getComponent().getClassName());
        // The started intent is fed into a fresh activity to show that the page path it carries is
        // loaded; open() is bypassed, so both fields are set here.
        controller = Robolectric.buildActivity(Website788300.class, started).setup();
        activity = controller.get();
        assertEquals(PAGES + "page2.html", web().getLastLoadedUrl());

        // An unknown screen still counts as handled, so the WebView does not load the link; the
        // only result is a toast.
        assertTrue(tap("andromo://NoSuchScreen"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The toast text is formatted with the host, NoSuchScreen, as its argument.
        assertEquals(activity.getString(R.string.failed_to_open_url, "NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    /** Job 2: with no app for a link its toast shows; an app that is there gets the link. */
    @Test
    public void linksWithNoAppShowTheirToast() {
        open(null);
        // With checkActivities on, starting an intent that no activity matches fails as it would
        // on a device, and that failure leads the screen to its toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[] links = {"tel:5550100", "mailto:a@example.com", "geo:0,0", "market://details?id=x", "vnd.youtube:v", "smsto:5550100"};
        // toasts[i] is the message expected for links[i]; vnd.youtube and smsto both get the
        // generic no-app message.
        int[] toasts = {R.string.dialer_not_available, R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
                R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_url};
        for (int i = 0; i < links.length; i++) {
            // Cleared each round, so a toast left from the previous link cannot satisfy this
            // link's check.
            ShadowToast.reset();
            assertTrue(links[i], tap(links[i]));
            assertEquals(links[i], activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertNull(links[i], shadowOf(activity).getNextStartedActivity());
        }
        installApp("dialer", Intent.ACTION_DIAL, "tel");
        ShadowToast.reset();
        assertTrue(tap("tel:+1 (555) 010-2030"));
        // The number is stripped of spaces, brackets and dashes: +1 (555) 010-2030 becomes
        // +15550102030.
        assertEquals("+15550102030", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertNull(ShadowToast.getLatestToast());
    }

    /** The links' rules: a message body and a page anchor. */
    @Test
    public void messageBodyAndAnchorAreHandedOver() {
        open(null);
        assertTrue(tap("sms:5550100?body=Hello%20there"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The query is taken off the data, and its URL-decoded body goes in the sms_body extra:
        // Hello%20there becomes Hello there.
        assertEquals("sms:5550100", sms.getDataString());
        assertEquals("Hello there", sms.getStringExtra("sms_body"));
        assertTrue(tap("mailto:music@example.com#top"));
        // The #top fragment is dropped before the address reaches the mail app.
        assertEquals("mailto:music@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Job 3: a failed main page blanks with a retry dialog; Retry reloads it; subresources and a paused screen show none. */
    @Test
    public void mainPageErrorOffersRetry() {
        open(null);
        WebView view = activity.webView;
        // A remote http page loads in place, as it does for the start page's links.
        assertFalse(tap(SERVER));
        client().onPageStarted(view, SERVER, null);
        // A failed subresource, here an image, must neither show a dialog nor change what is
        // loaded.
        client().onReceivedError(view, request(SERVER + "logo.png", false), error());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.Website788300_webview_content), web().getLastLoadedUrl());

        client().onReceivedError(view, request(SERVER, true), error());
        assertEquals("about:blank", web().getLastLoadedUrl());
        // Driving the blank page through start and finish is what brings about the history clear
        // and the retry dialog in this test.
        client().onPageStarted(view, "about:blank", null);
        client().onPageFinished(view, "about:blank");
        assertTrue(web().wasClearHistoryCalled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SERVER, web().getLastLoadedUrl());

        // While the screen is paused the page still blanks, but no dialog may appear.
        controller.pause();
        ShadowDialog.reset();
        client().onReceivedError(view, request(SERVER, true), error());
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Job 4: Refresh reloads the current page showing progress while it loads; Back walks history first. */
    @Test
    public void refreshReloadsAndBackWalksHistory() {
        open(null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        String page2 = PAGES + "page2.html";
        client().onPageStarted(activity.webView, page2, null);
        // From page start until page finish, a progress bar takes the Refresh item's place as its
        // action view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client().onPageFinished(activity.webView, page2);
        assertNull(refresh.getActionView());
        // Refresh reloads the page last reported by onPageStarted, page2.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(page2, web().getLastLoadedUrl());

        web().pushEntryToHistory(activity.getString(R.string.Website788300_webview_content));
        web().pushEntryToHistory(page2);
        // The first Back has a history entry behind it, so it goes back once and keeps the screen;
        // the second has none, so it finishes the screen without another goBack.
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Once the renderer has died and the WebView is gone, Back still leaves the screen.
        open(null);
        // After the render process is reported gone, Back must still finish the screen.
        client().onRenderProcessGone(activity.webView, null);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /** Job 5: a download goes to a viewer for its type, else the URL is opened. */
    @Test
    public void downloadGoesToViewerOrOpensUrl() {
        open(null);
        String url = SERVER + "audio/e1.mp3";
        // A known MIME type gives a VIEW intent that carries both the URL and the type.
        web().getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 1234);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("audio/mpeg", viewer.getType());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp("browser", Intent.ACTION_VIEW, "http");
        // The only installed app has a browser filter with no types, so it cannot take the typed
        // viewer intent; the fallback opens the bare URL with no type.
        web().getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/x-unknown", 1234);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        assertNull(opened.getType());
    }

    /** Records a location prompt's answers as "origin allow retain". */
    private static final class Answers extends ArrayList<String> implements GeolocationPermissions.Callback {
        /**
         * Each answer becomes one entry, so the list's size counts how many times the prompt was
         * answered.
         */
        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            add(origin + " " + allow + " " + retain);
        }
    }

    /** Job 6: as shipped, a location prompt is denied at once and nothing is asked. */
    @Test
    public void locationPromptDeniedAsShipped() {
        open(null);
        Answers answers = new Answers();
        // As built, the prompt is answered false, not retained, and no runtime permission is asked
        // for.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, answers);
        assertEquals(Collections.singletonList(SERVER + " false false"), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Job 6: with geolocation on, the permission result answers the pending prompt once. */
    @Test
    public void permissionResultAnswersPendingPromptOnce() {
        open(null);
        // Private field set by reflection; renaming it breaks this test only at run time.
        ReflectionHelpers.setField(activity, "geolocationEnabled", true);
        String[] location = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        Answers answers = new Answers();
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, answers);
        // The prompt asks for location with request code 1 and holds its callback unanswered.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
        activity.onRequestPermissionsResult(1, location, new int[]{0, 0});
        // The second identical result adds nothing, because the held callback was answered by the
        // first.
        activity.onRequestPermissionsResult(1, location, new int[]{0, 0});
        assertEquals(Collections.singletonList(SERVER + " true false"), answers);

        web().getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, answers);
        // A result with any other request code is ignored; the code 1 result that follows it
        // contains one denial (-1), so the answer is false.
        activity.onRequestPermissionsResult(2, location, new int[]{0, 0});
        activity.onRequestPermissionsResult(1, location, new int[]{0, -1});
        assertEquals(SERVER + " false false", answers.get(1));
        assertEquals(2, answers.size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Once both permissions are granted, the prompt is answered true during the call itself.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, answers);
        assertEquals(SERVER + " true false", answers.get(2));
    }
}
