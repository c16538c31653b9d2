package com.mivorio.dev452380.app471218;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because a screen keeps it in its saved state and the
 * ringtone service receives it in an intent.
 */
public class AudioItem implements Parcelable {

    /** What a track is; the playlist arrays name it by the lower-case constant name. */
    public enum TrackType {
        /** a file bundled under the assets, in the playlist's folder */
        ASSET,
        /** a remote audio file */
        FILE,
        /** a live stream, which has no end and no length */
        STREAM,
        /** a podcast feed (RSS), which expands into the files its items enclose */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType of(String token) {
            // Locale.US keeps the upper-casing the same whatever the device language, so "
            // podcast" gives PODCAST. An unknown token throws IllegalArgumentException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    /** the asset's file name within the playlist folder, or a remote URL; the cache key */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** an item that matches no track */
    public static AudioItem empty() {
        // Its uri is not http, so it is neither cacheable nor shareable.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote track: its URL may be appended to the text that shares it. */
    public boolean isShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == TrackType.FILE && isShareableUrl();
    }

    /** The same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are not compared.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    /** Two items are the same track, or both are null. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads in exactly this order. type must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The exact constant name as written by name(), not the lenient of().
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
