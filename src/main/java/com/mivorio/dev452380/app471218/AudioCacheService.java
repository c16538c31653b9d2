/*
 * Keeps a map of audio tracks, keyed by source URI, with their download state. It starts downloads
 * through FileDownloader and writes or reads the map through the AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater services. Four local-broadcast receivers turn those services' result
 * events into status changes on the active map and into AudioCache broadcasts. The same events
 * update pendingDownloads and activeTaskCount, which keep the service in the foreground until the
 * last download ends. savingFileName and loadingFileName each track one save and one load in
 * flight. Maps are also kept in a static filename registry that outlives any one service instance.
 */
package com.mivorio.dev452380.app471218;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service whose AudioTrackInfo methods all act on the map in the cache field.
 * That field can be swapped by switchToFile or by a merge load, and is null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioTrackInfo
{
    /**
     * An event is handled when it names the current cache file or when the active map already
     * reports the URI as downloaded. DOWNLOADED, CANCELLED and ERROR for a pending or current-file
     * download each lower activeTaskCount by one. When the count reaches zero, the service saves
     * and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.AUDIO_CACHE_FILENAME");
            // download() attaches currentFileName as this extra and the downloader sends it back,
            // so a match means the download was started against the map still in use; a null
            // filename never matches.
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            if ("com.mivorio.dev452380.app471218.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
                // Events for another cache file pass only when this map already reports the URI as
                // downloaded; otherwise they are ignored here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isDownloaded(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Set semantics: repeated DOWNLOADING events for one URI leave a single entry.
                    // The task count is not raised here because download() already raised it when
                    // the download started.
                    addPendingDownload(fromUri);

                    // The downloader's event is relayed under the AudioCache action with the same
                    // URI and target path, so listeners only need the AudioCache actions.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.mivorio.dev452380.app471218.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The map is updated only for events tied to it; the !isCurrentFile block
                    // below can also run for the same event when the URI is already downloaded
                    // here.
                    if (isCurrentFile || cache.isDownloaded(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.TO_PATH");
                        // deleteCachedFile sets this flag back to false, so it is true only
                        // between a finished download and a delete.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            // The PendingIntent handed to download() travels inside the
                            // downloader's intent; a cancelled one is swallowed so the completion
                            // bookkeeping below still runs.
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Read before the removal below, because isPendingDownload would return
                        // false once the key is gone.
                        boolean wasPending = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            // The set goes back to null when empty, so null and empty both mean
                            // nothing pending; addPendingDownload and isPendingDownload both
                            // handle null.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending)
                        {
                            // Balances the increment in showForegroundNotification and is clamped
                            // at zero. Example: two downloads started give 2. The first DOWNLOADED
                            // gives 1 and the notification stays. The second gives 0, which saves
                            // the map and removes the notification.
                            activeTaskCount--;
                            if (activeTaskCount <= 0)
                            {
                                activeTaskCount = 0;
                                // The save is started before leaving the foreground, while the
                                // service still holds foreground status.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file whose map is not active, so the
                    // entry is written into that file by the updater service. Its reply arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile)
                    {
                        // This file is not in the current cache file: set its downloaded status through the updater service
                        String toPath = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.TO_PATH");
                        // Nothing is sent unless the file name, URI and path are all non-empty.
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev452380.app471218.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All of the downloader's extras are copied first, including the
                            // autoplay flag and PendingIntent. The three putExtra calls after it
                            // then overwrite the keys the updater needs.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev452380.app471218.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev452380.app471218.extra.PATH", toPath);
                            // On Android O and later a service started this way must call
                            // startForeground soon after it starts, or the platform stops the app.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification and never touches the map. It reuses the
            // foreground notification id, so it replaces the notification shown by download().
            if ("com.mivorio.dev452380.app471218.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isDownloaded(fromUri)))
                {
                    long bytesLoaded = intent.getLongExtra("com.mivorio.dev452380.app471218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev452380.app471218.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.TO_PATH");
                    String filePart = "";
                    if (toPath != null)
                    {
                        // Takes the text after the last '/' and falls back to '\\'. Example:
                        // "/sdcard/music/a.mp3" gives "a.mp3", and a path with no separator is
                        // used whole.
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0)
                            separator = toPath.lastIndexOf('\\');

                        if (separator >= 0)
                            filePart = toPath.substring(separator + 1);
                        else
                            filePart = toPath;
                    }

                    // The builder is shared, so this content text and progress stay on it until
                    // download() resets the text to "" for the next download.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)bytesLoaded, false).build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancel only sets the status and is not relayed as a broadcast here. The pending
            // entry and task count are released only for current-file or pending downloads.
            if ("com.mivorio.dev452380.app471218.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isDownloaded(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeTaskCount--;
                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty ERROR_MESSAGE is sent in the FILE extra of the AudioCache ERROR
            // broadcast; without one, broadcastError sends FILE as an empty string.
            if ("com.mivorio.dev452380.app471218.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isDownloaded(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String optionalMessage = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
                    if (optionalMessage != null && optionalMessage.length() > 0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILE", optionalMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastError();

                    // Same release as for a cancel: the pending entry and one task count are given
                    // back, and the last one saves and leaves the foreground.
                    if (isCurrentFile || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeTaskCount--;
                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to events for savingFileName, the one save in flight. Each outcome clears it and
     * then starts the load queued in nextFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // lastSaveTime is stamped only on success, so after a cancelled or failed save
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing the name lets startSaver accept a save of the same file again.
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        // loadFile clears nextFileName itself when the names match; the assignment
                        // after it clears it in every case.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Has two modes. A plain load installs the current file's map. A merge load, started by
     * requestMergeAndDelete with MERGE_AND_DELETE, folds the active map into another file's map
     * and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                // In merge mode the loaded map is looked up in the static registry by file name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    boolean deleted = false;

                    // The current file is never merged into itself.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                    {
                        // If no map is registered under that name, nothing is merged or deleted
                        // and no LOADED broadcast is sent.
                        AudioCacheMap otherCache = getCache(filename);
                        if (otherCache != null)
                        {
                            if (otherCache != null)
                            {
                                // The adopted map gets this service's listeners, so its status
                                // changes and deletes are reported just like those of the map it
                                // replaces.
                                otherCache.deleteListener = deleteListener;
                                otherCache.cacheListener = cacheListener;

                                // Merge but don't merge into itself
                                if (otherCache != cache && cache != null)
                                    otherCache.mergeFrom(cache);

                                // The other file's map, now holding the old entries as well,
                                // becomes the active map. It is registered under currentFileName,
                                // so the current name now resolves to the merged map.
                                cache = otherCache;

                                // Register under the current filename
                                registerCache(currentFileName, cache);
                            }

                            // Delete it
                            File file = getFileStreamPath(filename);
                            // The delete runs asynchronously and its result is ignored; prefs and
                            // the registry are updated without waiting for it.
                            String fullPath = file.getAbsolutePath();
                            if (file.exists())
                            {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                {
                                    @Override
                                    public void onDone(boolean success)
                                    {
                                    }
                                }).execute(fullPath);
                            }

                            // Mark in prefs
                            markNotFound(AudioCacheService.this, filename);

                            // Remove it from cache of caches
                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);

                            // Set even when the file was already missing from disk, because the
                            // map was still found and merged.
                            deleted = true;
                        }
                    }

                    if (deleted)
                    {
                        // The merged map counts as changed, so the next saveIfChanged writes it
                        // under the current file name.
                        lastChangeTime = System.currentTimeMillis();
                        // LOADED names the merged file, not the current one.
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // A plain load is acted on only if its file is still current; a load for a
                    // file that is no longer current is ignored.
                    if (filename.equals(currentFileName))
                    {
                        // Folds entries gathered while loading into the loaded map and makes it
                        // active; currentFileName stays the same. If no map were registered,
                        // switchToFile would call loadFile, which returns at once because
                        // loadingFileName still holds this name until it is cleared below.
                        switchToFile(filename, true);

                        if (filename.equals(nextFileName))
                            nextFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                // A plain load sets loadingFileName, so only the load in flight is reported as
                // cancelled.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked in prefs, so isMarkedNotFound makes
                // later requestMergeAndDelete calls return early. No error is broadcast.
                if (mergeAndDelete)
                {
                    // No such file: mark it so we don't bother trying later
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.MERGE_AND_DELETE", false);
                // A failed merge load is ignored and not marked, so a later requestMergeAndDelete
                // tries the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the reply to a SET_DOWNLOADED request sent from the downloader receiver. Each
     * outcome releases the pending entry and one task count when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // When DOWNLOADED came for another cache file and this map did not yet hold
                    // the URI, the downloader receiver left the key pending. This is then where
                    // its task count is released. Otherwise only the DOWNLOADED broadcast is sent.
                    if (isPendingDownload(key))
                    {
                        // isPendingDownload returned true, so pendingDownloads is known to be
                        // non-null here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        broadcastDownloaded(key, path);

                        activeTaskCount--;
                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeTaskCount--;
                    if (activeTaskCount <= 0)
                    {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeTaskCount--;
                    if (activeTaskCount <= 0)
                    {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Name of the private SharedPreferences file that holds the "notfound_" + filename flags.
     */
    private static final String PREF_NAME = "AudioCacheService";

    /**
     * Static registry shared by every instance in the process and created lazily by registerCache.
     * It is a ConcurrentHashMap, which rejects null keys and values, so callers filter out null
     * names and maps.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose map is in cache. Empty means no file has been chosen yet, which makes
     * setCurrentFile merge the entries gathered so far.
     */
    private String currentFileName = "";
    /**
     * Null until onCreate sets it to ""; afterwards it holds the file of the save in flight, or
     * "".
     */
    private String savingFileName;
    /**
     * Null until onCreate sets it to ""; afterwards it holds the file of the plain load in flight,
     * or "".
     */
    private String loadingFileName;
    /**
     * A load to start once the current save reports SAVED, CANCELLED or ERROR; empty means none.
     */
    private String nextFileName = "";

    /**
     * Given to every map this service creates or adopts. A failed delete becomes an ERROR
     * broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * cacheListener is not attached until onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Number of started downloads that still hold the foreground notification; kept at zero or
     * above.
     */
    private int activeTaskCount;

    /**
     * Keys of downloads started or reported as downloading and not yet finished; null rather than
     * empty when there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Millisecond timestamps. Example: a change at 1000 and a save at 900 count as unsaved; a
     * SAVED event at 1200 clears that. A change in the same millisecond as the save counts as
     * saved because the test is strictly greater.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional second receiver of every status change; it is called after the broadcast.
     */
    private AudioTrackInfo.CacheListener statusListener;

    /**
     * Attached to the active map. Each status change marks the map as changed and sends
     * STATUS_CHANGE with the state name and the key in the FILE extra.
     */
    private AudioTrackInfo.CacheListener cacheListener = new AudioTrackInfo.CacheListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            // Send status broadcasts
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Size passed to every AudioCacheMap created here; package-private and static so it can be
     * used in the field initializer.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises the count by one, while startForeground with the same id only replaces the
     * one notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored, and a null map removes the name's entry.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null)
        {
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }


    /**
     * Returns null for a null or empty name, or when the registry has not been created yet.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return null;

        return caches != null ? caches.get(filename) : null;
    }


    /** The downloaded copy of a track in the screens' shared cache file; null if it has none. */
    static String getDownloadedPath(String key)
    {
        // Always reads the map registered as "audio_cache.dat", whichever file this instance has
        // active.
        AudioCacheMap cache = getCache("audio_cache.dat");
        return cache != null && cache.getItem(key).cached ? cache.getFilePath(key) : null;
    }


    /**
     * apply() writes asynchronously. The flag is read back by isMarkedNotFound.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Ignores an empty name, a null map, or a second request for the file already being saved. A
     * save of a different file replaces savingFileName, so only the newest save's events are acted
     * on.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (cache == null)
            return;

        if (filename.equals(savingFileName))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is first put in the static registry
        // under that name.
        registerCache(filename, cache);
        saveIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }


    /**
     * If the file has no registered map, an empty map becomes active while the load runs, and the
     * LOADED event calls back here with mergeIt true. Otherwise the registered map is adopted
     * directly.
     */
    private void switchToFile(String filename, boolean mergeIt)
    {
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null)
        {
            // No such cache yet: create an empty cache and start loading the file
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.cacheListener = cacheListener;

            // Register under new filename
            registerCache(filename, cache);

            loadFile(filename);
        }
        else
        {
            otherCache.deleteListener = deleteListener;
            otherCache.cacheListener = cacheListener;

            // Merge existing entries into the other cache
            if (mergeIt && cache != null && otherCache != cache)
                otherCache.mergeFrom(cache);

            // Continue using the cache of the other file
            cache = otherCache;
        }

        // Set last in both branches, so during a switch currentFileName still names the previous
        // file.
        currentFileName = filename;
    }


    /**
     * Returns false for an empty name or when no flag was ever written.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return false;

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings == null)
            return false;

        return settings.getBoolean("notfound_" + filename, false);
    }

    /**
     * Saves only the current file. An empty currentFileName makes startSaver return at once.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent when download() finds the file already on disk, instead of starting a download.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Registers the active map under the current name before saving it; startSaver registers it
     * again with the same pair.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFileName, cache);

        saveCache(currentFileName);
    }

    private boolean hasUnsavedChanges()
    {
        // True only when a change was stamped after the last successful save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id matches the channel created in onCreate on Android O and later. Title, icon
     * and flags are fixed; callers change only the content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the active map, whatever name is given. A SAVE_CACHE with another file name
     * therefore writes the active map under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on first use, since an empty set is replaced by null elsewhere.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Only one plain load is tracked; a request for the file already loading is dropped. The
     * loader is started with startService, not as a foreground service.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(loadingFileName))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loadIntent);
        if (filename.equals(nextFileName))
            nextFileName = "";
    }

    /**
     * The setters below do nothing when no map is active, as after onDestroy.
     */
    @Override
    public final void setItemProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setProgressStatus(key, progress, status);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
            cache.setFlag(key, flag);
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * download was started. It returns false for a null map, an empty key or no network. Example:
     * with overwrite false and an entry whose file was removed, the checks fall through and the
     * track is downloaded again.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent)
    {
        if (isPendingDownload(key))
            return true;

        if (cache != null && key != null && key.length() > 0)
        {
            // With overwrite true the disk check is skipped and the track is always downloaded
            // again.
            if (!overwrite && cache.isInCache(key))
            {
                String fullPath = cache.getFilePath(key);
                if (new File(fullPath).exists())
                {
                    cache.setStatus(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, fullPath);

                    return true;
                }
            }

            // NetworkState is set up in onCreate.
            if (NetworkState.isConnected())
            {
                cache.setStatus(key, CacheItem.CacheState.QUEUED);

                // Make sure the directory exists
                new File(cache.getDirectory()).mkdirs();

                // A fresh path is allocated and stored before the intent is built, so TO_PATH
                // reads the new path back from the map.
                String newPath = cache.allocatePath(key);
                cache.setPath(key, newPath);

                Intent downLoadIntent = new Intent(this, FileDownloader.class);
                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", key);
                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.TO_PATH", cache.getFilePath(key));
                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.ACCEPT_HEADER", "audio/*");
                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name back in its events, which is how
                // FileDownloaderReceiver tells whether the download still belongs to the active
                // map.
                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT", pendingIntent);

                downLoadIntent.putExtra("com.mivorio.dev452380.app471218.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downLoadIntent.putStringArrayListExtra("com.mivorio.dev452380.app471218.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Resets the shared builder's content text, which still holds the last progress
                // file name.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The foreground notification and task count are raised only here, where the
                // downloader starts. Its DOWNLOADED, CANCELLED or ERROR event lowers them again.
                showForegroundNotification(notification);

                startService(downLoadIntent);
                // Recorded after the service is started; a second call for the same key then
                // returns true at the top without starting another download.
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when no map is active.
     */
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Same action as broadcastErrorMessage but with an empty FILE extra and no message.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Asks the loader to load the given cache file so that it is merged into the current cache and deleted.
     *
     * @param filename Filename to load and merge
     */
    @Override
    public final void requestMergeAndDelete(String filename)
    {
        // The request goes out only for a non-empty name that is not flagged as not found and is
        // not the current file. The reply is handled by the merge branch of
        // AudioCacheLoaderReceiver.
        if (filename.length() <= 0)
            return;

        if (isMarkedNotFound(this, filename))
            return;

        if (filename.equals(currentFileName))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev452380.app471218.extra.MERGE_AND_DELETE", true);
        // loadingFileName is left unchanged, so a plain load that is running is not affected by
        // this merge load.
        startService(loadIntent);
    }


    /**
     * The message goes in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Switching to the current name does nothing. Otherwise the previous file is saved first.
     * Example: the first call with "a" finds currentFileName empty and merges the entries gathered
     * so far into a's map. A later call with "b" saves "a" and switches without merging.
     */
    @Override
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            // Save the current cache before switching to another file
            if (cache != null)
            {
                if (filename.equals(currentFileName))
                {
                    // Do nothing
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0)
                {
                    // Saves whether or not there were changes, unlike saveIfChanged.
                    saveCurrentCache();
                }
            }

            // Merge the existing entries only when no file was set before
            switchToFile(filename, currentFileName == null || currentFileName.length() <= 0);
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPendingDownload(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    /**
     * No overwrite, no autoplay, no PendingIntent.
     */
    @Override
    public final boolean downloadFile(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Only queued or running downloads are cancelled, and the status is not changed here. The
     * downloader's CANCELLED event later updates the status and releases the task.
     */
    @Override
    public final void cancelDownload(final String key)
    {
        if (cache == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheState state = cache.getStatus(key);

        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent cancelDownloadIntent = new Intent("com.mivorio.dev452380.app471218.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelDownloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", key);
            cancelDownloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.TIMESTAMP", System.currentTimeMillis());
            cancelDownloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelDownloadIntent);
        }
    }

    /**
     * Returns true as soon as the key is in the map, even when the path is empty or the delete
     * later fails. The outcome is reported by the DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String key)
    {
        if (cache == null || key == null || key.length() <= 0)
            return false;

        if (cache == null || !cache.isInCache(key))
            return false;

        final String path = cache.getFilePath(key);
        if (path != null && path.length() > 0)
        {
            File file = new File(path);
            if (file.exists())
            {
                // The callback reads the cache field when it runs, so it updates whichever map is
                // active at that time.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onDone(boolean success)
                    {
                        if (success)
                        {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);

                            broadcastDeleted(key, path);
                        }
                        else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
            else
            {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setFlag(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }


    @Override
    public final CacheItem getCacheItem(String key)
    {
        // Returns CacheItem.empty() when no map is active; the other getters return false or "".
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isItemDownloaded(String key)
    {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    @Override
    public final boolean isItemInCache(String key)
    {
        return cache != null ? cache.isInCache(key) : false;
    }


    @Override
    public final String getItemPath(String key)
    {
        return cache != null ? cache.getFilePath(key) : "";
    }


    @Override
    public final String getItemStatus(String key)
    {
        return cache != null ? cache.getStatusName(key) : "";
    }

    /**
     * LOADED carries the file name so listeners can tell a merged file from the current one.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Used for both a cancelled save and a cancelled load; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev452380.app471218.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev452380.app471218.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Returns a new binder on each bind, wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is set first because every listener and receiver uses it. NetworkState and
     * AudioCacheMap are initialised before any map or download is used.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NetworkState.init(this);
        AudioCacheMap.init(this);

        // Notification channels exist only from Android O; earlier versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance with no lock-screen content, badge, lights or vibration keeps
            // download progress quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or AudioCacheMap.EMPTY is replaced with a fresh map before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // From here on status changes on the active map are broadcast and mark it as changed.
        cache.cacheListener = cacheListener;

        // Create downloader receiver
        if (downloaderReceiver == null)
        {
            // Each receiver is registered once per instance, for exactly the actions its onReceive
            // checks.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app471218.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev452380.app471218.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev452380.app471218.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Create saver receiver
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Set only once the receiver that clears it is registered.
                savingFileName = "";
            }
        }

        // Load file receiver
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same for loadingFileName and the loader receiver.
                loadingFileName = "";
            }
        }

        // Create updater receiver
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    /**
     * Receivers are removed before the final save, so no late event acts on the map being
     * released. The SAVED reply to that save no longer reaches this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver puts the map in the static registry before cache is set to null below.
        saveIfChanged();

        if (cache != null)
        {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are cleared to stop it calling back into the destroyed service.
            cache.cacheListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Routes started intents by action to the same methods bound clients call; START and SET_ITEM
     * only start the service and do no other work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev452380.app471218.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev452380.app471218.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
            // Falls back to the current file when no name is given. If both are empty, startSaver
            // returns without saving.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev452380.app471218.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;

            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev452380.app471218.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev452380.app471218.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // The platform does not restart the service after killing it unless new intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Only the superclass handling; the maps are not trimmed here.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Only the superclass handling; downloads and the foreground state carry on after the task is
     * removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

    }
}
