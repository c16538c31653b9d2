package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers what it read under that name for AudioCacheService to
 * take, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE
 * among them).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // The map is registered only when the whole file was read. When the read fails,
            // nothing is registered under the name and the answer says why.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException ex)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            result = "ERROR";
        }

        // The reply carries the request's extras, so the receiver sees which file was read and
        // whether to merge.
        AudioCacheSaver.reply(this, "com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast." + result, intent);
    }
}
