/*
 * Drives the playback service the way a screen does. It binds with a START intent, takes the
 * service from the binder and hands it a playlist built from screen 63801's resource arrays. Each
 * action is then sent to onStartCommand, and the local broadcasts it produces are compared.
 * ShadowMediaPlayer gives every source a 3000 ms duration with no preparation delay, and passes
 * each new player's shadow to the test, so completion and error callbacks can be fired by hand.
 * send and sendAfter idle the main looper and return and clear the recorded broadcasts, so each
 * assertion sees only what one action produced.
 */
package com.mivorio.dev452380.app471218;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J3, J4: the playback service as a screen drives it, bound and started with its actions, on screen 63801's tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.mivorio.dev452380.app471218.";
    private static final String TRACK_INDEX = PKG + "extra.TRACK_INDEX";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private ShadowMediaPlayer player;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes() {
        // MediaInfo takes a duration and a preparation delay: 3000 ms, which getDuration reports
        // back, and 0, so preparing ends as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service may create a new player for each track, so this always holds the shadow of
        // the latest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appends each present extra, in the order listed and with a leading space, for
                // example "STATE_CHANGED Playing".
                String extra = "";
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    extra += intent.hasExtra(PKG + "extra." + key) ? " " + intent.getExtras().get(PKG + "extra." + key) : "";
                }
                // PKG.length() + 10 skips the prefix and the ten characters of "broadcast.",
                // leaving names like "TRACK_CHANGED".
                received.add(intent.getAction().substring(PKG.length() + 10) + extra);
            }
        }, filter);
        Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class).putExtra(PKG + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The test works on the instance the binder's serviceRef points to.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceRef.get();
        playlist = screen1();
        service.setPlaylist(playlist);
        // The error test expects the first failure to end in Stopped, with retries at zero.
        service.retryCount = 0;
        service.setAutoResume(false);
    }

    @Test
    public void playingTheBundledTrackReachesPlayingTellsItsTextAndItsNotificationOpensTheScreen() {
        // With no preparation delay, a single idle carries play from TRACK_CHANGED through
        // Preparing to Playing.
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Bell (bundled)", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
                send(service.getPlayAction(), 0));
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals("Bell (bundled) 3000", service.getNowPlayingText() + " " + service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's content intent names the screen set as the
        // playlist owner and carries fromNotification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio63801", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aDownloadedCopyPlaysInPlaceOfTheRemoteFile() {
        AudioCacheMap.init(app);
        // A cache that marks track 1 as downloaded to talk.mp3, registered under the name the
        // service looks up.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(playlist.getUri(1), "talk.mp3");
        cache.setFlag(playlist.getUri(1), true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getPlayAction(), 1);
            assertTrue(service.isPlaying() && !service.isStreaming());
        } finally {
            // Unregistered in finally, because the registry is static and would carry over to
            // later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void nextPreviousAndCompletionAtTheEndsUnderEachRepeatMode() {
        // One service runs through every mode. Under OFF: previous from 0 stays 0, next gives 1,
        // next from 2 stays 2, and completion stops ("0 1 2 2 Stopped"). Under ONE_TRACK: previous
        // wraps to 2, next gives 0, and completion replays 0. Under the other mode, completion
        // moves on to 1.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 0);
            send(service.getPreviousAction(), -1);
            String indexes = "" + playlist.getCurrentIndex();
            send(service.getNextAction(), -1);
            indexes += " " + playlist.getCurrentIndex();
            send(service.getPlayAction(), 2);
            send(service.getNextAction(), -1);
            indexes += " " + playlist.getCurrentIndex();
            player.invokeCompletionListener();
            // Lets the work the completion callback posts run before the index is read.
            shadowOf(Looper.getMainLooper()).idle();
            indexes += " " + playlist.getCurrentIndex() + " " + service.getPlaybackState();
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? "0 1 2 2 Stopped"
                    : mode == Playlist.RepeatMode.ONE_TRACK ? "2 0 0 0 Playing" : "2 0 0 1 Playing", indexes);
            assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
        }
    }

    @Test
    public void aPlayerErrorOrASourceThatCannotBeOpenedStopsWithAnError() {
        send(service.getPlayAction(), 0);
        // A server-died error stops playback and reports the track title.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Bell (bundled)"), sendAfter());

        // Makes setting track 1's URI as data source throw, so play stops before Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("unreachable"));
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening talk", "STATE_CHANGED Stopped", "ERROR Unable to play Evening talk"),
                send(service.getPlayAction(), 1));
    }

    @Test
    public void aPlayRequestForAPlaylistNotLoadedYetLoadsItThroughItsManagerAndThenPlays() throws Exception {
        // Saves the playlist as the JSON file the manager loads. The static loaded playlist and
        // the service's own are both cleared, so the play request finds none.
        new Playlist.PlaylistLoader(screen1()).save(app, "Audio63801_playlist.json");
        AudioService.loadedPlaylist = null;
        service.setPlaylist(null);
        Intent load = Audio63801_PlaylistManager.createLoadIntent(app, "Audio63801_playlist.json");
        // The PLAY intent carries a pending load intent. Instead of playing, the service sends it,
        // which shows up as a started service.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(TRACK_INDEX, 1).putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", "Audio63801/playlist_1")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio63801_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.TITLE", "Evening talk")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        assertEquals(null, service.getPlaylist());

        // Running the manager inline and idling delivers the loaded playlist, and the service then
        // plays the requested track 1.
        Robolectric.buildIntentService(Audio63801_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio63801/playlist_1", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Evening talk", service.getCurrentItem().title);
    }

    private List<String> send(String action, int index) {
        // The index goes in TRACK_INDEX; callers pass -1 for next and previous.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(TRACK_INDEX, index), 0, 1);
        return sendAfter();
    }

    /** @return the broadcasts sent since the last call, after the action is handled */
    private List<String> sendAfter() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(received);
        received.clear();
        return result;
    }

    /**
     * The key and owner set here reappear later as the playlist id and as the screen the
     * notification opens.
     */
    private Playlist screen1() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio63801/playlist_1";
        builder.ownerClassName = PKG + "Audio63801";
        return builder.fromResources(app, R.array.Audio63801_track_files, R.array.Audio63801_track_titles,
                R.array.Audio63801_track_descriptions, R.array.Audio63801_track_types).build();
    }
}
