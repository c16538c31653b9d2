/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. CANCEL is acted on in onStartCommand on the main
 * thread, so it can interrupt a request that is already running. Each status change is written to
 * shared preferences, so the static getStatus helpers can read it from any context even when the
 * service is not running. The playlist lives in a static field shared across instances: LOAD sets
 * it, EXPAND reads it and replaces it with an expanded copy, and SAVE writes it to a file, so
 * EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist.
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

public class Audio63805_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions sent through LocalBroadcastManager; receivers read EXTRA_FILENAME,
	 * EXTRA_PLAYLIST_ID or EXTRA_STATUS from them.
	 */
	static final String PLAYLIST_SAVED = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ERROR = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is the only one handled in
	 * onStartCommand.
	 */
	static final String LOAD = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.LOAD";
	static final String EXPAND = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.EXPAND";
	static final String SAVE = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.SAVE";
	static final String CANCEL = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.CANCEL";

	/**
	 * Name of the preferences file that stores the status under the key STATUS; getActionPrefix
	 * also builds on it.
	 */
	static final String PREFERENCES = "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager";
	private static final String STATUS = "STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS";
	
    private static Playlist loadedPlaylist;	// static, so it outlives each service instance
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by the same
	 * service instance reports cancellation.
	 */
	volatile private boolean cancelled;
	volatile private Playlist.PlaylistBuilder expander;
	volatile private Playlist.PlaylistLoader loader;

	public Audio63805_PlaylistManager() {
		super("Audio63805_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, because that test needs
	 * maxAge > 0, so any saved copy is accepted; an intent without this extra gets a one-day
	 * limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio63805_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns null unless the load succeeds, is not cancelled and is fresh enough, and records the
	 * outcome in status. For example, with maxAge 86,400,000 and a file stamped two days ago, age
	 * is 172,800,000 > maxAge, so the status becomes STALE and null is returned. A negative age,
	 * from a timestamp in the future, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	// Kept in a field so that onStartCommand and onDestroy can mark it cancelled while load
    	// runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {    		
	    	try {
	    		// Taken before the read, so the time spent loading does not add to the computed
	    		// age.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long age = now - loader.timestamp;
	                if (maxAge > 0 && (age < 0 || age > maxAge)) {
	                	setStatus(PlaylistStatus.STALE);
	                } else {
	                	playlist = loader.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist); 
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
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static public String getActionPrefix() {
		return PREFERENCES + ".";
	}
	/**
	 * Lets other code replace the shared playlist, which a later EXPAND or SAVE will then use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing. Otherwise SAVING is set before the write, so onDestroy leaves the loader
	 * running until the file is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	/**
	 * Updates the field read by sendErrorBroadcast and by onDestroy, and persists the value for
	 * the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}


	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * commit() writes synchronously, so the stored status is current before the broadcast that
	 * follows it.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The current status name tells receivers which operation failed and how; filename and id are
	 * added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override 
    public void onCreate() {
        super.onCreate();
        
        // onCreate runs before any onHandleIntent, so broadcastManager is set before any send.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file can be written completely; loads and expansions
		// in progress are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents queue and are handled one after another.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, because a CANCEL can arrive on the main
					// thread while the load is running.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						// A null playlist means the load was stale, missing, failed or did not
						// finish, and PLAYLIST_NOT_LOADED carries the status loadPlaylist left
						// behind.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							if (playlist != null) {
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
					     } else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						     
						}
					}
				}
			} else if (EXPAND.equals(action)) {
				// Builds a new playlist with the source's id, title and metadata, plus tracks read
				// from four string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = loadedPlaylist;
				if (source != null) {
					String id = source.id;
					Playlist playlist = null;
					// Callers must supply all four ids: Resources.getStringArray throws
					// NotFoundException for an id that does not exist, such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a non-empty filename; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							
							// clone playlist to hold the expanded version until it has been built
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.author = source.author;
								expander.category = source.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, because a CANCEL can arrive while the tracks are being
					// added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified before the shared playlist is replaced by the
						// expanded one.
						AudioService.onPlaylistExpanded(source); 
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, SAVE and later EXPAND requests use the expanded copy.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
				        // Runs after the PLAYLIST_EXPANDED broadcast, so receivers hear of the
				        // expansion before PLAYLIST_SAVED or an error.
				        if (saveAfterExpanding) {
				        	savePlaylist(playlist, filename);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whichever playlist was last loaded, expanded or set.
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL can
     * reach the loader or expander while an earlier intent is still being handled. The CANCEL
     * intent is still queued afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service brings onDestroy, which cancels running work again unless a
				// save is in progress.
				stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
    }
}
