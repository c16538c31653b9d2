package com.mivorio.dev452380.app471218;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a tag the file lacks is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata gives null for a missing tag; "" keeps every field non-null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
