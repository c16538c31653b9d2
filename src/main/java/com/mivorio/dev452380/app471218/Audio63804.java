/*
 * Runs a playlist screen that shows tracks in a RecyclerView and drives a bound AudioService by
 * sending it start-service intents for play, pause, stop, previous and next. The list is built
 * straight from resource arrays, or, when those describe an expandable list, requested from
 * Audio63804_PlaylistManager. That manager is asked to load, expand or save a file, answers by
 * local broadcast to PlaylistManagerReceiver, and hands the playlist over through a static slot.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes each
 * step, so broadcasts reach the screen only between those two calls. Shuffle and repeat modes
 * persist in shared preferences and are copied into both the local list and the service's list.
 * Context menus set sounds after settings and storage permission checks, share tracks, drive
 * downloads and open a track info dialog filled by background tasks.
 */
package com.mivorio.dev452380.app471218;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio63804 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * PREFIX and EVENT_SUFFIX only feed getEventName, which lowercases the prefix and appends the
     * suffix: "Audio" and "_event" give "audio_event".
     */
    private static final String PREFIX = "Audio";
    private static final String EVENT_SUFFIX = "_event";
    /**
     * Shuffle and repeat modes live in the preferences file named here, read and written through
     * getPrefs, so every instance of this screen reads the same modes. The list position, player
     * state and current track keys go instead to getPreferences, which is private to this
     * activity.
     */
    private static final String SHARE_PREFS = "com.mivorio.dev452380.app471218.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Each id is passed as the group id of a context menu entry, with the track index as the item
     * id. onCreateTrackMenu adds only the track info, ringtone, notification, alarm and share
     * groups, while onContextItemSelected has a case for every id in this block.
     */
    private static final int RINGTONE_CONTEXT_MENU_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_ID = 2;
    private static final int ALARM_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ID = 13;
    private static final int PLAY_CONTEXT_MENU_ID = 14;
    private static final int PLAY_ALTERNATE_CONTEXT_MENU_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ID = 16;
    private static final int STOP_CONTEXT_MENU_ID = 17;
    private static final int RESTART_CONTEXT_MENU_ID = 18;
    private static final int DELETE_CONTEXT_MENU_ID = 19;

    /**
     * The two dialog ids are for showDialog and onCreateDialog. The three permission values serve
     * both as request codes for requestPermissions and as the pendingRequestCode that names which
     * sound to set. WRITE_SETTINGS_ACTIVITY_REQUEST is the code matched in onActivityResult.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    private static final int WRITE_SETTINGS_ACTIVITY_REQUEST = 50;
    /**
     * 86400000 ms is 24 hours (24 × 60 × 60 × 1000). onCreate and onRestart pass it to
     * loadPlaylist, so a saved playlist file older than a day is treated as not loaded.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Every load, expand and save request, and the load intent built for download-and-play, names
     * this same file, so they all act on one saved copy of the list.
     */
    private static final String PLAYLIST_FILENAME = "Audio63804_playlist.json";
    /**
     * The action strings start Audio63804_PlaylistManager. The broadcast strings are the replies
     * PlaylistManagerReceiver matches once onStart has registered it. The extras carry the file
     * name, the maximum age, the status name and the four resource array ids used for expansion.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev452380.app471218.Audio63804.PlaylistManager.broadcast.ERROR";
    private static final String FILENAME_EXTRA = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS";
    private static final String TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String TRACK_FILES_RESOURCE_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TITLES_RESOURCE_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * AUDIO_ACTION_START tags the bind intent in onStart, and AUDIO_ACTION_PLAY tags the deferred
     * play intent built for download-and-play. The five broadcast actions are those
     * AudioServiceReceiver reacts to. The extras carry the track index, player type, state name,
     * seek position, now-playing text and error text.
     */
    private static final String AUDIO_ACTION_START = "com.mivorio.dev452380.app471218.audio.action.START";
    private static final String AUDIO_ACTION_PLAY = "com.mivorio.dev452380.app471218.audio.action.PLAY";
    private static final String STATE_CHANGED = "com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR = "com.mivorio.dev452380.app471218.broadcast.ERROR";
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev452380.app471218.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev452380.app471218.extra.PLAYER_TYPE";
    private static final String STATE_EXTRA = "com.mivorio.dev452380.app471218.extra.STATE";
    private static final String SEEK_POSITION_EXTRA = "com.mivorio.dev452380.app471218.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_EXTRA = "com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE";

    /**
     * These cache actions and extras are used only when cacheService is not bound. The request
     * then goes to AudioCacheService as a started-service intent instead of a direct method call.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.mivorio.dev452380.app471218.AudioCache.action.DELETE";
    private static final String FROM_URI_EXTRA = "com.mivorio.dev452380.app471218.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.mivorio.dev452380.app471218.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT";

    /**
     * These are the broadcasts SetRingtoneService sends after a sound was set or failed; onStart
     * registers SetRingtoneReceiver for both.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev452380.app471218.SetRingtoneService.ERROR";

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the activity uses the material
     * theme.
     */
    private static MaterialThemeChecker themeChecker = new MaterialThemeChecker();

    /**
     * Assigned first in onCreate. onStart registers and onStop unregisters the three receivers
     * with it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and both share paths use it
     * to name the app when there is no track text.
     */
    int appLabelRes = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * These hold the sound request that is waiting on a dialog, a permission prompt or the
     * settings screen; -1 in either means none. They last from setRingtoneWithPermission or
     * requestWriteSettingsPermission until one of three things resets them:
     * onRequestPermissionsResult, onActivityResult, or a dialog's cancel or negative button.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's loaded list in PlaylistManagerReceiver, so code
     * must not keep an older reference.
     */
    private Playlist playlist;
    private AudioTrackInfo cacheHandler;

