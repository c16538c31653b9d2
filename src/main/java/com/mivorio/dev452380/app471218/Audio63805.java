/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents while reading its
 * state back from local broadcasts. The list is either built directly from resource arrays or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Audio63805_PlaylistManager,
 * whose results arrive as broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three receivers; onStop saves, unbinds and unregisters them, so most UI
 * paths test audioService, the playlist and the views for null. Long-pressing a row offers
 * sharing, a track-info dialog filled by background info tasks, and setting the track as ringtone,
 * notification or alarm sound after the settings and storage permission steps. Shuffle and repeat
 * modes are kept in a named SharedPreferences file and take priority over the modes stored in any
 * playlist.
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
import android.graphics.drawable.Drawable;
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

public class Audio63805 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Evaluates to "audio_event" and is read only through getEventName.
     */
    private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

    /**
     * Sent as the FILENAME extra with the LOAD, EXPAND and SAVE actions and given to
     * createLoadIntent, so each playlist-manager operation started here names the same state file.
     */
    private static final String PLAYLIST_STATE_FILENAME = "Audio63805_playlist.json";

    /**
     * Name of the preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The scroll position
     * goes to the activity's own getPreferences file instead, so the two sets of keys never share
     * a file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app471218.AudioActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. STATE_LAST_BAD_7_HTML
     * holds lastBadUrl, and STATE_GETTING_TRACK_INFO holds the parcelled pendingTrackItem.
     */
    public static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshPending, so a refresh animation requested before the menu existed is replayed
     * after the activity is recreated.
     */
    private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText", and receivers and
     * updatePlaybackUi compare it with the no_track string to decide whether a real title is on
     * screen.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * A value of -1 means not resolved yet; onCreate fills it from AppInfo, and the share paths
     * use it to name the app when they have no track text.
     */
    int appLabelRes = -1;

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo or the TrackInfoListener fill them,
     * onPrepareDialog renders them, and they are saved so a recreated activity shows the same
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) shows. If it is
     * non-null when onCreate restores state, a fetch was interrupted, and the playlist is loaded
     * with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile, so a value written on one thread is seen by the others. The StreamInfoTask error
     * callback writes it, and isNewBadUrl reads it to skip a second status-page fetch for a URL
     * that already failed.
     */
    volatile String lastBadUrl;

    /**
     * True when the track arrays must go through the playlist manager. It chooses
     * load-versus-build in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshPending records a
     * startRefresh that came before the menu item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, reset to 0 for each new dialog and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and the row position, kept
     * between the steps of the permission flow. A value of -1 means no request is pending. Neither
     * is saved in the Bundle, so a recreated activity forgets the request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Whichever of refreshList or
     * onServiceConnected first runs with both a playlist and a service consumes it and resets it
     * to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    boolean showingTrackInfo;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.MaterialThemeChecker parentChecker = new MivorioActivity.MaterialThemeChecker();
    private static boolean enabledByDefault = true;
    /**
     * Set while the activity is being retained for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingForConfigChange;
    /**
     * True between bindService and onServiceConnected, so onStart does not bind a second time
     * while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioTrackInfo cacheBinding;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * These flags decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on. showShareMenuItem decides whether the toolbar share item is
     * kept.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareMenuItem = true;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Wires the controls and the RecyclerView, restores saved state, and then chooses how the
     * playlist appears. If the manager is idle, an expandable list is requested with loadPlaylist
     * and any other list is built from the resource arrays at once. If the manager is already
     * loading, only the refresh indicator is restored, and the list arrives through
     * PlaylistManagerReceiver, which onStart registers. The adapter is attached later by
     * refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio63805_activity_title);

        // NO_ID lets the inflated root keep the id declared in R.layout.music_controls instead of
        // taking one from the stub. If inflation yields nothing, the stub is hidden so no empty
        // space remains.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; updatePlayButtons repeats the same lazy lookup, so
        // whichever runs first fills them.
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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so data changes do not trigger a relayout of the parent.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }

        boolean trackInfoPending = false;

        // On recreation the dialog state, the status text and the refresh flags all come back from
        // the Bundle. statusText is pushed to the title view straight away so the controls do not
        // flash the no_track text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // getParcelable returns null when onSaveInstanceState had no pending item to write, so
            // this is true only when an info fetch was in flight.
            trackInfoPending = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // With no AutoPlayTrack extra the index stays -1, meaning no automatic playback.
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the list source is decided fresh each time,
        // even after a recreation.
        if (!Audio63805_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63805_track_types, R.array.Audio63805_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is 86,400,000 ms. Passing 0 instead, when the info dialog is open or its
                // fetch was pending, makes the requested age zero.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // The key matches the one expandPlaylist uses and the folder fallback in
                // onPrepareDialog, so all three refer to the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio63805/playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio63805_track_files,
                        R.array.Audio63805_track_titles, R.array.Audio63805_track_descriptions,
                        R.array.Audio63805_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, so the values stored in
                // preferences win over defaults.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On recreation these two flags were already restored from the Bundle; they are
            // recomputed only on a cold start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63805_track_types, R.array.Audio63805_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Starts or queues the refresh animation. If the menu does not exist yet, startRefresh
            // records it in refreshPending so onCreateOptionsMenu can start it later.
            if (Audio63805_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The hardware volume keys change STREAM_MUSIC while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, contentAdLayout);

        // The rotation is recorded once at creation; the display can be null, in which case
        // displayRotation keeps its initial -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent colour was given, so the icon colour is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Defaults used until applyThemeColors resolves colours from the theme; both start equal.
     */
    private int iconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Play, pause, prev, next and the text views use the icon colour. The shuffle and repeat
     * indicators use the inactive colour, derived from the toolbar theme.
     */
    private void applyThemeColors(int accentColor) {
        // -1 is the "no accent" sentinel. An accent whose int value is -1 (opaque white,
        // 0xFFFFFFFF) is therefore also treated as none. When the toolbar theme attribute resolves
        // to 0, iconColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.iconColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.iconColor = accentColor;
        }

        // Starts equal to iconColor and is replaced by the theme's inactive variant only when a
        // toolbar theme exists.
        inactiveIconColor = iconColor;
        int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarThemeResId),
                    iconColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour, so one tint recolours
        // the whole glyph.
        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start dim; updateShuffleIcon and updateRepeatIcon
        // switch them to iconColor once a mode is active.
        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever tags are non-empty, then appends the URI
     * when the item is shareable. For example, title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". An item without a title falls back to its URI, and a null item gives
     * an empty title. The result is always passed through the listening_to format string.
     */
    private String nowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only if at least one tag exists, and the tags are
                // comma-joined in the fixed order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artist;

                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                // A space separates the URI from a non-empty title. itemTitle cannot be empty here
                // because this branch requires a title.
                if (item.isShareableUrl()) {
                    String uri = item.uri;
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += uri;
                }

                title = itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of the ringtone flow, after WRITE_SETTINGS: it makes sure WRITE_EXTERNAL_STORAGE
     * is granted. The code 1, 2 or 3 is also used as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a ringtone type. When the permission
     * is already held, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog comes first. OK
            // requests the permission with pendingRequestCode; Cancel, any other button or
            // dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio63805.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // With no rationale needed, the system request goes out directly, and
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved list. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.LOAD", null, this,
                Audio63805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The up navigation is available only when the static checker finds the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from a resource array, so they can change without code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackItem is written only when non-null, so onCreate reads null otherwise. The scroll
     * offset is read from the live dialog only while it shows; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_REFRESH_PROGRESS, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving the scroll position on every pause lets refreshList restore it the next time a list
     * is attached.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingForConfigChange = false;
    }

    /**
     * Binds AudioService with the START action and PLAYER_TYPE 0, and binds the cache service. It
     * then registers the audio, ringtone and playlist-manager receivers. Each receiver field is
     * null after onStop, so registration happens once per start. updatePlaybackUi runs with
     * whatever service is held; on the first start that is null, so the controls show the stopped
     * state until onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.mivorio.dev452380.app471218.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Only the bound flag is checked here, unlike the audio bind above, which also skips while
        // a bind is in progress.
        if (!cacheServiceBound) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // listen to broadcasts

        if (audioServiceReceiver == null) {
            // One filter covers all five audio-service broadcasts that AudioServiceReceiver
            // dispatches on.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The filter covers every outcome the manager reports: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: it saves the playlist, cancels the cache task, unbinds both
     * services and unregisters all three receivers. Each receiver field is set to null, so the
     * next onStart registers a fresh one.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the same state file are not started at once.
        if (playlistExpandable) {
            if (!Audio63805_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset, so onStart binds again on the next start. A bind still
        // waiting for its connection, or whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next setTrackTitle and updatePlaybackUi look
        // the views up again.
        trackTitleView = null;
        seekBar = null;
        // The blink stops with the screen; the service connection starts it again on the next start.
        stopBlinking();

        stopRefresh();
    }

    /**
     * Cancels any track-info fetch so its listener does not touch this activity's dialogs after it
     * is gone. audioService is released here instead of in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Only an expandable list is refreshed on return. Status EXPANDED expands again, SAVED reloads
     * with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.refresh();

            PlaylistStatus status = Audio63805_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last failing one. For example, with
     * lastBadUrl null, "x" gives true; once lastBadUrl is "x", "x" gives false, and a null URL
     * always gives false.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned to the toolbar or removed, depending on showShareMenuItem. The
     * refresh item is kept only when needRefreshAction is set, and a startRefresh that came before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the menu items that match the current shuffle and repeat modes
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int menuId;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every mode except SEQUENTIAL checks the "on" item.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        menuId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem modeMenuItem = shuffleModeMenu.findItem(menuId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unrecognised repeat mode checks the "off" item, the same as OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = repeatSubMenu.findItem(menuId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stop and share act at once. The shuffle items leave handled false, so
     * super.onOptionsItemSelected also receives them. Repeat items count as handled only when a
     * playlist exists, and refresh saves the scroll position first so the expanded list reopens at
     * the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share: {
                String text = "";

                // The service's text is used only when it is prepared and the text is not the
                // no_track placeholder. The current item's shareable URI is then appended. Without
                // a prepared service, the local list's current item is formatted by
                // nowPlayingText.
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
                    text = nowPlayingText(playlist.getCurrentItem());
                }

                // If there is still no text, the share names the app instead of a track.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                // A bare ACTION_SEND with text/plain; startActivity is called without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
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

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the local list to the service, resets retryCount and sends the play action. Prev
     * and next go to the service only when it is playing this list; otherwise they move the local
     * index and redraw the rows. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True when the service is connected and its playlist is the same list as the local one, as
     * decided by isSamePlaylist. Broadcast handling, the seek bar and the play buttons are all
     * gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the row position, which is
     * how onContextItemSelected decodes them. The info entry is added only for a real item, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The row position is read from the item id; -1 belongs to menu items that did not come from
     * onCreateTrackMenu and goes to super. The group id selects the action, and any group not
     * listed here also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 4:
                if (canShare) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String text = nowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Groups 1 to 3 first make sure WRITE_SETTINGS is granted; from API 23 on, that needs
            // the system settings screen. The group number travels on as the request code through
            // both permission steps.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Only the item is stored here. Showing dialog 3 makes onPrepareDialog start the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 are handled here although onCreateTrackMenu adds only groups 1, 2,
            // 3, 4 and 6.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable()) {
                        if (!item.type.isLiveStream()) {
                            // Separate request codes keep the two PendingIntents apart. Android
                            // matches PendingIntents by action, data, type, class and request
                            // code, ignoring extras, so with flags 0 a reused code would return an
                            // older intent with stale extras.
                            int requestCode = RequestCodes.next();
                            Playlist loadedPlaylist = playlist;
                            String itemTitle = item.title;

                            Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                            if (loadedPlaylist != null) {
                                intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio63805_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", itemTitle);
                            }

                            // A second PendingIntent lets whoever receives the play intent reload
                            // this list from the state file through the manager.
                            Intent loadIntent = Audio63805_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_STATE_FILENAME);
                            PendingIntent loadedPlaylistIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT",
                                    loadedPlaylistIntent);

                            PendingIntent actionIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            if (actionIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same play PendingIntent to
                                // a started service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, actionIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT",
                                            actionIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable()) {
                        if (!item.type.isLiveStream()) {
                            // Same download as group 11 but with AUTOPLAY false and no play
                            // intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; nothing happens without it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // list, and auto-resume is switched off first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshView = false;

                    // For the current track, playback seeks to 0 and the stored progress is reset.
                    // For other rows, only the stored progress is reset, which needs the cache
                    // service. The rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        refreshView = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshView = true;
                        }
                    }

                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Same split as the download groups: a DELETE intent to a started service
                        // when it is not bound, a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", item.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Moves the list's current index first, then looks the row up through the adapter. Only a real
     * row with a connected service starts playback: the service gets this list and a play intent
     * with the index. The same intent is used to bind when not yet bound; otherwise the controls
     * are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached view forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * audio service is playing, off the main thread. doInBackground reads the outer activity
     * through the activity field, which must be set before execute. It returns true when any
     * record changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63805 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // cacheEnabled follows NetworkState.isWifi. Off Wi-Fi, every cached record fails
                // the file check below and loses its cached flag.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                boolean refresh = false;

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;

                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, a placeholder item stands in for
                        // its current one.
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    // The isCancelled check in the loop condition lets cancel(true) from onStop
                    // end the walk early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameAsCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record flagged as cached keeps the flag only with Wi-Fi, a
                                // non-empty file name and an existing file. A DOWNLOADED record
                                // that passes the same test gets the flag; one that fails drops
                                // back to NONE.
                                if (cacheItem.cached) {
                                    boolean isValid = false;

                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(
                                                    cacheItem.fileName)).exists()) {
                                        isValid = true;
                                    }

                                    if (!isValid) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = false;

                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(
                                                    cacheItem.fileName)).exists()) {
                                        isValid = true;
                                    }

                                    if (isValid) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads start only when downloads are allowed and the
                                // item is cacheable and not a live stream. A record still marked
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !sameAsCurrent) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The service's current track in this list gets STREAMING, PLAYING or
                            // PAUSED, according to the player's live state.
                            if (isPlayingPlaylist && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no queued downloads start
                    // and no playing states change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean isValid = false;

                                    if (cacheEnabled && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists()) {
                                        isValid = true;
                                    }

                                    if (!isValid) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = false;

                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(
                                                    cacheItem.fileName)).exists()) {
                                        isValid = true;
                                    }

                                    if (isValid) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }

                refreshList = refresh;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return refreshList;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws. result is the Boolean that doInBackground returned.
            if (!isCancelled()) {
                Boolean refresh = (Boolean)result;

                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands source to the service while keeping the service's current track selected. If the
     * service holds a different list that is neither sameAs the local one nor the same playlist as
     * source, the method returns without touching the service. The index comes from the service's
     * own list when its entry there matches the service's current item; otherwise source is
     * searched for that item by identity, then by URI.
     */
    private void syncServicePlaylist(Playlist source) {
        if (audioService != null && source != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(source)) {
                        return;
                    }

                    // keep the service's current track selected in the new list
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = source.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = source.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside source, leaves source's current index as it
                    // was.
                    if (source.isValidIndex(currentIndex)) {
                        source.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so the rows and controls render the live
                // state.
                source.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(source);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the manager's results to this activity. LOADED and EXPANDED adopt the manager's
     * playlist, apply the current shuffle and repeat modes, sync it to the service and redraw.
     * LOADED also saves the list and resumes the pause blink. EXPANDED stops the refresh animation
     * instead, since the expand request already asked for a save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous local one.
                boolean applyToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        applyToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist target = Audio63805_PlaylistManager.getLoadedPlaylist();
                if (target != null) {
                    playlist = target;
                    // The modes are read from preferences before the swap and applied to the new
                    // list, overriding whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing usable saved, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean applyToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        applyToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist target = Audio63805_PlaylistManager.getLoadedPlaylist();
                if (target != null) {
                    playlist = target;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefresh();
            } else if ("com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS");

                if (result != null) {
                    // The STATUS extra must be a PlaylistStatus name; any other string makes
                    // valueOf throw. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // both results are currently ignored
            if ("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to a display string for the toast messages. Any other
     * type throws IllegalArgumentException; setRingtone receives only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringResId);
    }

    /**
     * Starts SetRingtoneService for one row after checking that external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream and, for ringtones, the
     * device has telephony. Each failed check shows its own toast. An index of -1, left after the
     * pending fields were cleared, counts as invalid.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // This local is separate from the field of the same name and is cleared
                        // only by the telephony check.
                        boolean canSetRingtone = true;
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            canSetRingtone = false;

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Preferences win. loadRepeatMode returns null only when getPrefs returns null and otherwise
     * defaults to OFF, so the playlist and service fallbacks apply only without a preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key gives "OFF" and therefore OFF. A stored string that is not a RepeatMode name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        return mode;
    }

    /**
     * The shuffle mode is stored under PLAYLIST_MODE; a missing key gives SEQUENTIAL, and an
     * unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved index, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Also records the playback state and current track next to the scroll index. NO_POSITION (no
     * row fully visible) is stored as 0.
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
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when no TelephonyManager is returned or its phone type is not PHONE_TYPE_NONE. A device
     * without a phone radio gives false, which hides the ringtone entry and blocks the ringtone
     * type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts a playlist built only from the key, modes and owner (no resource arrays) into the
     * manager's static slot. It then starts EXPAND with the four resource array ids, the state
     * file and SAVE_AFTER_EXPANDING, and shows the refresh animation until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63805_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio63805/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio63805_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63805_track_files);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63805_track_titles);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63805_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63805_track_types);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    /**
     * Uses the same static hand-off as expandPlaylist: the current playlist goes into the
     * manager's slot, then the SAVE action names the state file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app471218.Audio63805.PlaylistManager.action.SAVE", null,
                this, Audio63805_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        Audio63805_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Attaches the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. A pending auto-play starts only if the service is stopped, or paused on a
     * different list, so a track of this list paused mid-way is not restarted. The index is
     * consumed even when nothing plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio63805));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean startPlaying = false;

            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                startPlaying = true;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }

                startPlaying = true;
            }

            if (startPlaying) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * On connection the service reference is taken from the binder and the controls are refreshed.
     * If the service already holds a non-empty list that is the same playlist, the service's
     * object replaces the local one so both share current position and order; otherwise the
     * service receives the local list. A pending auto-play then runs, and the indicators are
     * redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service playing this list resumes the blinking time display, which onStop
            // had stopped.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                boolean startPlaying = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                    if (isSame) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    startPlaying = true;
                } else if (autoPlayPending) {
                    playTrack(0);

                    startPlaying = true;
                }

                if (startPlaying) {
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Tells the cache service which data file to use, then asks it to merge and delete
     * AUTO_MERGE_AND_DELETE_FILE, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestMergeAndDelete(AUTO_MERGE_AND_DELETE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this activity's list. The STATE
     * extra must hold a PlaybackState name, because valueOf throws on null or any other string.
     * After each state change the rows are redrawn, so row icons follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar, the time and the buttons and stops the blink.
                    // The title is cleared only when it shows real text rather than no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the upcoming title and the pause button at once and resets
                    // the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are dropped while seekBar is null, between onStop and the next
                // updatePlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app471218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped with a real title on screen, the new
                // text is blanked instead, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra(
                        "com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private Playlist playlist;

    private AudioService audioService;

    /**
     * Starts as STREAM; onStart replaces it with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Called from the StreamInfoTask listener. The task references are cleared at once, and the
     * dialog swap is posted to the handler, which is tied to the main thread. With stream info,
     * the song title goes under the track title after two platform line separators: "Radio" and
     * "X" give "Radio", a blank line, then "X". The status, listener counts and bitrate become the
     * Shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String shoutcastInfo = "";

                // Compared by reference with ShoutcastInfo.empty(), the same value the no-fetch
                // path passes in.
                if (result == null || result == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String eol = System.getProperty("line.separator");

                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    StringBuilder builder = new StringBuilder();

                    // A non-zero status is shown as online.
                    builder.append(getString(result.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol);

                    builder.append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + eol);

                    builder.append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + eol);

                    builder.append(getString(R.string.metadata_max_listeners,
                            result.maxListeners) + eol);

                    builder.append(getString(R.string.metadata_bitrate,
                            result.bitrate));

                    shoutcastInfo = builder.toString();
                }

                trackInfoShoutcast = shoutcastInfo;

                // Streams carry no tag data, so artist, album and year are blanked;
                // onPrepareDialog then hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(2);

                isNewBadUrl(item.uri);
            }
        });
    }

    /**
     * Looks the seek bar up again on every call. When the service is playing this list and is
     * prepared, it sets the maximum to the duration, shows position and total (-1 shows "0:00")
     * and starts the one-second progressUpdater while playing. Otherwise the bar is disabled,
     * everything is reset to the no_track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or the no_track
                    // placeholder is showing, so an error text set by a broadcast survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is playing this list; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A playing flag counts only for this list, and exactly one of play and pause is visible at a
     * time.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a known time view; it stops the blinker and leaves the view visible in case the last
     * blink hid it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * comparisons see the new text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shuffle on uses the full icon colour and leaves the drawable unchanged. Off uses the dimmer
     * inactive colour and the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int drawableId = 0;
            Drawable drawable = null;
            int color;

            // An unknown mode is drawn like SEQUENTIAL.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveIconColor;
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    color = inactiveIconColor;
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    break;
            }

            if (drawableId != 0) {
                drawable = getResources().getDrawable(drawableId);
            }

            if (drawable != null) {
                button.setImageDrawable(drawable);
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and, for SHUFFLE, reorders it and redraws the rows. The
     * service's list also takes the mode, and it is shuffled only when it does not already share
     * its order with the local list, so one shared order is not shuffled twice. SEQUENTIAL
     * reorders nothing here. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the full icon
     * colour. OFF and unknown modes show the repeat icon in the dim colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            int drawableId = 0;
            Drawable drawable = null;

            switch (repeatMode) {
                case ONE_TRACK:
                    color = iconColor;
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    break;

                case ALL_TRACKS:
                    color = iconColor;
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    break;

                case OFF:
                default:
                    color = inactiveIconColor;
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    break;
            }

            if (drawableId != 0) {
                drawable = getResources().getDrawable(drawableId);
            }

            if (drawable != null) {
                button.setImageDrawable(drawable);
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's mode is set before the local list's, then the icon is redrawn and the mode
     * stored under REPEAT_MODE. Any toast comes last.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queuing another toast.
     */
    private Toast toast = null;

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
     * Each run flips the current-time view between visible and invisible. It is started when
     * playback pauses and stopped by stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean serviceBound = false;

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * First step of the ringtone flow. OK opens the system write-settings screen for this package
     * with request code 50, and onActivityResult rechecks and continues with
     * setRingtoneWithPermission. Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app471218"));
                                startActivityForResult(intent, 50);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Without a menu item, the request is remembered in refreshPending and replayed by
     * onCreateOptionsMenu. With one, the flag is cleared because the animation is applied
     * directly.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            refreshPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action if the item exists and always clears refreshPending, so a
     * recreated activity does not restart the animation.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount such as MEDIA_MOUNTED_READ_ONLY gives false.
     */
    private static boolean isStorageMounted() {
        boolean stateOkay = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            stateOkay = true;
        }

        return stateOkay;
    }

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread's Looper.
     */
    private final Handler handler = new Handler();

    /**
     * A primary colour of -1 leaves the controls background unchanged; the accent colour, -1
     * included, is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, contentAdLayout);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The back
     * key or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        alert.create().show();
    }

    private int displayRotation = -1;

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops on its own once
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * For dialog 2, each section is filled from the trackInfo fields and hidden, together with its
     * heading and rule, when empty. A missing title shows track_has_no_title. For dialog 3, the
     * fetch matching the item type starts: stream status, asset tags or file tags. With no pending
     * item, dialog 3 is removed through a post, so the removal happens after this callback
     * returns.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String textToShow = trackInfoTitle;

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (textToShow == null || textToShow.length() <= 0) {
                        textToShow = getString(R.string.track_has_no_title);
                    }
                    textView.setText(textToShow);
                }

                textToShow = trackInfoArtist;

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (textToShow != null && textToShow.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(textToShow);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textToShow = trackInfoAlbum;

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (textToShow != null && textToShow.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(textToShow);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textToShow = trackInfoYear;

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (textToShow != null && textToShow.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(textToShow);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textToShow = trackInfoShoutcast;

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (textToShow != null && textToShow.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(textToShow);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textToShow = trackInfoDescription;

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (textToShow != null && textToShow.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(textToShow);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                if (item.type.isLiveStream()) {
                    // A URL that already failed skips the network fetch and shows the dialog with
                    // empty stream info.
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.TaskListener listener = new StreamInfoTask.TaskListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only the error codes BAD_URI and NOT_A_STATUS_PAGE record the URL as
                                // lastBadUrl.
                                if (errorCode == StreamInfoTask.BAD_URI || errorCode == StreamInfoTask.NOT_A_STATUS_PAGE) {
                                    lastBadUrl = url;
                                }
                            }
                        };

                        StreamInfoTask fetchTask = new StreamInfoTask(listener);
                        trackInfoTask = fetchTask;

                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The tags fill artist, album and year; with none they stay blank.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Asset paths are prefixed with the list folder. Folder
                    // "Audio63805/playlist_5" and URI "a.mp3" give "Audio63805/playlist_5/a.mp3".
                    // openFd throws IOException when the asset is missing or stored compressed,
                    // and the catch clears the fetch state and removes the progress dialog.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String trackUri = item.uri;
                            // A list the manager still loads (as after a rotation) will have this folder.
                            String folder = playlist != null ? playlist.folder : "Audio63805/playlist_5";
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(trackUri);

                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;

                        fileTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView, where onPrepareDialog and
     * onSaveInstanceState read it; OK or cancel clears showingTrackInfo so the dialog is not
     * restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                return alert.create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * File the cache service is asked to merge and delete once it connects.
     */
    private static final String AUTO_MERGE_AND_DELETE_FILE = "Audio63805_cache.dat";

    /**
     * The running info fetch. It is cleared when results arrive and cancelled by the progress
     * dialog's cancel or by onDestroy.
     */
    private InfoTask trackInfoTask;

    /**
     * Codes 1 to 3 are the ones setRingtoneWithPermission used as request codes. grantResults is
     * empty when the request was interrupted, which counts as a denial. The pending fields are
     * cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. resultCode is not consulted; the permission
     * is re-read with canWriteSettings, and if granted the flow continues to the storage step with
     * the remembered code and row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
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
}
