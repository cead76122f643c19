package com.galbenia.music.wahyudev;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat choices. The screen
 * and AudioService share one instance while both hold the same list. Playlists are built by a
 * PlaylistExpander (from the resource arrays, fetching feed entries) and saved to and loaded from
 * a JSON file by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Kept with the playlist and saved with it. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum MoveType { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    /** Identifies the playlist across rebuilds; the name unless the expander was given one. */
    public String id;
    public String name;
    public String description;
    public int version;
    public String author;
    public long created;
    /** The assets folder of the ASSET tracks, taken from the name (the part before its last '/'). */
    public String folder;
    /** The class name of the screen the playlist belongs to. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when any entry of the type array (with a file beside it) is a feed, so the playlist
     * must be expanded by the playlist manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ((files[i].length() > 0) && (parseType(types[i]) == AudioItem.Type.FEED))
                return true;
        }
        return false;
    }

    /**
     * The screen and AudioService share playlist instances without locking, so they are compared
     * and exchanged only on the main thread.
     */
    public static void validate() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Shared playlists are used on the main thread only");
    }

    static AudioItem.Type parseType(String word) {
        return (word == null || word.trim().length() == 0) ? AudioItem.Type.ASSET : AudioItem.Type.valueOf(word.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 when the playlist is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves the current index unchanged. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the following track. MANUAL always moves, from the last track back to the first.
     * AUTOMATIC (the current track has ended) stays on the track for ONE_TRACK, wraps for
     * ALL_TRACKS, and for OFF stops at the last track.
     *
     * @return false when there is no track to go on with.
     */
    public boolean moveToNext(MoveType moveType) {
        if (items.isEmpty())
            return false;
        if ((moveType == MoveType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK))
            return isValidIndex(currentIndex);
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if ((moveType == MoveType.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before, from the first track to the last.
     *
     * @return false when the playlist is empty.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;
        currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track stays current and comes first, so the
     * rest of the shuffled order follows it.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** The same playlist, possibly rebuilt or reloaded: same id, and same owner when both know it. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        return AudioItem.equal(id, other.id)
                && ((ownerClassName == null) || (other.ownerClassName == null) || ownerClassName.equals(other.ownerClassName));
    }

    /** The very same object, so a change to one (such as its order) is a change to the other. */
    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track, so
     * either can stand for the other.
     */
    public boolean matches(Playlist other) {
        if (other == this)
            return true;
        if (!isSamePlaylist(other) || (currentIndex != other.currentIndex) || (items.size() != other.items.size()))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Builds a Playlist: its name and modes, then its tracks from the four parallel resource
     * arrays (files, titles, descriptions, types). build() replaces each FEED entry by the items
     * of that RSS 2.0 feed, fetched over HTTP, so a list with feeds is built on a worker thread;
     * it can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String description;
        public int version;
        public String author;
        public long created;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private String id;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /** An expander owned by the given screen. */
        public PlaylistExpander(Context context) {
            this.ownerClassName = context.getClass().getName();
        }

        /** An expander that rebuilds the playlist with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one entry for each file; a missing title or description is empty, a missing type ASSET. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(parseType(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        private static String at(String[] array, int index) {
            return ((array != null) && (index < array.length)) ? array[index] : "";
        }

        /**
         * @return the playlist, with the first track current, or null when the expansion was
         *         cancelled or a feed could not be fetched or read.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = name;
            playlist.folder = ((name != null) && (name.lastIndexOf('/') > 0)) ? name.substring(0, name.lastIndexOf('/')) : "";
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.created = created;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled())
                        return null;
                    if (entry.type == AudioItem.Type.FEED)
                        playlist.items.addAll(fetchFeed(entry.uri));
                    else
                        playlist.items.add(entry);
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
                return null;
            }
            if (isCancelled())
                return null;
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        /** Reads the items of an RSS 2.0 feed that have an enclosure, as remote files. */
        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Feed " + url + " answered " + conn.getResponseCode());
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null, text = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (isCancelled())
                        break;
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = text = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            text = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        inItem = false;
                        if ((enclosure != null) && (enclosure.length() > 0))
                            feedItems.add(new AudioItem(AudioItem.Type.FILE, enclosure, (title != null) ? title.trim() : "", (text != null) ? text.trim() : ""));
                    }
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
            return feedItems;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops a pending or running build; a running fetch is disconnected. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Saves a playlist (its tracks, current index, modes, player state and the save time) as a JSON
     * file in the app's files dir, or loads one. Setting state to CANCELLED stops a pending or
     * running load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded (or last saved) playlist was saved, in System.currentTimeMillis() time. */
        public long savedTimeMillis;

        private Playlist playlist;

        /** A loader to load with. */
        public PlaylistLoader() {
        }

        /** A loader to save the given playlist with. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The loaded playlist (or the one to save). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the playlist file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optInt("version");
                loaded.author = json.optString("author", null);
                loaded.created = json.optLong("created");
                loaded.folder = json.optString("folder", "");
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")), track.getString("uri"),
                            track.optString("title", ""), track.optString("description", ""));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                int index = json.getInt("currentIndex");
                loaded.currentIndex = loaded.isValidIndex(index) ? index : (loaded.items.isEmpty() ? -1 : 0);
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled())
                state = LoaderState.FINISHED;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("author", playlist.author);
                json.put("created", playlist.created);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("type", item.type.name());
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.FINISHED;
        }
    }
}