// UI: Toolbar
    private int toolbarColor;

// UI: Playlist View
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resource arrays describe an expandable list. It selects the manager load
     * path in onCreate, the save in onStop and the reload in onRestart, and it is kept in the
     * saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first connection or list refresh that has a usable service starts playback at
     * track 0; onCreate sets it false.
     */
    private boolean restartPlayback;
    private boolean configRetained;
    /**
     * refreshPending records a spinner request made before the refresh menu item existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps that item at all. Both are saved
     * across recreation.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

// UI: Track Info
    boolean showingTrackInfo;
    /**
     * These fields hold the track info dialog state. The text fields feed onPrepareDialog,
     * pendingItem is the track whose info is being fetched, and pendingInfoTask is its running
     * task. All except the task are saved in onSaveInstanceState and read back in onCreate.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    AudioItem pendingItem;
    InfoTask pendingInfoTask;
    /**
     * Holds the last stream URI whose status lookup failed with a bad-URI or not-a-status-page
     * code. isNewBadUrl compares against it so a repeat lookup is skipped. The stream listener's
     * onError writes it.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;
    /**
     * Colors for the control icons. applyToolbarColors replaces both from the theme or the toolbar
     * swatch. The shuffle and repeat indicators use activeTint when on and inactiveTint when off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending marks a bindService call
     * that has been made but not yet undone, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private String statusText;
    /**
     * All four start true and gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();

    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The track index from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int pendingAutoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheBound is set by cacheConnection. cacheBindPending marks the bind made in onStart, so
     * onStop unbinds even if the connection never arrived.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;

// Onscreen player controls
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * These callbacks run after bindService. They take the service instance, redraw the controls,
     * resume the paused blink and reconcile the two playlists before any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder wraps a reference to the service; audioService may end up null, which
            // each later step checks.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // The controls are redrawn before the playlist reconciliation below.
            updatePlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this screen's list. The retry
                // count and auto-resume are reset so the handover starts with no retries and no
                // automatic resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An autoplay request from the launch intent wins over restartPlayback. Both are
                // cleared after use so a later reconnect does not play again. Example:
                // AutoPlayTrack 2 plays index 2 and leaves pendingAutoPlayTrack at -1.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    restartPlayback = false;
                } else if (restartPlayback) {
                    playTrackAt(0);
                    restartPlayback = false;
                }
            }

            // The indicators are redrawn last, after the playlist may have been replaced by the
            // service's instance.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given the current cache file name, and this screen's own
     * cache file name is passed to requestMergeAndDelete. On disconnect, cacheHandler is dropped
     * as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio63804_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandler = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible. The blink starts when
     * playback is paused and stops through stopBlink, which leaves the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

// Shows actual playback progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);

                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private static String getEventName() {
        return PREFIX.toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * The local playlist index is set first. The play intent is sent only when the adapter has an
     * item at trackIndex and audioService is set; with no service, only the highlighted index
     * changes. Example: trackIndex 4 sends the play action with TRACK_INDEX_EXTRA 4.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The intent names the service's own class and its play action, and it is sent with
            // startService, so the service runs as a started service and not only while bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);

            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // If no connection exists yet, the same intent is used to bind, and onServiceConnected
            // finishes the update. Otherwise the controls are redrawn now.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Scrolls to the index stored by saveListPosition, defaulting to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). The
     * playlist's player state name and current index are stored with it. commit writes
     * synchronously, so the values are in place before the activity moves on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		    if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
		    }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARE_PREFS, MODE_PRIVATE);
    }

    /**
     * A stored mode wins. The playlist, then the service, then SEQUENTIAL are consulted only when
     * loadShuffleMode returns null, which happens only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored mode, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Puts a new playlist carrying the key, the stored modes and the owner class into the
     * manager's static slot. It then asks the manager to expand that list from the four track
     * resource arrays and save the result to PLAYLIST_FILENAME. The reply is PLAYLIST_EXPANDED or
     * PLAYLIST_ERROR, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio63804_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio63804/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio63804_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra(TRACK_FILES_RESOURCE_ID, R.array.Audio63804_track_files);
        expandIntent.putExtra(TRACK_TITLES_RESOURCE_ID, R.array.Audio63804_track_titles);
        expandIntent.putExtra(TRACK_DESCRIPTIONS_RESOURCE_ID, R.array.Audio63804_track_descriptions);
        expandIntent.putExtra(TRACK_TYPES_RESOURCE_ID, R.array.Audio63804_track_types);
        expandIntent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        expandIntent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Both time setters look up their view on first use and skip silently when the layout has
     * none.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button shows only when asked for and when the service is playing this very list;
     * play and pause always take opposite visibility. Example: showPause true while the service
     * plays another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a bound service holds a playlist that isSamePlaylist judges equal to this
     * screen's list. Most controls and AudioServiceReceiver use it to ignore playback started from
     * another screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar fresh on each call, since onStop clears it; without one nothing is
     * drawn. With this list playing, the bar is enabled and filled from the service; otherwise
     * every control is reset to the idle look.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // Only a prepared player reports a duration, so the bar maximum and the times are set
            // only then; an unprepared one just shows progress 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only in three cases: no title
                // view is cached, no status text is set, or the status is the "no track" text. A
                // title already received by broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String time;

                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress loop only while playing; progressUpdater
                // reschedules itself from here.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Reinstalled on every call. A user drag seeks only while this list is still playing,
            // but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle path: disabled bar, zero times, play button, "no track" title, blink stopped, and
        // the rows redrawn to clear any playing highlight.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play hands the service this list and starts from the list's current index, or from 0
        // when there is no list, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra(TRACK_INDEX_EXTRA, startIndex);
                playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list. Otherwise they
            // move the local cursor and redraw the rows, and with no list they show an error
            // toast.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Repeat cycles from OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF. Each step shows a toast naming the new mode.
            Playlist.ShuffleMode current = getShuffleMode();

            if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode current = getRepeatMode();

            switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The checks run in order, and each failure shows its own toast: storage mounted, playlist
     * present, a valid index with an item, not a live stream, and telephony present when the type
     * is a ringtone. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", selectedItem);
        ringtoneIntent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Entry point for setting a sound; requestCode is one of RINGTONE_PERMISSION,
     * NOTIFICATION_PERMISSION or ALARM_PERMISSION (1..3), and the same value also tells which
     * sound to set.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored before any prompt, so the rationale dialog and onRequestPermissionsResult know
        // which sound and which track to use.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog explains first. OK requests
            // the permission with the stored code, while Cancel or dismissing clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio63804.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // With no rationale, the permission is asked for directly. The result arrives in
            // onRequestPermissionsResult with requestCode, and the pending values stay set until
            // then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

         // If the permission is already held, the sound is set at once and the pending request is
         // cleared. Example: ALARM_PERMISSION with track 5 calls startSetRingtoneService(5,
         // TYPE_ALARM).
         switch (requestCode) {
            case RINGTONE_PERMISSION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action id as the group and
     * trackIndex as the item id, which onContextItemSelected decodes. An invalid index gives an
     * empty menu. A null item still gets the other entries under a generic header. The ringtone
     * entry also needs telephony.
     */
    @SuppressWarnings({"NullableProblems"})
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_CONTEXT_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_CONTEXT_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_CONTEXT_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's replies. LOADED and EXPANDED both install the new list while keeping
     * the stored repeat and shuffle modes, sync it with the service and redraw. Only LOADED saves
     * the list again and refreshes the controls. NOT_LOADED falls back to expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    @SuppressWarnings("unused")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean applyToService;
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // applyToService is computed before the list is replaced, so it compares the
                // service's list with the previous local one.
                applyToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are also read before the assignment below, since their fallbacks read
                // the playlist field.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio63804_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // applyToService can only be true when audioService was non-null when it was
                    // computed, so the dereference here relies on that same evaluation order.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    // A paused service playing this list resumes the time blink, matching what
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too old file falls back to building the list again from resources.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                applyToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio63804_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped even when the manager's slot held no playlist.
                stopRefreshSpinner();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(STATUS_EXTRA);

                if (statusString != null) {
                    // The status travels as an enum name and is parsed with valueOf; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a list there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no list gets newPlaylist as is. Otherwise the field playlist, which the
        // receiver has already set to newPlaylist, is compared with sameAs. When they differ and
        // the service's list is not the same playlist at all, the method returns without any
        // handover.
        if (servicePlaylist != null) {
            Playlist.checkState();

            if (!servicePlaylist.sameAs(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when it still points at the item the service is
                // playing. Otherwise the playing item is looked up in the new list, first by item
                // and then by uri. Example: index 3 holds another item, and the item is found at 5
                // by uri, so newPlaylist's index becomes 5. A result of -1 leaves the index
                // unchanged.
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state into the new list so the rows show the right
            // play or pause state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Asks the manager to load the saved playlist file; a file older than maxAgeMillisecs counts as
     * not loaded and triggers expansion through the receiver. A max age of 0 forces that path.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent playlistIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio63804_PlaylistManager.class);
        playlistIntent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        playlistIntent.putExtra(MAX_AGE_EXTRA, maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Binds the audio service at most once per start, binds the cache service and registers the
     * three receivers. The controls show their idle state until the connection arrives, and onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while an earlier one has not connected yet.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent playIntent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);

            playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindPending is set before the call so onStop unbinds even when the connection has
        // not arrived.
        if (!cacheBound) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop nulls the field after
        // unregistering, so a start never registers a receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only an expandable list, and only when the manager is not already saving.
        if (playlistExpandable && !Audio63804_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindPending too, so the next onStart binds again. A bind still waiting
        // for its connection, or whose service disconnected, is unbound too.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        // The blink stops with the screen; the service connection starts it again on the next start.
        stopBlink();
        stopRefreshSpinner();
    }

    /**
     * Acts only once the time view has been looked up, and leaves the text visible so a blink
     * never ends hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is set even when the view is absent. It is compared with the "no track" text
     * elsewhere and kept in the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the local list, shuffling it and redrawing the rows when shuffle is
     * turned on, then to the service's list. It then redraws the indicator, stores the mode name
     * and shows the message. Turning shuffle off only sets the mode field; no reordering happens
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service keeps the local order when it already holds it (the same list);
                // otherwise it shuffles on its own.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode and the local list through its field. The
     * name is stored so the next getRepeatMode returns it. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint. SEQUENTIAL resets the icon and uses the
     * inactive tint. Any other value also resets the icon and tint, then returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;

            case SHUFFLE:
                color = activeTint;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and any other value use the plain
     * repeat icon. ONE_TRACK and ALL_TRACKS end with the active tint, and the rest with the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView == null) {
            return;
        }

        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                color = activeTint;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none,
     * which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A missing key reads as OFF. A stored string that is not a RepeatMode constant name makes
     * valueOf throw IllegalArgumentException. null comes back only if getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so this returns
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * The current list is placed in the manager's static slot before the save request starts, so
     * the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio63804_PlaylistManager.class);

        playlistIntent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio63804_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * With no menu item yet, refreshPending records the request so onCreateOptionsMenu can apply
     * it; with an item the flag is cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action when it exists and always clears the pending flag, so a later
     * menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then restores the saved
     * scroll position. With a list and a service, a pending autoplay track or restartPlayback is
     * acted on only when the service is stopped, or paused on another list. A service paused on
     * this list is left alone. Without a service, the requests stay pending for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63804));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The autoplay request is used up even when playback was not started.
                pendingAutoPlayTrack = -1;
            } else if (restartPlayback) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            restartPlayback = false;
        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each track's cache record with the file on disk and with what the service is
     * playing, in the background. doInBackground returns whether any record changed, and
     * onPostExecute redraws the rows. The activity field must be set before execute, since every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63804 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Off Wi-Fi every downloaded file is treated as missing.
                boolean isOnWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another list is playing, playingItem is AudioItem.empty(), and
                    // playingThisPlaylist being false keeps the status updates at the end of the
                    // loop from running.
                    AudioItem playingItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean playingThisTrack = item.matches(playingItem);

                        // Only tracks with a download record are checked. A cached record whose
                        // file is gone has its flag cleared. A DOWNLOADED record not yet flagged
                        // gets the flag when the file exists, or is reset to NONE when it does
                        // not.
                        if (activity.cacheService.isItemDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                boolean exists = isOnWifi
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (!exists) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isOnWifi
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (exists) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state comes from the record fetched above, as it was before the
                            // updates just made.
                            CacheItem.CacheState state = cacheItem.state;

                            // A queued track starts downloading when downloads are allowed and the
                            // track is cacheable and not live. A PLAYING or STREAMING record on a
                            // track that is not playing now becomes STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !playingThisTrack) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The playing track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched in any other state.
                        if (playingThisPlaylist && playingThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(fromUri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service no track is playing, so only the file checks run; continue
                    // skips tracks that need no change, so they leave changed as it is.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;

                        if (activity.cacheService.isItemDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                boolean exists = isOnWifi
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (!exists) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isOnWifi
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                if (exists) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object data) {
            // The result is the Boolean from doInBackground. Rows are redrawn only if the task was
            // not cancelled, something changed and the recycler exists.
            Boolean changed = (Boolean)data;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True for a non-null URL that differs from the last one that failed; null gives false.
     * Example: with lastBadUrl "x", "x" gives false and the stream lookup is skipped.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Clears the pending fetch, then, on the handler's thread, closes the progress dialog, fills
     * the info fields and shows the info dialog, which onPrepareDialog populates. Stream info
     * carries no tags, so artist, album and year are emptied.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo radio) {
        pendingInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcastInfo;

                    // Server details are shown only for real stream info; the empty() placeholder
                    // gives the plain title with no server block.
                    if (radio != null && radio != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // With a song title, the heading becomes the item title, a blank line and
                        // then the song. With "\n" as the separator, "Radio" and "Song" give
                        // "Radio\n\nSong".
                        trackTitle = (radio.getSongTitle().length() > 0 ? item.title + separator + separator + radio.getSongTitle() : item.title);

                        StringBuilder builder = new StringBuilder();

                        // A nonzero status counts as online; each following line is a listener or
                        // bitrate figure, joined by the line separator.
                        builder.append(getString((radio.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, radio.currentListeners, radio.uniqueListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, radio.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, radio.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate, radio.bitrate));
                        shoutcastInfo = builder.toString();
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackShoutcast = shoutcastInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text from the title, with artist, album and year in parentheses joined by
     * commas. The URI follows after a space when the item has a shareable URL, and without a title
     * the URI alone is used. Example: title "T", artist "A", year "Y" gives "T (A, Y)", and album
     * "B" alone gives "T (B)". The result is always wrapped in the listening_to string, even when
     * it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";

                    if (hasArtist) {
                        result = result + artist;

                        if (hasAlbum) {
                            result = result + ", " + album;
                        }

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                } else {
                    result = title;
                }

                if (audioItem.isShareableUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
		}
        return getString(R.string.listening_to, result);
    }

    /**
     * Only an expandable list acts here. An EXPANDED status expands again, and SAVED loads the
     * file with the one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.refresh();

            PlaylistStatus status = Audio63804_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63804_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent screen counts as reachable only when the theme checker finds the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @SuppressWarnings({"NullableProblems"})
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A playlistColor of -1 leaves the controls background unchanged. systemBarColor becomes the
     * active tint, and -1 there makes applyToolbarColors take the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int playlistColor, int systemBarColor) {
        if (playlistColor != -1) {
            toolbarColor = playlistColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(systemBarColor);
    }

    /**
     * The active tint comes from the argument or, for -1, from the toolbar theme's icon color. The
     * inactive tint starts equal to it and is derived from the theme when one is found. The
     * transport buttons, title and times use the active tint; shuffle and repeat start inactive
     * until their indicators are redrawn.
     */
    private void applyToolbarColors(int newActiveTint) {
        if (newActiveTint == -1) {
            int styleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                activeTint = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, styleId));
            }
        } else {
            activeTint = newActiveTint;
        }
	    inactiveTint = activeTint;

        int tintThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (tintThemeId != 0) {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, tintThemeId), activeTint);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's list. STATE_CHANGED
     * drives the buttons, blink and title, then redraws the rows. POSITION_CHANGED moves the bar,
     * and NOW_PLAYING_TEXT_CHANGED and AUDIO_ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // The state travels as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws every control, which also restarts the progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Stopping blanks a real title but keeps the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);

                // An empty text shows "no track". A non-empty text that arrives while the service
                // is stopped blanks a real title instead, as in the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (AUDIO_ERROR.equals(action)) {
                String error = intent.getStringExtra(ERROR_MESSAGE_EXTRA);

				if (error != null) {
	                setTrackTitle(error);
	            }
			}
		}
    }

    /**
     * Only the first grant result is checked. The pending request is cleared for every code,
     * including the ones passed to super.
     */
    @SuppressWarnings({"NullableProblems"})
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request; OK then opens the system write-settings page for this package with
     * WRITE_SETTINGS_ACTIVITY_REQUEST, and Cancel or dismissing clears it. onActivityResult
     * re-enters setRingtoneWithPermission, so setting a sound needs the settings grant first and
     * the storage permission second.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app471218"));
                                startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored request resumes only when the grant was given and both pending values are
        // set; a refusal clears them.
        if (requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One Toast is created lazily and reused, with its text replaced each time; a null or empty
     * message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause. configRetained is reset here and set again in
        // onRetainCustomNonConfigurationInstance.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset comes from the live
     * dialog view only while the info dialog is showing; otherwise the key is left out, and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference; unbinding already
        // happened in onStop.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

// Toolbar title
        setToolbarTitle(R.string.Audio63804_activity_title);

// UI: music buttons
        {
            setUpMusicControls();
        }

// UI: Recycler view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }
        // Set to true when a track info dialog was showing, or a fetch was in progress, at the
        // time of saving.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing info dialog or a pending info fetch marks track info as pending, which
            // forces a fresh playlist load below.
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay track waits in pendingAutoPlayTrack until a service and a list are both
            // available.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restartPlayback = false;

        // With no load in progress, a non-expandable list is built straight from the resource
        // arrays and shown. An expandable one is requested from the manager with the one-day age
        // limit, or with age 0 when track info is pending. If the manager is already loading, the
        // result comes through PlaylistManagerReceiver; the expandable flag is recomputed only on
        // a fresh launch, since otherwise it was restored above.
        if (!Audio63804_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63804_track_types, R.array.Audio63804_track_files);

            if (!playlistExpandable) {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio63804/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio63804_track_files, R.array.Audio63804_track_titles, R.array.Audio63804_track_descriptions, R.array.Audio63804_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            } else {
                long maxAge = (showingTrackInfo || trackInfoPending ? 0L : PLAYLIST_MAX_AGE_MILLISECS);

                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63804_track_types, R.array.Audio63804_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running resumes the spinner, or marks it pending until
            // the menu exists.
            if (Audio63804_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the control bar into its stub and hides the stub when inflation gives no view. It
     * then routes the six buttons to onClick, skipping any button missing from the layout.
     */
    private void setUpMusicControls() {
// Music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps no separate id on the inflated view, so it is found through its own
            // child ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

			if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

// Play Button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

// Pause Button
		if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

// Previous Button
        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

// Next button
        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

// Shuffle Button
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

// Repeat Button
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    }

    /**
     * Share is pinned to the toolbar with its icon when shareMenuVisible, or removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and it is stored for the
     * spinner. A spinner requested before the menu existed starts now.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * TRACK_INFO_DIALOG inflates its view into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll from; OK or cancel clears showingTrackInfo.
     * GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog. Its cancel stops the fetch
     * and removes the dialog, so the next showDialog builds a new one.
     */
    @SuppressWarnings("deprecation")
    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    @Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
				    }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
				    }
				})
				.create();
            case GETTING_TRACK_INFO_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
	    }
        return super.onCreateDialog(id);
	}

    /**
     * Runs each time a managed dialog is shown. For track info it fills the title, then shows
     * artist, album, year, stream info and description, each with its heading and line, only when
     * that text is non-empty. For the progress dialog it starts the fetch that matches the pending
     * item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView;
            textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // An empty title shows the track_has_no_title text.
                textView.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);

            if (trackArtist == null || trackArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);

            if (trackAlbum == null || trackAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);

            if (trackYear == null || trackYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

            if (trackDescription == null || trackDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied after layout through post, and only when
                    // a description is shown.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // With no pending item, the progress dialog is closed at once through the handler.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // A live stream queries its status page unless this URL already failed; in that
                // case the dialog opens with ShoutcastInfo.empty().
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        pendingItem = audioItem;

                        final StreamInfoTask.TaskListener listener = new StreamInfoTask.TaskListener() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo info) {
                                // A failure (null) was handled by onError, which comes first.
                                if (info != null) {
                                    showTrackInfo(audioItem, info);
                                }
                            }

                            @Override
                            public final void onError(final String uri, final int responseCode) {
                                // The uri is kept only for status codes BAD_URI and NOT_A_STATUS_PAGE.
                                if (responseCode == StreamInfoTask.BAD_URI || responseCode == StreamInfoTask.NOT_A_STATUS_PAGE) {
                                    lastBadUrl = uri;
                                }
                                pendingInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    return;
                }
                pendingItem = audioItem;

                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // The tags fill artist, album and year. Tags that could not be read (null) are an error.
                        if (info == null) {
                            onError();
                            return;
                        }
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                        trackArtist = info.artist;
                        trackAlbum = info.album;
                        trackYear = info.year;
                        trackDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }

                    final void onError() {
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // A bundled asset is read through an AssetInfoTask on the opened file descriptor,
                // and a failure to open it clears the pending fetch and closes the progress
                // dialog. Any other item goes to FileInfoTask with its uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingInfoTask = assetTask;

                    try {
                        String path = audioItem.uri;
                        // Bundled files sit under the playlist folder when one is set, e.g. folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        // A list the manager still loads (as after a rotation) will have this folder.
                        String folder = playlist != null ? playlist.folder : "Audio63804/playlist_4";

                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + audioItem.uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingInfoTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask fileTask = new FileInfoTask(listener);
                pendingInfoTask = fileTask;
                fileTask.execute(audioItem.uri);
                return;
            }

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(resourceId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings({"NullableProblems", "deprecation"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffle;

        switch (item.getItemId()) {
            // The shuffle choices set the mode without a toast and leave consumed false, so super
            // also sees the item. The repeat choices act only when there is a list.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;

			case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            // With a prepared service, the text is its now-playing title, unless that is the "no
            // track" text, plus any shareable URL. Otherwise the local list's current item goes
            // through buildNowPlayingText, and empty text falls back to the app name. Example:
            // title "Song" with a shareable URL gives the listening_to text, a space and the URL.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            default:
                break;
        }
        return (consumed || super.onOptionsItemSelected(item));
	}

    /**
     * Dispatches on the group id; an item id of -1 and unknown groups go to super. needRefresh is
     * set only by the restart case, which redraws the rows after resetting progress.
     */
    @SuppressWarnings({"NullableProblems", "unused"})
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean needRefresh = false;
        // The item id carries the track index and the group id the action, as set in
        // onCreateTrackMenu.
        final int trackIndex = item.getItemId();
        int typeId = item.getGroupId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (typeId) {
// Track info
            case TRACK_INFO_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

// Set ringtone
            case RINGTONE_CONTEXT_MENU_ID:
                // The sound entries first make sure system settings can be written, then go
                // through the storage permission flow.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;

// Set notification
            case NOTIFICATION_CONTEXT_MENU_ID:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;

// Set alarm
            case ALARM_CONTEXT_MENU_ID:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION, trackIndex);
                    }
                }
                break;

