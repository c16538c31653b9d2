/*
 * Runs playlist work in the background, one request at a time, and reports each outcome through
 * local broadcasts. The action of each incoming intent picks a branch in onHandleIntent. A load
 * reads a file through a PlaylistLoader and checks how old it is. An expand rebuilds the current
 * playlist with tracks from four string array resources. A save writes the current playlist to a
 * file. The last loaded or expanded playlist sits in a static field shared with other code. Each
 * status change is kept in memory and also committed to shared preferences, so static helpers can
 * read it from any context. A cancel intent is handled in onStartCommand, ahead of queued work.
 */
package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * arrival order, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio63807_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy read or cancel them on the
     * main thread while the worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Once set by a cancel intent, this flag is never reset, so later loads or expands handled by
     * the same service instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio63807_PlaylistManager() {
        super("Audio63807_PlaylistManager");
    }


    // Prefix for actions and broadcasts
    private static String prefix = "com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.";
    // Prefix for intent extras
    private static String extraPrefix = "com.mivorio.dev452380.app471218.PlaylistManager.extra.";

    // Shared preferences holding the last status
    private static final String PREFS_NAME = "com.mivorio.dev452380.app471218.Audio63807.PlaylistManager";

    // Intent actions
    private static final String ACTION_LOAD_PLAYLIST  = prefix + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST  = prefix + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST  = prefix + "action.SAVE";
    private static final String ACTION_CANCEL  = prefix + "action.CANCEL";
    // Intent extras
    public static final  String EXTRA_FILENAME = extraPrefix + "FILENAME";
    public static final  String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    public static final  String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    public static final  String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    public static final  String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    public static final  String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    public static final  String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    public static final  String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    public static final  String EXTRA_STATUS = extraPrefix + "STATUS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

    /**
     * Set after a successful load or expand, or through setCurrentPlaylist. The expand and save
     * branches read it as their input.
     */
    private static  Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio63807_PlaylistManager.currentPlaylist = currentPlaylist;
    }





    /**
     * The in-memory copy feeds the EXTRA_STATUS of broadcasts. The persisted copy under "STATUS"
     * is what getStatus and the is* helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS",status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, so callers never get null.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * commit() writes synchronously, so the stored status is current before the next step of the
     * request runs.
     */
    private void putStatus(String key, PlaylistStatus value){
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences==null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor==null) return;
        editor.putString(key,value.name());
        editor.commit();
    }

    /**
     * Creates an intent that makes this service load the specified playlist,
     * without any limit on the age of the saved playlist.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start only this service. A max age of 0 disables
        // the age check in loadPlaylist, unlike the one-day default that onHandleIntent uses when
        // the extra is absent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,null,context,Audio63807_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loads and is young enough. For example, with a max age of
     * 86,400,000 ms (one day), a file stamped 2 hours ago has an age of 7,200,000, which gives
     * FRESH. A file stamped 30 hours ago gives STALE and returns null. If the loader is cancelled
     * or fails without throwing, the status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is read before loading, so the load's own duration is not counted
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this,filename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    long ageMillisecs = currentTimeMillis - playlistLoader.timestamp;
                    // a maximum age of zero or less means any age is accepted
                    if (maxAgeMillisecs<=0L || (ageMillisecs >=0L && ageMillisecs <=maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists. Stale ones are neither
                        // returned nor announced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop an unfinished load, but let a save complete
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // A running build is cancelled whatever the status, unlike the loader, which is spared
        // during a save.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the extra is missing. Intents from createLoadIntent always
                // carry 0, meaning no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename!= null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load, so a cancellation overrides whatever status loadPlaylist
                // set. A cancelled builder left over from an earlier expand also counts.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // broadcast an intent
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio63807_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio63807_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed or was cancelled without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio63807_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                boolean saveAfterExpanding = false;
                // A local snapshot keeps the same source playlist for the whole request even if
                // setCurrentPlaylist is called meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpanding = true;

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the original id, title, author, category,
                            // description and artwork, and only gains the tracks from the four
                            // string array resources.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            if (playlistBuilder != null) {
                                // The four arrays are handed to addTracks as parallel lists of
                                // filename, title, description and track type.
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.author = originalPlaylist.author;
                                playlistBuilder.category = originalPlaylist.category;
                                playlistBuilder.description = originalPlaylist.description;
                                playlistBuilder.artwork = originalPlaylist.artwork;
                                playlist = playlistBuilder
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand or onDestroy wins, even if build()
                    // still returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist, while the static field
                            // and the broadcast carry the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(Audio63807_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs inside the same request, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(playlist,filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Setting SAVING here also tells onDestroy to leave the loader used for saving
                // alone.
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null or empty. savePlaylist turns that into ERROR_SAVING and
                // an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, before it is queued, so it can reach
        // work that is already running on the worker thread. The cancel intent is still queued
        // afterwards, and onHandleIntent ignores it.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();

            // Stopping the service triggers onDestroy, which cancels any loader or builder that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The playlist is wrapped in a new PlaylistLoader that replaces the playlistLoader field, so a
     * later cancel or onDestroy targets this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast carries only the filename, because receivers already know which
            // playlist was current.
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers set the failure status first. The filename and id
     * extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the static playlist without loading it. It is null until a load, expand or
     * setCurrentPlaylist has set it.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, so they reflect the last committed state even from
     * another component. isLoading and isSaving both also return true while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    /**
     * Exposes the action prefix so other code can rebuild the private action and broadcast names
     * from it.
     */
    public static String getPrefix() {
        return prefix;
    }
}
