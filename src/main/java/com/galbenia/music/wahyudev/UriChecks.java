package com.galbenia.music.wahyudev;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the website screen's links apart and words them for messages.
 */
final class UriChecks {
    /**
     * The app's own scheme: a link scheme://ScreenName[/page] names one of the app's screens.
     */
    static final String INTERNAL_SCHEME = "andromo";

    /**
     * Descriptions longer than this are cut for a toast.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriChecks() {
    }

    static boolean isInternalUri(Uri uri) {
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for http and https links, the ones the WebView loads itself.
     */
    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A tel: link as the dialer takes it: the number with only its dialable characters, so
     * "tel:+1 (555) 010-2030" becomes tel:+15550102030.
     */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /**
     * Where a link goes, in readable words: the address of an opaque link (tel:, mailto:, sms:,
     * geo:) without its parameters, else host and path; the whole link when those are empty.
     */
    static String describe(Uri uri) {
        String text;
        if (uri.isOpaque()) {
            String part = uri.getEncodedSchemeSpecificPart();
            int query = part.indexOf('?');
            text = Uri.decode(query >= 0 ? part.substring(0, query) : part);
        } else {
            String host = uri.getHost();
            String path = uri.getPath();
            text = (host != null ? host : "") + (path != null ? path : "");
        }
        return text.isEmpty() ? uri.toString() : text;
    }

    /**
     * Cuts text longer than MAX_DISPLAY_LENGTH, ending it with an ellipsis.
     */
    static String shortenForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
