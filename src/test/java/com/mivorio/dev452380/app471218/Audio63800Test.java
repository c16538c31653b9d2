/*
 * Drives the Audio63800 playlist screen under Robolectric, covering launch from the launcher,
 * playback controls, shuffle and repeat, share, refresh, track info dialogs, the ringtone
 * permission steps, the cache service and the player bar colours. The ScreenTestSupport rule opens
 * the screens and exposes the audio and cache services whose state the tests assert on. A local
 * HTTP server answers the podcast feed, status pages and downloads, and records each request path
 * so that fetches can be counted. Context menu choices go straight to onContextItemSelected with a
 * group and a track position.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.contextItem;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.latestDialog;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.text;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio63800Test {
    /**
     * The web track's URI, which is the key for the share text, the metadata shadow and the cache
     * service lookups.
     */
    private static final String TALK = "http://example.com/audio/63800/talk.mp3";
    /**
     * Path of the feed that the playlist expands; counting requests for it shows whether an open
     * or a refresh fetched it.
     */
    private static final String FEED = "/podcast/63800/feed.xml";

    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();
    /**
     * Serves an RSS feed with one episode, which becomes the fourth row after the asset, file and
     * stream tracks.
     */
    private final LocalHttpServer server = new LocalHttpServer().serve(FEED, "application/rss+xml",
            "<rss version=\"2.0\"><channel><title>Show</title><item><title>Episode 1</title>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");

    /**
     * Declared only to throw Exception, which Java requires when a field initializer such as the
     * server's can throw checked exceptions.
     */
    public Audio63800Test() throws Exception {
    }

    /**
     * JUnit makes a new instance, and so a new server, for each test; this shuts that server down
     * afterwards.
     */
    @After
    public void closeServer() throws Exception {
        server.close();
    }

    private Audio63800 open() {
        return support.open(Audio63800.class);
    }

    /**
     * Opens the screen with the given track to start, and fails at once unless playback began.
     */
    private Audio63800 playing(int track) {
        Audio63800 screen = support.open(Audio63800.class, track);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        return screen;
    }

    /**
     * Runs the services after the choice, so effects such as a download have happened by the time
     * this returns.
     */
    private void context(Activity screen, int group, int track) {
        screen.onContextItemSelected(contextItem(group, track));
        support.runServices();
    }

    private static int count(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void j2OpensFromTheLauncherWithThePodcastExpanded() {
        MainActivity launcher = support.open(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the launcher's first entry starts the screen, and the started intent is then
        // opened as a live screen.
        list.performItemClick(null, 0, 0);
        Audio63800 screen = support.open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(screen.getString(R.string.Audio63800_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(4, count(screen)); // asset, file, stream, then the feed's episode
        assertEquals("Episode 1", text(support.row(screen, 3), R.id.track_name));
        // Nothing plays on a plain open, so the player bar shows the no-track text.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void j3AutoPlayTrackPlaysOnOpenAndATapPlays() {
        // Track 2 is the stream, which starts playing on open.
        Audio63800 screen = playing(2);
        assertEquals("Example radio", text(screen, R.id.track_title));
        support.row(screen, 0).performClick();
        support.runServices();
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        assertEquals("Chime (bundled)", text(screen, R.id.track_title));
        // The bundled asset's total time reads 1:00, which TimeFormatter gives for 60000 to 60999
        // ms (seconds 60, so 60 / 60 = 1 and 60 % 60 = 0).
        assertEquals("1:00", text(screen, R.id.time_total));
    }

    @Test
    public void j4PausePlayNextPreviousSeekStop() {
        Audio63800 screen = playing(0);
        support.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, support.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        // Next from the asset at row 0 goes to row 1, the web talk; previous then goes back.
        support.click(screen, R.id.next);
        assertEquals("Evening talk", text(screen, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals("Chime (bundled)", text(screen, R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 30000 ms; idling lets the seek reach the service, and 30000 /
        // 1000 = 30 s shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        support.idle();
        assertEquals(30000, support.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        support.menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getPlaybackState());
        // Stop leaves the title empty, unlike the no-track text shown on a fresh open.
        assertEquals("", text(screen, R.id.track_title));
    }

    /** The paused time stops blinking while the screen is stopped, and blinks again when it starts. */
    @Test
    public void j4ThePausedTimeBlinksOnlyWhileTheScreenIsStarted() {
        // Built with a controller instead of the support helper, so that the screen can be stopped
        // and restarted here; track 0 plays on open.
        ActivityController<Audio63800> controller = Robolectric.buildActivity(Audio63800.class,
                new Intent(support.app, Audio63800.class).putExtra("AutoPlayTrack", 0)).setup();
        support.runServices();
        support.click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);
        controller.pause().stop();
        // While the screen is stopped, two 500 ms steps leave the time visible, so no blink ran.
        for (int tick = 0; tick < 2; tick++) {
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.restart().resume();
        support.runServices();
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        // Once the screen starts again, one 500 ms step flips the visibility, whichever state it
        // was in.
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void j5ShuffleAndRepeatChangeAndAreKept() {
        Audio63800 screen = open();
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        // Shuffle goes to the audio service and is announced with a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        String shown = text(support.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        support.row(screen, 1).performClick();
        support.runServices();
        assertEquals(shown, support.audioService.getCurrentItem().title);
        support.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
        support.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // A new screen's options menu shows the modes chosen here, so they outlive the screen.
        Menu menu = shadowOf(open()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void j6ShareSendsTheListeningToText() {
        Audio63800 screen = playing(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing the current asset track sends its title only.
        assertEquals("Listening to Chime (bundled)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares the chosen row, and for the web track the text also carries its URI.
        screen.onContextItemSelected(contextItem(4, 1));
        assertEquals("Listening to Evening talk " + TALK,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j7GoToCurrentTrack() {
        Audio63800 screen = playing(1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Refresh expands the feed again with the spinner shown meanwhile; a new screen loads the saved list. */
    @Test
    public void j8RefreshExpandsAgainAndTheNextOpenLoadsTheSavedList() {
        Audio63800 screen = open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        support.runServices();
        assertFalse(refresh.isActionViewExpanded());
        // Two feed requests: one from the open and one from the refresh.
        assertEquals(2, Collections.frequency(server.requests, FEED));

        assertEquals(4, count(open()));
        // A fresh screen shows the four saved rows without a third fetch.
        assertEquals(2, Collections.frequency(server.requests, FEED));
    }

    /** Track info of a track; the last info dialog goes first, as Robolectric prepares a dialog only when it makes it. */
    private void info(Activity screen, int track) {
        screen.removeDialog(2);
        // Group 6 asks for the row's info dialog, and idling delivers the background results to
        // it.
        screen.onContextItemSelected(contextItem(6, track));
        support.idle();
    }

    /**
     * Collects the text of each given view in the latest dialog, in the order given.
     */
    private static List<String> dialog(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(latestDialog(), id));
        }
        return texts;
    }

    @Test
    public void j9InfoShowsTheStreamStatusAndTheFileAndAssetTags() {
        Audio63800 screen = open();
        // The body 5,1,20,100,7,128,Song A parses as 5 current listeners, status 1 (online), peak
        // 20, max 100, 7 unique, bitrate 128 and the song title.
        server.serve("/7.html", "text/html", "<html><body>5,1,20,100,7,128,Song A</body></html>");
        info(screen, 2);
        // The stream's dialog joins the track title and the playing song with a blank line.
        assertEquals("Example radio\n\nSong A", text(latestDialog(), R.id.title_text));
        assertTrue(text(latestDialog(), R.id.shoutcast_text).startsWith("Server online\nListeners: 5 (7 unique)"));

        // The talk's tags come from the retriever shadow keyed on its URI, and a non-stream track
        // gets no status text.
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_TITLE, "Talk tag");
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_ARTIST, "Ann Speaker");
        info(screen, 1);
        assertEquals(asList("Talk tag", "Ann Speaker", null, "A talk, downloaded from the web."),
                dialog(R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text));

        // Assets are read through file descriptors; mapping every descriptor to the key "asset"
        // lets the year tag be registered for the bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2001");
        info(screen, 0);
        assertEquals(asList("Chime (bundled)", null, "2001"), dialog(R.id.title_text, R.id.artist_text, R.id.year_text));
    }

    /** A stream without a status page is not asked again; unreadable tags, an asset that fails to open and no item still give a dialog. */
    @Test
    public void j9FailuresStillGiveADialog() {
        Audio63800 screen = open();
        server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
        // The Welcome body has no seven comma fields, so the task reports NOT_A_STATUS_PAGE; the
        // second info makes no request, which leaves the count at 1.
        for (int i = 0; i < 2; i++) {
            info(screen, 2);
            assertEquals(asList("Example radio", null), dialog(R.id.title_text, R.id.shoutcast_text));
        }
        assertEquals(1, Collections.frequency(server.requests, "/7.html"));

        // The retriever throws for the talk, so the dialog keeps the playlist title and shows no
        // artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TALK), new IllegalArgumentException());
        info(screen, 1);
        assertEquals(asList("Evening talk", null), dialog(R.id.title_text, R.id.artist_text));

        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        info(screen, 0);
        assertEquals(asList("Chime (bundled)", "A short chime tone bundled with the app."),
                dialog(R.id.title_text, R.id.description_text));

        screen.removeDialog(2);
        // Dialog 3 is shown with no track chosen, so it falls back to the no-title text.
        screen.showDialog(3);
        support.idle();
        assertEquals(asList(screen.getString(R.string.track_has_no_title), null), dialog(R.id.title_text, R.id.description_text));
    }

    @Test
    public void j10RingtoneAfterTheWriteSettingsAndStoragePermissionSteps() {
        Audio63800 screen = open();
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the write settings op errored, choosing the ringtone (group 1, track 0) first shows
        // a dialog whose positive button opens the system page for that permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(contextItem(1, 0));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op and returning from that page moves on to the storage permission request
        // with code 1; granting it lets the service set the default ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        support.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, choosing the stream (track 2) as the alarm sound (group 3)
        // is refused with a toast.
        screen.onContextItemSelected(contextItem(3, 2));
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** Download and play, reset and delete go to the cache service the screen binds. */
    @Test
    public void j11DownloadPlayResetAndDeleteThroughTheBoundCacheService() {
        Audio63800 screen = open();
        // Serves 64 bytes for the talk; group 11 downloads and plays it, so the file exists, is
        // marked cached and the talk becomes current.
        server.serve("/audio/63800/talk.mp3", 200, "audio/mpeg", new byte[64]);
        context(screen, 11, 1);
        File file = new File(support.cacheService.getItemPath(TALK));
        assertTrue(file.exists() && support.cacheService.getCacheItem(TALK).cached);
        assertEquals("Evening talk", text(screen, R.id.track_title));

        // Group 18 resets the stored progress of 5000 back to 0.
        support.cacheService.setItemProgress(TALK, 5000);
        context(screen, 18, 1);
        assertEquals(0, support.cacheService.getCacheItem(TALK).progress);

        // Group 19 deletes the file and returns the item to READY.
        context(screen, 19, 1);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, support.cacheService.getCacheItem(TALK).state);
    }

    @Test
    public void j12UpReturnsToTheLauncher() {
        Audio63800 screen = open();
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j14ThePlayerBarTakesTheToolbarColours() {
        Audio63800 screen = open();
        // styles.xml: AppTheme's colorPrimary, and the white text of its toolbar_theme (Dark.ActionBar)
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
