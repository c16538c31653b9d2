/*
 * Writes a cache map to its file on a worker thread and reports the result by local broadcast. The
 * request names a file, and the map that AudioCacheService has registered under that name is
 * saved. A missing registration counts as a failure, just like an IOException. The reply is sent
 * under a SAVED or ERROR action and carries every extra of the request.
 */
package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache AudioCacheService registered under FILENAME to that file, in the foreground as
 * it is started, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The quiet notification the saver and the updater show while they write. */
    static Notification getNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    static void reply(Context context, String action, Intent request)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras into the reply lets a receiver tell which request, and
        // which file, the answer belongs to.
        broadcastIntent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The notification is shown before the write begins, so the whole save runs with the
        // service in the foreground.
        startForeground(R.id.audio_cache_notification, getNotification(this));

        String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try
        {
            // An unregistered file is not written as an empty cache; it takes the same ERROR path
            // as a failed write.
            if (cache == null)
                throw new IOException("No cache registered for " + filename);

            cache.save(this, filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            result = "ERROR";
        }

        reply(this, "com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast." + result, intent);
    }
}
