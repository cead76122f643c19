package com.galbenia.music.wahyudev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTcast server's stats, read from its 7.html page. The page body is one line of seven
 * comma-separated fields: current listeners, status, peak, max, unique, bitrate, song title. The
 * title is last and may itself hold commas. status is 1 while a source feeds the stream (online)
 * and 0 otherwise.
 */
final class ShoutcastStats {
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    private ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance meaning "no stats"; callers compare with it by reference.
     */
    static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports, or "".
     */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the stats line from a 7.html page, from inside its body when it has one. Gives null
     * when the page holds no such line.
     */
    static ShoutcastStats parse(String page) {
        final Matcher matcher = BODY.matcher(page);
        final String line = (matcher.find() ? matcher.group(1) : page).trim();
        final String[] fields = line.split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new ShoutcastStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
