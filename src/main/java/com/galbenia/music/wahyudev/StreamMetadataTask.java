package com.galbenia.music.wahyudev;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's server stats from "7.html" at the root of the stream's server, for
 * example http://host:8000/7.html for the stream http://host:8000/live. Failures:
 * ERROR_NO_STATS when the server answers without the page (or the URL is unusable),
 * ERROR_CONNECTION when it cannot be reached in time, ERROR_BAD_DATA when the page holds no stats
 * line.
 */
class StreamMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Only the start of the answer is read: a server without the page may send the endless
     * stream instead.
     */
    private static final int MAX_CHARS = 8192;

    StreamMetadataTask(AudioItem item, MetadataListener listener) {
        super(item, listener);
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            final URL statsUrl = new URL(new URL(urls[0]), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = MetadataListener.ERROR_NO_STATS;
                return null;
            }
            final StringBuilder page = new StringBuilder();
            final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                final char[] buffer = new char[1024];
                int count;
                while ((page.length() < MAX_CHARS) && !isCancelled() && ((count = reader.read(buffer)) != -1))
                    page.append(buffer, 0, count);
            }
            finally {
                reader.close();
            }
            final ShoutcastStats stats = ShoutcastStats.parse(page.toString());
            if (stats == null)
                errorCode = MetadataListener.ERROR_BAD_DATA;
            return stats;
        }
        catch (MalformedURLException e) {
            errorCode = MetadataListener.ERROR_NO_STATS;
            return null;
        }
        catch (IOException e) {
            errorCode = MetadataListener.ERROR_CONNECTION;
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
