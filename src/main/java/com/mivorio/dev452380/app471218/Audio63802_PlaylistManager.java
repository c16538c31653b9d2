/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field and
 * also in private shared preferences, so other components can read progress through the static
 * readers. The static currentPlaylist is shared state: a successful load or expansion replaces it,
 * EXPAND builds from it, and SAVE writes it out. Cancel requests are caught in onStartCommand on
 * the main thread, where they set a flag and cancel the active loader or expander. onHandleIntent
 * checks both after the work returns.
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

public class Audio63802_PlaylistManager extends IntentService {

  /**
   * Names the preferences file and also forms the action prefix, so getActionPrefix() +
   * "action.LOAD" equals the LOAD action string; extras use a different prefix without Audio63802.
   */
  private static final String STATUS_SHARED_NAME = "com.mivorio.dev452380.app471218.Audio63802." + "PlaylistManager";

  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
   * broadcast helpers copy its name into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy to
   * cancel it, hence volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * Set in onCreate, so every broadcast helper relies on onCreate having run first.
   */
  private LocalBroadcastManager localBroadcastManager;

  // The playlist most recently loaded or expanded.
  private static Playlist currentPlaylist;

  // Handles load, expand and save requests on the IntentService worker thread.

  public Audio63802_PlaylistManager() {
    super("Audio63802_PlaylistManager");
  }

