package com.galbenia.music.wahyudev;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Readies a link for another app: prepare cleans it by flags, toExternal turns a page's intent:
 * link into the URI it carries.
 */
final class UriIntentFactory {
    /** "scheme://rest" becomes "scheme:rest", the opaque form viewers take. */
    static final int OPAQUE = 0x0001;
    /** Spaces left in the link are written as %20. */
    static final int ENCODE_SPACES = 0x0002;
    /** The "#..." part, an anchor in the page, is dropped. */
    static final int DROP_FRAGMENT = 0x0008;
    /** Spaces (also as %20) are taken out of the address, the part before any '?'. */
    static final int STRIP_ADDRESS_SPACES = 0x0010;
    /** White space around the link is trimmed. */
    static final int TRIM = 0x0100;
    /** The scheme is lower-cased, as intent filters match schemes exactly. */
    static final int NORMALIZE_SCHEME = 0x0400;

    private UriIntentFactory() {
    }

    /**
     * The link cleaned by the flags above; other bits are ignored. Applied in the order TRIM,
     * NORMALIZE_SCHEME, DROP_FRAGMENT, OPAQUE, STRIP_ADDRESS_SPACES, ENCODE_SPACES.
     */
    static Uri prepare(Uri uri, int flags) {
        String link = uri.toString();
        if ((flags & TRIM) != 0) {
            link = link.trim();
        }
        int colon = link.indexOf(':');
        if (colon < 0) {
            return Uri.parse(link);
        }
        String scheme = link.substring(0, colon);
        String rest = link.substring(colon + 1);
        if ((flags & NORMALIZE_SCHEME) != 0) {
            scheme = scheme.toLowerCase(Locale.US);
        }
        if ((flags & DROP_FRAGMENT) != 0 && rest.indexOf('#') >= 0) {
            rest = rest.substring(0, rest.indexOf('#'));
        }
        if ((flags & OPAQUE) != 0 && rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        if ((flags & STRIP_ADDRESS_SPACES) != 0) {
            int query = rest.indexOf('?');
            String address = query >= 0 ? rest.substring(0, query) : rest;
            rest = address.replace("%20", "").replace(" ", "") + (query >= 0 ? rest.substring(query) : "");
        }
        if ((flags & ENCODE_SPACES) != 0) {
            rest = rest.replace(" ", "%20");
        }
        return Uri.parse(scheme + ":" + rest);
    }

    /**
     * The URI another app should get for a link: for an intent: link (intent://...#Intent;...;end)
     * the data URI it carries, any other link as it is with its scheme lower-cased.
     * URISyntaxException when an intent: link is malformed or carries no URI.
     */
    static Uri toExternal(Uri uri) throws URISyntaxException {
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return uri.normalizeScheme();
        }
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            throw new URISyntaxException(uri.toString(), "intent link carries no URI");
        }
        return data;
    }
}
