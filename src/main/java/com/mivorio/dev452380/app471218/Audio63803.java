/*
 * Runs a music-player screen that lists one playlist's tracks and drives playback through a bound
 * AudioService, with an AudioCacheService bound beside it for downloaded copies. The playlist is
 * built straight from resource arrays, or loaded and expanded by the Audio63803_PlaylistManager
 * service, which answers with local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns the player's state, position, title and error broadcasts into updates of the controls, the
 * seek bar and the list rows. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so every connection callback and broadcast handler runs between those two
 * calls. Shuffle and repeat modes persist in SharedPreferences. The per-track context menu sets
 * sounds through a chain of permission steps, shares a description, or opens a track-info dialog
 * that is fetched behind progress dialog 3 and shown as dialog 2.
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

public class Audio63803 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the current theme is
     * the "material" one.
     */
    private static MivorioActivity.MaterialThemeChecker themeHelper = new MivorioActivity.MaterialThemeChecker();
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it from
     * AppInfo.getAppLabelRes, and the share actions pass it to AppInfo.getAppName for their
     * fallback text.
     */
    int appLabelRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingItemIndex, carries the chosen sound request (1 ringtone, 2
     * notification, 3 alarm) and its track position across the confirm dialog, the system settings
     * screen and the permission callback. -1 means nothing is pending, and each path that ends the
     * request resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast.
     */
    private Toast toast = null;
    /**
     * seekBar and the views below are looked up lazily when null; onStop nulls seekBar and
     * titleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view cannot be found.
     * Several handlers compare it with the no_track string to decide whether the title may be
     * replaced, and it is saved under "StatusText" for recreation.
     */
    private String statusText;
    /**
     * Starting tint for the transport controls as an ARGB value; applyThemeColors replaces it from
     * the accent or toolbar theme.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from controlColor through the theme's inactive color.
     */
    private int indicatorColor = controlColor;
    /**
     * serviceBound is set only by onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still waiting for its connection is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * These four flags gate both the context menu entries and the matching actions in
     * onContextItemSelected; here they all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareOptionVisible = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are present; cleared as
     * soon as that check runs.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Current phase of the blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkState = false;
    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view may not be looked up yet; INVISIBLE rather than GONE keeps its space
            // so the controls row does not shift while blinking.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted here
     * touch views safely even when a listener fires from another thread.
     */
    private final Handler mainHandler = new Handler();
    private Audio63803.PlaylistSyncTask cacheTask;
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * refreshPending records a request to expand the refresh action that arrived before the menu
     * item existed; onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh item
     * is kept at all.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Toolbar color received in onToolbarSwatchReady and applied to the music controls background.
     */
    private int toolbarColor;
    private AudioTrackInfo cacheBinding;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayPending and is consumed once, by whichever of onServiceConnected and
     * refreshPlaylistView first sees both the service and the playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service; its callback reconciles the activity's playlist with the
     * one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            // The binder exposes the service through serviceRef; the result is checked for null
            // before each use below.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so they show the service's own state before any
            // playlist handover.
            updateControls();
            if (audioService != null) {
                // The blink was stopped in onStop; if the service is still paused on this playlist
                // it is started again here.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without a playlist, or with an empty one, takes this activity's
                    // list. If it already holds the same playlist by isSamePlaylist, the activity
                    // adopts the service's object instead, so both share one instance and the
                    // adapter shows it. A different playlist on the service is left alone, so
                    // playback of another screen's list is not replaced.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Each handover resets the retry count and turns off auto-resume, the same
                        // two steps done wherever this class hands a playlist to the service.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // This plays unconditionally, while refreshPlaylistView plays only when the
                    // service is stopped or paused on another list. Both flags are cleared so the
                    // request runs once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }
            // Icons are refreshed last because the fallback of getCurrentShuffleMode and
            // getCurrentRepeatMode can read the just-bound service.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared: audioService keeps its last value, and bindRequested stays
            // true so onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once bound, the cache is pointed at its shared data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // The shared file name is set first, then the activity-specific name goes to
            // requestMergeAndDelete, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio63803_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the share line for one item, always wrapped by the listening_to format string. An
     * item with no title gives its URI; a titled item gives the title, a parenthesised tag list,
     * then a shareable URI. A null item gives the format with empty text.
     */
    private String describeItem(AudioItem item) {
        String resultText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                // No title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    resultText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Tags join with ", " in the order artist, album, year, skipping empty ones.
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // only album "B" gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                resultText = title;

                // The URI is added, space separated, only in the titled branch, since the untitled
                // branch already used the URI as the whole text.
                if (item.isShareableUrl()) {
                    if (resultText.length() > 0) {
                        resultText += " ";
                    }
                    resultText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, resultText);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions that setAsSound's
     * service request leads to.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No feedback is shown for either result
            if ("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the player's five broadcast actions; it reacts only while the
     * service's playlist is this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist must not move this screen's seek bar or
            // title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, and the time restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before resetting
                        // progress. The title is blanked unless it shows the no_track text, which
                        // is kept.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updateControls reloads the duration, title and position and starts the
                        // once-a-second progress updater.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused leaves the play button visible and blinks the current time until
                        // playback resumes or stops.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after each state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same scale as the seek bar's max, which updateControls
                    // takes from getDuration.
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev452380.app471218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped blanks
                // the title, unless it currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev452380.app471218.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; an error without a message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * disk and with the player's state, returning whether any row icon changed. onPostExecute
     * redraws the list only for a true result on a task that was not cancelled.
     */
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist and services the task reads; it must be set before
         * execute, because doInBackground dereferences it at once.
         */
        Audio63803 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            boolean iconsChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // File checks below run only when NetworkState.isWifi() is true; otherwise
                // fileExists stays false.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item for matches.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is polled once per item, so cancel(true) from onStop ends
                        // the loop at the next row.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only URIs with a record the cache service reports as downloaded are
                            // checked against the disk.
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone is unmarked. When
                                // the cache is not enabled fileExists stays false, so every cached
                                // record is unmarked in that case.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        iconsChanged = true;
                                    }
                                } else {
                                    // An unflagged record still in DOWNLOADED is flagged when its
                                    // file exists and reset to NONE when it does not; both change
                                    // the row icon.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        iconsChanged = true;
                                    }
                                }
                                // Process the play icon
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when automatic downloads are
                                // allowed, the item is cacheable and it is not a live stream.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // player's current item of this list becomes STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        iconsChanged = true;
                                    }
                                }
                            }
                            // The player's current item is marked STREAMING, PLAYING or PAUSED
                            // from the live service state, whether or not it has a cache record.
                            if (playingCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        iconsChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        iconsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file reconciliation runs; no play state is
                    // written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        iconsChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        iconsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Returned boxed as Boolean, which onPostExecute unboxes.
            return iconsChanged;
        }

        @Override
        protected final void onPostExecute(Object object) {
            boolean iconsChanged = (Boolean) object;
            if (!isCancelled() && iconsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records the request, then checks storage write permission. Without it the system rationale
     * decides between a confirm dialog and a direct request, and the grant arrives in
     * onRequestPermissionsResult under the same code. With it, the code maps to a RingtoneManager
     * type at once. Example: code 2, index 5, already granted calls setAsSound(5,
     * TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void saveSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, since both
                                        // fields were set at the top of this method.
                                        ActivityCompat.requestPermissions(Audio63803.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Cancel, and any button other than OK, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes outside 1 to 3 play nothing but still clear the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.action.LOAD", null, this, Audio63803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63803_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Texts shown by track-info dialog 2; onSaveInstanceState stores them and onCreate restores
     * them, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up, and its task; both are
     * cleared when the result is shown or the fetch fails or is cancelled.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * URI of the last stream whose info lookup failed with BAD_URI or NOT_A_STATUS_PAGE. It is
     * volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is meant to be on screen; both dialog buttons clear it and onCreate
     * restores it.
     */
    boolean trackInfoShowing;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Shows stream info for a live item: the pending fetch is cleared at once, then a posted
     * runnable closes progress dialog 3, fills the track-info texts and opens dialog 2 on the main
     * thread.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        final AudioItem localItem = item;
        final ShoutcastInfo localInfo = info;

        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String titleInfo;
                    String status;
                    // Without info the dialog shows the item title only. With info the song title
                    // follows after two line separators, for example "Radio X", blank line,
                    // "Tune", and the status block lists online state, listeners, peak, maximum
                    // and bitrate, one per line.
                    if (localInfo == null || localInfo == ShoutcastInfo.empty()) {
                        titleInfo = localItem.title;
                        status = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        titleInfo = localInfo.getSongTitle().length() > 0 ? localItem.title + newline + newline + localInfo.getSongTitle() : localItem.title;
                        // A non-zero status is shown as online, zero as offline.
                        status = getString(localInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, localInfo.currentListeners, localInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, localInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, localInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, localInfo.bitrate);
                    }
                    trackInfoTitle = titleInfo;
                    trackInfoShoutcast = status;
                    // Blank artist, album and year make onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = localItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isDifferentFromLastBad(localItem.uri);
                }
            });
        }
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SHUFFLE tints the button with the bright control color; SEQUENTIAL and any other mode
     * restore the shuffle drawable and use the dimmer indicator color. SRC_IN replaces the
     * drawable's own color with the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's, updates the button,
     * commits the mode under "PLAYLIST_MODE" and shows a non-empty message. Switching to
     * SEQUENTIAL only sets the field; no shuffle runs on that path.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the visible list, so the adapter is redrawn.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Update the player
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when sharesOrderWith reports that it does
                // not use the activity list's order, which the shuffle above has already changed.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) servicePlaylist.shuffle();
            }
        }
        // Update the button
        updateShuffleIcon(shuffleMode);

        // Persist the setting
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                // commit writes synchronously, so the mode is on disk before a later read of the
                // preferences.
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon bright, ALL_TRACKS the
     * plain icon bright; any other value falls back to OFF's look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, updates the icon and
     * commits it under "REPEAT_MODE", then shows a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the service
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        // Update the playlist
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Update the button
        updateRepeatIcon(repeatMode);

        // Persist the setting
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A request to show playing is downgraded when the service is not on this playlist, so another
     * list's playback leaves the play button showing. Exactly one of play and pause is visible
     * afterwards.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from the one stored in lastBadUrl; it is used
     * to decide whether stream info should be fetched again.
     */
    private boolean isDifferentFromLastBad(String uri) {
        // Example: with lastBadUrl null, "a" gives true; a null uri gives false in every case.
        return uri != null && !uri.equals(lastBadUrl);
    }


    /**
     * Opens the system screen for writing settings, for the package in the URI, with request code
     * 50. onActivityResult then re-checks the permission and continues into
     * saveSoundWithPermission with the stored pair; declining clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Prompt the user for access to the setting
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app471218"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 the control color comes from the toolbar theme's icon color, or stays as before if
     * the theme attribute does not resolve (0). The indicator color starts equal to it and is
     * dimmed through the theme's inactive color. Transport buttons and times take the control
     * color, shuffle and repeat the indicator color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // No color given, so take it from the toolbar theme
            int toolbarThemeID = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                controlColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, toolbarThemeID));
            }
        } else {
            controlColor = accentColor;
        }
        indicatorColor = controlColor;

        // Check theme for the indicator color setting
        int toolbarThemeID = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            indicatorColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarThemeID), controlColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Refuses without mounted external storage, for a live stream, or for a ringtone on a device
     * without a phone radio. Otherwise it sends the item, playlist folder and sound type to
     * SetRingtoneService, whose result returns as a broadcast to SetRingtoneReceiver. Notification
     * and alarm sounds skip the radio check.
     */
    private void setAsSound(int itemIndex, int soundType) {
        boolean hasSDCard = isExternalStorageReady();
        if (!hasSDCard) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else {
                    // Not a live stream
                    if (hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio63803.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // No item
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup as in setCurrentTimeText; a missing view is skipped silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service is bound. The service gets the playlist and a play intent with TRACK_INDEX; the same
     * intent binds it when the connection was lost, otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter is always a PlaylistAdapter, set by refreshPlaylistView, so the cast holds.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitleText look it up
                // again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Each item's id is the track position and its group id the action, as onCreateTrackMenu
     * builds them; id -1 goes to the superclass. Sound groups 1 to 3 first need the write-settings
     * permission, then storage. Example: group 2, position 4, on API 23+ without the settings
     * grant calls requestWriteSettingsPermission(2, 4).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            // Check to see if we got this from the track list context menu or the base menu
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            saveSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            saveSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            saveSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares describeItem's text for the touched track as plain text; a missing
                    // playlist or item shows an error toast instead.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
                // starts the info fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                default: {
                    Intent intent;
                    switch (groupId) {
                        // Groups 11 to 19 use the same scheme of position as item id. Group 11
                        // downloads a cacheable, non-live track and plays it when done, through a
                        // PendingIntent for AudioService carrying index, player type 0, playlist
                        // id, manager prefix and title.
                        case 11: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Separate RequestCodes.next() values keep this
                                        // PendingIntent and the load one distinct, since
                                        // PendingIntents with equal intents and equal request
                                        // codes are matched to one instance.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent mediaIntent = new Intent("com.mivorio.dev452380.app471218.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        mediaIntent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", position);
                                        mediaIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null)
                                            mediaIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID", currentPlaylist.id);
                                        mediaIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX", Audio63803_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            mediaIntent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", title);
                                        }
                                        // The nested load intent lets the service reload
                                        // "Audio63803_playlist.json" when it fires the play
                                        // request.
                                        Intent loadIntent = Audio63803_PlaylistManager.createLoadIntent(this, "Audio63803_playlist.json");
                                        mediaIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, mediaIntent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service gets the request directly;
                                            // otherwise an explicit DOWNLOAD intent with AUTOPLAY
                                            // true starts it.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(intent);
                                            }
                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 12: {
                            // Download the file
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Same routing as group 11 but with AUTOPLAY false and no
                                        // play request.
                                        if (cacheService == null) {
                                            intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
                                            startService(intent);
                                        } else {
                                            cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 13: {
                            // Uncache the file
                            if (playlist != null) {
                                // Cancelling a download needs the bound cache service; without it
                                // nothing happens.
                                if (cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        case 14:
                        case 15: {
                            // Play the item
                            playTrack(position);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause is sent only when the service plays this playlist and the touched
                        // row is its current index; group 17 does the same with stop.
                        case 16: {
                            if (audioService != null) {
                                boolean isPlaying = isPlayingCurrentPlaylist();
                                if (playlist != null) {
                                    isPlaying &= playlist.isCurrentIndex(position);
                                }
                                if (isPlaying) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (audioService != null) {
                                boolean isPlaying = isPlayingCurrentPlaylist();
                                if (playlist != null) {
                                    isPlaying &= playlist.isCurrentIndex(position);
                                }
                                if (isPlaying) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        // For the current playing row the service seeks to 0 and the stored
                        // progress is zeroed; for other rows only the stored progress is zeroed,
                        // which needs the bound cache service. Rows redraw when either happened.
                        case 18: {
                            // Reset
                            if (audioService != null) {
                                boolean updateIcons = false;
                                if (playlist != null) {
                                    boolean isPlaying = isPlayingCurrentPlaylist();
                                    if (isPlaying) {
                                        isPlaying = playlist.isCurrentIndex(position);
                                    }
                                    if (isPlaying) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(position), 0);
                                        }
                                        updateIcons = true;
                                    } else {
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(position), 0);
                                            updateIcons = true;
                                        }
                                    }

                                    if (updateIcons) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 19: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Deletes the cached copy through the bound service, or
                                    // through an explicit DELETE intent when unbound.
                                    if (cacheService == null) {
                                        intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    } else {
                                        cacheService.deleteCachedFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            return super.onContextItemSelected(item);
                        }
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * The text is stored before the view check so saved state keeps it even when the title view is
     * missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the manager a fresh playlist carrying key, modes and owner, then asks it to expand the
     * four resource arrays and save the JSON file. The refresh action shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63803_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio63803/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static playlist is set before startService, so the manager finds it when the intent
        // arrives.
        Audio63803_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63803_track_files);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63803_track_titles);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63803_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63803_track_types);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63803_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and then only given the new playlist; the saved scroll position
     * is restored each time. Auto-play never interrupts running playback: it starts only when the
     * service is stopped or paused on another list, and the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63803));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Player preferences live in one named file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app471218.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins. getStoredRepeatMode returns OFF by default whenever the preferences
     * exist, so the playlist and service fallbacks apply only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getCurrentRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * getPreferences is private to this activity, unlike the player file; a missing "listIndex"
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(index);
    }

    /**
     * Saves the first fully visible row, 0 when none is, along with the playlist's player state
     * and current track.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service and a playlist both exist and isSamePlaylist matches; paused or
     * stopped playback still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean hasPlaylist =
                audioService != null && playlist != null;
        return hasPlaylist && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. Callers assign
     * the field playlist first, so sameAs compares the service's list with the new one. A service
     * list that is not the same playlist returns early and stays untouched; a service without a
     * list simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.sameAs(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list records the service's state so rows show the right play icons.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
     * playlist, a missing file starts an expansion, and an expansion error hides the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; a service without a list also counts.
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the loaded list takes the user's current
                // settings rather than whatever its file held.
                Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                Playlist loaded = Audio63803_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // Writes the loaded list back with the modes just applied.
                    savePlaylistFile();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls and the blink are refreshed because the playlist identity that
                    // isPlayingCurrentPlaylist checks may have changed.
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                Playlist loaded = Audio63803_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has an effect.
                String statusValue = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the result is true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager counts as having a radio; PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage counts as ready only in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Share is pinned to the action bar with its icon or removed; refresh is kept only when the
     * playlist can be expanded, and a refresh request made before the menu existed is replayed
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Polls the player once a second while it plays, moving the seek bar and time text. The repost
     * is skipped once playback stops, and the next run returns early after onStop nulls seekBar or
     * the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // A position of -1 shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * With the service on this playlist the seek bar is enabled; once prepared it takes the
     * duration as max, the position and total time, and starts the progress updater. Otherwise
     * everything resets to 0:00, the title shows no_track, the blink stops and the rows redraw.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set the initial play position, etc.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has not been set yet or shows no_track,
                    // so an error or blank set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int mediaPosition = audioService.getCurrentPosition();
                    String result;
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        result = TimeFormatter.format(mediaPosition);
                    } else {
                        seekBar.setProgress(0);
                        result = "0:00";
                    }
                    setCurrentTimeText(result);

                    int mediaDuration = audioService.getDuration();
                    result = mediaDuration != -1 ? TimeFormatter.format(mediaDuration) : "0:00";
                    setTotalTimeText(result);
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Handle user seeking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist, checked at drag time; the time text follows the drag either
                        // way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                String result = "0:00";
                setCurrentTimeText(result);
                setTotalTimeText(result);
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is set on the manager before startService so the SAVE request writes this list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.action.SAVE", null, this, Audio63803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63803_playlist.json");
        Audio63803_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it forces the view visible,
     * since the blink may have left it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Options menu dispatch. handled stays false for the two shuffle items, so the superclass also
     * receives them after the mode is set; the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // A prepared service supplies the now-playing text plus a shareable URI, for
                // example "Tune" with URI "u" giving the listening_to text followed by " u".
                // Otherwise the playlist's current item is described; empty text falls back to the
                // app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem uriItem = audioService.getCurrentItem();
                    if (uriItem != null && uriItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += uriItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView scrolls back to the same
                // row after expansion.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a stale request is not replayed
     * later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Transport button clicks. Play hands the playlist to the service and starts at its current
     * index, or 0 without a playlist; pause and stop need the service. Prev and next go to the
     * service only while it plays this list; otherwise they just move the list's cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackPosition;
                if (playlist != null) {
                    trackPosition = playlist.getCurrentIndex();
                } else {
                    trackPosition = 0;
                }
                intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", trackPosition);
                intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.prev) {
                        if (isPlayingCurrentPlaylist()) {
                            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        } else {
                            // We are not the player, so change then tell the adapter
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                            } else {
                                // We are not the player, so change then tell the adapter
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat
                            // cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                            if (id == R.id.indicator_shuffle) {
                                String message = "";
                                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    message = getString(R.string.audio_shuffle_is_on);
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                                } else {
                                    message = getString(R.string.audio_shuffle_is_off);
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                                }
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    String message = "";
                                    Playlist.RepeatMode repeatMode;
                                    repeatMode = getCurrentRepeatMode();
                                    switch (repeatMode) {
                                        case OFF:
                                            message = getString(R.string.repeating_current_song);
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                                            break;
                                        case ONE_TRACK:
                                            message = getString(R.string.repeating_all_songs);
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                                            break;
                                        case ALL_TRACKS:
                                            message = getString(R.string.repeat_is_off);
                                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad layout after the superclass's delayed step.
        AdController.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the track-info dialog, fetch and refresh state under keys that onCreate reads back. A
     * parceled pendingItem makes onCreate treat a fetch as still pending, and the dialog's scroll
     * offset is read live only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadUrl);
        outBundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1 to 3 match those passed by saveSoundWithPermission; one permission is requested, so
     * only the first result is checked. The pending pair is cleared after every code, including
     * those given to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. The permission is checked again directly
     * rather than through resultCode, and if granted the stored request continues to the storage
     * permission step.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        saveSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels an info fetch still running and drops the service reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services once per start, guarded by serviceBound and bindRequested, and registers
     * the three receivers with the local broadcast manager, so only in-process broadcasts arrive.
     * broadcastManager was set in onCreate, which always runs first. The controls are then
     * refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.START", null,
                    Audio63803.this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service binding shares the player's guard, so both are bound and unbound
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63803.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is idle, cancels the sync
     * task, unbinds, unregisters and nulls the receivers so onStart registers them again, and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save playlist if it is a catalog
        if (playlistExpandable && !Audio63803_PlaylistManager.isSavingOrExpanding(Audio63803.this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested so onStart binds again. Both binds made in onStart are
        // undone even while still waiting for their connection, or after the service disconnected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        // The blink stops with the screen; the service connection starts it again on the next start.
        stopBlink();
        hideRefreshAction();
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes; OFF is checked
     * when the repeat mode matches no case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean sequential;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem newItem = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (newItem != null) newItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = null;
                repeatMode = getCurrentRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem newItem = subMenu.findItem(repeatId);
                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 fills its rows from the trackInfo fields; each of artist, album, year, stream
     * status and description shows heading, divider and text when non-empty and hides all three
     * otherwise. Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView infoView;
        View headingView;
        View lineView;

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                infoView = trackInfoView.findViewById(R.id.title_text);
                if (infoView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    infoView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                infoView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        final ScrollView localScrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (localScrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            localScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    localScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem localItem = pendingItem;
            if (localItem != null) {
                // Live streams fetch stream info unless the URI matches the one stored in
                // lastBadUrl, in which case the dialog shows without it.
                if (localItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(localItem.uri)) {
                        pendingItem = localItem;
                        StreamInfoTask task = new StreamInfoTask(
                                new StreamInfoTask.TaskListener() {
                                    @Override
                                    public final void onShoutcastInfo(ShoutcastInfo info) {
                                        showTrackInfo(localItem, info);
                                    }

                                    @Override
                                    public final void onError(String uri, int code) {
                                        // Codes BAD_URI and NOT_A_STATUS_PAGE store the uri; all others are ignored.
                                        if (code == StreamInfoTask.BAD_URI || code == StreamInfoTask.NOT_A_STATUS_PAGE) {
                                            lastBadUrl = uri;
                                        }
                                    }
                                });
                        pendingTask = task;
                        task.execute(new String[]{localItem.uri});
                    } else {
                        showTrackInfo(localItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items read tags through a TrackInfoListener that closes dialog 3
                    // and opens dialog 2 directly.
                    pendingItem = localItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The tags fill artist, album and year; with none they stay blank.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = localItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoDescription = localItem.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened from the playlist's folder; a null or empty folder leaves
                    // the URI as it is. Example: folder "music", uri "a.mp3" opens "music/a.mp3".
                    if (localItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = localItem.uri;
                            // A list the manager still loads (as after a rotation) will have this folder.
                            String assetDir = playlist != null ? playlist.folder : "Audio63803/playlist_3";
                            String assetPath = uri;
                            if (assetDir != null) {
                                if (!"".equals(assetDir)) {
                                    assetPath = assetDir + "/" + uri;
                                }
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio63803.this, R.string.error_track_not_downloaded, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items read their tags from the URI with a FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{localItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog closes with an
                // error toast.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio63803.this, R.string.error_no_track_info_for_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch; dialog 2
     * inflates trackInfoView, and both its OK button and cancel clear trackInfoShowing so it is
     * not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sets up the broadcast manager, inflates the controls, wires the buttons and the list,
     * restores saved state, then obtains the playlist. When the manager is idle, an expandable
     * list is loaded from its file and a plain one built from resources at once; while the manager
     * is busy, its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63803_activity_title);

        // The stub is given the controls layout before inflating; View.NO_ID keeps the inflated
        // view's own id, which the later lookups of R.id.music_controls rely on.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Set the layout before inflating
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub if nothing was inflated
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip a full
        // layout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem means a fetch was under way, so the playlist load below uses
            // maxAge 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read once here and consumed by the first auto-play check that sees both service and
            // playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio63803_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63803_track_types, R.array.Audio63803_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0L;
                if (!trackInfoShowing && !trackInfoPending) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a track-info dialog being
                    // restored leaves maxAge at 0.
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio63803/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio63803_track_files,
                        R.array.Audio63803_track_titles,
                        R.array.Audio63803_track_descriptions,
                        R.array.Audio63803_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand
            // while the manager works.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio63803_track_types, R.array.Audio63803_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio63803_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * When an expandable list returns to view, the ad refreshes and the manager's saved status
     * decides: EXPANDED expands again, SAVED reloads the file with a one-day maximum age
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio63803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper reports the "material" theme.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
