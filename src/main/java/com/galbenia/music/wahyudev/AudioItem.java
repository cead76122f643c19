package com.galbenia.music.wahyudev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (uri, read according to type) and what the screens
 * show about it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from. The resource arrays name these in lower case ("asset",
     * "file", "stream", "feed").
     */
    public enum Type {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A remote live stream. */
        STREAM,
        /** A remote RSS 2.0 feed; expanding the playlist replaces it by its enclosures. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public Type type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that is the same as no real track, for comparisons where there is no current item.
     */
    public static AudioItem empty() {
        return new AudioItem(Type.ASSET, "", "", "");
    }

    /**
     * True when both are null, or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    /**
     * The same track: same type, URI and title (the other fields may differ between a playlist
     * and its reloaded copy).
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (type == other.type) && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Played from the network, so the URI is worth showing when the track is shared.
     */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /**
     * A remote track whose audio can be downloaded into the audio cache (callers leave out live
     * streams themselves).
     */
    public boolean isCacheable() {
        return isRemote() && (type != Type.FEED);
    }

    static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(Type.valueOf(source.readString()), source.readString(), source.readString(), source.readString());
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
