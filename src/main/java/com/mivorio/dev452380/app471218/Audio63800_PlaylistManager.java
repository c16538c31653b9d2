/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist, EXPAND rebuilds the current playlist with tracks from string-array resources and may
 * save it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, which the static getStatus, isLoading, isSaving
 * and isExpanding read from any context, and reports results through local broadcasts. The static
 * currentPlaylist links the actions, so EXPAND and SAVE need an earlier successful LOAD or a call
 * to setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, where it flags
 * the service and marks the active loader or expander as cancelled.
 */
package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists.
 */
public class Audio63800_PlaylistManager extends IntentService {

    /**
     * The status is stored under the key "STATUS" in this preferences file, so getStatus can read
     * it without a running service instance.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev452380.app471218.Audio63800.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app471218.PlaylistManager.extra.";

    // The playlist most recently loaded or expanded
    private static Playlist currentPlaylist;
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces loader and each expand replaces expander; the last ones are kept
     * so onStartCommand and onDestroy can cancel whichever is in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it for the STATUS extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio63800_PlaylistManager() {
        super("Audio63800_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent load = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio63800_PlaylistManager.class);
        load.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * @return status of loading/expanding/saving playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param file serialized playlist to load
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
        // Returns null without setting a status when the loader was cancelled or failed, so the
        // status stays at the LOADING set by onHandleIntent.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();

                loader.load(this, file);

                if (loader.isCancelled() == false && !loader.hasFailed()) {
                    // The current time is read before loading; for example, with a one-day limit
                    // of 86400000 ms and a playlist stamped two hours earlier, age is 7200000 and
                    // the playlist counts as FRESH, while a negative age, a stamp later than now,
                    // counts as STALE.
                    long age = timestamp - loader.timestamp;
                    // maxAgeMillisecs <= 0 means don't check age
                    if (maxAgeMillisecs <= 0 || (age >= 0L && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
     * ERROR broadcast carrying the file name; success ends in SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean error = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName); // Signal to client
                } catch (IOException io) {
                    error = true;
                    io.printStackTrace();
                }
            }
        } else error = true;

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field and the stored copy are updated together so in-process checks and getStatus agree.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatus("STATUS", stat);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus stat) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                // commit writes synchronously, which is acceptable because setStatus is only
                // reached from the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist, be it just loaded or expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING is also counted by isLoading and isSaving, since an expand can end in
     * savePlaylist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, as IntentService delivers intents only after onCreate;
        // every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;

            // Action names are matched by full string, built from ACTION_PREFIX in the same way as
            // createLoadIntent builds them.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                Playlist playlist = null;
                // Default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name returns at once with ERROR_LOADING, before any
                // cancellation check.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Loading may have been cancelled meanwhile
                if (!cancelled
                    && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {

                    // The STATUS extra tells clients why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader was cancelled or failed.
                    if (playlist == null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Signal to client
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on an uncancelled, successful load,
                            // which later EXPAND and SAVE intents depend on.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist the branch ends with ERROR_EXPANDING and an ERROR
                // broadcast with no ids.
                Playlist playlist = null, oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;

                    // The four ids name string-array resources for files, titles, descriptions and
                    // track types, given in that order to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null file name passes the empty-string test, so saving can be requested
                    // with it; savePlaylist then reports ERROR_SAVING.
                    boolean doSavePlaylist = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The new playlist keeps the id, title, author, category,
                                // description and artwork of the old one, and only its tracks are
                                // replaced.
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expanding may have been cancelled meanwhile
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the old playlist, and currentPlaylist is
                            // replaced by the new one only after this call.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (doSavePlaylist) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so a CANCEL can
        // act while another intent is still being handled on the worker thread.
        if (intent != null) {
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                // Stop loading/expanding, or if done, make sure we return quickly
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id asks the system to stop the service, which leads to
                // onDestroy and its own cancellation of pending work.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
