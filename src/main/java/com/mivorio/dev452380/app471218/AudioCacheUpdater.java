package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one (entry
 * KEY gets file PATH, the flag and DOWNLOADED) and saves that file, in the foreground as it is
 * started. It answers SAVED or ERROR with the request's extras, AUTOPLAY among them.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Foreground before any work, as in the saver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));

        // This file name comes under AUDIO_CACHE_FILENAME, not FILENAME as for the loader and the
        // saver.
        String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.KEY");
        String result = "SAVED";
        try
        {
            // The file's cache may be registered still; otherwise the file is read, if there is one
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException ex)
                {
                    // No file yet: a new map, and the save below creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Path and flag are set before the status, so a listener told of DOWNLOADED finds both
            // already in place.
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev452380.app471218.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            result = "ERROR";
        }

        // The request's extras go back, AUTOPLAY among them.
        AudioCacheSaver.reply(this, "com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast." + result, intent);
    }
}
