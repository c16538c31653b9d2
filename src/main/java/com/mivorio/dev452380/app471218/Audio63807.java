/*
 * Drives one playlist screen: it lists the tracks, controls playback through a bound AudioService,
 * keeps per-track cache state in step through a bound AudioCacheService, and offers per-track
 * actions such as ringtone setting, sharing, downloads and track info. onCreate builds the
 * playlist from resource arrays or asks Audio63807_PlaylistManager to load or expand it, and the
 * result returns as a local broadcast. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them. The playlist and service fields are shared by
 * receivers, service connections, menus and dialogs, while shuffle and repeat choices persist in
 * private preferences.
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
import android.graphics.Color;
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

public class Audio63807 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether this activity carries the "material" theme.
     */
    private static MivorioActivity.MaterialThemeChecker themeChecker = new MivorioActivity.MaterialThemeChecker();

    /**
     * Cancelled with interruption and cleared in onStop, so no sync result is applied to a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both modes come from getShuffleMode and getRepeatMode, which read the saved preferences
     * before the playlist or the service, so the icons show the stored choice.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow it in parentheses, comma-separated in that order: title "Song", artist "Band", no
     * album, year "1999" gives "Song (Band, 1999)", and a title with no tags stays bare. A
     * shareable URL is then appended after a space. With no title the URI alone is used, without
     * the shareable check. A null item leaves the inner text empty. The result is always wrapped
     * in R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;

                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Finds the view on first use and caches it; when the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration field.
     */
    private void setCurrentTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the view is absent, because other code compares it with
     * R.string.no_track and onSaveInstanceState stores it. onStop and playTrack clear
     * trackTitleView, which forces a fresh lookup here.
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
     * Created with the activity on the main thread, so work posted from showTrackInfo and
     * onPrepareDialog runs there.
     */
    private final Handler handler = new Handler();
    
    /**
     * -1 means not yet read; onCreate fills it once from the application's label, which serves as
     * the fallback in share text.
     */
    int appLabelRes = -1;
    
    /**
     * These flags gate both the context-menu entries and the handling of groups 1, 2 and 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the per-track share entry (group 4); shareMenuEnabled decides whether the
     * options menu keeps its share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Before API 23 there is no runtime grant for writing system settings, so writing counts as
     * allowed. From API 23 the system's per-app grant decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named file, separate from the activity's
     * getPreferences file that saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app471218.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * onStart creates and registers each receiver only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so null means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Gives the label used in toasts. Only the three RingtoneManager types are accepted and any
     * other value throws IllegalArgumentException, so callers pass the type, not the menu group
     * number.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a phone type of PHONE_TYPE_NONE
     * reports no telephony. Without telephony the ringtone menu entry is hidden and setAsRingtone
     * refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        boolean result = true;

        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * While this is false, setAsRingtone refuses every type.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The request in flight across the permission dialogs and the write-settings screen; -1 in
     * either field means none. Both are cleared after every decline, cancel and finished attempt.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // ringtoneType is the menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the user confirms first, and only OK goes
                // on to the real request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the menu group here, so
                                        // the request code matches what onRequestPermissionsResult
                                        // expects.
                                        ActivityCompat.requestPermissions(Audio63807.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the stored request so nothing acts on it
                                        // later.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the menu groups from setRingtoneWithPermission. A grant in the
     * first slot applies the stored track with the matching type. A denial, or the empty arrays of
     * a cancelled request, does nothing. Every code, including those passed to super, clears the
     * stored request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a touch
     * outside goes to cancelListener instead, so callers must clear their state in both.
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

    /**
     * First permission step: writing system settings. The request is stored and the user is sent
     * to the system screen for this app. Its result returns to onActivityResult under request code
     * 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package, given as a
                            // "package:" URI.
                            intent.setData(Uri.parse("package:com.mivorio.dev452380.app471218"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * On return from the write-settings screen the grant is checked again instead of relying on
     * resultCode. If writing is now allowed and a request is stored, setRingtoneWithPermission
     * continues with the storage step; otherwise the stored request is dropped. Every result is
     * still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must match the request code used in requestWriteSettingsPermission.
        final int WRITE_SETTINGS = 50;

        switch (requestCode) {
            default: break;
            case WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item and that the item is not a live stream. Each failure shows its own toast. A
     * device without telephony may still set notification and alarm sounds but not the ringtone.
     * The work itself is handed to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String unableToSetMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, unableToSetMessage, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetMobile = true;
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                canSetMobile = false;
                            }
                        }
                        if (canSetMobile) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSetMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unableToSetMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * needRefreshAction decides whether the options menu keeps its refresh item. refreshPending
     * stores an animation request made before that item existed. Both survive recreation through
     * the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
	private boolean refreshPending;
    /**
     * True while the track-info dialog (2) is open. onPrepareDialog fills it only in that state,
     * and its OK and cancel handlers reset the flag.
     */
    boolean trackInfoShown;

	/**
	 * True when the playlist comes through Audio63807_PlaylistManager rather than straight from
	 * the resource arrays; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the playlist and the service are both present. onCreate sets
	 * it to false, and it is cleared again after each use.
	 */
	private boolean autoPlayFirst;
    /**
     * The list on screen. A load or expand can replace it with the manager's playlist, and a
     * service connection can replace it with the service's own instance of the same list.
     */
    private Playlist playlist;

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Set up in onCreate. Most methods then use recyclerView without a null check, so it must
     * exist before any list update.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Registered in onStart for SetRingtoneService's ringtone-set and error actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands newPlaylist to the service and tries to keep the track the service is on. The service
     * is left untouched when it holds a list that is neither sameAs the screen's current playlist
     * nor isSamePlaylist with newPlaylist. When the service's list is sameAs the screen's
     * playlist, the index step is skipped. In every other case the service's playback state is
     * copied into newPlaylist before the list is installed and retryCount is reset.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in newPlaylist,
                    // first as an item and then by URI. With no playing item the index is -1. An
                    // index that isValidIndex rejects leaves newPlaylist's current index as it is.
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

                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // retryCount is reset to 0 after every playlist change, as at the other setPlaylist
            // calls in this class.
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives Audio63807_PlaylistManager's results. A loaded or expanded list replaces playlist
     * with the manager's current one but keeps the screen's shuffle and repeat modes. A not-loaded
     * result falls back to expanding, and an expand error stops the refresh animation. Only the
     * loaded case also saves the list and redraws the seek bar and blink.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it tells whether the service was on
                // the old list or on no list at all.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve play mode settings
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio63807_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateIndicators();
                    savePlaylist();

                    // Update playlist for service
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the manager rebuilds it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve play mode settings
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio63807_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateIndicators();

                    // Update playlist for service
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not the manager had a playlist, so the refresh animation ends
                // after any expand result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The extra holds a PlaylistStatus constant name; valueOf throws for any other
                    // string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Asks the manager to load the list saved in Audio63807_playlist.json and passes maxAgeMillis
	 * on: onCreate sends 0 or one day, and onRestart sends one day. PlaylistManagerReceiver
	 * handles the broadcasts that come back.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.action.LOAD", null, this, Audio63807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63807_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's playlist, and drops
     * all others at once. State changes drive the seek bar, buttons, blink and title and then
     * redraw the rows. Position, now-playing text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (!playingCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, the time
                    // resets to zero and the pause button shows.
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
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // While paused the current time blinks until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked unless it already reads R.string.no_track, in which
                        // case it stays.
                        if (Audio63807.this.statusText != null && !Audio63807.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updateSeekBar has found the seek bar. The position uses the same
                // units as the duration that updateSeekBar sets as the bar's maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app471218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT");
                // Empty or absent text shows R.string.no_track. While the service is stopped,
                // non-empty text blanks the title instead. The exception is a title that is null
                // or already reads no_track, which takes the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio63807.this.statusText != null) {
                            if (!Audio63807.this.statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev452380.app471218.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the control bar. Play installs this playlist in the service and starts it at the
     * list's current index, or at 0 when there is no playlist. Prev and next go to the service
     * only when it is on this playlist; otherwise they move this list's cursor and redraw the
     * rows. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == com.mivorio.dev452380.app471218.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String category = getAnalyticsEvent();
                    String action = getActivityTitleForAnalytics();
                }
            } else if (viewId == com.mivorio.dev452380.app471218.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev452380.app471218.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev452380.app471218.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.mivorio.dev452380.app471218.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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

	/**
	 * Reads listIndex from the activity's own preferences, 0 when unset, and scrolls there.
	 * refreshList calls it after each adapter change.
	 */
	private void restoreListPosition() {
		int layoutIndexToScroll = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			layoutIndexToScroll = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(layoutIndexToScroll);
			}
		}
	}

    /**
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, and
     * also stores the player state and current index while a playlist exists. Nothing is written
     * before the layout manager exists. commit writes synchronously, so the values are on disk
     * when this returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the list through the manager. A playlist built only from the key, the current modes
     * and the owner class is installed as the manager's current list first. The EXPAND request
     * then names the four resource arrays and the JSON file and asks for a save afterwards. The
     * refresh animation starts now, and an expand result or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio63807_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio63807/playlist_7";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist currentPlaylist = builder.build();
		Audio63807_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63807_track_files);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63807_track_titles);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63807_track_descriptions);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63807_track_types);

		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63807_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

    /**
     * Points the adapter at playlist, creating the adapter on first use, restores the scroll
     * position and then handles any auto-play request under the rule noted below. autoPlayTrack is
     * set to -1 after one try, whether or not it played, and autoPlayFirst is cleared. Neither is
     * touched until both the playlist and the service exist.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
							this, this, this, playlist, com.mivorio.dev452380.app471218.R.layout.audio_list_row_audio63807));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service reports stopped, or when it is paused on
                // some other playlist. Playback the user paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

	/**
	 * One Toast is reused, so quick mode changes replace the visible text instead of queueing
	 * several toasts. Null or empty messages are ignored.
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
     * An unset value means OFF, so the result is non-null whenever the preferences file is
     * available. valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * An unset value means SEQUENTIAL; otherwise the rules of readRepeatPref apply, under the
     * PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * readRepeatPref returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();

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
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();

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
     * Applies a repeat mode to the service and the playlist, redraws the indicator and saves the
     * mode under REPEAT_MODE, so getRepeatMode returns it from then on. The toast appears only for
     * non-empty displayText; the options menu passes null and so changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
	 * controlColor. OFF shows the plain icon in the dimmer indicatorColor. Each branch sets the
	 * drawable, so the previous icon is always replaced.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

	/**
	 * SHUFFLE only retints to controlColor and keeps the current drawable. Every other mode resets
	 * the shuffle icon and tints it with indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

    /**
     * Sets the mode on both the screen's playlist and the service's. Turning shuffle on reshuffles
     * the screen's list and redraws its rows. The service's list is reshuffled only when there is
     * no screen list or sharesOrderWith reports that it does not share that list's order. Turning
     * shuffle off reshuffles nothing. The choice is then drawn, saved under PLAYLIST_MODE and
     * shown as a toast when displayText is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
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

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistChanged = playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true;

                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

		playTrack(position);

		String category = getAnalyticsEvent();
		String action = this.getActivityTitleForAnalytics();
	}

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        // Every entry uses the track index as its item id and the action as its group, and
        // onContextItemSelected decodes both. Track info is offered only when the item exists, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group. An id of -1 and
     * unknown groups go to super. Every handled group returns true, even when a disabled flag or
     * an absent service means nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

			switch (groupId) {
                case 3:
                    if (alarmEnabled) {
                        // The write-settings permission is checked first.
                        // setRingtoneWithPermission then deals with storage, and
                        // requestWriteSettingsPermission comes back here through onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
					break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
					break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
					break;
                // Both groups play the chosen track.
                case 14:
                case 15: {
					playTrack(trackIndex);

					String category = getAnalyticsEvent();
					String action = getActivityTitleForAnalytics();
					break;
                }
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Acts only when the chosen row is the current track of the playlist the
                        // service is on; any other row does nothing.
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (playingCurrentPlaylist && currentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (playingCurrentPlaylist && currentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        // The current track of this list is rewound in the service and its saved
                        // cache progress reset. Any other track only has its cache progress reset,
                        // which needs the cache service. The rows are redrawn when either
                        // happened.
                        boolean handled = false;

                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (playingCurrentPlaylist && currentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled =  true;
                        } else if (audioCacheService != null){
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            handled =  true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only cacheable items that are not live streams can be downloaded;
                            // anything else is dropped here.
                            if (!(audioItem.isCacheable() && !audioItem.type.isLiveStream())) {
                                audioItem = null;
                            }
                            if (audioItem != null) {
                                // The system matches PendingIntents by action, component and
                                // request code but not by extras, so each one built here gets its
                                // own code from RequestCodes.next to keep its track index and
                                // title.
                                int requestId = RequestCodes.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

								Intent executeIntent = new Intent("com.mivorio.dev452380.app471218.audio.action.PLAY", null, this, AudioService.class);
								executeIntent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", trackIndex);
								executeIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    executeIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
								executeIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX",
										Audio63807_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    executeIntent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", title);
                                }

								// Pending intent that loads the playlist if needed
								Intent loadIntent = Audio63807_PlaylistManager.createLoadIntent(this, "Audio63807_playlist.json");
								executeIntent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent executePendingIntent = PendingIntent.getService(this, requestId, executeIntent, 0);
                                if (executePendingIntent != null) {
                                    // A bound cache service takes the request directly. Otherwise
                                    // the cache service is started with a DOWNLOAD intent that
                                    // carries the same PendingIntent under the AUTOPLAY_INTENT
                                    // extra.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, executePendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT", executePendingIntent);
                                        startService(cacheIntent);
                                    }

                                    String category = getAnalyticsEvent();
                                    String action = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Same eligibility as download-then-play, but with autoplay off and no
                            // play request.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
									intent = new Intent(
											"com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
								intent = new Intent(
										"com.mivorio.dev452380.app471218.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", audioItem.uri);
                                startService(intent);
							}
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
						if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// The text comes from the chosen item's tags, not from what is
								// playing, and the app's name is used when it comes out empty.
								String nowPlayingText = getNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

						if (intent != null) {
							startActivity(intent);
						}
					}
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // The item is kept in trackInfoItem, and dialog 3's onPrepareDialog
                            // starts the lookup for it.
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
			}
		} else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

	/**
	 * Exactly one of the two buttons is visible: pause only when playing is true and the service
	 * is on this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisList = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's list is the same
	 * playlist as this screen's. Most playback decisions in this class use this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Inflated by onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
	 * the dialog's views.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the info text. It is saved with the state and reapplied after the dialog is
	 * laid out, and a new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts shown by dialog 2. showTrackInfo writes them and the saved state carries them;
	 * infoTitle is stored under the TrackInfoYear key and read back from it.
	 */
	String infoItemTitle;
	String infoAlbum;
	String infoArtist;
	String infoTitle;
	String infoShoutcast;
	String infoItemDetails;

	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so a recreated screen
	 * knows a lookup was under way, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * The running lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
	 */
	InfoTask infoTask;

	/**
	 * Stream URL whose info is not fetched again
	 */
	volatile String lastFailedUrl;
    
    /**
     * Finishes a lookup. The task and item references are dropped at once, and the rest runs on
     * the main thread through handler: dialog 3 is removed and the title is built. For any
     * ShoutcastInfo other than ShoutcastInfo.empty(), a non-empty song title is added after two
     * line breaks, so "Radio" and "Song" give "Radio", a blank line, then "Song". Status, listener
     * counts and bit rate then fill one line each. The tag fields are cleared, the description is
     * copied and dialog 2 opens at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        trackInfoItem = null;

    	// show the dialog here on the foreground thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    String shoutcast = "";

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String station = shoutcastInfo.getSongTitle();

                        if (station.length() > 0) {
                            infoItemTitle = item.title + separator + separator + station;
                        } else {
                            infoItemTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        boolean online = shoutcastInfo.status != 0;
                        String status = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String current = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);

                        String peak = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);

                        String bitRate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        shoutcast = status + separator + current + separator + peak + separator + max + separator + bitRate;
                    } else {
                        infoItemTitle = item.title;
                    }

                    infoShoutcast = shoutcast;

                    infoArtist = "";
                    infoAlbum = "";
                    infoTitle = "";

                    infoItemDetails = item.description;

                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2), because onPrepareDialog only fills the
                    // fields while trackInfoShown is true.
                    trackInfoShown = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }
    
    /**
     * False only for a non-null URL equal to lastFailedUrl; onPrepareDialog uses it to skip
     * fetching stream info for that URL again.
     */
    private boolean isNewUrl(String url) {
    	boolean isNew = true;
    	
    	if (url != null && url.equals(lastFailedUrl)) {
    		isNew = false;
    	}
    	
    	return isNew;
    }

    // The info pieces (TrackInfoCallback, TrackRunnable) end a request as showTrackInfo does: the
    // task is dropped, the item too (dialog 3 reads it), and the new text is shown from its top.
    void clearInfoTask() {
        infoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Makes the chosen row current, then starts it through the service if the adapter has an item
     * at that position. Before the PLAY intent, the service gets this playlist, a reset retry
     * count and auto-resume turned off. While serviceBound is false, the same intent is also used
     * to bind, and the connection callback then updates the seek bar. Nothing plays while
     * audioService is null.
     */
    private void playTrack(int selectedTrackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedTrackPosition);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(selectedTrackPosition);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", selectedTrackPosition);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar take the title from
                // the service, because it sets the title whenever trackTitleView is null.
                trackTitleView = null;
                if (serviceBound) {
                    updateSeekBar();
                } else {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

	/**
	 * While the menu item does not exist yet, the request is kept in refreshPending, and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
            MenuItemCompat.expandActionView(item);
            refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Collapsing needs the item, but the pending flag is cleared in every case so a later menu
	 * does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
            MenuItemCompat.collapseActionView(item);
		}
		refreshPending = false;
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Finds the seek bar again on each call and syncs it with the service. When the service plays
	 * this list and is prepared, the bar's maximum becomes the duration, the position and total
	 * time are shown with -1 shown as 0:00, and progressRunnable is scheduled while playing.
	 * Otherwise the bar is disabled and reset, the title reads no_track and the rows are redrawn.
	 * The title is taken from the service only when trackTitleView is unset or statusText is null
	 * or no_track.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String positionText = "";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText = "";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setCurrentTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
				// Only user drags seek, and only while the service is on this list; the time label
				// follows the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
				});

                updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setCurrentTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private SeekBar seekBar;

	/**
	 * A Binding flag is set when bindService is called and a Bound flag when the connection
	 * arrives. onStart skips binding the audio service while either of its flags is set, and
	 * onStop unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * The service object is taken from the ServiceBinder's reference. On connect the cache service
     * is pointed at audio_cache.dat and given this screen's Audio63807_cache.dat through
     * requestMergeAndDelete.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio63807_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfo = null;
        }
    };

    /**
     * On connect the seek bar is synced, a pause on this list restarts the blink, and the lists
     * are reconciled. A non-empty service list that is the same playlist replaces this screen's
     * instance. An empty or absent service list is given this screen's list, and a different list
     * is left playing. Any auto-play request then starts without the stopped-or-paused check that
     * refreshList applies, and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistMatch = false;
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    playlistMatch = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistMatch) {
                        // Taking the service's instance makes the rows show its current index and
                        // state, and later changes on either side act on the same object.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is reset here; onStop still unbinds because serviceBinding remains
			// set.
			serviceBound = false;
		}
	};

    /**
     * Reconciles cache records with the files on disk and with playback, on a background thread.
     * activity must be assigned before execute, because doInBackground reads it without a check.
     * For each downloaded item the stored flags are corrected, and when a service exists the
     * current track's status follows playback. doInBackground returns whether any row changed, and
     * onPostExecute redraws the list for a true result unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63807 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needListRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean currentNetworkWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrack is used only together with playingCurrentPlaylist, so this
                    // placeholder item never marks a row as current.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            boolean shouldUpdateItem;
                            boolean refreshNeeded = false;

                            // For a downloaded item, a cached entry whose file check fails loses
                            // its cached flag. A DOWNLOADED entry gains the flag when the check
                            // passes and falls back to NONE when it fails; either outcome requests
                            // a redraw.
                            if (activity.audioCacheService.isItemDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            currentNetworkWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        refreshNeeded = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            currentNetworkWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                state = cacheItem.state;

                                shouldUpdateItem = false;
                                // While a download is allowed, queued downloadable items are
                                // handed to downloadFile. Otherwise PLAYING or STREAMING marks on
                                // tracks that are not current are reset to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    boolean downloadable = item != null ? (item.isCacheable() && !item.type.isLiveStream()) : false;
                                    if (downloadable) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    shouldUpdateItem = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                }

                                if (shouldUpdateItem) {
                                    if (!playingCurrentPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // Applies to every item, downloaded or not. The service's current
                            // track on this list is marked STREAMING, PLAYING or PAUSED according
                            // to playback state, and a stopped track keeps its status.
                            if (playingCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }

                            if (refreshNeeded) {
                                needListRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no status is set
                    // from playback.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.isItemDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            currentNetworkWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        needListRefresh = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            currentNetworkWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needListRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return needListRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed flag returned by doInBackground.
            Boolean needListRefresh = (Boolean)result;
            if (!isCancelled() && needListRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

	/**
	 * The SAVE request carries only the file name, so the manager's current playlist is set to
	 * this screen's list first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.action.SAVE",
				null,
				this,
				Audio63807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME", "Audio63807_playlist.json");

		Audio63807_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Set by the service connections. onDestroy clears audioService, and most playback paths check
	 * it for null first.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	/**
	 * Blinks the current time while playback is paused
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

	/**
	 * The visibility applied on the next tick; because it starts false, the first tick hides the
	 * time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Updates the seek bar and current time every second while playing
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					// Rescheduled only while playing, so a pause or stop ends the chain until
					// updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return ("Audio" + "_event").toLowerCase();
	}

    /**
     * Does nothing until setCurrentTime has cached currentTimeView. After that it stops the
     * blinking and leaves the time visible, whichever phase it was in.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last text passed to setTrackTitle. It is compared with no_track to decide when the title
     * may be blanked, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Holds the last non-white toolbar background from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Defaults until applyToolbarColors sets them: controlColor tints the active controls and
     * indicatorColor tints the inactive mode indicators.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent. Whichever of refreshList or
	 * the service connection first has both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;

    /**
     * Sets up the views, restores dialog and title state, then gets the playlist. If the manager
     * is not already loading, an expandable list is loaded through it; otherwise the list is built
     * directly from the four resource arrays and shown. If the manager is loading, only the
     * refresh flags and animation are restored and the list arrives by broadcast. Service binding
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63807_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, which lets it skip re-measuring
		// itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppLabelRes(this);
		}

        boolean restoringState = false;

		if (savedInstanceState != null) {
            // restoringState is true when the info dialog was open or a lookup was running; in
            // either case the load's maximum age stays 0.
            restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = restoringState;

            // Restoring lastFailedUrl keeps a stream lookup that already failed from being
            // repeated after recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringState |= trackInfoItem != null;
			infoItemTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoTitle = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoItemDetails = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is shown at once, before any service connects.
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        // autoPlayFirst starts false, so only an AutoPlayTrack extra can start playback without a
        // tap.
        autoPlayFirst = false;

        if (!Audio63807_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63807_track_types, R.array.Audio63807_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0;

                if (!trackInfoShown && !restoringState) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart
                    // passes as DateUtils.DAY_IN_MILLIS; the restoring cases pass 0 instead.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio63807/playlist_7";

                Playlist.PlaylistBuilder resourceBuilder = builder.
                        fromResources(
                                this,
                                R.array.Audio63807_track_files,
                                R.array.Audio63807_track_titles,
                                R.array.Audio63807_track_descriptions,
                                R.array.Audio63807_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are recomputed; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63807_track_types, R.array.Audio63807_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand that is already running gets its refresh animation back, held as pending
            // until the menu exists.
            if (Audio63807_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        AdController.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Tints the play, pause, prev and next controls, the title and both times with controlColor,
     * and the shuffle and repeat indicators with indicatorColor. A title color that is truly white
     * takes the theme path as well.
     */
    private void applyToolbarColors(int color) {
        // Color.WHITE (-1) means no color was given; the control color then comes from the toolbar theme.
        if (color == Color.WHITE) {
            int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themedContext = ThemeAttrs.getThemedContext(this, toolbarThemeAttr);
                controlColor = ThemeAttrs.getIconColor(themedContext);
            }
        } else {
            controlColor = color;
        }

        // Indicators start with the control color and are adjusted for the toolbar theme.
        indicatorColor = controlColor;

        // Without a toolbar theme attribute, indicatorColor stays equal to controlColor.
        int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themedContext = ThemeAttrs.getThemedContext(this, toolbarThemeAttr);
            indicatorColor = ThemeAttrs.getInactiveColor(themedContext, controlColor);
        }

        ImageView imageView;

        imageView = findViewById(com.mivorio.dev452380.app471218.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.mivorio.dev452380.app471218.R.id.pause);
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

	private Toast toast = null;

	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads into the same container that onCreate uses.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        AdController.loadAd(this, contentAdLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63807_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Dialog 2 shows the track info, dialog 3 is the progress dialog while it loads
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			case 3:
				final ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							// Removing the managed dialog makes the next showDialog(3) build and
							// prepare a new one.
							removeDialog(3);
						}
					}
				});
				dialog = pDialog;
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev452380.app471218.R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(com.mivorio.dev452380.app471218.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								trackInfoShown = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShown = false;
							}
						})
						.create();
				break;
		}

		return dialog; 
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// The info fields are filled only while trackInfoShown is true. Each optional
				// row (heading, line, text) is shown only for a non-empty value and hidden
				// otherwise.
				if (trackInfoShown && trackInfoView != null) {
					TextView titleField = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.title_text);
					if (titleField != null) {
						// The title tag, when there is one, stands in for the item's title.
						String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : infoItemTitle;
						titleField.setText((title != null && title.length() > 0) ? title : getString(com.mivorio.dev452380.app471218.R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.artist_heading);
					View line = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.artist_line);
					TextView textView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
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

					heading = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.album_heading);
					line = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.album_line);
					textView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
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

					heading = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.year_heading);
					line = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.year_line);
					textView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.year_text);
					// This screen's lookup fills no year, so the year rows stay hidden.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.shoutcast_line);
					textView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoShoutcast);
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

					heading = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.description_heading);
					line = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.description_line);
					textView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.description_text);
					if (infoItemDetails != null && infoItemDetails.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoItemDetails);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the new text is laid
								// out, since a ScrollView clamps scrollTo to its current content
								// height.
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
			} break;
			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// A live stream goes to StreamInfoTask unless its URL matches lastFailedUrl,
					// in which case the dialog opens at once with empty stream info. Other items
					// are read by AssetInfoTask for bundled assets or by FileInfoTask for
					// everything else, and each reports through TrackInfoCallback.
					if (item.type.isLiveStream()) {
						// It's a live stream - get streaming metadata via Shoutcast
						if (isNewUrl(item.uri)) {
							trackInfoItem = item;

							ItemTaskListener infoListener = new ItemTaskListener(this, item);

							StreamInfoTask streamTask = new StreamInfoTask(infoListener);

							infoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = item;
						
						TrackInfoCallback infoListener = new TrackInfoCallback(this, item);
						
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);

							infoTask = assetTask;
							
							try {
								String subPath;

								subPath = item.uri;

								// Asset paths are relative to the playlist folder when it has one.
								// For example, folder "music" and url "a.mp3" open "music/a.mp3".
								// With a null or empty folder the url is used as it is.
								// A list the manager still loads (as after a rotation) will have this folder.
								String assetsPath = playlist != null ? playlist.folder : "Audio63807/playlist_7";
								if (assetsPath != null && !"".equals(assetsPath)) {
                                    subPath = assetsPath + "/" + subPath;
								}

								// openFd throws IOException when the asset is absent or cannot be
								// opened as a descriptor, as with a compressed asset. The lookup
								// then ends through TrackRunnable on the main thread.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(subPath);

								assetTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();

								infoTask = null;
								trackInfoItem = null;

								// show the dialog here on the foreground thread
								if (handler != null) {
									handler.post(new TrackRunnable(this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(infoListener);

							infoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else {
					// Without an item nothing can be looked up, and ToastRunnable runs on the main
					// thread instead.
					if (handler != null) {
						handler.post(new ToastRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Applies only to an expandable list. An EXPANDED status triggers a new expand, and a SAVED
	 * status reloads the saved list with a one-day maximum age. Other statuses leave the list as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdController.refresh();

			PlaylistStatus status = Audio63807_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	            return;
			}
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
		}
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
		// Returns whether themeChecker finds the "material" theme on this activity.
		return themeChecker.hasTheme(this, "material");
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share action is pinned to the toolbar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction holds, and an animation requested before the menu existed
	 * starts now. Otherwise refreshMenuItem is cleared, so the animation methods fall back to the
	 * pending flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes, which are
     * read from the preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Refresh saves the scroll position, then expands the list through the manager. The shuffle
	 * items return false, so super also sees them, and the repeat items act only when a playlist
	 * exists. Share builds its text from the service when the service is prepared, otherwise from
	 * the playlist's current item, and falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

		switch (item.getItemId()) {
			case R.id.refresh:
				// force download
				saveListPosition();

				expandPlaylist();

				String category = getAnalyticsEvent();
				String action = getActivityTitleForAnalytics();

                handled = true;
				break;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				handled = true;
				break;
			case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The service's text counts only when it is non-empty and not the no_track
                    // text; a shareable URL of the current item is then appended after a space.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareableUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else {
                    // A current index of -1 means no row, which leaves the text empty for the
                    // app-name fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
            }
            break;
		}

        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so restoreListPosition can return to the same row.
		saveListPosition();

        retainingInstance = false;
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
	 * The keys match those onCreate reads. The scroll offset is taken from the live view and
	 * stored only while the info dialog is shown; otherwise no offset is stored and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        outState.putString("LastBad7Html", lastFailedUrl);
		
		outState.putBoolean("ShowingTrackInfo", trackInfoShown);
		if (trackInfoShown && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev452380.app471218.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoItemTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoTitle);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoItemDetails);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private AudioTrackInfo trackInfo;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reads the player type and binds the audio service with a START intent unless it is already
     * bound or binding. It then binds the cache service unless that is bound, and registers each
     * local receiver whose field is null. updateSeekBar runs last, so the controls match the
     * service if one is already known.
     */
    @Override
	public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev452380.app471218.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev452380.app471218.Audio63807.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when it came through the manager and no save is already running.
		if (playlistExpandable) {
			if (!Audio63807_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight, or whose service disconnected, is unbound too, and both flags
		// are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Dropping these forces fresh lookups: the next updateSeekBar resets the title, and
		// position broadcasts are ignored until the seek bar is found again.
		trackTitleView = null;
		seekBar = null;
		// The blink stops with the screen; the service connection starts it again on the next start.
		stopBlink();

		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// The lookup is cancelled and the item dropped, and audioService is cleared before super
		// runs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

    /**
     * A white background counts as no color and changes nothing; any other color is kept and
     * painted behind the music controls. The title color always goes to applyToolbarColors, where
     * white again means taking the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // Save the toolbar color
		if (bgColor != Color.WHITE) {
			toolbarColor = bgColor;

            // Now match the background of the controls panel to the toolbar background
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the title color to the player controls
        applyToolbarColors(titleColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
