/*
 * A screen that shows one web page in a WebView and routes links the page opens. On create it
 * configures the WebView and loads either a bundled asset page, the saved history, or the default
 * content URL, in that order of preference. PageClient decides per URL whether the WebView loads
 * it or an Android intent handles it. It remembers the last URL in lastUrl and tracks the main
 * page in currentUrl. Through the shared loading and refreshItem fields it drives a progress
 * spinner on the refresh menu item. ChromeClient and onRequestPermissionsResult together answer
 * page geolocation requests through the geoCallback/geoOrigin pair. After the WebView's renderer
 * dies, webView becomes null, and the lifecycle, key and menu handlers check for that.
 */
package com.galbenia.music.wahyudev;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website788300 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();
    WebView webView;
    int themeRes = -1;
    MenuItem refreshItem;
    private String currentUrl;
    private int pendingRequest = -1;
    private boolean resumed;
    private boolean externalIntents = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Accepts a URL only if its path lies under /android_asset/ and no segment, split on either
     * slash, is "..". For example, path "/android_asset/Website788300/../x" yields a ".." segment
     * and is rejected.
     */
    private static boolean isAssetUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it, ignoring any lookup or
     * invocation failure. Calls are skipped once the renderer is gone and webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's action view for a spinner. onPageFinished sets it back to null when
     * the load ends.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website788300_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeRes == -1) {
            this.themeRes = AppInfo.getThemeId(this);
        }
        setToolbarTitle(R.string.Website788300_activity_title);
        // The CookieSyncManager instance must exist here, because onPause, onResume and
        // onPageFinished call getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed content is allowed in compatibility mode and third-party
            // cookies are accepted for this WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons
        // stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to an app that can view the URL with its reported MIME
                // type. If no such app exists, the URL goes to IntentUtils.openUrl instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website788300.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Website788300.this.webView.getContext(), url);
                }
            }
        });
        String filename = "";
        Intent intent = getIntent();
        // When the extra is absent, getStringExtra returns null. String.valueOf then appends
        // "null" to assetUrl, but the null check below stops that URL from loading.
        if (intent != null) {
            filename = intent.getStringExtra("com.galbenia.music.wahyudev.NAVIGATION_PAGE");
        }
        String assetUrl = "file:///android_asset/Website788300".concat(String.valueOf(filename));
        // An asset page named by the launching intent wins over saved state. Saved state wins over
        // the default content string.
        if (filename != null && !filename.equals("") && isAssetUrl(assetUrl)) {
            this.webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website788300_webview_content));
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu may be created after a load has already started, so the spinner is shown here
        // for a load still in progress.
        if (this.loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history before leaving the activity. After the renderer died,
        // webView is null and the key goes on as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // currentUrl holds the last page started other than about:blank. Refreshing after an
            // error page therefore loads the failed page again rather than the blank one.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allow = false;
        // Only the location request (code 1) made while a prompt is pending is handled here.
        // Everything else goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only when every requested permission was granted
        if (grantResults.length > 0) {
            // An empty result array leaves allow false. For {GRANTED, DENIED}, the loop stops at
            // index 1 with allow false.
            allow = true;
            int length = grantResults.length;
            int i = 0;
            while (i < length) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
                i++;
            }
        }
        // The pending callback is answered once and then cleared, so the next prompt starts fresh.
        // The false argument means the decision is not retained.
        this.geoCallback.invoke(this.geoOrigin, allow, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // startSync here pairs with stopSync in onPause. The resumed flag gates showRetryDialog.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.webView != null) {
            // Writes the WebView's back/forward history into the bundle, which onCreate passes to
            // restoreState when no asset page is requested.
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted at twice the estimated size, e.g. an estimate of 5 MB
            // raises the quota to 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // When geolocationEnabled is false, the origin is denied at the end without asking the
            // user.
            if (Website788300.this.geolocationEnabled) {
                // Both location permissions already held means the origin is allowed at once with
                // no prompt.
                if (ContextCompat.checkSelfPermission(Website788300.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website788300.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The callback and origin are kept so onRequestPermissionsResult, or the dialog's
                // cancel path, can answer the page later.
                Website788300.this.geoCallback = callback;
                Website788300.this.geoOrigin = origin;
                // If Android advises showing a rationale for either permission, a dialog explains
                // the request first. OK asks for the permissions, while Cancel or dismissing the
                // dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website788300.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website788300.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    new android.support.v7.app.AlertDialog.Builder(Website788300.this).setMessage(Website788300.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Each button listener switches on which, so whichever button fired
                            // decides between requesting permissions and denying.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website788300.this.geoCallback.invoke(Website788300.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website788300.this, Website788300.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website788300.this.geoCallback.invoke(Website788300.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website788300.this, Website788300.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Website788300.this.geoCallback.invoke(Website788300.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale is needed, so the system permission request is made directly. The
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Website788300.this, Website788300.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * lastUrl is the most recent URL this client routed. It is used to retry when the WebView
         * lands on about:blank.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page, the one recorded in currentUrl, triggers the
            // dialog. Errors for other URLs are ignored here.
            if (Website788300.this.currentUrl != null && Website788300.this.currentUrl.equals(failingUrl)) {
                // The error page is replaced with about:blank, which onPageStarted leaves out of
                // currentUrl. Retry can therefore still reload the failed page.
                view.loadUrl("about:blank");
                // A dialog is shown only while the activity is resumed and not finishing.
                // Otherwise the page stays blank with no prompt.
                if (Website788300.this.resumed && !Website788300.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website788300.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Website788300.this.currentUrl != null) {
                                view.loadUrl(Website788300.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer API errors go through the same path as the older callback, keyed on the
            // request URL.
            String failingUrl = request.getUrl().toString();
            showRetryDialog(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and dropped, and other code null-checks webView
            // afterwards. Returning true reports the crash as handled so the app process keeps
            // running.
            if (Website788300.this.webView != null) {
                Website788300.this.webView.destroy();
                Website788300.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked. Returning true tells the WebView not to
            // load it.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * Returning true means the URL was handled here and the WebView must not load it.
         * Returning false lets the WebView load it itself. Checks run in order: internal URIs,
         * tel, then sms/smsto only when externalIntents is false, mailto, geo, market,
         * vnd.youtube, and finally general URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriChecks.isInternalUri(uri)) {
                if (!IntentUtils.openUri(Website788300.this, uri)) {
                    Toast.makeText(Website788300.this.getApplicationContext(), Website788300.this.getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links open the dialer rather than calling directly.
                launchIntent(Intent.ACTION_DIAL, UriIntentFactory.prepare(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Website788300.this.externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchSms(UriIntentFactory.prepare(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // With externalIntents false, ordinary URLs load inside the WebView, and each one
                // is recorded in lastUrl before returning false.
                if (!Website788300.this.externalIntents) {
                    if ("file:///android_asset/webkit/".equals(urlString)) {
                        return false;
                    }
                    // A blank page follows a failed load; retry the last requested URL
                    if ("about:blank".equalsIgnoreCase(urlString)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            // If the URL before the blank page used one of the intent schemes, it
                            // is routed through handleUrl again instead of being loaded into the
                            // WebView.
                            boolean externalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                            if (externalScheme) {
                                handleUrl(view, lastUri);
                                return true;
                            }
                        }
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                    this.lastUrl = urlString;
                    return false;
                } else {
                    Uri externalUri = null;
                    String externalUrl = null;
                    try {
                        // With externalIntents true, web URIs still load in the WebView, while any
                        // other URI is converted and opened by an outside app.
                        if (UriChecks.isWebUri(uri)) {
                            this.lastUrl = urlString;
                            return false;
                        }
                        externalUri = UriIntentFactory.toExternal(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website788300.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        if (UriChecks.isWebUri(uri)) {
                            Toast.makeText(Website788300.this.getApplicationContext(), Website788300.this.getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlString;
                            return true;
                        } else if (externalUri != null) {
                            Toast.makeText(Website788300.this.getApplicationContext(), Website788300.this.getString(R.string.failed_to_open_url, UriChecks.describe(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(Website788300.this.getApplicationContext(), Website788300.this.getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlString;
                            return true;
                        }
                    }
                }
            }
        }

        /**
         * lastUrl is set before launching, so it is recorded even when the launch fails. A zero
         * errorMessageId suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Website788300.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website788300.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchSms(Uri uri, String scheme) {
            // lastUrl is set before launching, as in launchIntent.
            this.lastUrl = uri.toString();
            try {
                Website788300.this.startActivity(IntentUtils.buildSmsIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Website788300.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ending the load hides the refresh spinner and flushes cookies to storage.
            Website788300.this.loading = false;
            if (Website788300.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website788300.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank error page keeps Back from returning to it or to
                // the pages before it.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored as currentUrl, so refresh and Retry keep pointing at the
            // real page.
            if (!url.equals("about:blank")) {
                Website788300.this.currentUrl = url;
            }
            Website788300.this.loading = true;
            Website788300.this.updateRefreshIcon();
        }
    }
}
