/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * acting on the static currentPlaylist that callers can also get and set. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static readStatus
 * helpers report progress without a reference to the service. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error that carries the status name. A cancel intent
 * is caught in onStartCommand on the main thread and flags the loader and builder through volatile
 * fields, which the worker checks after loading or building.
 */
package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63806_PlaylistManager extends IntentService {
	static private final String PACKAGE_NAME = "com.mivorio.dev452380.app471218";
	static private final String APP_NAME = "Audio63806";
    static private final String PREFIX = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.";
    static private final String PREFERENCES_NAME = PACKAGE_NAME + "." + APP_NAME + "." + "PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Extra keys start with the package name and PlaylistManager only, without the app name that
	 * action and broadcast names carry.
	 */
	static private final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	static private final String ACTION_PREFIX = PREFIX + "action.";
	static private final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * 86,400,000 ms; the product stays within int range before it is widened to long.
	 */
	private static final long DAY = (1000 * 60 * 60 * 24);
	/**
	 * Shared by every service instance and by callers through the static accessors; save and
	 * expand act on it, and a successful load or expand replaces it. No locking guards it.
	 */
	static private Playlist currentPlaylist ;
	
	/**
	 * Mirrored to preferences by setStatus; this copy is the one that broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared here; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio63806_PlaylistManager() {
		super("Audio63806_PlaylistManager");
	}

	/**
	 * Returns the prefix shared by action and broadcast names, not just by actions.
	 */
	public static String getActionPrefix() {
		return(PREFIX);
	}
	
	/**
	 * Max age 0 makes the load accept a saved file of any age, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio63806_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads preferences rather than the field, so it works from any context; it gives UNKNOWN when
	 * nothing has been written. The stored text is an enum name written by putStatus, turned back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String name = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status== PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Runs on the main thread before the intent is queued. A cancel flags the work the worker may
     * be doing; it is still passed to super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * A save in progress is left to finish: the loader is cancelled only when status is not
	 * SAVING, while a pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status  != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// savePlaylist itself sends the saved or error broadcast.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio63806_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);				
			} else if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// A missing max age means one day; zero is handled as "accept any age", so only a
            	// positive value makes a saved file go stale.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * DAY);
            	Playlist playlist = null;
            	
            	// A null or empty name fails at once with ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAge);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Checked after loading returns, so a cancel that arrives mid-load discards the
            	// result: the playlist is not made current even if it was read.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// The loaded playlist becomes current before the broadcast is sent, so a receiver
            	// calling getCurrentPlaylist sees it.
            	if (playlist != null) {
	            	if (playlist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(Audio63806_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		currentPlaylist = playlist;
	            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcaster.sendBroadcast(broadcastIntent);
	            	}
            	} else {
            		// The status extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING from
            		// loadPlaylist, or still LOADING when the loader failed without throwing.
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(Audio63806_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());            		
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(broadcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = Audio63806_PlaylistManager.getCurrentPlaylist();
            	if (playlist != null) {
            		String playlistId = playlist.id;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving after expanding needs both the flag and a filename that is not empty.
	            	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	            	Playlist expandedPlaylist = null;
	        		if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	} else {
	            		if (playlist != null) {
	            			Resources resources = this.getResources(); 
	            			if (resources != null) {
	            				// The builder takes the playlist id and title, and artwork,
	            				// author, description and category are copied from the current
	            				// playlist.
	            				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	            				if (expander != null) {
			            			// Each id names a string array resource; the four arrays are
			            			// passed to addTracks together.
			            			String[] files = resources.getStringArray(filesResId);
			            			String[] titles = resources.getStringArray(titlesResId);
			            			String[] descriptions = resources.getStringArray(descriptionsResId);
			            			String[] trackTypes = resources.getStringArray(trackTypesResId);
			            			expander.artwork = playlist.artwork;
			            			expander.author = playlist.author;
			            			expander.description = playlist.description;
			            			expander.category = playlist.category;
			            			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            				}
		            		}
	            		}
	            	}
	        		
	        		// A cancelled builder wins over a built result: nothing becomes current and
	        		// nothing is saved.
	        		if ((expander != null) && (expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        		} else {
		            	// On success the expanded playlist replaces the current one before the
		            	// expanded broadcast, and the save, when asked for, writes that expanded
		            	// playlist.
		            	if (expandedPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
		            		AudioService.onPlaylistExpanded(playlist);
		            		if (expandedPlaylist != null) {
			            		Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction(Audio63806_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		currentPlaylist = expandedPlaylist;
			            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            		broadcaster.sendBroadcast(broadcastIntent);
		            		}
			            	if (saveAfterExpanding) {
			            		savePlaylist(expandedPlaylist, filename);
			            	}
		            	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            	}
	        		}
            	} else {
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }			
		}
	}
	
	/**
	 * Updates the field and commits to preferences synchronously, so readStatus in another
	 * component sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}
	
	private void putStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader was neither cancelled nor failed and the file is
	 * fresh enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
		if (loader != null) {
        	try {
        		// now is taken before load, so the time spent loading is not counted in the age.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
	        		// With the one-day default and a file saved two hours before, age is 7,200,000
	        		// ms, within 86,400,000, so FRESH; a timestamp later than now gives a negative
	        		// age and STALE unless maxAge is not positive.
	        		long age = now - loader.timestamp;
	        		// a non-positive maxAge accepts a saved playlist of any age
	        		if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
	        			playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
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
	 * Needs a playlist and a non-empty filename; any missing input or IOException falls through to
	 * ERROR_SAVING and an error broadcast, while success returns early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with one holding this playlist lets onDestroy see it, and status
			// SAVING keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sends whatever status the caller set just before, so callers set the status first; filename
	 * and id go in only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
	}
}