  // Request a playlist to be loaded from a saved file.
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.LOAD", null, context, Audio63802_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", filename);
    // onHandleIntent falls back to one day only when this extra is absent, so intents built here
    // never expire.
    intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // zero = any age is ok
    return intent;
  }

  // Load a playlist from a saved file, unless it is older than the given maximum age.
  private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    Playlist playlist = null;
    // Stored in the field before load starts so a cancel arriving on the main thread can reach the
    // running loader.
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null) {
      try {
        // Taken before loading, so the age is measured from the start of the request rather than
        // from when reading finished.
        final long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // A cancelled or failed load leaves the status at LOADING and returns null; onHandleIntent
        // then picks the cancel or not-loaded broadcast.
        if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
          // Nothing to do here.
        }
        else {
          long age = now - this.playlistLoader.timestamp;
          // Example: maxAge 86,400,000 and a timestamp 100,000,000 ms before now give an expired
          // playlist, so STALE is set and null returned; a timestamp in the future (negative age)
          // also counts as expired, while maxAge 0 or less accepts any age.
          boolean expired = maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds);
          if (expired) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException fnf) {
        // Caught before IOException because it is a subclass; the order keeps a missing file
        // distinct from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Read the last status saved to the shared preferences.

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_SHARED_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      // The stored string is an enum name written by saveStatus, so valueOf maps it back; a
      // missing key leaves UNKNOWN.
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return STATUS_SHARED_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // An empty or null filename, or no playlist, gives ERROR_SAVING and an error broadcast
    // carrying whatever filename was passed.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a loader only to write it; onDestroy does not cancel this loader
      // while the status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader != null) {
        try {
          this.playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(filename, null);
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Abort a running load or expansion; a save in progress is left alone.
    if (this.status == PlaylistStatus.SAVING) {
      // Can't be cancelled.
    }
    else {
      // Sets the state directly instead of calling a cancel method, so the loader is expected to
      // observe CANCELLED itself.
      if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, unlike the loader above.
    if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Each status change is persisted at once, so the static readers running in another component
    // see the latest step.
    saveStatus("STATUS", status);
  }

  // Persist values unaffected by the lifecycle of the associated activity.
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(STATUS_SHARED_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously; setStatus is called from the worker thread, so this blocks
        // only that thread.
        editor.commit();
      }
    }
  }

  /**
   * Set on the main thread in onStartCommand and read on the worker thread after a load or before
   * an expansion.
   */
  private volatile boolean cancelled; // guarantees atomic read and write access

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here, not in onHandleIntent, because queued intents wait behind the
      // running one; the flag and CANCELLED state stop the current work early.
      if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.CANCEL".equals(action)) {
        // The flag stops an EXPAND that has not begun building and marks a finished LOAD as
        // cancelled.
        this.cancelled = true;
        if (this.playlistLoader != null) {
          this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        // stopSelf ends the service once the queue is done; onDestroy then cancels whatever is
        // still pending or running.
        stopSelf();
      }
    }
    // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  // Called on the worker thread for each queued request.

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the filename is checked, so readers see it even for requests
        // that fail at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME");
        final long maxAgeMilliSeconds = intent.getLongExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
          // Cancellation wins over a result: the flag, the loader's state, or an expander
          // cancelled earlier all report CANCELLED_LOADING with the filename.
          if (this.cancelled ||
              (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
              (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
          else if (playlist != null) {
            sendLoadedBroadcast(filename, playlist);
          }
          else {
            // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader whose status is still
            // LOADING; the receiver tells them apart by the STATUS extra.
            sendNotLoadedBroadcast(filename);
          }
        }
      }
      else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy, so a reassignment of the static field during expansion does not change the
        // playlist being expanded.
        Playlist playlistForExpansion = currentPlaylist;
        if (playlistForExpansion != null) {
          String originalPlaylistId = playlistForExpansion.id;
          Playlist expandedPlaylist = null;
          final int filesResId = intent.getIntExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String playlistFilename = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off; a null filename still reads the flag, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean doSave = "".equals(playlistFilename) ? false : intent.getBooleanExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistForExpansion.id);
            return;
          }
          else {
            if (playlistForExpansion != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The builder starts from the current id and title; author, category, description
                // and artwork are copied next so the expanded playlist keeps them.
                this.playlistExpander = new Playlist.PlaylistBuilder(playlistForExpansion.id, playlistForExpansion.title);
                if (this.playlistExpander != null) {
                  String[] filenames = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypeValues = resources.getStringArray(trackTypesResId);
                  this.playlistExpander.author = playlistForExpansion.author;
                  this.playlistExpander.category = playlistForExpansion.category;
                  this.playlistExpander.description = playlistForExpansion.description;
                  this.playlistExpander.artwork = playlistForExpansion.artwork;
                  // The four resource arrays are passed side by side to addTracks, one entry each
                  // per track.
                  expandedPlaylist = this.playlistExpander.addTracks(filenames, titles, descriptions, trackTypeValues).build();
                }
              }
            }
          }

          // The expansion may have been cancelled while it was running.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            // Checked after build returns, because a cancel from the main thread can land while
            // tracks are being added.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, originalPlaylistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the playlist that was expanded, not the new one built from it.
            AudioService.onPlaylistExpanded(playlistForExpansion);

            if (expandedPlaylist != null) {
              // sendExpandedBroadcast also makes the expanded playlist the current one before
              // receivers run.
              sendExpandedBroadcast(expandedPlaylist);
            }
            if (doSave) {
              // Saving runs after the broadcast, so the status moves on from EXPANDED to SAVING
              // and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, playlistFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, originalPlaylistId);
          }
        }
        else {
          // No current playlist exists, so the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE always writes whatever playlist is current when the request is handled.
        Playlist playlist = currentPlaylist;
        String outFilename = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, outFilename);
      }
      else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.CANCEL".equals(action)) {
        // No 'handling' of cancel here.
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static boolean isExpanding(ContextWrapper contextWrapper) {
    // These checks read the persisted status rather than the field, so they work from any
    // component without a service instance.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  //region Broadcast

  // Broadcast that the playlist was saved.
  private void sendSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }


  // Tell whoever is interested that the playlist was successfully loaded.
  private void sendLoadedBroadcast(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
      // playlist just loaded.
      currentPlaylist = playlist;
      intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.localBroadcastManager.sendBroadcast(intent);
    }
  }

  // Tell whoever is interested that no playlist was loaded; the status tells why.
  private void sendNotLoadedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers need the status to tell a stale, missing or unreadable file apart.
    intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  // Tell whoever is interested that the playlist was successfully expanded.
  private void sendExpandedBroadcast(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.localBroadcastManager.sendBroadcast(intent);
    }
  }

  // Tell whoever is interested that there was an error with the playlist.
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Status is always sent; filename and playlist id are added only when given, so receivers must
    // handle their absence.
    intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(intent);
  }

  //endregion
}
