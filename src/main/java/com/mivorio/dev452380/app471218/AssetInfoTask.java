/*
 * Reads a bundled track's tags off the main thread: doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and wraps it in a TrackInfo, or returns null if the retriever throws,
 * and onPostExecute passes that result, possibly null, to the listener.
 */
package com.mivorio.dev452380.app471218;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given by its asset file descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read.
            return null;
        } finally {
            // Runs on success and failure alike, so the task always closes the descriptor it was
            // given.
            FileInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
