package com.mivorio.dev452380.app471218;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, given by its path or http URL.
 */
public class FileInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(uris[0])) {
                // Network URLs need the overload that takes headers; the empty map adds none.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            // setDataSource throws IllegalArgumentException, a RuntimeException, for a source it
            // cannot open. The listener then receives null.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read.
            return null;
        } finally {
            // Runs on every path, so the retriever is freed whether or not the tags were read.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * release() declares IOException, so every caller goes through this wrapper.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