// Share
            case SHARE_CONTEXT_MENU_ID:
                // Sharing a row uses buildNowPlayingText for that item. A missing list or item
                // shows an error toast, and nothing is sent.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    AudioItem audioItem = null;
                    String text = "";

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

// Download and play
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Only cacheable, non-live items are downloaded. The play intent for this
                    // track also carries a PendingIntent for the manager's load intent on
                    // PLAYLIST_FILENAME. It is wrapped in a PendingIntent with its own request
                    // code, given to the bound cache service, or sent in a download intent with
                    // AUTOPLAY set when unbound. A null PendingIntent shows an error instead.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);

                        playIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX", Audio63804_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio63804_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                cacheIntent.putExtra(AUTOPLAY_EXTRA, true);
                                cacheIntent.putExtra(AUTOPLAY_INTENT_EXTRA, pi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

// Download
			case DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // A plain download is a direct call when the cache service is bound, and
                    // otherwise a started-service intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            cacheIntent.putExtra(AUTOPLAY_EXTRA, false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_CONTEXT_MENU_ID:
            case PLAY_ALTERNATE_CONTEXT_MENU_ID:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_CONTEXT_MENU_ID:
                // Pause and stop apply only when the service plays this list and this row is its
                // current track; retries and auto-resume are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case STOP_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

// Rewind track to the start
            case RESTART_CONTEXT_MENU_ID:
                // Restart seeks to 0 when the row is the playing track, and also resets its stored
                // progress when the cache service is bound. Any other row only has its stored
                // progress reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        needRefresh = true;
                    }
                }
                break;

            // Delete removes the cached file directly when the cache service is bound, or through
            // a delete intent to AudioCacheService otherwise.
            case DELETE_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
						if (cacheService == null) {
	                        Intent cacheIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
	                        cacheIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
	                        startService(cacheIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        return true;
    }
}
