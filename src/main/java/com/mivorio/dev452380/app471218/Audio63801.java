/*
 * Shows a playlist of audio tracks with play, pause, seek, skip, shuffle and repeat controls.
 * Playback runs through a bound AudioService, and a bound AudioCacheService handles downloads. The
 * playlist is built at once from resource arrays, unless those arrays mark it expandable. In that
 * case Audio63801_PlaylistManager loads or expands it, passes it back through its static
 * shared-playlist slot and announces the result by local broadcast. onStart binds both services
 * and registers three local receivers, and onStop releases them, so service calls here check for a
 * null service first. Shuffle and repeat modes persist in shared preferences, and the per-track
 * context menu leads to sound-setting permission steps, sharing, caching actions or the track info
 * dialogs.
 */
package com.mivorio.dev452380.app471218;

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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and track-menu listener, so taps on rows, row menus and transport buttons all come back into
 * this class.
 */
public class Audio63801 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean verboseLogging = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the activity's theme is the
	 * "material" one.
	 */
	private static MivorioActivity.MaterialThemeChecker themeChecker = new MivorioActivity.MaterialThemeChecker();

	/**
	 * Sentinel for autoPlayTrack: any value of 0 or more is a playlist index that is played once,
	 * as soon as both the service and the playlist are available, and is then reset to this value.
	 */
	private static final int NO_TRACK_SELECTED = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static final int DEFAULT_ACTIVE_COLOR = -536870913;
	private static final int DEFAULT_INACTIVE_COLOR = -536870913;
	/**
	 * Both start at the same default. applyToolbarColors replaces them with theme-derived colors,
	 * and the shuffle and repeat icons then use activeColor for an enabled mode and inactiveColor
	 * for an off mode.
	 */
	private int activeColor = DEFAULT_ACTIVE_COLOR;
	private int inactiveColor = DEFAULT_INACTIVE_COLOR;

	/**
	 * The activity's own playlist. When the bound service holds a matching playlist,
	 * onServiceConnected swaps in the service's instance, so activity and service then share one
	 * object and its current index and state.
	 */
	private Playlist playlist;
	private AudioTrackInfo cacheBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBound is set by the connection callback. serviceStarting is set as soon as a bind is
	 * requested, so onStart does not bind a second time while the callback is still pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	/**
	 * Same bound and bind-requested pair as for the player service, but for the cache service
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	private CacheSyncTask cacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private TextView titleView;
	private TextView totalTimeView;
	
	private MenuItem refreshMenuItem;

	// What we're getting info for. Null means not active.
	AudioItem trackInfoItem;
	// Info lookup task in progress
	InfoTask loadTask;
	// Last stream URL that no info could be found for
	volatile String lastBadUrl;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
	 */
	private boolean retainingConfig;

	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding. The list then comes
	 * from the playlist manager service instead of being built in place, is saved to its JSON file
	 * on stop, and is reloaded or re-expanded on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service and the playlist are both present; the flag is
	 * consumed by onServiceConnected or refreshPlaylistView.
	 */
	private boolean playFromStart;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
	 * the saved instance state.
	 */
	private boolean refreshNeeded;
	// True when the spinner should be spinning but the refresh action isn't
	// ready yet.
	private boolean progressPending;

	/**
	 * These flags gate which track context-menu entries are added and handled, and whether the
	 * share action is shown in the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private int toolbarColor;
	/**
	 * -1 means the label resource has not been looked up yet; onCreate resolves it once, and it
	 * feeds the fallback share text.
	 */
	int appLabelRes = -1;

	// The track menu item that the user selected
	private int pendingRequestType = -1;
	/**
	 * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingItemId (playlist index)
	 * survive while a permission dialog or the system write-settings screen is up. -1 in both
	 * means nothing is pending, and each outcome of the permission flow resets them.
	 */
	private int pendingItemId = -1;

	// Index of track to auto-play
	private int autoPlayTrack = NO_TRACK_SELECTED;

	/**
	 * The display rotation recorded when the activity is created.
	 */
	private int lastRotation = -1;

	// True if we're showing the track info dialog
	boolean showingTrackInfo;

	// Info for the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The saved track info scroll position
	int trackInfoScrollY;
	/**
	 * The inflated layout of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Overwritten on every onStart from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another toast behind it.
	 */
	private Toast toast = null;

    /**
     * The last text given to the title view, kept even when no view is found, so it can be saved,
     * restored and compared with the no-track string.
     */
    private String statusText;
    /**
     * Flipped on each blink tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    
	/**
	 * Created while the activity is constructed, on the main thread. Posting to it moves info-task
	 * listener callbacks onto that thread before dialogs are removed or shown.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef; the
			// null checks that follow allow that lookup to yield no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused playback of this playlist restarts the blinking time display, so a
			// returning user sees the paused state at once.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				// A non-empty service playlist that matches ours replaces ours. An empty or
				// missing one is replaced by ours. A non-empty one that does not match is left
				// alone, and neither side changes.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Use the audio service playlist if it matches ours
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// Clearing retryCount and auto-resume after each playlist handover
						// keeps the service from jumping to a stale position or replaying on its
						// own.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A pending auto-play index from the launch intent takes priority over
				// playFromStart, and both are consumed so a later reconnect does not start
				// playback again. Example: an AutoPlayTrack extra of 3 calls playTrackAt(3) and
				// then resets autoPlayTrack to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = NO_TRACK_SELECTED;
					playFromStart = false;
				} else if (playFromStart) {
					playTrackAt(0);
					playFromStart = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
		
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Tells the cache service which data file to use, then asks it to merge and delete the
			// activity-specific cache file; both names are fixed literals.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio63801_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
		
    };

	/**
	 * Each call flips the current-time view between visible and invisible, so repeated calls make
	 * the time blink while playback is paused. stopBlink forces the view visible again afterwards.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and time text from the service position and re-posts itself one
	 * second later while the service reports playing. It stops rescheduling once playback stops or
	 * the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, so the text falls
					// back to zero.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
				} else {
					return;
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line for a track. A title with metadata gets it in parentheses: artist "A",
	 * no album and year "1999" give "Song (A, 1999)"; album only gives "Song (Alb)"; year only
	 * gives "Song (1999)". A shareable URL is appended after a space. A track without a title
	 * falls back to its URI. The result is formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.isShareableUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Final step of the sound-setting chain. It records the request, then either shows a rationale
	 * dialog, asks for the storage permission with requestType as the request code, or, when the
	 * permission is already granted, starts SetRingtoneService at once and clears the pending
	 * values.
	 */
	private void requestStoragePermissionForSound(int requestType, int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemId = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending sound type 1, 2 or 3, which
							// onRequestPermissionsResult maps back to the ringtone, notification
							// or alarm type.
							ActivityCompat.requestPermissions(Audio63801.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
							return;
						default:
							pendingRequestType = -1;
							pendingItemId = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Maps the internal request types to RingtoneManager types; any other value starts nothing
		// but still clears the pending state.
		switch (requestType) {
		case 1:
			startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is at most
	 * shelfLifeMillis old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver. onCreate passes a day, or 0 when a track info dialog
	 * is being restored.
	 */
	private void loadPlaylist(long shelfLifeMillis) {
		Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.LOAD", null,
				this, Audio63801_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME",
				"Audio63801_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.MAX_AGE_MILLISECS",
				shelfLifeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info dialog fields for a stream.
	 */
	private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the track title, two line separators,
			// then the song title, e.g. "Radio" and "Song" give "Radio", a blank line, "Song".
			// Otherwise the track title stands alone.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The stream statistics text holds one line each for online status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked for streams so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing these first means a state save from now on no longer records a lookup in
		// progress.
		loadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The dialog swap is posted so it runs on the handler's thread whatever thread the
			// listener calls from. The progress dialog (3) is removed before the info dialog (2)
			// is shown with its scroll reset to the top.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

    /**
     * SHUFFLE only recolors the icon, while the other modes also reset the drawable and use the
     * inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		ImageButton view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (newMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }

    /**
     * Applies the mode to the activity playlist, reshuffling it and repainting the list for
     * SHUFFLE, and then to the service playlist. The service list is reshuffled only when
     * sharesOrderWith reports it does not share order with ours. The mode is then shown, saved and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    	Playlist curPlaylist;
		if (audioService != null) {
			curPlaylist = audioService.getPlaylist();
		} else {
			curPlaylist = null;
		}
		if (curPlaylist != null) {
			curPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE && 
					!(playlist != null && curPlaylist.sharesOrderWith(playlist))) {
				curPlaylist.shuffle();
			}
		}
		updateShuffleIcon(newMode);
		// Save the new mode, so it can be passed to the activity when
		// it starts the audio service
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			// Saved under its enum name, which loadSavedShuffleMode turns back into the enum with
			// valueOf.
			if (editor != null) { editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

    /**
     * ONE_TRACK is the only mode with its own drawable; OFF and any unknown mode use the inactive
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (newMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }
    
    /**
     * The service gets the mode through its setter and the activity playlist through its field.
     * The mode is then stored by enum name under REPEAT_MODE for loadSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			 playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		// Save the new mode, so it can be passed to the activity when
		// it starts the audio service
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}			
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons, so it must tell positive from negative through
		// the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button only when the service is playing and the service's playlist is ours;
	 * every other case shows play. Exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean play;
		if (playing && isCurrentPlaylistPlaying()) {
			play = true;
		} else {
			play = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty URI; otherwise the cache service
	 * maps the URI to a path and the file system is checked.
	 */
	private boolean audioFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * A null URI counts as not different, so no lookup is made for it.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadUrl);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Step before the storage permission when writing system settings is not allowed. OK opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * continues the chain from there.
	 */
	private void requestWriteSettingsForSound(int requestType, int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingItemId = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev452380.app471218"));
					startActivityForResult(intent, 50);
					return;
				default:
					pendingRequestType = -1;
					pendingItemId = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlists match.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// When the service already holds our own playlist, no index needs recovering. When
				// it holds an unrelated one, newPlaylist is not handed over at all.
				if (!oldPlaylist.sameAs(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is trusted only if its item equals the service's current item.
					// Otherwise newPlaylist is searched for that item, first by identity and then
					// by URI. Example: the service plays a track at old index 4 that sits at index
					// 6 in newPlaylist, so newPlaylist's current index becomes 6.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || 
							!AudioItem.same(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist inherits the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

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
	 * A foreColor of -1 asks for the icon color of the toolbar theme, and when no theme resolves
	 * the previous activeColor stays. The inactive color is derived from the active one through
	 * the same theme. Transport controls and texts take activeColor, and the shuffle and repeat
	 * indicators start at inactiveColor.
	 */
	private void applyToolbarColors(int foreColor) {
		if (foreColor == -1) {
			int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				foreColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, themeId));
				activeColor = foreColor;
			}
		} else {
			activeColor = foreColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeId), activeColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

    /**
     * trackIndex is a playlist position. Streams cannot be set as sounds, and a ringtone needs
     * telephony support; each rejection is reported with a toast and no service is started.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
    	// The checks run in order: external storage mounted, playlist present, index valid, track
    	// not a live stream, and telephony present when a ringtone is asked for. The first failing
    	// check shows its toast.
    	if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
    	} else {
    		Playlist thisPlaylist = playlist;
    		if (thisPlaylist != null) {
    			AudioItem selectedItem;
    			if (thisPlaylist.isValidIndex(trackIndex)) {
    				selectedItem = thisPlaylist.getItem(trackIndex);
    			} else {
    				selectedItem = null;
    			}
    			if (selectedItem != null) {
    				if (selectedItem.type.isLiveStream()) {
    					Toast.makeText(this,
    							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
    							Toast.LENGTH_LONG).show();
    				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
        				// The selected item, the playlist folder and the RingtoneManager type
        				// travel as extras; the service reports back through broadcasts that
        				// SetRingtoneReceiver receives.
        				Intent intent = new Intent(this, SetRingtoneService.class); 
        				intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_ITEM", selectedItem);
        				intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        				intent.putExtra("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        				startService(intent);
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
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
	 * Moves the playlist's current index first, then reads the item through the adapter, so the
	 * index is an adapter position. Without an item or a service only the index changes. Otherwise
	 * the playlist goes to the service and a play intent carrying the index is started.
	 */
	private void playTrackAt(int newSelection) {
		if (playlist != null) {
			playlist.setCurrentIndex(newSelection);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(newSelection) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", newSelection);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// While unbound, the same intent is used to bind, and onServiceConnected refreshes the
			// UI once the connection arrives.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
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

	private static String getAudioEventName() {
		// Always yields "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
    	int resId;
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
     * statusText is recorded even when no title view exists, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
    }

	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63801_PlaylistManager.class);
		// An empty playlist carrying the key, the current modes and this class name is placed in
		// the manager's shared slot. The intent then names the resource arrays to fill it from and
		// asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR
		// broadcast stops it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio63801/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio63801_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio63801_track_files);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio63801_track_titles);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio63801_track_descriptions);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio63801_track_types);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME",
				"Audio63801_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The first call creates the adapter, and later calls only hand it the new playlist before the
	 * saved scroll position is restored. Pending auto-play then starts only if the service is
	 * stopped, or is paused on a different playlist (&& binds tighter than ||), so playback of
	 * this list is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this,
	        		this, this, playlist, R.layout.audio_list_row_audio63801));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrackAt(autoPlayTrack);
				}
				// The auto-play index is consumed even when playback was not started.
				autoPlayTrack = NO_TRACK_SELECTED;
			} else {
				if (!playFromStart) {
					return;
				}
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrackAt(0);
				}
			}
			playFromStart = false;
		}
	}

	/**
	 * Settings file shared by the mode getters and setters; it is separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev452380.app471218.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode falls back to OFF when no mode is stored, so the chain through playlist,
	 * service and OFF is reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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
	 * Same order as getRepeatMode: the stored mode, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Sets the selection of our custom list from the stored position.
	 */
	private void restoreListPosition() {
		// Reads the activity-private preferences written by saveListPosition; 0 scrolls to the
		// top.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) { 
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the current top visible position of our custom list into the preferences.
	 */
	private void saveListPosition() {
		int first;
		if (layoutManager != null) {
			// -1 means no row is completely visible, and it is stored as 0.
			first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) { 
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) { 
					editor.putInt("listIndex", first);
					if (playlist != null) {
						// The player state and current index are saved with the list position
						// whenever a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again if onStop dropped the cached one.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist matches ours, whatever the playback state, so
        // paused and stopped service states also count.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Without a TelephonyManager the device is assumed to have phone service; otherwise
	 * PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasPhone = true;
		}
		return hasPhone;
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the menu is not built yet, progressPending makes onCreateOptionsMenu start the spinner
	 * later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Two outcomes. When the service's playlist is ours, the seek bar is enabled and filled from
	 * the prepared player and a seek listener is attached. Otherwise the controls fall back to the
	 * no-track state, the blink stops and the list is repainted.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text was ever
					// set, or the no-track text is showing, so other text such as an error message
					// stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String text;
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop while audio is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays our list;
						// otherwise the time label still follows the thumb.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							// Update the timer so that it shows the seek position
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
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
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, since the
	 * save intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.action.SAVE", null,
				this, Audio63801_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app471218.PlaylistManager.extra.FILENAME",
				"Audio63801_playlist.json");
		Audio63801_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63801_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemId != -1) {
					requestStoragePermissionForSound(pendingRequestType, pendingItemId);
				}
			} else {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		Intent intent;
		final int id = view.getId();
		// Play hands our playlist to the service and plays its current index, or index 0 with no
		// playlist.
		if (id == R.id.play) {
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
		    	int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if(audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());				
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if(audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and Next go through the service when it plays our list; otherwise they only
			// move the local selection and repaint, and without a playlist a toast is shown.
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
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
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			Playlist.ShuffleMode oldMode = getShuffleMode();
			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode oldMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
			// mode with a toast.
			switch (oldMode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		String text;
		AudioItem selectedItem;
		// The item id carries the track index set in onCreateTrackMenu; -1 is passed on to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			final int group = item.getGroupId();
			switch (group) {
			case 1:	// Ringtone
				if (ringtoneEnabled) {
					// When settings may not be written, the write-settings screen comes first; the
					// storage permission and the service follow from its result.
					if (canWriteSettings()) {
						requestStoragePermissionForSound(1, trackIndex);
					} else {
						requestWriteSettingsForSound(1, trackIndex);
					}
				}
				break;
			case 2:	// Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(2, trackIndex);
					} else {
						requestWriteSettingsForSound(2, trackIndex);
					}
				}
				break;
			case 3:	// Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(3, trackIndex);
					} else {
						requestWriteSettingsForSound(3, trackIndex);
					}
				}
				break;
			case 4:	// Share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							text = buildNowPlayingText(selectedItem);
							// An empty share text falls back to the listening_to message built
							// with the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			case 6:	// Track info
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Download, then play
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Two separate request codes keep the play PendingIntent and the
						// playlist-load PendingIntent from matching each other. The play intent,
						// with index, playlist id, manager prefix, title and the load intent, is
						// given to the cache service to fire once the download finishes.
						final int requestCode = RequestCodes.next();
						final Playlist thisPlaylist = playlist;
						final String title = selectedItem.title;
						intent = new Intent("com.mivorio.dev452380.app471218.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev452380.app471218.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null) {
							intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_MANAGER_PREFIX",
								Audio63801_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev452380.app471218.extra.TITLE", title);
						}
						Intent loadIntent = Audio63801_PlaylistManager.createLoadIntent(this, "Audio63801_playlist.json");
						intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (pendingIntent != null) {
							// Without a bound cache service the same download is requested by a
							// service intent with autoplay on.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri,
										false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// Download for offline
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					// Downloads only cacheable tracks that are not live streams; streams are not
					// cached.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev452380.app471218.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:	// Cancel download
				if (playlist != null && cacheService != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:	// Play
			case 15:
				playTrackAt(trackIndex);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// Pause
				if (audioService != null && playlist != null) {
					// Pause and Stop act only on the track the service is currently on, in our
					// playlist.
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (playingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:	// Stop
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (playingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:	// Delete downloaded
				if (audioService != null && playlist != null) {
					boolean listDirty = false;
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					// Resets the stored progress of the track to 0; if it is the service's current
					// track, playback also seeks to the start. The list is repainted so the row
					// shows its new cache state.
					if (playingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						listDirty = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						listDirty = true;
					}
					if (listDirty) {
						// Repaint the list so the cached state of the track is updated
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// Delete cached
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev452380.app471218.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev452380.app471218.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained first, because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio63801_activity_title);

		// The controls stub is inflated in place; if inflation gives no view, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View mediaControlsView = stub.inflate();
			if (mediaControlsView == null) {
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

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppLabelRes(this);
		}
        
    	boolean trackInfoPending;
		if (savedInstanceState != null) {
			// trackInfoPending becomes true when the info dialog was visible or a lookup was running.
			// In that case the cached playlist age is set to 0 further down.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
	        	setTrackTitle(statusText);
	        }
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_TRACK_SELECTED);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFromStart = false;
		// While the manager is still loading or expanding, no new request is made, because its
		// broadcast will deliver the playlist. Only the flags are restored, and the spinner
		// restarts if an expansion is running.
		if (!Audio63801_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63801_track_types,  
					R.array.Audio63801_track_files);
			if (playlistExpandable) {
				// A fresh start accepts a cached file up to a day old; restoring an info dialog or
				// a running lookup passes 0.
				refreshNeeded = true;
				// A cached playlist file up to a day old may be used, unless
				// we're restoring the track info dialog.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built from the resource arrays at once, with the stored
				// modes, and shown straight away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio63801/playlist_1";
				builder = builder.fromResources(this, 
						R.array.Audio63801_track_files,
						R.array.Audio63801_track_titles,
						R.array.Audio63801_track_descriptions,
						R.array.Audio63801_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this,
						R.array.Audio63801_track_types,  
						R.array.Audio63801_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Audio63801_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Let the volume buttons control the music stream while this
		// activity is active.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Applies theme-derived colors until onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		// The refresh item stays only when a refresh can be needed, and a spinner requested before
		// the menu existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdController.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its listener no longer shows dialogs for this activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so it can be restored once the expanded list
			// arrives.
			saveListPosition();
			expandPlaylist();
			getAudioEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		case R.id.share:
			{
				String text = "";
				// A prepared service's now-playing text is preferred, unless it is the no-track
				// text, followed by the URL when shareable. Without one the playlist's current
				// item is used, and then the app-name fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isShareableUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentTrack.uri;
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
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause so refreshPlaylistView can scroll back to it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section of dialog 2 (artist, album, year, stream statistics, description) is
			// shown only when its text is non-empty; empty ones hide their heading, line and text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the view has been laid out
							// with the new text, restoring the saved position.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried with StreamInfoTask unless their URL last gave no info,
				// in which case empty info is shown at once.
				if (item.type.isLiveStream()) {
					// Don't query a stream again that gave no info last time
					if (isDifferentFromLastBad(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.TaskListener listener = new StreamInfoTask.TaskListener() {

							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								if (info == null || info == ShoutcastInfo.empty()) {
									// Remembers the URL so the next request for it skips the
									// query.
									lastBadUrl = item.uri;
								}
								showTrackInfo(item, info);
							}

						};
						StreamInfoTask task = new StreamInfoTask(listener);
						loadTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoListener listener = new TrackInfoListener() {

					@Override
					public void onTrackInfo(final TrackInfo info) {
						loadTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					}

				};
				// Assets are opened as file descriptors under the playlist folder; other tracks
				// are read by FileInfoTask from their URI. Both report through the listener above.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					loadTask = task;
					try {
						String path = item.uri;
						// A list the manager still loads (as after a rotation) will have this folder.
						String assetFolder = playlist != null ? playlist.folder : "Audio63801/playlist_1";
						// Example: folder "Audio63801/playlist_1" and URI "a.mp3" give the path
						// "Audio63801/playlist_1/a.mp3"; an empty folder leaves the URI as is.
						if (assetFolder != null && !"".equals(assetFolder)) {
							path = assetFolder + "/" + path;
						}
						// openFd throws IOException for a missing asset, which removes the
						// progress dialog and shows an error toast.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Audio63801.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}

							});
						}
					}
					return;
				}
				FileInfoTask task = new FileInfoTask(listener);
				loadTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Without a chosen item the progress dialog is closed and an error toast shown.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio63801.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}

				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				final int checkedId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_off;
				} else {
					checkedId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode storedRepeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (storedRepeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
	    switch (requestCode) {
	    case 1:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case 3:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
	    pendingRequestType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's saved status decides: EXPANDED re-runs the expansion,
		// SAVED reloads a file up to a day old, and other statuses do nothing.
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus status = Audio63801_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onCreate. The scroll offset comes from the live dialog view
		// only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this); 
		
		// Binds both services only once per start. The play intent is not started here, so binding
		// alone creates the service without a play command.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev452380.app471218.audio.action.START",
					null, this, AudioService.class);  
			intent.putExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			cacheStarting = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Service notifications are local broadcasts, so no permissions are needed.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls from whatever state is known before the connection callback
		// arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio63801_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding does not stop the service, so playback continues while the activity is
		// stopped. A bind still waiting for its connection, or whose service disconnected, is
		// released too.
		if (serviceBound || serviceStarting) {
			// Releasing a pending bind as well as a live one keeps every bindService from onStart
			// paired with an unbindService.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound || cacheStarting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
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

		// Cached views are dropped so later calls look them up again.
		titleView = null;
		seekBar = null;
		// The blink stops with the screen; the service connection starts it again on the next start.
		stopBlink();
		
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int bkColor, int foreColor) {
		// A background color of -1 leaves the controls bar unchanged, while the foreground color
		// is always passed on.
		if (bkColor != -1) {
			toolbarColor = bkColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Deliberately empty: audio keeps playing when the user leaves.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev452380.app471218.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			// Nothing to do here
    		} else if ("com.mivorio.dev452380.app471218.SetRingtoneService.ERROR".equals(action)) {
    			// Errors are ignored
    		}
    	}
    	
    }

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist, apply the stored modes, merge
     * it with the service's list and refresh the list and icons. LOADED also saves the list and
     * refreshes the playback controls. NOT_LOADED falls back to expanding, and ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if ("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided from the old playlist before it is replaced. The service is synced only
				// if it exists and holds no playlist or one matching ours.
				boolean syncService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio63801_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistToFile();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// A paused playback of the new list resumes the blinking time display.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				return;
    		}
    		if ("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// There is no cached playlist, so start expanding it now.
				expandPlaylist();
				return;
    		}
    		if ("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio63801_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
				return;
    		}
    		if ("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		// Nothing to do here
    		} else if ("com.mivorio.dev452380.app471218.Audio63801.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev452380.app471218.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    	
    }

    /**
     * Follows player broadcasts: state changes switch buttons, blink and title, position changes
     * move the seek bar, text changes update the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Only react when our playlist is the one the service is using
    		if (!isCurrentPlaylistPlaying()) {
    			return;
    		}

    		if ("com.mivorio.dev452380.app471218.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev452380.app471218.extra.PLAYER_TYPE", 0);
    			switch (AudioService.PlaybackState.valueOf(state)) {
    			// While preparing, the pause button and a zero position are shown and the blink
    			// stops.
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
    			case Stopped:
    				// A stop resets the seek bar and blanks a shown title, unless the no-track
    				// text is showing.
    				resetSeekBar();
    				updatePlayPauseButtons(false);
    				stopBlink();
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					setTrackTitle("");
    				}
    				break;
    			case Playing:
    				updatePlaybackUi();
    				updatePlayPauseButtons(true);
    				stopBlink();
    				break;
    			case Paused:
    				updatePlayPauseButtons(false);
    				startBlink();
    				break;
    			default:
    				break;
    			}
    			// Repainted after every state change so the rows reflect the new playback state.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else if ("com.mivorio.dev452380.app471218.broadcast.POSITION_CHANGED".equals(action)) {
   				if (seekBar != null) {
   	    			int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app471218.extra.SEEK_POSITION", 0);
   	    			seekBar.setProgress(seekPosition);
    				setCurrentTimeText(formatTime(seekPosition));
   				}
    		} else if ("com.mivorio.dev452380.app471218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String trackTitleText = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.NOW_PLAYING_TEXT");
    			// Empty text shows the no-track string. New text is blanked while the service is
    			// stopped and a title other than no-track is shown.
    			if (trackTitleText == null || trackTitleText.length() == 0) {
    				trackTitleText = getString(R.string.no_track);
    			} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
    					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
    				trackTitleText = "";
    			}
   				setTrackTitle(trackTitleText);
    		} else if ("com.mivorio.dev452380.app471218.broadcast.TRACK_CHANGED".equals(action)) {
    			// Nothing to do here
    		} else if ("com.mivorio.dev452380.app471218.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
    		}
    	}
    }

	/**
	 * Reconciles the cache service's per-track flags with the files present and with the player
	 * state, off the main thread, and returns whether anything changed. onPostExecute then
	 * repaints the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio63801 owner;

		@Override
		protected final Object doInBackground(Object[] input) {
			Playlist toSync = owner.playlist;
			boolean stateChanged = false;
			if (toSync != null && owner.cacheService != null) {
				boolean isOnWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentTrack = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int len = owner.playlist.size();

					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);

						// A cached track keeps its flag only on Wi-Fi with its file present. A
						// DOWNLOADED track without the flag gets it under the same test, or falls
						// back to NONE. A QUEUED cacheable track is downloaded when downloads are
						// allowed. PLAYING or STREAMING on any other track becomes STOPPED.
						if (owner.cacheService.isItemDownloaded(uri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(isOnWifi && owner.audioFileExists(cacheItem.fileName))) {
									owner.cacheService.setItemFlag(uri, false);
									stateChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isOnWifi && owner.audioFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								stateChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								// Streams are never cached
								if (item.isCacheable() && !item.type.isLiveStream()) {
									owner.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !isCurrentTrack)) {
								owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								stateChanged = true;
							}
						}

						// The playing track's cache state follows the player state
						if (playlistActive && isCurrentTrack) {
							CacheItem.CacheState newState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							owner.cacheService.setItemStatus(uri, newState);
							stateChanged = true;
						}
					}
				} else {
					// Without a player only the cached flags are reconciled, with the same Wi-Fi
					// and file test as above.
					int len = owner.playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (owner.cacheService.isItemDownloaded(uri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (isOnWifi && owner.audioFileExists(cacheItem.fileName)) {
									continue;
								}
								owner.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isOnWifi && owner.audioFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							stateChanged = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return stateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object input)
		{
			Boolean result = (Boolean) input;
			// Repaints only when the task was not cancelled and reported a change.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

    }
    
}
