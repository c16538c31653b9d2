/*
 * Loads, expands and saves playlists on an IntentService worker thread, taking action intents and
 * reporting each outcome as a local broadcast. onHandleIntent picks a branch by action. Load reads
 * a file through a Playlist.PlaylistLoader and checks its age. Expand rebuilds the held playlist
 * from four string-array resources with a Playlist.PlaylistBuilder. Save writes the held playlist
 * to a file. Every step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static helpers can report progress to other components; the static
 * loadedPlaylist links the actions, so a load or setLoadedPlaylist must come before expand or
 * save.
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

public class Audio63804_PlaylistManager extends IntentService {

    /**
     * Broadcast action names, sent through LocalBroadcastManager with CATEGORY_DEFAULT; depending
     * on the outcome they carry EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.ERROR";

    /**
     * Action names handled in onHandleIntent. ACTION_CANCEL is acted on earlier, in
     * onStartCommand, because the worker runs queued intents one at a time, so a cancel left in
     * the queue would only run after the work it should stop.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.CANCEL";

    /**
     * Name of the private preferences file that persists the status; getActionPrefix also builds
     * on it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Used both as the input file name in request intents and as the file name echoed back in
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids of string-array resources for the expand action; each defaults to 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so the main
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status
            = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save, and read from the main thread by onStartCommand and
     * onDestroy to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared by the load, expand and
     * save actions and by the static accessors.
     */
    private static Playlist loadedPlaylist;

    public Audio63804_PlaylistManager() {
        super("Audio63804_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the age check in loadPlaylist so a file of any age is
     * accepted; without this extra the default would be one day.
     */
    static Intent createLoadIntent(
            Context context,
            String filename
    ) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio63804_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled. A failed or
     * cancelled loader sets no status, so the caller's LOADING status remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the time spent reading does not add to the age.
                // Example: max age 86,400,000 ms with a timestamp 90,000,000 ms old gives STALE
                // and a null result.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                    && !loader.hasFailed()
                ) {
                    // A negative age, where the timestamp lies in the future, fails the range test and
                    // is treated as stale unless the age check is disabled.
                    long age = now - loader.timestamp;
                    if (
                        maxAgeMilliseconds <= 0l
                        || (
                            age >= 0l
                            && age <= maxAgeMilliseconds
                        )
                    ) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored text always comes from
     * status.name() in writeStatus, so valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
            .getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE
            );
        if (
            prefs != null
            && prefs.contains(PREF_STATUS)
        ) {
            String text = prefs.getString(
                PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()
            );
            value = PlaylistStatus.valueOf(text);
        }
        return value;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers build action and broadcast names that begin with PREFS_NAME.
        return PREFS_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that the expand and save actions read, without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING. A
     * successful save returns early, so only an IOException or a rejected argument reaches the
     * error lines.
     */
    private void savePlaylist(
            Playlist saveThis,
            String saveAs
    ) {
        if (
            saveThis != null
            && saveAs != null
            && !"".equals(saveAs)
        ) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(saveThis);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveAs);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveAs);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAs, null);
    }

    /**
     * Sets the field first and then persists it, so broadcastError and the status broadcast read
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is on disk before the
     * broadcast that follows and before the next step.
     */
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status first and that
     * status is what receivers see.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too. The value comes from
     * preferences, so it outlives the process until the next setStatus.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return
            status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return
            status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only marked cancelled outside SAVING, so a save in progress is left to
        // finish; the builder is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (
                loader != null
                && (
                    loader.isRunning()
                    || loader.isFinished()
                )
            ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (
            expander != null
            && (
                expander.isRunning()
                || expander.isFinished()
            )
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so even an empty name
                // briefly reports as loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A request without the extra gets a one-day limit; createLoadIntent always sends
                // 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS // Default to 1 day.
                );

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(
                        filename,
                        maxAgeMilliseconds
                    );
                    // Cancellation wins over a loaded result: CANCELLED_LOADING is reported and
                    // loadedPlaylist is left unchanged, even though loadPlaylist may already have
                    // notified AudioService.
                    if (
                        cancelled
                        || (
                            loader != null
                            && loader.isCancelled() == true
                        )
                        || (
                            expander != null
                            && expander.isCancelled() == true
                        )
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED
                            );
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            // Stored before the broadcast goes out, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                filename
                            );
                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id
                            );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING left over from a failed or cancelled loader.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                            EXTRA_STATUS,
                            this.status.name()
                        );
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty file name; broadcastError then omits the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Callers must pass all four ids: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0
                    );
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0
                    );
                    final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty target turns saving off. A null target still follows the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean shouldSave = "".equals(saveTo)
                        ? false
                        : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                        );

                    // Checked before the builder is made, so a cancel that arrived earlier skips
                    // the resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                playlist.id,
                                playlist.title
                            );
                            if (expander != null) {
                                String files[] = resources.getStringArray(
                                    filesResId
                                );
                                String titles[] = resources.getStringArray(
                                    titlesResId
                                );
                                String descriptions[] = resources
                                    .getStringArray(descriptionsResId);
                                String trackTypes[] = resources
                                    .getStringArray(trackTypesResId);
                                // The id and title go to the constructor; the remaining metadata
                                // is copied from the source playlist onto the builder.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.category = playlist.category;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                expanded = builder
                                    .addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                    )
                                    .build();
                            }
                        }
                    }

                    // A builder cancelled during build is reported as cancelled even if build
                    // returned a playlist.
                    if (
                        expander != null
                        && expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while loadedPlaylist and the
                        // broadcast use the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED
                            );
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expanded.id
                            );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expanded, saveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With nothing loaded, savePlaylist gets null and reports ERROR_SAVING right after
                // this SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so it flags the live loader and
        // builder directly and the running work can see the cancel.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so a cancel also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
