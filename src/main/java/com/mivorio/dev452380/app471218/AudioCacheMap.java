package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri, least recently used first: past the
 * capacity the oldest entry goes, and its downloaded file with it. Status changes are told to
 * cacheListener. The saver and updater write it from their worker threads, so every access locks.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The downloaded files' directory, the same for every map; set by init. */
    private static String directory = "";

    public AudioTrackInfo.CacheListener cacheListener;
    public DeleteCallback deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteListener)
    {
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so even the read methods change the
        // map and must hold the lock. The first entry is always the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each put. With capacity 0, as for EMPTY, the new entry itself is
                // dropped at once, so that map stays empty and item hands back a detached entry.
                if (size() <= capacity)
                    return false;

                // Eviction runs inside put, under the caller's lock, and the delete callback is
                // called with that lock still held.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void init(Context context)
    {
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    private void evict(String key, CacheItem item)
    {
        // Only an entry with the flag and a file name has its file deleted; other entries just
        // leave the map.
        if (!item.cached || item.fileName == null)
            return;

        String path = resolve(item.fileName);
        boolean success = new File(path).delete();
        if (deleteListener != null)
            deleteListener.onDeleted(key, path, success);
    }

    private static String resolve(String fileName)
    {
        // A relative name lies in the shared directory; an absolute one is used as it is.
        return new File(fileName).isAbsolute() ? fileName : new File(directory, fileName).getPath();
    }

    /**
     * Creates the entry on first use, which may evict the oldest; callers hold the lock.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /** True when the map holds an entry for the key, whatever its state. */
    public synchronized boolean isDownloaded(String key)
    {
        return items.containsKey(key);
    }

    /** True when the entry has a file allocated for it. */
    public synchronized boolean isInCache(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            item(key).state = state;
        }

        // The listener is told after this method's lock is released, not while holding it.
        if (cacheListener != null)
            cacheListener.onStatusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state)
    {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        item(key).cached = flag;
    }

    public synchronized void setPath(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public String getStatusName(String key)
    {
        return getStatus(key).name();
    }

    /** The entry itself, so a caller sees later changes; an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * The location of a key's file, or, for a name that is no key, of the stored file name the
     * screens pass; "" when the entry has no file.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // A name that is no key is taken as the file name itself.
        String fileName = item != null ? item.fileName : key;
        return fileName == null || fileName.length() == 0 ? "" : resolve(fileName);
    }

    /** A file name in the directory that no file and no entry has yet, after the uri's own name. */
    public synchronized String allocatePath(String key)
    {
        String name = URLUtil.guessFileName(key, null, null);
        String fileName = name;
        // Each try prefixes the uri's own name anew: song.mp3, then 1_song.mp3, then 2_song.mp3,
        // never 1_1_song.mp3.
        for (int i = 1; new File(directory, fileName).exists() || isAllocated(fileName); i++)
            fileName = i + "_" + name;

        return fileName;
    }

    private boolean isAllocated(String fileName)
    {
        for (CacheItem item : items.values())
        {
            if (fileName.equals(item.fileName))
                return true;
        }

        return false;
    }

    /** Takes in the other map's entries; where both have a key, the other's entry wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together.
        synchronized (other)
        {
            entries = new LinkedHashMap<>(other.items);
        }

        synchronized (this)
        {
            // The CacheItem objects are shared, not copied. The merged entries become the most
            // recent here, which can evict this map's oldest.
            items.putAll(entries);
        }
    }

    /** Reads a cache file from app-private storage; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // A file with more entries than the default size loses its oldest ones while it is read,
        // and their downloaded files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            // Layout, which save writes in the same order: a count, then per entry the key, the
            // state name, the flag, whether a file name follows, that name and the progress. A
            // count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.item(in.readUTF());
                // A state name this enum does not have throws IllegalArgumentException, not an
                // IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readBoolean() ? in.readUTF() : null;
                item.progress = in.readInt();
            }
        }

        return map;
    }

    synchronized void save(Context context, String filename) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            // Entries go least recently used first. Iterating does not count as access, so reading
            // them back restores the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // A key or name longer than 65535 encoded bytes fails here with an IOException.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeBoolean(item.fileName != null);
                if (item.fileName != null)
                    out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }
}
