/*
 * Keeps a queue of URL-to-file download requests and reports each one's outcome to the app through
 * local broadcasts. onStartCommand runs on the main thread and records each URI in queuedUris, or
 * handles a CANCEL at once. onHandleIntent then takes the requests one by one on the IntentService
 * worker thread and runs download, which checks the volatile cancelRunning flag before each read.
 * The URI lists and runningUri are shared by both threads, so every access to them holds the lock
 * on this. Every outcome goes out through newBroadcast, which copies the request's extras so
 * receivers can tell which download it concerns.
 */
package com.galbenia.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time. The file is written
 * beside the target as ".part" and moved into place when complete, so a failed or cancelled
 * download keeps no file. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (EXTRA_ERROR_MESSAGE), each carrying the request's extras.
 * A CANCEL start intent for a URI stops its running download, or drops it from the queue.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.galbenia.music.player.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.galbenia.music.player.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.galbenia.music.player.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.galbenia.music.player.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.galbenia.music.player.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galbenia.music.player.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.galbenia.music.player.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.galbenia.music.player.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galbenia.music.player.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.galbenia.music.player.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.galbenia.music.player.extra.TOTAL_BYTES";
    /**
     * Used for both the connect timeout and the read timeout, so a stalled server ends the
     * download with an IOException after 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Progress is broadcast at most once per half second while reading, plus one final report when
     * the body is complete.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // URIs waiting in the queue, those cancelled while waiting, and the one downloading now;
    // guarded by this
    private final List<String> queuedUris = new ArrayList<>();
    /**
     * Holds URIs dropped from the queue whose intents are still waiting in the IntentService
     * queue; onHandleIntent uses up the mark and skips that intent.
     */
    private final Set<String> cancelledUris = new HashSet<>();
    private String runningUri;
    /**
     * Volatile because onStartCommand sets it on the main thread while the download loop reads it
     * without taking the lock.
     */
    private volatile boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is acted on here, before it would wait behind the downloads in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                boolean droppedFromQueue = false;
                synchronized (this) {
                    // For the running download only the flag is set; download notices it, stops
                    // and sends CANCELLED itself. A null URI is never queued, so a CANCEL without
                    // one changes nothing.
                    if ((uri != null) && uri.equals(runningUri)) {
                        cancelRunning = true;
                    }
                    else if (queuedUris.remove(uri)) {
                        cancelledUris.add(uri);
                        droppedFromQueue = true;
                    }
                }
                // Sent outside the lock so receivers never run while it is held.
                if (droppedFromQueue) {
                    broadcast(BROADCAST_CANCELLED, intent);
                }
            }
            else if (uri != null) {
                synchronized (this) {
                    queuedUris.add(uri);
                }
            }
        }
        // The CANCEL is queued too, as a no-op, so that the service stops once the queue is empty
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach the queue only to keep the service alive until it is empty; they
        // were already handled in onStartCommand.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        synchronized (this) {
            // Checking and consuming the cancel mark under the same lock as onStartCommand means a
            // CANCEL either finds the URI queued or finds it running, never neither.
            queuedUris.remove(fromUri);
            if (cancelledUris.remove(fromUri)) {
                return;
            }
            runningUri = fromUri;
            // Clears a flag left set by an earlier cancelled download, which would otherwise stop
            // this one at once.
            cancelRunning = false;
        }
        try {
            download(intent, fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        }
        finally {
            // With runningUri cleared, a late CANCEL for this URI falls through to the queue
            // branch and finds nothing to drop.
            synchronized (this) {
                runningUri = null;
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            broadcastError(request, "No URI or path to download");
            return;
        }
        File target = new File(toPath);
        // The download is not repeated; an existing target is reported as downloaded unless
        // EXTRA_OVERWRITE is true.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            // Only complete downloads are moved into place, so the file there is whole
            broadcast(BROADCAST_DOWNLOADED, request);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Any status outside 200 to 299 is an error, e.g. "HTTP 404 Not Found: <uri>".
            if ((code < 200) || (code >= 300)) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            }
            else if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error = "Unacceptable content type " + contentType + ": " + fromUri;
            }
            else if (!cancelRunning) {
                // This is -1 when the server sends no length; the final report then gives the byte
                // count read as the total.
                long totalBytes = connection.getContentLength();
                File directory = target.getParentFile();
                if (directory != null) {
                    // The result of mkdirs is not checked; if the folder cannot be made, the
                    // FileOutputStream below throws and that becomes the error.
                    directory.mkdirs();
                }
                broadcast(BROADCAST_DOWNLOADING, request);
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[16384];
                long progressBytes = 0;
                long lastReport = 0;
                int count;
                // lastReport starts at 0 and uptimeMillis is far past 500, so the first chunk is
                // reported at once. Chunks arriving every 100 ms are then reported on every fifth
                // chunk.
                while (!cancelRunning && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(request, progressBytes, totalBytes);
                        lastReport = now;
                    }
                }
                // The part file is closed before the rename so all its bytes are on disk; out is
                // set to null so the finally block does not close it again.
                out.close();
                out = null;
                if (!cancelRunning) {
                    broadcastProgress(request, progressBytes, (totalBytes > 0) ? totalBytes : progressBytes);
                    // An existing target (the overwrite case) is deleted before the rename; either
                    // step failing is reported as an error.
                    if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                        error = "Unable to write " + toPath;
                    }
                    else {
                        complete = true;
                    }
                }
            }
        }
        catch (IOException | ClassCastException e) {
            error = e.toString();
        }
        finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                // A cancelled or failed download leaves no partial file behind.
                part.delete();
            }
        }
        // The outcome is chosen in order: complete, then error, and otherwise a cancel during
        // reading or before the body.
        if (complete) {
            broadcast(BROADCAST_DOWNLOADED, request);
        }
        else if (error != null) {
            broadcastError(request, error);
        }
        else {
            broadcast(BROADCAST_CANCELLED, request);
        }
    }

    /**
     * True when the content type's media type is one of the given ones ("type/*" matches any
     * subtype).
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if ((contentType == null) || (unacceptable == null)) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : unacceptable) {
            String bad = type.trim().toLowerCase(Locale.US);
            if (bad.equals(mediaType)
                    || (bad.endsWith("/*") && mediaType.startsWith(bad.substring(0, bad.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // Nothing more can be done with it
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcastIntent = newBroadcast(BROADCAST_PROGRESS, request);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = newBroadcast(BROADCAST_ERROR, request);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
    }

    private static Intent newBroadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, EXTRA_FROM_URI included, are copied into the broadcast so
        // receivers can match it to their request.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }
}
