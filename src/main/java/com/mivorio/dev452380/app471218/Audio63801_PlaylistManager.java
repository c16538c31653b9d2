/*
 * Runs playlist work as a queued background service: LOAD reads a playlist file, EXPAND builds a
 * fuller playlist from string-array resources, SAVE writes the shared playlist to a file, and
 * CANCEL stops work in progress. IntentService hands intents one at a time to onHandleIntent on
 * its worker thread, while CANCEL is also caught at once in onStartCommand on the main thread,
 * where it sets volatile fields that the worker checks. Results pass through the static
 * sharedPlaylist and through local broadcasts. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, which the static helpers read so other code can query
 * progress without touching the service.
 */
package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63801_PlaylistManager extends IntentService {
    
    /**
     * Name of the private preferences file that holds the status; the action and broadcast names
     * below all begin with this name plus a dot, which is what getActionPrefix returns.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager";
    
    /**
     * The prefix of this manager's actions and broadcasts: the preferences name with a trailing
     * dot appended; the status itself is stored under the bare PREFS_NAME.
     */
    public static String getActionPrefix() { return PREFS_NAME + "."; }
    
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Default LOAD max age, used only when the intent has no age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * Actions handled in onHandleIntent; CANCEL is acted on in onStartCommand and does nothing
     * once it reaches the worker.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * ERROR and PLAYLIST_NOT_LOADED carry the current status name in EXTRA_STATUS, so listeners
     * can tell NOT_FOUND from STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once set by CANCEL, this flag stays true for the rest of this service instance, so any later
     * LOAD or EXPAND it handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            // Enum valueOf throws IllegalArgumentException for a stored string that is not a
            // constant name, so only setStatus should write this key.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since an EXPAND run can end by saving the
     * result to a file.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    
    /**
     * A max age of 0 makes loadPlaylist skip its age test, so a file of any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio63801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    public Audio63801_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio63801_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every outcome is reported through this
        // local broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the saver, so it is left alone; only a pending or
        // running load is marked cancelled, and an expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so cancellation reaches a load
            // or expand that the worker is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued as usual; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no age extra the default of one day applies; createLoadIntent always sets 0,
            // disabling the staleness test.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

            // An empty or missing filename fails fast with ERROR_LOADING, and the error broadcast
            // carries whatever filename was given.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {          
                final Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Cancellation is tested before the result, so a cancel wins even if loadPlaylist
                // returned a playlist.
                if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null){
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before listeners are told, so a receiver
                        // can read it through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // loadPlaylist returned null; the status it left (NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING if the loader failed) is sent so listeners
                    // know why.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);                    
                }
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // EXPAND works on whatever LOAD or an earlier EXPAND left in sharedPlaylist; with
            // none, it reports ERROR_EXPANDING.
            final Playlist rootPlaylist = sharedPlaylist;
            Playlist playlist = null;
            String playlistId = null;
            if (rootPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = rootPlaylist.id;
                // Each of these ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id it cannot find, such as the default 0.
                final int rawResFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int rawResTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int rawResDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int rawResTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfter = (("".equals(filename)) ?  false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rootPlaylist.id);
                    return;
                } else {
                    playlist = expand(rootPlaylist,
                            rawResFilesArrayId,
                            rawResTitlesArrayId,
                            rawResDescriptionsArrayId,
                            rawResTrackTypesArrayId);
                }

                // A cancel during expand is seen through the builder; the result, if any, is
                // dropped and sharedPlaylist keeps the root.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the root playlist, before sharedPlaylist is
                        // replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(rootPlaylist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving happens after the EXPANDED broadcast, so status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // SAVE always writes the current shared playlist; a null playlist or filename ends in
            // ERROR_SAVING.
            final Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);            
        } else if (ACTION_CANCEL.equals(action)) {   
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Shared by SAVE and by EXPAND with save-after; each outcome is both stored as a status and
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (((playlist == null) || (filename == null))
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it and replaces playlistLoader, so onDestroy
            // and CANCEL see the saver rather than any earlier loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
            } else {
                try {                    
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }        
    }
    
    /**
     * Returns the loaded playlist only when loading succeeded and the file is fresh; every null
     * return leaves a status explaining why, except when the loader reports cancelled or failed,
     * which keeps LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
        } else {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {
                    return null;
                }
                // with a positive max age, files that are too old or dated in the future are stale
                final long fileAgeMillis = (now - playlistLoader.timestamp);
                // Example: now 1,000,000 and timestamp 900,000 give age 100,000, fresh under the
                // one-day default; timestamp 1,100,000 gives age -100,000, stale whenever maxAge
                // is positive.
                if ((maxAgeMillis > 0L)
                        && ((fileAgeMillis < 0)
                                || (fileAgeMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist loaded = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                    return loaded;

                }

            } catch (FileNotFoundException e) {
                // A missing file is an expected outcome, recorded as NOT_FOUND without a stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }
    
    /**
     * Builds a new playlist that keeps the root's id, title, author, category, description and
     * artwork, and takes its tracks from four parallel string arrays.
     */
    private Playlist expand(Playlist playlist,
            final int rawResFilesArrayId,
            final int rawResTitlesArrayId,
            final int rawResDescriptionsArrayId,
            final int rawResTrackTypesArrayId) {
        Playlist result = null;
        
        final Resources res = getResources();
        if (res != null) {
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (playlistExpander != null) {
                String[] filesArray = res.getStringArray(rawResFilesArrayId);                    
                String[] titlesArray = res.getStringArray(rawResTitlesArrayId);
                String[] descriptionsArray = res.getStringArray(rawResDescriptionsArrayId);
                String[] trackTypesArray = res.getStringArray(rawResTrackTypesArrayId);

                playlistExpander.author = playlist.author;
                playlistExpander.category = playlist.category;
                playlistExpander.description = playlist.description;            
                playlistExpander.artwork = playlist.artwork;

                // addTracks receives the four arrays together, which pairs entries by position:
                // file, title, description and track type.
                result = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();                    
            }
        }

        return result;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The status extra is read from the current field, so callers must call setStatus before this
     * method to report the right outcome.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Keeps the in-memory copy for this instance and the persisted copy that readStatus serves to
     * other code in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }
    
    
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }                
    }

    
}
