/*
 * Declares the calls that a bound client makes on the audio cache, all keyed by track uri. Setters
 * change one entry's progress, status or downloaded flag, and queries read its item, state and
 * file location. The remaining calls start, cancel or delete downloads and switch or merge the
 * cache file.
 */
package com.mivorio.dev452380.app471218;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client: the tracks' cache entries, their downloads and
 * the cache file in use.
 */
public interface AudioTrackInfo
{
    /**
     * AudioCacheMap calls this outside its lock, after the new state has been stored.
     */
    interface CacheListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    void requestMergeAndDelete(String filename);

    void setCurrentFile(String filename);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isItemDownloaded(String key);

    boolean isItemInCache(String key);

    String getItemPath(String key);

    String getItemStatus(String key);
}
