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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Serves as the click listener for every control-bar button and as the row-tap and
 * row-context-menu listener of the playlist adapter, so one instance answers all input from the
 * screen.
 */
public class Audio63800 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Lowercased and suffixed by getEventName, so "Audio" becomes "audio_event".
     */
    private static final String TAG = "Audio";

    private static boolean enabled = true;

    /**
     * Context menu group ids. onCreateTrackMenu puts the action in the group id and the playlist
     * row index in the item id, and onContextItemSelected switches on the group id and reads the
     * row back from the item id.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_STREAM = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult recognizes the return
     * from that screen by it. It must differ from the three sound request codes below, which
     * arrive through a separate path.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values also serve as permission request codes: requestStoragePermissionForSound
     * passes them to requestPermissions and onRequestPermissionsResult switches on them to choose
     * the ringtone type.
     */
    private static final int REQUEST_RINGTONE_NONCAST = 1; // using same int as ringtone context menu item for better readability
    private static final int REQUEST_NOTIFICATION_NONCAST = 2; // using same int as notification context menu item for better readability
    private static final int REQUEST_ALARM_NONCAST = 3; // using same int as alarm context menu item for better readability

    /**
     * Dialog ids for the managed showDialog mechanism; preparing the progress dialog starts the
     * info lookup, and the lookup's result then shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it.
     */
    private static MivorioActivity.MaterialThemeChecker themeChecker = new MivorioActivity.MaterialThemeChecker();

    /**
     * Latest toolbar swatch color, also painted behind the music controls.
     */
    protected int toolbarColor;
    /**
     * Last text handed to setTitleText. It is saved across recreation, and several paths compare
     * it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared only in onDestroy; it stays set after a
     * disconnect, so serviceBound is the flag that tells whether the connection is live.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound flag and request flag for the cache service; onStop unbinds if either is set, so a
     * bind still waiting for its connection is released too.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so it cannot run against a stopped screen.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while the dialog shows and reapplied when its
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog displays; they survive recreation through
     * the saved instance state and are rewritten by each lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is in progress. It is saved as a parcelable, and when present
     * after recreation onCreate loads the playlist with a zero age limit.
     */
    AudioItem pendingTrackItem;
    InfoTask infoTask;
    /**
     * Volatile because a lookup callback writes it while the UI thread reads it. It holds a stream
     * uri whose status lookup failed, and a later lookup for the same uri is skipped.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the manager service rather than being built directly; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner start asked for before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioTrackInfo cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appLabelRes = -1;
    /**
     * Carry a sound request and its row through the permission dialogs and the write-settings
     * screen; -1 means nothing is pending, and every exit from the flow resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Both colors start from the same fixed value until applyThemeColors replaces them with theme
     * or toolbar colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the current time alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the info lookups use it to show their results.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start playing, read from the launching intent; -1 means none. Whichever comes first
     * of onServiceConnected and refreshAdapter with a service present consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the playback service; on connect it adopts the service, refreshes the
     * whole control bar and reconciles the two playlists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The bar is refreshed before reconciling so the seek bar and times show the service's
            // current position right away.
            updatePlaybackUi();
            isSeekBarLoggingEnabled();

            // A paused service playing this playlist makes the current time blink, as the paused
            // state broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Reconciliation needs both sides; without a playlist the connection only refreshes
            // the UI and indicators.
            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist that matches this one replaces the activity's
                // instance, so both share one current index and state; an empty or missing service
                // playlist receives the activity's list instead. A non-empty service playlist that
                // is a different list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on the activity and the service hold the same Playlist object,
                        // and the adapter is pointed at it so rows show the service's state.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it takes this playlist and its retry
                    // counter starts over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // A row requested by the launching intent takes priority over the generic pending
                // autostart, which would play row 0; both are cleared after one use.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn last so they reflect the modes of whichever playlist won the
            // reconciliation.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops; audioService keeps its value, and onStop still unbinds because
            // bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service; on connect it names the current cache file and
     * passes the activity's own cache file name to requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cast assumes the cache service returns the same ServiceBinder type as the
            // playback service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio63800_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing the flag alone does not stop onStop from unbinding, since
            // cacheBindRequested stays set.
            cacheServiceBound = false;
            // The handle on the lost cache service is dropped.
            cacheBinding = null;
            isCacheSyncEnabled();
        }
    };

    // toggles the current time display while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable()
    {
        // Runs on each blink tick; it does nothing until the current-time view has been found, and
        // because it reads then flips blinkVisible, successive ticks alternate hidden and shown.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar ticker: each run copies the service position into the seek bar and the time text,
     * then reposts itself after 1000 ms only while the service is playing, so the chain ends on
     * pause or stop and updatePlaybackUi has to start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 from the service is shown as "0:00"; the seek bar clamps
                    // the -1 to its minimum.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(formatTime(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting on the seek bar ties the ticker to that view's message queue.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };

    /**
     * Answered by the shared theme checker for the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.hasTheme(this, "material"); }

    /**
     * Example: TAG "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        String eventName = TAG.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    private static boolean isProgressTrackingEnabled()
    {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Same formatting that updatePlaybackUi applies through TimeFormatter directly.
     */
    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Builds share text from a track: the title with album, artist and year in parentheses,
     * leaving out empty parts, then a space and the uri when the item reports a shareable url;
     * with no title only the uri is used. A null item yields an empty inner text that is still
     * wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is present; a
                // bare title gets none.
                if (hasAlbum || hasArtist || hasYear)
                {
                    sb.append(title);
                    sb.append(" (");

                    // Parts keep the order album, artist, year, with ", " only between present
                    // parts. Example: empty album, artist "Band", year "1999" gives "Song (Band,
                    // 1999)".
                    if (hasAlbum)
                    {
                        sb.append(album);

                        if (hasArtist)
                        {
                            sb.append(", ").append(artist);
                        }

                        if (hasYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(artist);

                        if (hasYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }

                    // Closes the parentheses opened above for every combination of present parts.
                    sb.append(')');
                }
                else
                {
                    sb.append(title);
                }

                // The url is appended after the title text, separated by one space when text
                // already exists.
                if (item.isShareableUrl())
                {
                    if (sb.length() > 0)
                    {
                        sb.append(' ');
                    }

                    sb.append(item.uri);
                }
            }
            else
            {
                // Without a title the raw uri stands for the track, and nothing at all when the
                // uri is empty too.
                if (item.uri != null && item.uri.length() > 0)
                {
                    sb.append(item.uri);
                }
            }
        }

        // The assembled text becomes the argument of the listening_to format string.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded lists are adopted and synced
     * with the service, a failed load starts an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // trackService ends true when the service exists and either has no playlist or is
                // playing this one. Examples: no service gives false, service with no playlist
                // gives true, service on another list gives false.
                boolean trackService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    trackService = false;
                }
                // Modes are read before the playlist is replaced, so the loaded list receives the
                // user's current modes instead of those stored with it.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager hands the result through a static current-playlist slot, not through
                // the broadcast.
                Playlist loaded = Audio63800_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // The field is assigned before syncServicePlaylist runs, since that method
                    // compares the service's list against this field.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();

                    if (trackService)
                    {
                        // playlist was already playing, so keep the service tracking the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isProgressTrackingEnabled();
                    updatePlaybackUi();
                    isSeekBarLoggingEnabled();
                    // Same paused-blink rule as on service connection, now for the newly loaded
                    // list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }
            // No stored list could be loaded, so the list is rebuilt from the resource arrays
            // through the manager.
            if ("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpanding();
                return;
            }
            // Same adoption as for a loaded list, without a save here because the expand intent
            // already asks the manager to save after expanding.
            if ("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean trackService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    trackService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = Audio63800_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (trackService)
                    {
                        // playlist was already playing, so keep the service tracking the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheSyncEnabled();
                }

                // The refresh spinner is stopped even when no playlist came back, so a failed
                // expansion never leaves it spinning.
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action reaches this branch. Its status extra must name a
            // PlaylistStatus constant, since valueOf accepts nothing else, and only
            // ERROR_EXPANDING has an effect.
            if (!"com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // brings the loaded playlist into sync with the playlist the service is currently using
    private void syncServicePlaylist(Playlist loaded)
    {
        // Nothing happens without a service or a loaded list. When the service holds a playlist
        // that differs from the activity's but is the same list as the loaded one, the service's
        // current track is carried into the loaded list; if the service holds a different list the
        // method returns without handing anything over.
        if (audioService != null && loaded != null)
        {
            // A service with no playlist skips the carry-over and simply receives the loaded list
            // below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // sameAs compares against the activity's field and isSamePlaylist against the
                // loaded list; callers assign loaded to that field first, so both tests concern
                // the same object.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }

                    // The service's own index is trusted only if the item at it is the item the
                    // service reports as current; otherwise the current item is looked up in the
                    // loaded list.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Lookup goes by item first and falls back to the uri. Example: an
                            // item whose metadata changed on reload but kept its uri is still
                            // found.
                            currentTrack = loaded.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                // the item may still be found by its uri
                                currentTrack = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own index untouched.
                    if (loaded.isValidIndex(currentTrack))
                    {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded list takes over the service's playback state, so rows show playing or
                // paused correctly.
                loaded.playerState = audioService.getPlaybackState();
            }
            // The service ends up on the loaded list with a fresh retry count.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes, which saved preferences decide first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Turns playback service broadcasts into control-bar updates; every broadcast is ignored while
     * the service plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must hold the name of an AudioService.PlaybackState constant,
                // since valueOf accepts nothing else.
                String stateString = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // While preparing, the pause button already shows and the time resets to zero,
                    // so the bar looks active before audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the title is blanked unless it already reads no_track, leaving that
                    // placeholder in place.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    }
                    // updatePlaybackUi reads duration and position and restarts the
                    // once-per-second ticker, which had ended when playback last paused or
                    // stopped.
                    case Playing:
                    {
                        isProgressTrackingEnabled();
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Rows show each track's playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A position broadcast moves the seek bar and time at once, without waiting
                    // for the next tick.
                    int seekPos = intent.getIntExtra("com.mivorio.dev452380.app471218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                    return;
                }
                isSeekBarLoggingEnabled();
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text becomes the no_track string. A non-empty
                // text is blanked while the service is stopped and the title is not no_track,
                // matching the Stopped handling above.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
                return;
            }
            // Only the ERROR action reaches this branch; its message, when present, replaces the
            // title.
            if (!"com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app471218.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev452380.app471218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    // brings the cache states of the playlist's items into line with the player and the stored files
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The task reads this activity's playlist and services from a background thread; the field
         * has to be set before execute.
         */
        Audio63800 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Network conditions are sampled once per run, so every item is judged against the
                // same state.
                boolean isOnWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When another playlist is playing, an empty item stands in for the current
                    // track so no row of this list matches it.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each item lets cancel stop a long list between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String key = track.uri;
                            boolean currentItem = track.matches(currentTrack);
                            // Only items the cache service reports as downloaded are reconciled;
                            // other items can only be touched by the current-track step below.
                            if (activity.cacheService.isItemDownloaded(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    // An entry is marked cached only while its file still exists
                                    // and the device is on Wi-Fi. Otherwise the flag is cleared.
                                    if (!(isOnWifi && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item that is not yet flagged becomes cached
                                    // when its file exists and the device is on Wi-Fi, and is
                                    // reset to NONE otherwise; either outcome counts as a change.
                                    if (isOnWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items start downloading only when downloads are allowed
                                // and the track is cacheable and not a live stream.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentItem))
                                {
                                    // A PLAYING or STREAMING state left on a track that is no
                                    // longer the service's current item is set to STOPPED.
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state the item keeps its state and the loop moves on.
                            if (playingThisPlaylist && currentItem)
                            {
                                // the current track follows the state of the audio service
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the cached flag is checked. Example: a
                    // cached item on Wi-Fi with its file present is skipped, while the same item
                    // off Wi-Fi loses its flag and counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String key = track.uri;
                            if (activity.cacheService.isItemDownloaded(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    if (isOnWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                }
                                else
                                {
                                    // Items neither cached nor DOWNLOADED are left alone, so no
                                    // change is counted for them.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isOnWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something, and only while
         * the list view exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String path)
    {
        // getItemPath turns the stored path into a file location, and the file must exist there.
        // A null or empty path never counts as available.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Shows exactly one of play and pause; a playing flag only counts when the service is playing
     * this playlist. The views are looked up lazily and kept once found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service playing another playlist and true passed in still shows the play
        // button.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Only a fully mounted card counts; a read-only mount reports a different state and yields
     * false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * With no refresh menu item yet, the request is only recorded and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag too, so a stop issued before the menu exists also cancels the
     * recorded start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE is without it. The answer hides the ringtone menu entry and refuses
        // ringtone requests.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The test that gates most UI updates: a service exists, this activity has a playlist, and the
     * service's playlist is the same list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Stopping the blink also forces the time visible, so it never stays hidden after a pause
     * ends; before the time view is known it does nothing.
     */
    private void stopBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and current time to zero, looking the seek bar up if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the whole control bar from the service. With this playlist playing it enables the
     * seek bar, sets range, position, times and title once the player is prepared, starts the
     * ticker and wires user seeks to the service; otherwise it disables the bar, zeroes it and
     * shows no_track.
     */
    private void updatePlaybackUi()
    {
        // Looked up again each time, since onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Before the player is prepared only the position is zeroed; max and times stay as
                // they were.
                if (audioService.isPrepared())
                {
                    // The seek bar range equals the track duration, so seek bar progress and
                    // service positions share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title view is known
                    // yet, no status exists, or the title reads no_track; error texts and other
                    // titles stay. playTrackAt clears titleView so the next call refreshes the
                    // title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String timeText;
                    // A position of -1 shows as zero progress and "0:00"; a duration of -1 is
                    // handled the same way.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // The ticker starts only while playing; a paused track shows its position once
                    // and stays still.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. User moves are forwarded to
                // seekTo only while the service plays this playlist, but the time text follows the
                // thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });

                // The buttons follow the service's playing flag, filtered again through
                // isPlayingThisPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached when the service is absent or plays a different list: the bar is disabled
            // and shows zero times, no_track and a non-blinking time.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();

            // Rows are redrawn so no row keeps a playing or paused look after the service left
            // this playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even if the view is missing, so the saved state and later title
     * comparisons always see the last text set.
     */
    private void setTitleText(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to load the stored list from its JSON file with the given
     * age limit; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMs)
    {
        // send intent to the playlist-manager service
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.action.LOAD",
                null, this,
                Audio63800_PlaylistManager.class);
        // File name shared with the save and expand paths and with the load intent built for
        // download-and-play, so all of them use one stored list.
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63800_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays. An empty playlist
     * carrying key, modes and owner class is placed in the manager's current slot, the intent
     * names the four resource arrays, and the manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpanding()
    {
        // send intent to the playlist-manager service
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio63800_PlaylistManager.class);

        // The key matches the one used when the list is built directly in onCreate, and the asset
        // lookup falls back to the same folder name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio63800/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // the repeat and/or shuffle mode might have been changed since last save, so set the modes here
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();

        // identifies the owner of this playlist
        builder.ownerClassName = getClass().getName();

        // The placeholder is stored before the intent is sent; the EXPANDED handler later reads
        // the result back from the same slot.
        Audio63800_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not contents, travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63800_track_files);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63800_track_titles);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63800_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63800_track_types);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63800_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts after the request; the EXPANDED handler or the ERROR_EXPANDING status
        // stops it.
        startRefreshSpinner();
    }

    /**
     * Creates the list adapter on first use or points it at the current playlist, restores the
     * scroll position, and then performs a pending autostart, which needs both rows and a bound
     * service.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter receives this activity three times: as context, as row-tap listener and as
        // context-menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio63800));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after the data changes so the saved position refers to the new rows.
        restoreListScroll();

        // autostart has to wait until the adapter has data
        if (playlist != null && audioService != null)
        {
            // An explicit autostart row is consumed here whether or not playback starts; a generic
            // autostart plays row 0 under the same condition.
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another list.
                // Example: the service playing this or another list leaves it playing and just
                // discards the request.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method returns early without touching autoPlayPending.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(0);
                }
            }
            // Reached after either branch with a service and a playlist, so a pending generic
            // autostart is consumed once.
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio63800_activity_title); }

    /**
     * Private preferences file for the shuffle and repeat modes; its name is fixed rather than
     * derived from this class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev452380.app471218.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then OFF.
     * readSavedRepeatMode returns null only when no preferences object is available; otherwise a
     * missing key already yields OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode is stored by enum name; a stored string must name a RepeatMode constant, since
     * valueOf accepts nothing else.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A swatch color of -1 leaves the control background as it was; the icon color is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    private void applyThemeColors(int iconColor)
    {
        // An icon color of -1 means none was given. The active color then comes from the toolbar
        // theme if one is set; otherwise the previous activeColor stays.
        if (iconColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                activeColor = iconColor;
            }
        }
        else
        {
            activeColor = iconColor;
        }

        // The inactive color falls back to the active color unless the toolbar theme supplies
        // one.
        inactiveColor = activeColor;

        // The toolbar theme is resolved again here, so the inactive color is derived even when an
        // icon color was passed in. Example: a theme with no toolbar_theme attribute leaves
        // inactiveColor equal to activeColor.
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        // Buttons, title and times take the active color; the shuffle and repeat indicators start
        // inactive and are recolored by mode in updateShuffleIndicator and updateRepeatIndicator.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the screen and decides where the playlist comes from: saved state is restored first,
     * then either the manager loads or expands the list, or the list is built directly from the
     * resource arrays. Services and receivers are left for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63800_activity_title);

        // The music controls start as a stub and are inflated here; with View.NO_ID as inflated id
        // the inflated view keeps the id from its own layout.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            // A null inflation result hides the stub so no empty area remains.
            if (controlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause share onClick with the other control buttons, which tells them apart by
        // view id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size means adapter changes do not trigger a new layout of the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once and cached in appLabelRes; -1 means it has not
        // been looked up yet.
        if (appLabelRes == -1)
        {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }

        // True when the info dialog was showing or a lookup was in progress before recreation; it
        // only lowers the age limit of the playlist load below.
        boolean startTrackInfo;
        if (savedInstanceState != null)
        {
            startTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a lookup was interrupted by recreation.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                startTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            // The spinner and refresh-item flags are restored so the recreated menu matches the
            // earlier one.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            startTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, meaning no autostart row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading for an earlier instance, no new request is sent and
        // its broadcast result will be received instead.
        if (!Audio63800_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager; others are built synchronously from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63800_track_types,
                    R.array.Audio63800_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A cached playlist up to a day old is accepted. When the track
                // info dialog was showing, or is about to be shown again, the maximum age is 0 so
                // the playlist is always reloaded.
                startPlaylistLoad(!showingTrackInfo && !startTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Direct build: the same key as the manager path, modes from the effective
                // settings and this class as owner, then shown at once through refreshAdapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio63800/playlist_0";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio63800_track_files,
                        R.array.Audio63800_track_titles,
                        R.array.Audio63800_track_descriptions,
                        R.array.Audio63800_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // the repeat and/or shuffle mode might have been changed since last save, so
                // set the modes here
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();

                // identifies the owner of this playlist
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation they came from the saved state above.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63800_track_types,
                        R.array.Audio63800_track_files);
            }

            // The manager may still be expanding from an earlier instance, so the refresh
            // spinner is started to match.
            if (Audio63800_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadAd(this, findViewById(R.id.contentAdLayout));

        // The starting rotation is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme, since no swatch is
        // known yet.
        applyThemeColors(-1);
    }

    /**
     * Places the current list in the manager's static slot, then asks the manager to write it to
     * the shared JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.action.SAVE",
                null, this,
                Audio63800_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63800_playlist.json");
        Audio63800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dispatches control bar taps by view id. Play and pause go to the service through intents;
     * previous and next go to the service only when it plays this list and otherwise just move
     * this list's current index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId())
        {
            case R.id.play:
            {
                // Without a bound service the play tap does nothing.
                if (audioService != null)
                {
                    // The service is handed this playlist before the play intent, so the index
                    // sent next refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    // The current index is sent, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                break;
            }

            // While this list is playing the service moves the track; otherwise only the local
            // index moves and the rows are redrawn so the highlight follows.
            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass()));
                }
                else
                {
                    // not playing this playlist, so only move within it
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                }
                else
                {
                    // not playing this playlist, so only move within it
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, so a
                // saved preference decides the starting point.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one reused toast shows the new text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        // pass the playback to the service
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's context menu with the row index as item id; the info entry appears only for a
     * real item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex)
    {
        // Without a playlist or with an out-of-range row no entries are added.
        if (playlist == null) return;

        if (!playlist.isValidIndex(itemIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption)
        {
            if (hasTelephony())
            {
                menu.add(CONTEXT_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationOption)
        {
            menu.add(CONTEXT_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add(CONTEXT_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption)
        {
            menu.add(CONTEXT_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back press and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dlgListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dlgListener)
                .setNegativeButton(android.R.string.cancel, dlgListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * First step of the sound flow when system settings may not be written: the request and row
     * are stored, and the positive button opens the system write-settings screen for this package,
     * whose return arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // check for permission: WRITE_SETTINGS
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in the uri selects this app's entry on the
                        // write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app471218"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining or any other button ends the flow, so the pending values are
                        // cleared.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, dlgListener, cancelListener);
    }

    /**
     * Second step of the sound flow: without storage permission it explains and asks, or asks
     * directly, and the result arrives in onRequestPermissionsResult; with permission it sets the
     * sound at once and clears the pending values.
     */
    private void requestStoragePermissionForSound(int requestCode, int position)
    {
        // check for permission: WRITE_EXTERNAL_STORAGE
        pendingPermissionCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog is shown only when the system says a rationale is due;
            // otherwise the permission is requested straight away with the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored pending code is used as request code so
                                // onRequestPermissionsResult can choose the matching ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio63800.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, dlgListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // permission is available
        switch (requestCode)
        {
            // Each request code maps to one RingtoneManager type; other codes do nothing.
            case REQUEST_RINGTONE_NONCAST:
            {
                setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION_NONCAST:
            {
                setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_NONCAST:
            {
                setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the ringtone type matching the request code to the stored row when the first result
     * is granted; unknown codes go to the superclass, and the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // check for permission: WRITE_EXTERNAL_STORAGE
        switch (requestCode)
        {
            case REQUEST_RINGTONE_NONCAST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_NONCAST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_NONCAST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the write-settings screen returns with permission granted and a request still pending,
     * the flow continues with the storage permission step; without permission the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionForSound(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index; -1 marks an item without a row, which goes to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Example: ringtone on a device where settings may not be written goes write-settings
            // screen, then storage permission, then setRingtoneOf; with both already allowed it
            // reaches setRingtoneOf immediately.
            case CONTEXT_RINGTONE:
            {
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSound(REQUEST_RINGTONE_NONCAST, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_NONCAST, itemIndex);
                    }
                }
                break;
            }

            case CONTEXT_NOTIFICATION:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSound(REQUEST_NOTIFICATION_NONCAST, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_NONCAST, itemIndex);
                    }
                }
                break;
            }

            case CONTEXT_ALARM:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSound(REQUEST_ALARM_NONCAST, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_NONCAST, itemIndex);
                    }
                }
                break;
            }

            // Shares the row's listening_to text as plain text, with toasts when there is no
            // playlist or no item at the row.
            case CONTEXT_SHARE:
            {
                if (showShareOption)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null)
                        {
                            String message = getListeningToText(trackItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Only records the item and opens the progress dialog; preparing that dialog starts
            // the lookup.
            case CONTEXT_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null)
                    {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live track and starts it once downloaded. The play intent
            // is wrapped in a PendingIntent that the cache service fires when done; it carries
            // playlist id, manager prefix, title and a nested PendingIntent for reloading the
            // playlist.
            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps it from being matched
                        // with an earlier one, because extras are ignored when PendingIntents are
                        // compared.
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX", Audio63800_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", trackTitle);
                        }

                        // The nested load intent lets the service obtain the list from the shared
                        // JSON file.
                        Intent loadIntent = Audio63800_PlaylistManager.createLoadIntent(this, "Audio63800_playlist.json");
                        intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise an intent with
                            // the uri, autoplay flag and play PendingIntent starts the service.
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // download and don't play, in the background
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            // Bound: the download is requested directly instead of through a
                            // service intent.
                            cacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD:
            {
                // Cancel needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Play and stream take the same path; the service decides how the track is played.
            case CONTEXT_PLAY:
            case CONTEXT_STREAM:
            {
                playTrackAt(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
                break;
            }

            case CONTEXT_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                break;
            }

            case CONTEXT_RESET:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the playing track the service also seeks to zero; for other rows only
                    // the stored progress in the cache is reset, which needs the bound cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null)
                    {
                        // Without a bound cache service the delete is sent as a service intent
                        // carrying the uri.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Finishes a stream lookup: task references are cleared at once, and the dialog swap is posted
     * to the handler because the listener may be called off the UI thread.
     */
    private void showTrackInfo(final AudioItem currentTrack, final ShoutcastInfo result)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // show results on main (ui) thread
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so its next showing
                    // prepares it again and starts a fresh lookup.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    fillTrackInfo(currentTrack, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(currentTrack.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem currentTrack, ShoutcastInfo result)
    {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity; it marks a lookup with no stream data,
        // which yields the plain title and no stream section.
        if (result != null && result != ShoutcastInfo.empty())
        {
            String newLineString = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0 ? (currentTrack.title + newLineString + newLineString + result.getSongTitle()) : currentTrack.title;

            StringBuilder sb = new StringBuilder();
            // Any non-zero status counts as online.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newLineString);

            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(newLineString);

            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(newLineString);

            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(newLineString);

            sb.append(getString(R.string.metadata_bitrate, result.bitrate));

            shoutcastText = sb.toString();
        }
        else
        {
            trackInfoTitle = currentTrack.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Streams have no tag data, so artist, album and year are blanked and their sections hide
        // in the dialog.
        trackInfoDescription = currentTrack.description;
    }

    private boolean isDifferentFromLastBad(String url)
    {
        // A null url counts as not different, so a live stream with no uri skips the network
        // lookup.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so the answer is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order: storage mounted, playlist present, row valid, not a live stream, telephony
     * present for ringtones. Each failure shows its own toast; otherwise the item, playlist folder
     * and type go to the ringtone service.
     */
    private void setRingtoneOf(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                    // Live streams have no file to use as a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String typeName = getRingtoneTypeName(ringtoneType);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(resId);
    }

    /**
     * Makes a row current and starts it through the service. The item is taken from the adapter,
     * so nothing plays before the adapter exists or without a service; only the current index
     * moves then.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Auto-resume is turned off for a track the user chose.
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference makes the next updatePlaybackUi replace the title with
            // the service's now-playing text.
            titleView = null;

            // If not bound, the play intent itself is used to bind. onServiceConnected then
            // refreshes the UI in place of updatePlaybackUi.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound, so the bar is refreshed right away.
            updatePlaybackUi();
        }
    }

    /**
     * Binds both services once, registers the three local receivers if absent, and refreshes the
     * bar; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second start from binding again while the first bind still waits
        // for its connection.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the playback service if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
            // The cache service is bound together with the playback service, so both bindings
            // share one guard.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app471218.broadcast.ERROR");
            // The default category is added to every filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the bar at once; the service connection refreshes it again once it arrives.
        updatePlaybackUi();
    }

    /**
     * Saves and releases everything onStart set up; the view references are cleared so the next
     * start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio63800_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled and dropped.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is unbound too.
        if (serviceBound || bindRequested)
        {
            // stop receiving state changes from the service
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // Receivers are unregistered and cleared so onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // on stop, null out our references to UI elements
        titleView = null;
        seekBar = null;
        // The blink stops with the screen; the service connection starts it again on the next start.
        stopBlink();
        // The spinner stops with the screen.
        stopRefreshSpinner();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list scroll position and the playlist's state and index are written to this
        // activity's preferences on every pause.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads; renaming one on only one side loses that
     * value across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is running, so after recreation its
        // presence marks an interrupted lookup.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it shows; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expandable lists are refreshed on return: after an expansion the manager is asked to expand
     * again, and after a save the stored list is loaded with a one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdController.refresh();

            PlaylistStatus status = Audio63800_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpanding();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // a saved playlist older than one day is reloaded
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdController.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running info lookup is cancelled so it cannot show a dialog on a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped last, after onStop has unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the options menu: the share entry is shown as an action with its icon or removed, and
     * the refresh entry is kept only when needRefresh is set, replaying a spinner start recorded
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            // Holding the refresh item lets startRefreshSpinner expand it later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Without a refresh entry the reference is cleared, so spinner requests are only
            // recorded.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each handled item sets ret; false lets the superclass also see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            }
            // Refresh saves the scroll position first, then rebuilds the list through the manager.
            case R.id.refresh:
            {
                saveListState();

                startPlaylistExpanding();

                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            }
            // Repeat items act only with a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            }
            case R.id.share:
            {
                String message = "";
                // A prepared service supplies the now-playing text, ignored when it reads
                // no_track, followed by the item's uri when it is a shareable url; otherwise the
                // playlist's current item is used through getListeningToText.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getListeningToText(playlist.getCurrentItem());
                }
                // With nothing to share the text names the app instead.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                ret = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items change the mode but report false, so the superclass also
                // receives them.
                ret = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                ret = true;
                break;
            }
            default:
            {
                ret = false;
                break;
            }
        }

        return ret || super.onOptionsItemSelected(item);
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) firstVisiblePosition = 0;

            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null)
            {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        // The playlist's player state and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll()
    {
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null)
        {
            // A missing key scrolls to the top.
            int firstVisiblePosition = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws,
     * updates the indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list at once and redraws the rows; turning it off
            // only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no local playlist or
                // sharesOrderWith reports false for the two lists.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name, the form readSavedShuffleMode expects.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // SEQUENTIAL and unknown modes get the plain icon in the inactive color; SHUFFLE keeps
            // the current icon in the active color.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator,
     * stores the mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the single-repeat
            // icon in the active color, and ALL_TRACKS the plain icon in the active color.
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    // The second color filter replaces the first, so the active color is the one
                    // that shows.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        // Closing by OK or by cancelling clears showingTrackInfo,
                                        // so a later recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, clears it and removes
                // the dialog so the next showing starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog it fills each section and hides those without text; for the progress
     * dialog it starts the lookup that suits the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filling happens only while showingTrackInfo is set, so an info dialog shown at
                // another time keeps its old contents.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String trackTitle = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackTitle == null || trackTitle.length() == 0)
                        {
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(trackTitle);
                    }

                    // Each section has a heading, a line and a text view that are shown or hidden
                    // together; a non-empty string shows all three, an empty or missing one hides
                    // all three.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the dialog
                            // lays out its text, and only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // The lookup depends on the track: live streams ask the stream status page, asset
                // tracks read their file from the app's assets, and other tracks read from the
                // uri. Without a pending item an empty info dialog is shown.
                final AudioItem currentTrack = pendingTrackItem;
                if (currentTrack != null)
                {
                    // Example: a live stream whose uri equals lastBadUrl shows the dialog
                    // immediately with no stream section instead of querying again.
                    if (currentTrack.type.isLiveStream())
                    {
                        // A live stream whose uri is lastBadUrl skips the network lookup and
                        // shows the track with no stream data.
                        if (isDifferentFromLastBad(currentTrack.uri))
                        {
                            pendingTrackItem = currentTrack;
                            // The stream task reports either stream data, which is displayed, or
                            // an error code, which only updates lastBadUrl.
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TaskListener()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    showTrackInfo(currentTrack, info);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only error codes BAD_URI and NOT_A_STATUS_PAGE keep the returned
                                    // url; other error codes leave lastBadUrl as it was.
                                    if (errorCode == StreamInfoTask.BAD_URI || errorCode == StreamInfoTask.NOT_A_STATUS_PAGE)
                                    {
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            // The task is stored so cancelling the progress dialog or onDestroy
                            // can stop it.
                            infoTask = task;
                            task.execute(new String[]{currentTrack.uri});
                            return;
                        }
                        showTrackInfo(currentTrack, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackItem = currentTrack;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // This listener runs the same dialog swap as showTrackInfo, but
                            // directly without the handler.
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            // A null info or empty title falls back to the item's own title;
                            // album, artist and year then come from the info, or are empty without
                            // it.
                            String title = info != null ? info.title : null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : currentTrack.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentTrack.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (currentTrack.isAsset())
                    {
                        // Asset tracks are read through a file descriptor opened from the app's
                        // assets.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String fileName = currentTrack.uri;
                            // A list the manager still loads (as after a rotation) will have this folder.
                            String folder = playlist != null ? playlist.folder : "Audio63800/playlist_0";
                            // Example: folder "Audio63800/playlist_0" and uri "a.mp3" give
                            // "Audio63800/playlist_0/a.mp3"; a null or empty folder gives "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the lookup is abandoned, and the
                            // dialog shows the item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                // show results on main (ui) thread
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        trackInfoTitle = currentTrack.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentTrack.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other tracks are read by uri in a file task that reports to the same
                    // listener.
                    FileInfoTask task = new FileInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{currentTrack.uri});
                    return;
                }

                // With no pending item, as after recreation without one, the info dialog opens
                // with every field empty.
                if (handler != null)
                {
                    // show results on main (ui) thread
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            trackInfoTitle = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Before each showing the submenus check the effective modes: SEQUENTIAL checks the off item
     * and any other shuffle mode the on item, while ONE_TRACK and ALL_TRACKS check their own items
     * and any other repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null)
        {
            SubMenu shuffleModes = shuffleParent.getSubMenu();
            if (shuffleModes != null)
            {
                // set the shuffle item
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem selectedModeItem = shuffleModes.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (selectedModeItem != null)
                {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null)
        {
            SubMenu repeatModes = repeatParent.getSubMenu();
            if (repeatModes != null)
            {
                // set the repeat item
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int resId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selectedModeItem = repeatModes.findItem(resId);
                if (selectedModeItem != null)
                {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
