package com.galbenia.music.wahyudev;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what the website screen's links name: the app's own screens, viewers for URLs, and
 * messaging apps.
 */
final class IntentUtils {
    /**
     * Extra naming an asset page for the website screen, as a path under its asset folder.
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.galbenia.music.wahyudev.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens the screen an internal link names: the host is the screen's class name in the app's
     * package, and a path (e.g. scheme://Website788300/about.html) goes along as its navigation
     * page. Returns false when the app has no such screen.
     */
    static boolean openUri(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + screen);
        try {
            context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Hands the URL to whatever app views it; ActivityNotFoundException when none does.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A messaging intent for an sms: or smsto: link: SENDTO the link's address, with its body
     * parameter (scheme:number?body=text) as the message text.
     */
    static Intent buildSmsIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (query >= 0 ? part.substring(0, query) : part)));
        if (query >= 0) {
            for (String parameter : part.substring(query + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }
}
