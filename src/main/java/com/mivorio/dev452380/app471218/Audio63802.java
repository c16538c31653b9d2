/*
 * Shows a playlist in a RecyclerView and controls playback through a bound AudioService, with an
 * AudioCacheService bound beside it for downloads and cache state. The playlist is either built at
 * once from resource arrays or requested from Audio63802_PlaylistManager, whose LOAD, EXPAND and
 * SAVE replies arrive as local broadcasts in PlaylistManagerReceiver and replace the activity's
 * playlist. Playback state comes back the same way through AudioServiceReceiver, which drives the
 * seek bar, time labels, title and play/pause buttons, while seekBarUpdater polls the position
 * once a second during play. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the local and the service playlists. A per-track context menu sets ringtones through a
 * permission flow that parks its request in two fields, shares tracks, and opens a track-info
 * dialog filled by background info tasks; dialog, refresh and title state survive recreation
 * through the instance Bundle.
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
 * The activity acts as its own click, row-click and row-menu listener; refreshPlaylistView passes
 * this instance three times when it creates the PlaylistAdapter, and onCreate registers it on each
 * transport button that the inflated layout contains.
 */
public class Audio63802 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Records that refresh progress was requested before the options menu, and so refreshMenuItem,
     * existed; onCreateOptionsMenu replays the request once the item is available. It is also
     * saved in and restored from the instance Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only for
     * expandable playlists, so a list built from resources has no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list that the playlist manager must expand. It
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first path that sees both a playlist and a connected service
     * (refreshPlaylistView or the service connection) plays track 0, then clears the flag so
     * playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Info-task
     * callbacks use it to open and close dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * cacheServiceBound is set once the cache service connects; cacheBindRequested is set as soon
     * as the bind is sent. onStop unbinds when either is true.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop, so a sync still running after the screen stops does not
     * touch the list.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate asks AppInfo for the label once, and the share actions
     * use it to name the app when no track text is available.
     */
    int appLabelRes = -1;
    private int displayRotation = -1;
    /**
     * These switches decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private static MivorioActivity.MaterialThemeChecker themeChecker = new MivorioActivity.MaterialThemeChecker();
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Both fields hold -1 when no ringtone request is waiting. Otherwise pendingPermissionRequest
     * holds the action code (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex the track
     * position, kept while a permission or settings screen is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none was given; it
     * is played once, by whichever of the service connection or refreshPlaylistView can act first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the event name by lower-casing the fixed word and adding a suffix, giving
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63802_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An empty override: the base class method is not called, so nothing runs when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared theme checker reports a theme
        // named "material" for this activity.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager is fetched first, because onStart registers all three
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63802_activity_title);
        // The stub is absent when the layout has no music controls. With NO_ID the inflated root
        // keeps the id from its own layout, which onToolbarSwatchReady later looks up to colour
        // the control bar.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons only need a listener and stay local.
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
        // The rows do not change the RecyclerView's own size, which lets it skip a full relayout
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }
        boolean showTrackInfo = false;
        // showTrackInfo becomes true if the info dialog was open or a lookup was still running
        // when the activity was destroyed; it later selects a zero max age for the playlist load.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written straight back to the title view so the title
            // does not flash the default text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's autoplay index is kept until both a playlist and the service are
            // available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, the code either asks it for the saved list or
        // builds the list from resources at once. Example: a fresh start with no info dialog loads
        // with a max age of DateUtils.DAY_IN_MILLIS, while a recreate with the dialog open passes
        // 0L.
        if (!Audio63802_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63802_track_types, R.array.Audio63802_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays,
                // with modes read from preferences, and shown immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio63802/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio63802_track_files, R.array.Audio63802_track_titles, R.array.Audio63802_track_descriptions, R.array.Audio63802_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63802_track_types, R.array.Audio63802_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63802_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadAd(this, findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Saved from the default display's current rotation.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the control colour from the toolbar theme, before any
        // toolbar swatch has arrived.
        applyThemeColors(-1);
    }

    /**
     * Called with the toolbar's colours; -1 as toolbarColor means none was found, and the control
     * bar background is then left unchanged. The accent colour, which may also be -1, is passed on
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textAccentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textAccentColor);
    }

    /**
     * -1 means "resolve the color from the toolbar theme". The control color tints the transport
     * controls, and the indicator color (the theme's secondary text color) tints the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int accentColor) {
        // When the theme has no toolbar_theme attribute (id 0), controlColor keeps its earlier
        // value, which at first is the field's default.
        if (accentColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, themeId));
                controlColor = accentColor;
            }
        } else {
            controlColor = accentColor;
        }
        // The shuffle and repeat indicators start with the control colour and switch to the
        // theme's inactive colour only when a toolbar theme resolves.
        indicatorColor = controlColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeId), controlColor);
        }
        // Each view is looked up by id and skipped if the layout lacks it; the buttons are tinted
        // with SRC_IN so the icon shape keeps its form and takes the new colour.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // These are managed dialogs: onCreateDialog builds each id once, until removeDialog
        // discards it, while onPrepareDialog runs every time showDialog shows it.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so the
                                // saved state does not reopen a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running info task and drops the pending
                // item, so a recreate does not restart the lookup; removeDialog makes the next
                // request build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its value is non-empty, and is hidden with GONE
        // otherwise. The title always shows, using a fallback text when empty.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown,
                        // since only then can the content be long enough to scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadUrl, or a null uri, skips the network
                    // request and shows the title-only info at once. Example: lastBadUrl "u1" and
                    // item uri "u1" lead to showTrackInfo with empty stream info.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        // The pending item is set again so onSaveInstanceState can store it and a
                        // recreate can restart the lookup.
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.TaskListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only codes BAD_URI and NOT_A_STATUS_PAGE mark the uri as bad, so it is not asked again.
                                if (code == StreamInfoTask.BAD_URI || code == StreamInfoTask.NOT_A_STATUS_PAGE) {
                                    lastBadUrl = uri;
                                }
                            }
                        });
                        // Keeping the task in trackInfoTask lets the progress dialog's cancel
                        // listener and onDestroy cancel it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                // The tag listener copies the four tags into locals and posts all dialog changes
                // to the handler instead of touching the dialogs inside the callback.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Tags that could not be read (null) still open the dialog, with empty tags.
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A track with no title tag falls back to the playlist item's
                                    // title, and the description always comes from the playlist
                                    // item rather than the tags.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // A list the manager still loads (as after a rotation) will have this folder.
                        String folder = playlist != null ? playlist.folder : "Audio63802/playlist_2";
                        // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" from the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any track that is neither a live stream nor an asset is read through its uri.
                FileInfoTask fileTask = new FileInfoTask(metadataListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, as when a restored progress dialog has nothing to look up, the
            // progress dialog is just closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either pinned to the action bar or removed, based on
        // shareActionVisible.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; its reference is saved so
        // showRefreshAction and hideRefreshAction can expand or collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text is built from the service when it is prepared: its now-playing
                // text (unless empty or equal to the no-track text) plus the current item's uri
                // when that uri is shareable. Example: "Song" and uri "u" give the listening_to
                // text for "Song", then " u".
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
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
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action, not a
                    // method call on the bound instance.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWritePermissionOrSettings.
        // If access was granted, the parked ringtone request runs again; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneForTrack(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request, then asks the user to grant write-settings access. OK opens the system
     * screen for this package with request code 50; the negative button or cancelling clears the
     * parked request.
     */
    private void requestWritePermissionOrSettings(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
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
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, actionListener, cancelListener);
    }

    /**
     * Request codes 1, 2 and 3 match the action codes that setRingtoneForTrack passes to
     * requestPermissions, and each maps to a RingtoneManager type. The parked request is cleared
     * in every case, whether or not access was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, so a preference change made elsewhere takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The cache service is bound only together with the audio service, so a pending audio
            // bind also skips a second cache bind.
            Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null; onStop unregisters them and sets
        // the fields back to null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev452380.app471218.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Updates the controls from whatever audioService holds now; the connection callback
        // updates them again once the bind completes.
        updateSeekBar();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps need no separate grant to write system settings, so the
        // check returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * True when there is telephony hardware or no TelephonyManager.
     * Ringtone setting is blocked only when the phone type is NONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the fully mounted state; read-only or removed storage
        // fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows the progress; if the menu does not exist yet,
     * startProgressWhenReady stays true so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the progress view if the menu exists, and in every case clears the flag so a later
     * menu build does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets a ringtone, notification or alarm sound once external storage may be written. Without
     * storage permission it either explains first and then asks, or asks at once, passing the
     * action code as the request code; with permission it runs the action and clears the parked
     * request.
     */
    private void setRingtoneForTrack(int type, int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the parked action code (1 to 3), which
                                // onRequestPermissionsResult turns back into a ringtone type.
                                ActivityCompat.requestPermissions(Audio63802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, actionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when the target is the ringtone; the first failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // the ringtone needs it.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app471218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other playlist, so these
            // controls only show state for the list on this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other text or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the progress to zero and shows the pause button early, so
                    // the user sees the change before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar field may be null after onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls updateSeekBar, which sets the maximum and starts the
                        // once-a-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current time blink until Playing, Preparing or
                        // Stopped calls stopBlink.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position uses the same unit as getDuration, which updateSeekBar set
                    // as the bar's maximum.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app471218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track message; while stopped, any other text is
                // blanked, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev452380.app471218.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
                // Errors appear in the title line, and therefore in statusText, until a later
                // update replaces them.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view does not exist yet, so the text survives in the
        // instance state and can be shown later.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // later checks allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list. If it
                // already plays the same list, the activity and adapter adopt the service's
                // instance, so both share one current index and state; a different list is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The intent's track wins over a pending autoplay, and both are cleared after one
                // play so a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // Each time the cache service connects it is given two fixed file names.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio63802_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheBinding is dropped together with the bound flag when the cache service goes
            // away.
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible tracks
     * the phase.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service is
     * playing, so it ends by itself at pause or stop. A position of -1 shows "0:00", and the
     * SeekBar clamps the -1 progress to 0.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only with a connected cache service, a non-empty file name, and a file that exists at
     * the path the service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings cache entries in line with the network and the disk for every track in the playlist,
     * and reports whether any row needs redrawing. The activity field must be set before execute,
     * since doInBackground reads all its state through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63802 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean itemsChanged = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return itemsChanged;
            }
            // Cached copies count only on Wi-Fi; downloadAllowed decides whether queued items may
            // start downloading.
            boolean cacheEnabled = NetworkState.isWifi();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean playingCurrentPlaylist = false;
                AudioItem audioItem = null;
                // When the service plays this list, its current item marks the current row;
                // otherwise AudioItem.empty() is what each row is compared with.
                playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (playingCurrentPlaylist) {
                    audioItem = activity.audioService.getCurrentItem();
                } else {
                    audioItem = AudioItem.empty();
                }
                int items = activity.playlist.size();
                itemsChanged = false;
                for (int k = 0; k < items && !isCancelled(); k++) {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item != null) {
                        boolean itemCurrent = false;
                        String fromUri = item.uri;
                        itemCurrent = item.matches(audioItem);
                        if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A cached flag is cleared when off Wi-Fi or when the file is gone. A
                            // finished download is either reset to NONE or marked cached. Example:
                            // a DOWNLOADED item with its file present on Wi-Fi gets the cached
                            // flag set.
                            if (cacheItem.cached) {
                                if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                itemsChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // If downloads are allowed and the item is QUEUED, a cacheable
                            // non-stream item starts downloading. Otherwise an item marked PLAYING
                            // or STREAMING that is not the service's current track is set to
                            // STOPPED.
                            if (!downloadAllowed || cacheState != CacheItem.CacheState.QUEUED) {
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !itemCurrent)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            } else if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        }
                        // The current track's state is copied from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused.
                        if (playingCurrentPlaylist && itemCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                itemsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                return itemsChanged;
            }
            // Without a service only the cached-flag check runs; play states are left unchanged.
            int items = activity.playlist.size();
            itemsChanged = false;
            for (int i = 0; i < items && !isCancelled(); i++) {
                AudioItem audioItem = activity.playlist.getItem(i);
                if (audioItem != null) {
                    String fromURI = audioItem.uri;
                    if (activity.audioCacheService.isItemDownloaded(fromURI)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);
                        if (cacheItem.cached) {
                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                // A cached item whose file is still valid on Wi-Fi needs no change
                                // and does not mark the list as changed.
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(fromURI, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setItemStatus(fromURI, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemFlag(fromURI, true);
                            }
                        }
                        itemsChanged = true;
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns a boxed boolean on every path, so the cast holds; rows are
            // redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's list is the
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playlistSet = false;
        if (audioService != null && playlist != null) {
            playlistSet = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playlistSet;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it plays another list, the controls show an idle state:
            // disabled bar, zero times, no-track title, no blink, play button shown.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, there is no text, or it
                    // shows the no-track text; playTrack clears titleView so the new track's title
                    // always appears.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // changes made by code through setProgress are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * At most one of play and pause is visible; a request to show "playing" turns into "not
     * playing" when the service plays a different list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            if (!isPlayingCurrentPlaylist()) {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts at the list's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next are sent to the service when it plays this list; otherwise
                // only the local list's cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // The shuffle button toggles between the two modes and the repeat button cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a return or a recreate scrolls back to the
        // same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's saved status decides the refresh: EXPANDED expands
        // again, SAVED reloads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio63802_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding.
            if (!Audio63802_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets bindRequested as well, so the next onStart binds again. A bind still
        // waiting for its connection, or whose service disconnected, is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next use, so no stale view is kept between stop
        // and start.
        titleView = null;
        seekBar = null;
        // The blink stops with the screen; the service connection starts it again on the next start.
        stopBlink();
        hideRefreshAction();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item that matches the current shuffle mode is checked; for repeat, OFF is
        // checked unless the mode is ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(shuffleId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is stored only when one exists; onCreate then restarts the
        // lookup state from it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // older value in trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // These keys match those read back in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void expandPlaylist() {
        // The manager gets a fresh playlist with the current modes through a static setter, then
        // the EXPAND action with the four resource array ids and the JSON file name, and is asked
        // to save after expanding. Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING comes
        // back.
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63802_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio63802/playlist_2";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio63802_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63802_track_files);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63802_track_titles);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63802_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63802_track_types);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63802_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
     * receiver expand the list.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.LOAD", null, this, Audio63802_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63802_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.action.SAVE", null, this, Audio63802_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63802_playlist.json");
        // The list to save is handed over through the manager's static current-playlist slot
        // before the SAVE action starts.
        Audio63802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri counts as not different, so it is never sent to the stream lookup.
        return uri != null && !uri.equals(lastBadUrl);
    }

    // Carries the service's current track position over to a freshly loaded copy of the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different instance of the same list, the current track
                // moves to the new copy. The service's index is used if it still points at the
                // service's current item; otherwise that item is found by identity, then by uri.
                // Example: index 3 no longer holding item X, and X at 5 in the new copy, gives
                // index 5.
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playing a different list keeps its own playlist and state, and is
                    // not handed the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new copy takes the service's playback state, so rows show the right state at
                // once.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // In every case that reaches here, including a service with no playlist, the service
            // switches to the new copy and its retry count is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is true only when a service exists and either has no playlist or
                // plays the list that is about to be replaced; it is computed before playlist is
                // reassigned.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio63802_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded copy takes the modes from preferences, so a stored list cannot
                    // override the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After loading, the list is written back through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time starts blinking again, since
                    // the reload reset the controls.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio63802_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops whether or not an expanded list was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.Audio63802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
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

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63802));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay runs only when the service is connected; otherwise the connection callback
        // handles it. It plays when the service is stopped, or paused on another list. Example:
        // service paused on this same list leaves it paused, but autoPlayTrack is still reset to
        // -1.
        if (playlist != null) {
            if (audioService != null) {
                boolean samePlaylist = false;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (nothing fully visible, or an
            // empty list) is stored as 0. commit writes synchronously, so the values exist before
            // the activity goes on.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops any tag or stream lookup so it cannot open dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private SharedPreferences getPlayerPrefs() {
        // One preference file holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev452380.app471218.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preference read falls back to OFF, so the playlist and service fallbacks apply only
        // when getPlayerPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatModePref();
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

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPlayerPrefs();
        // A stored text that is not a RepeatMode constant makes valueOf throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the stored value or its SEQUENTIAL default is used whenever the
        // preferences exist.
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles the local list and redraws; turning it off only changes
        // the mode field.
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
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when it does not already share its order with
            // the local list, so a shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistChanged = true;
                if (playlist != null) {
                    playlistChanged = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored under "PLAYLIST_MODE", the key loadShuffleModePref reads.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, and the local list through its field, so
        // both agree before the mode is stored.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = 0;
            // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the control colour.
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The trackInfo fields hold the dialog's contents; the lookup callbacks write them,
     * onPrepareDialog displays them, and the instance state carries them over a recreate.
     */
    private View trackInfoView;
    private AudioTrackInfo cacheBinding;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is running; it is saved under "GettingTrackInfo" so a recreate can
     * resume.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;
    /**
     * volatile because the stream task's error callback writes it while other code reads it.
     */
    volatile String lastBadUrl;
    private Toast infoToast = null;
    /**
     * The control and indicator colours keep this default until applyThemeColors resolves a theme
     * colour.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean blinkVisible = false;
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // The task fields are cleared at once, while the dialog changes wait for the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null info, or the instance returned by ShoutcastInfo.empty(), gives
                    // title-only info; otherwise a block of stream status lines is built.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A current song title is added under the item title after a blank line.
                        // Example: item "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
                        // Any non-zero status shows as online; the listener counts and bitrate are
                        // formatted into their own lines joined by the system line separator.
                        String stateString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersString = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakString = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxString = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrateString = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = stateString + newline + listenersString + newline + peakString + newline + maxString + newline + bitrateString;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int shuffleColor;
            // SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the current
            // icon and uses the control colour.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = indicatorColor;
                    break;
                case SHUFFLE:
                    shuffleColor = controlColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void stopBlink() {
        // The blink stops only when the time view is known, and the view is made visible so a
        // blink ending in its hidden phase does not leave the time invisible.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and adds the uri when it is
     * shareable; a track with no title uses its uri alone. Example: "Song", artist "A", year
     * "1999" gives "Song (A, 1999)", which is then wrapped in the listening_to text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                nowPlaying = audioItem.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is reused, so quick repeated messages replace the text instead of
                // queueing several toasts.
                if (infoToast == null) {
                    infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (infoToast != null) {
                    infoToast.setText(message);
                    infoToast.show();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The item is taken from the adapter, so nothing plays when there is no adapter or no
            // item at that index, or when the service is not connected.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar replace the title with the new
                // track's text.
                titleView = null;
                // If the connection has dropped, the play intent is also used to bind again;
                // otherwise the controls update at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Menu group IDs encode the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info. The item ID holds the track position. The ringtone entry is offered only when
     * hasPhoneRadio() reports telephony hardware.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem trackInfoItem = playlist.getItem(position);
                if (trackInfoItem != null) {
                    // The header shows the track's title, and the info entry is offered only when
                    // the row has an item.
                    menu.setHeaderTitle(trackInfoItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position; -1 marks an item that is not a track entry
        // and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound first needs write-settings access. Without it, the request is parked
            // in pendingPermissionRequest and pendingItemIndex until the settings screen returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneForTrack(1, position);
                    } else {
                        requestWritePermissionOrSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneForTrack(2, position);
                    } else {
                        requestWritePermissionOrSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneForTrack(3, position);
                    } else {
                        requestWritePermissionOrSettings(3, position);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Setting the pending item before showDialog is needed: onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 4:
                // The shared text is built with getNowPlayingText for the chosen row, not for the
                // track now playing.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 11:
                // Download the track, then start playing it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // play and load intents do not replace one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev452380.app471218.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX", Audio63802_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio63802_PlaylistManager.createLoadIntent(this, "Audio63802_playlist.json");
                        playIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play PendingIntent fires once the download ends. With a bound cache
                        // service it is passed directly; otherwise it goes in a DOWNLOAD intent
                        // with AUTOPLAY set.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadPlayIntent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadPlayIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                                downloadPlayIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", true);
                                downloadPlayIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        // Download only: a bound cache service is called directly, otherwise the
                        // DOWNLOAD action is started with AUTOPLAY false.
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                            break;
                        }
                        startService(downloadIntent);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion uses the bound service when there is one, and otherwise the
                        // DELETE action intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the current track seeks to 0 and resets its cache progress; for any
                // other track only the cache progress is reset, and only with a bound cache
                // service. Rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
