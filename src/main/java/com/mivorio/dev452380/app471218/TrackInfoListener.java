package com.mivorio.dev452380.app471218;

/**
 * Gets a file's or an asset's tags on the main thread, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
