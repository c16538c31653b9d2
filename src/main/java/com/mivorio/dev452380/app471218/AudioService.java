package com.mivorio.dev452380.app471218;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. A screen binds it to hand it the screen's playlist and read its state, and
 * starts it with its actions to play, pause, stop and move through the playlist. Each track plays
 * in a MediaPlayer; every change is told in a local broadcast, and while a track is on, a
 * notification opens the screen that owns the playlist. The playlist managers report each
 * playlist they load or replace, from their worker threads.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev452380.app471218.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int MAX_RETRIES = 3;

    // The playlist a manager loaded most recently, for a play request that waits for it
    static volatile Playlist loadedPlaylist;

    /** A manager loaded a fresh copy of a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        // Written from a manager's worker thread. The field is volatile, so the main thread sees
        // the new playlist.
        loadedPlaylist = playlist;
    }

    /** A manager replaced this playlist with its expanded form: a loaded copy of it is out of date. */
    static void onPlaylistExpanded(Playlist oldPlaylist)
    {
        // Read once into a local, so the test and the clearing look at the same playlist. A
        // different loaded playlist is kept.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(oldPlaylist))
        {
            loadedPlaylist = null;
        }
    }

    /**
     * How many times the current track was prepared again after a player error; a screen clears
     * it when it hands over a playlist.
     */
    public int retryCount;

    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    // A play request for a playlist this service does not hold, waiting for its manager to load it
    private Intent pendingPlay;

    private final BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent broadcast)
        {
            Playlist loaded = loadedPlaylist;
            // Only a load of the waited-for playlist ends the wait; broadcasts for other playlists
            // leave the receiver registered.
            if (loaded != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID")))
            {
                // Unregistered first. play then finds the playlist in loadedPlaylist and does not
                // wait again.
                broadcastManager.unregisterReceiver(this);
                play(pendingPlay);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android 8. Creating the same id again still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding only hands out this instance; the bind intent's action is not acted on.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            play(intent);
        }
        else if (getPauseAction().equals(action) && state == PlaybackState.Playing)
        {
            // Reached only while Playing: a pause during Preparing is ignored.
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action) || getPreviousAction().equals(action))
        {
            // The index before the move tells whether the playlist moved at all.
            int index = playlist.getCurrentIndex();
            if (getNextAction().equals(action))
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            else
            {
                playlist.previous();
            }
            // At an end of the playlist, with repeat off, the track playing goes on.
            if (playlist.getCurrentIndex() != index)
            {
                prepare(playlist.getCurrentItem());
            }
        }
        // A killed service is not restarted on its own; a new start request is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // LocalBroadcastManager ignores a receiver it does not hold, so this also works when no
        // play waited.
        broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        super.onDestroy();
    }

    /**
     * Plays the track at TRACK_INDEX: a paused track goes on, a track playing is left playing. A
     * request that names a playlist this service does not hold (sent when a download ends) waits
     * for the playlist's manager to load it.
     */
    private void play(Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Without a PLAYLIST_ID, the playlist already held is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id))
            {
                waitForPlaylist(intent);
                return;
            }
            // The held playlist is replaced by the freshly loaded copy.
            playlist = loaded;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null && (!playlist.isValidIndex(index) || !title.equals(playlist.getItem(index).title)))
        {
            // The playlist was reordered since the request was made: the track is found by its title.
            for (int i = 0; i < playlist.size(); i++)
            {
                // The last track with that title wins. With none, the index from the request
                // stays.
                index = title.equals(playlist.getItem(i).title) ? i : index;
            }
        }
        if (!playlist.isValidIndex(index))
        {
            // An index still out of range falls back to the first track.
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // matches compares uri, title and type. The same track is left alone while Preparing or
        // Playing, and a paused one resumes.
        if (state == PlaybackState.Stopped || !item.matches(currentItem))
        {
            prepare(item);
        }
        else if (state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void waitForPlaylist(Intent intent)
    {
        pendingPlay = intent;
        // The manager announces its load under its own prefix. The DEFAULT category lets a
        // broadcast that carries it match.
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first replaces an earlier wait, so only the latest request is pending.
        broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        // The pending intent asks the manager to load the playlist, and the answer comes to the
        // receiver. Only a cancelled intent is reported here.
        try
        {
            ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        }
        catch (PendingIntent.CanceledException e)
        {
            broadcastError(e.toString());
        }
    }

    /** Opens the track in a new player: an asset from the playlist's folder, the downloaded copy, else its uri. */
    private void prepare(AudioItem item)
    {
        // Only one player at a time: the old one is released before the new one is made.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Told before the data source is set, so screens show the new track even if opening it
        // fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        String downloadedPath = AudioCacheService.getDownloadedPath(item.uri);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own hold on the descriptor, so it can be closed once
                // setDataSource returns.
                afd.close();
            }
            else if (downloadedPath != null)
            {
                player.setDataSource(downloadedPath);
            }
            else
            {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the Playing from onPrepared comes after it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // Opening failures go through the retries in onError. With auto resume on, a track
            // that cannot be opened is tried up to MAX_RETRIES more times, 4 in all.
            onError(player, MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on to the next track, or plays this one again when repeating one track; past the last, stops unless repeating. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK)
        {
            if (index + 1 >= playlist.size() && playlist.repeatMode == Playlist.RepeatMode.OFF)
            {
                stop();
                return;
            }
            // Wraps around when repeat is on: with 5 tracks, index 4 goes to 0.
            index = (index + 1) % playlist.size();
            playlist.setCurrentIndex(index);
        }
        // With ONE_TRACK the index is kept and the same track plays again.
        prepare(playlist.getItem(index));
    }

    /** With auto resume on, a track the player fails on is prepared again, a few times; else playback stops with an ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (autoResume && retryCount < MAX_RETRIES)
        {
            // retryCount is not cleared on success here, so the 3 retries cover every error until
            // a screen clears the count.
            retryCount++;
            prepare(currentItem);
            // Returning true marks the error as handled, so the player does not go on to call
            // onCompletion.
            return true;
        }
        stop();
        broadcastError(getString(R.string.unable_to_play, nowPlayingText));
        return true;
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf does not end the service while a screen is still bound.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist is shared with the screens, which read the state there too.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlaybackState.Stopped)
        {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title);
        // An expanded playlist comes from its manager without its owner's name.
        if (playlist.ownerClassName != null)
        {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 and no flags: screens of the same class share one PendingIntent,
            // which is reused.
            notification.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        // The one id means each state change updates the same notification.
        startForeground(NOTIFICATION_ID, notification.build());
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The screens hand over their playlist before each play request; the service shares it with them. */
    public void setPlaylist(Playlist playlist)
    {
        // The object is shared, not copied. The current index, repeat mode and player state set
        // here are seen by the screens.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True once the track is prepared, while it plays or is paused: it has a position and a duration. */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True if the track comes over the network, rather than from the assets or the cache. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** @return the position in the track in ms, or -1 if it has none */
    public int getCurrentPosition()
    {
        // While Preparing or Stopped, the player has no position to ask for.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** @return the track's length in ms, or -1 if it has none */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        if (isPrepared())
        {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }
}
