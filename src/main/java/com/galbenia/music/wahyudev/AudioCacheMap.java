package com.galbenia.music.wahyudev;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's records: track URL to CacheItem, kept in the order they were added and
 * bounded to a maximum count. Adding a record past the bound evicts the oldest one and deletes
 * its file. The methods are synchronized, because the screens' sync task and the loader, saver
 * and updater services use the maps from their own threads.
 */
class AudioCacheMap {

    /**
     * Told when a record is evicted: its key, its file and whether the file is gone.
     */
    interface EvictionListener {
        void onEvicted(String key, String filePath, boolean successful);
    }

    /** A shared map that takes no records, marking that no real map is in place. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the cached audio files; set by init. */
    private static String directory = "";

    CacheBinder.StatusListener statusListener;
    EvictionListener evictionListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /**
     * Set the folder of the cached files: audio_cache in the app's files dir.
     */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    String getDirectory() {
        return directory;
    }

    // =========================================================================
    synchronized boolean hasItem(String key) {
        // True for any record, whatever its status: the callers read the record next
        return (key != null) && items.containsKey(key);
    }

    synchronized boolean hasCachedFile(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.downloaded && (item.filePath.length() > 0);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized String getCachedName(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.fileName : "";
    }

    /**
     * The path of a record's file, found by the record's URL or by its file name.
     */
    synchronized String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null) {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        if (item == null) {
            for (CacheItem other : items.values()) {
                if (keyOrFileName.equals(other.fileName)) {
                    item = other;
                    break;
                }
            }
        }
        return (item != null) ? item.filePath : "";
    }

    /**
     * A path in the cache folder for the URL's file: a hash of the URL with the URL's extension,
     * numbered when another record already uses that name.
     */
    synchronized String newFilePath(String key) {
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if ((dot >= 0) && (segment.length() - dot <= 6) && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot).toLowerCase(Locale.US);
        }
        String base = String.format(Locale.US, "%08x", key.hashCode());
        String name = base + extension;
        for (int n = 1; isNameUsedByOther(name, key); n++) {
            name = base + "-" + n + extension;
        }
        return new File(directory, name).getAbsolutePath();
    }

    private boolean isNameUsedByOther(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if ((item != null) && (item.status != status)) {
            item.status = status;
            item.modified = System.currentTimeMillis();
            notifyStatus(key, item);
        }
    }

    synchronized void setFlag(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if ((item != null) && (item.downloaded != downloaded)) {
            item.downloaded = downloaded;
            item.modified = System.currentTimeMillis();
            notifyStatus(key, item);
        }
    }

    synchronized void setPath(String key, String filePath) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.filePath = (filePath != null) ? filePath : "";
            item.fileName = new File(item.filePath).getName();
            item.modified = System.currentTimeMillis();
        }
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
            item.modified = System.currentTimeMillis();
        }
    }

    synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Take the other map's records that this map lacks or holds in an older state.
     */
    void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            if (maxSize <= 0) {
                return;
            }
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || (entry.getValue().modified > mine.modified)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    // =========================================================================
    /**
     * The record for the key, made (and the oldest evicted past the bound) when missing.
     */
    private CacheItem obtain(String key) {
        if ((key == null) || (key.length() == 0) || (maxSize <= 0)) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.modified = System.currentTimeMillis();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > maxSize) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String filePath = eldest.getValue().filePath;
            if (filePath.length() > 0) {
                File file = new File(filePath);
                boolean successful = !file.exists() || file.delete();
                if (evictionListener != null) {
                    evictionListener.onEvicted(eldest.getKey(), filePath, successful);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    // =========================================================================
    /**
     * Write the records as JSON to the named file in the app's files dir, through a temporary
     * file so that a failed write leaves the old file whole.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray records = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("key", entry.getKey());
                record.put("path", item.filePath);
                record.put("downloaded", item.downloaded);
                record.put("status", item.status.name());
                record.put("progress", item.progress);
                record.put("modified", item.modified);
                records.put(record);
            }
        }
        JSONObject root = new JSONObject();
        root.put("records", records);
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Read a map written by save.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
        JSONArray records = new JSONObject(bytes.toString("UTF-8")).getJSONArray("records");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filePath = record.optString("path", "");
            item.fileName = new File(item.filePath).getName();
            item.downloaded = record.optBoolean("downloaded");
            try {
                item.status = CacheItem.CacheStatus.valueOf(record.optString("status", "NONE"));
            }
            catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status " + record.optString("status"));
            }
            item.progress = record.optInt("progress");
            item.modified = record.optLong("modified");
            map.items.put(record.getString("key"), item);
        }
        map.trim();
        return map;
    }
}
