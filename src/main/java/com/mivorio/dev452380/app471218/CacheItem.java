package com.mivorio.dev452380.app471218;

/**
 * A track's entry in the audio cache, keyed by the track's uri: its state, whether its file is
 * downloaded, the stored file name and the saved position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is there to play. */
    public boolean cached;
    /** The file's name in the cache directory (AudioCacheService.getItemPath gives its location). */
    public String fileName;
    /**
     * Download progress. It is package-private, so only classes in this package set it.
     */
    int progress;

    /**
     * A fresh entry: state NONE, not cached, and no file name.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
