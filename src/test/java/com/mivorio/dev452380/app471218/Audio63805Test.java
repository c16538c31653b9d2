/*
 * Drives the Audio63805 screen under Robolectric through the ScreenTestSupport rule and checks the
 * effects on the audio and cache services, toasts, dialogs and started intents. Most tests open
 * the screen through open(), which stores the activity in the screen field. The click, menu,
 * context and tap helpers then act on that field, and each one calls s.runServices() before
 * returning, so every later assertion on the service comes after that step. Two tests serve pages
 * from a LocalHttpServer: one for the stream's status and one for the file download.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Audio63805 (issue 15): its jobs J2-J12 and J14 on its shipped tracks, and its own differences. */
@RunWith(RobolectricTestRunner.class)
public class Audio63805Test {
    /**
     * URI of row 1's file track: Next from row 0 lands on it, the metadata tags are keyed on it,
     * and j11 downloads and caches it.
     */
    private static final String FILE = "http://example.com/audio/63805/talk.mp3";
    /**
     * URI of row 2's stream: opening the screen with track 2 plays it, and sharing row 2 appends
     * it after the title.
     */
    private static final String STREAM = "http://example.org/live/63805";

    /**
     * The assertions read the rule's audioService, cacheService and app fields, so they see the
     * same services the screen uses.
     */
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    /**
     * Each call to open() replaces this field, so every helper acts on the screen opened last.
     */
    private Audio63805 screen;

    @Before
    public void setUp() {
        // The cache registry is static: a file registered by an earlier test would be taken as loaded.
        AudioCacheService.registerCache("Audio63805_cache.dat", null);
    }

    /**
     * Opens the screen class with no track argument. The overload below stores a screen that a
     * test opened some other way, such as from the launcher's intent.
     */
    private void open() {
        open(s.open(Audio63805.class));
    }

    private void open(Audio63805 opened) {
        screen = opened;
    }

    /**
     * Clicks the view with this id and then calls s.runServices(), so the test can read the
     * service's new state straight away.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        s.runServices();
    }

    /**
     * Calls the options handler directly with a RoboMenuItem, so an item can be chosen even when
     * the built menu does not contain it, as j8 does for refresh.
     */
    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        s.runServices();
    }

    /**
     * Passes a context item to onContextItemSelected. In these tests the group picks the action: 1
     * ringtone, 4 share, 6 info, 11 download and play, 12 download, 19 delete.
     */
    private void context(int group, int track) {
        screen.onContextItemSelected(ScreenTestSupport.contextItem(group, track));
        s.runServices();
    }

    /**
     * Clicks the row view for a track position and then runs the services.
     */
    private void tap(int track) {
        s.row(screen, track).performClick();
        s.runServices();
    }

    /**
     * Returns null when the view is INVISIBLE or GONE, so a test can tell a hidden field apart
     * from one that shows an empty string.
     */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Dialog fields are looked up in the window's decor view, which is where the dialog's layout
     * is attached.
     */
    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share needs its own call.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Checks the launcher path and the colours of the player bar before any track has been chosen.
     */
    @Test
    public void j2j14OpensFromTheLauncherWithItsTracksInPlaylistAdapterRowsAndAToolbarColouredBar() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 5, 5);
        open(s.open(shadowOf(launcher).getNextStartedActivity()));
        assertEquals("Playlist 6", screen.getSupportActionBar().getTitle());
        assertEquals("Flute (bundled)", ((TextView) s.row(screen, 0)).getText().toString());
        assertEquals("Example radio", ((TextView) s.row(screen, 2)).getText().toString());
        // Until a row is tapped, the bar's title field shows the no-track text.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    /**
     * Covers both ways to start playback: tapping a row, and passing a track index when the screen
     * opens.
     */
    @Test
    public void j3TappingARowPlaysItsTrackWithTitleTimesAndSeekBarAndAutoPlayTrackPlaysOnOpen() {
        open();
        tap(0);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Flute (bundled)", s.audioService.getCurrentItem().title);
        View bar = screen.findViewById(R.id.music_controls);
        // The bar shows the service's now-playing text, not the bare item title.
        assertEquals(s.audioService.getNowPlayingText(), text(bar, R.id.track_title));
        // A total time of 1:00 for ScreenTestSupport.DURATION, which is also the seek bar's
        // maximum.
        assertEquals("1:00", text(bar, R.id.time_total));
        assertEquals(ScreenTestSupport.DURATION, ((SeekBar) bar.findViewById(R.id.seekbar)).getMax());

        // Opening with track 2 starts the stream without any tap.
        open(s.open(Audio63805.class, 2));
        assertEquals(STREAM, s.audioService.getCurrentItem().uri);
        assertTrue(s.audioService.isPlaying());
    }

    @Test
    public void j4TransportButtonsMenuStopAndSeekDriveTheServiceAndAPausedTimeBlinks() {
        open();
        tap(0);
        click(R.id.pause);
        assertTrue(s.audioService.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // Pausing hides the current time at once; the blinking begins from the hidden state.
        assertEquals(View.INVISIBLE, time.getVisibility());
        // 500 ms of main-looper time runs one blink step, which shows the field again.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(s.audioService.isPlaying());
        // Next moves from row 0 to the file at row 1, and Prev goes back to row 0.
        click(R.id.next);
        assertEquals(FILE, s.audioService.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("Flute (bundled)", s.audioService.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. idle() then lets the
        // 30000 ms position reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.idle();
        assertEquals(30000, s.audioService.getCurrentPosition());
        menu(R.id.stop);
        assertTrue(s.audioService.isStopped());
    }

    @Test
    public void aPausedTimeStopsBlinkingWhileTheScreenIsStoppedAndBlinksAgainWhenItStarts() {
        ActivityController<Audio63805> controller = Robolectric.buildActivity(Audio63805.class).setup();
        s.runServices();
        open(controller.get());
        tap(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While the screen is stopped, two 500 ms ticks leave the field VISIBLE, which shows the
        // blinking has stopped.
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // After the restart, one 500 ms tick must change the visibility from whatever it was, so
        // the blinking has started again.
        controller.restart().resume();
        s.runServices();
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void j5ShuffleAndRepeatFromIndicatorsAndMenuReachTheServiceAndAreKeptForTheNextLaunch() {
        open();
        // The shuffle indicator turns shuffle on and shows a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String shown = text(s.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        s.row(screen, 1).performClick();
        s.runServices();
        assertEquals(shown, s.audioService.getCurrentItem().title);
        // From off, the repeat indicator moves to ONE_TRACK; the menu then sets ALL_TRACKS
        // directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());

        // A second screen on the same support. Each click moves the kept mode one step: shuffle
        // goes from on to off, and repeat goes from all tracks to off.
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j6SharesThePlayingTrackFromTheMenuAndATrackFromItsContextMenu() {
        open();
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to " + s.audioService.getNowPlayingText(), shared());
        // Group 4 shares row 2. The text holds the row's title followed by its URI, while the menu
        // share uses the now-playing text.
        context(4, 2);
        assertEquals("Listening to Example radio " + STREAM, shared());
    }

    @Test
    public void j7GoToCurrentTrackOnlyTellsThatNoTrackIsPlaying() {
        open();
        // Even with the file in row 1 playing, the menu item only shows the no-track toast.
        tap(1);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j8TheListIsNotExpandableSoNoRefreshItemButARefreshExpandsAndSavesItThroughItsManager() {
        open();
        // Builds the options menu into a MenuBuilder to check that refresh is not offered, since
        // this list does not expand.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.refresh));
        // Refresh still works when sent straight to the handler: it writes the playlist JSON, and
        // row 1 then shows the file's title.
        menu(R.id.refresh);
        assertTrue(screen.getFileStreamPath("Audio63805_playlist.json").exists());
        assertEquals("Evening talk", ((TextView) s.row(screen, 1)).getText().toString());
    }

    @Test
    public void j9StreamInfoShowsTheServerStatusAndAPageThatIsNoStatusPageIsNotAskedAgain() throws Exception {
        open();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Values 3, 9, 50, 7 and 128 come back as listeners, peak, maximum, unique and
            // bitrate, and the song title is added below the stream name.
            server.serve("/7.html", "text/html", "<html><body>3,1,9,50,7,128,Song A</body></html>");
            context(6, 2);
            Dialog info = ScreenTestSupport.latestDialog();
            assertTrue(info.isShowing());
            assertEquals("Example radio\n\nSong A", text(info, R.id.title_text));
            assertEquals("Server online\nListeners: 3 (7 unique)\nPeak listeners: 9\nMaximum listeners: 50\n"
                    + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            assertEquals("A live radio stream.", text(info, R.id.description_text));

            // Robolectric prepares a managed dialog only when it creates it: the fields hold what a
            // shown-again dialog 2 would show.
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
            // A page with no status makes the screen record the stream's URL as lastBadUrl.
            context(6, 2);
            assertEquals(STREAM, screen.lastBadUrl);
            // This third lookup sends no request: the server counts only the first two. The
            // screen's fields hold the title and an empty status.
            context(6, 2);
            assertEquals(2, server.requests.size());
            assertEquals("Example radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
        }
    }

    @Test
    public void fileTagsShowWithTitleAndDescription() {
        // Tags are set before the screen opens and keyed on row 1's URI; artist, album and year
        // each fill their own field.
        ShadowMediaMetadataRetriever.addMetadata(FILE, METADATA_KEY_ARTIST, "Speaker");
        ShadowMediaMetadataRetriever.addMetadata(FILE, METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(FILE, METADATA_KEY_YEAR, "2010");
        open();
        context(6, 1);
        Dialog info = ScreenTestSupport.latestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening talk", text(info, R.id.title_text));
        assertEquals("Speaker Talks 2010", text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
        assertEquals("A talk, downloaded from the web.", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatFailsToOpenOrNoItemOnlyRemovesTheProgressDialog() {
        open();
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "gone.wav";
        context(6, 0);
        // The lookup shows dialog 3 first, then removes it.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        // Showing dialog 3 again with no item pending leaves neither dialog 3 nor dialog 2, and
        // shows no toast.
        screen.showDialog(3);
        s.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheBundledTrackAskedForWhileTheManagerLoadsTheListSurvivesARotation() {
        ActivityController<Audio63805> controller = Robolectric.buildActivity(Audio63805.class).setup();
        s.runServices();
        controller.get().onContextItemSelected(ScreenTestSupport.contextItem(6, 0));
        // With the manager's stored status set to LOADING, the recreated screen waits for the
        // manager instead of building its list.
        s.app.getSharedPreferences(Audio63805_PlaylistManager.PREFERENCES, 0).edit().putString("STATUS", "LOADING").commit();
        open(controller.recreate().get()); // its list stays null until the manager's broadcast
        screen.showDialog(3); // as Android brings back the managed dialog; Robolectric does not
        s.idle();
        // The bundled track's title still appears, so the item requested before the recreate
        // survives it.
        assertEquals("Flute (bundled)", text(ScreenTestSupport.latestDialog(), R.id.title_text));
    }

    @Test
    public void j10SetsTheBundledTrackAsRingtoneAfterTheWriteSettingsAndStoragePermissionSteps() {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE));
        // WRITE_SETTINGS is denied at first, so the dialog's positive button has to send the user
        // to the system settings screen.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        context(1, 0);
        ((AlertDialog) ScreenTestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before RESULT_OK comes back, so the screen moves on to the storage
        // step, started with request code 1.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returns the grant under the same code 1. Once the services run, a default ringtone URI
        // exists.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        s.runServices();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void j11DownloadsARemoteFileAndPlaysItDeletesItAndDownloadsItAgainWithoutPlaying() throws Exception {
        open();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Serves the file's path, so the download of FILE succeeds against the local server.
            server.serve("/audio/63805/talk.mp3", 200, "audio/mpeg", "ID3 talk".getBytes());
            // Group 11 downloads row 1: the item is marked cached, its copy exists on disk, and
            // the file plays.
            context(11, 1);
            CacheItem item = AudioCacheService.getCache("audio_cache.dat").getItem(FILE);
            assertTrue(item.cached);
            File copy = new File(s.cacheService.getItemPath(item.fileName));
            assertTrue(copy.exists());
            assertEquals(FILE, s.audioService.getCurrentItem().uri);
            assertTrue(s.audioService.isPlaying());

            // Group 19 deletes the copy. After Stop, group 12 downloads it again without playing,
            // and the service stays stopped.
            context(19, 1);
            assertFalse(copy.exists());
            menu(R.id.stop);
            context(12, 1);
            item = AudioCacheService.getCache("audio_cache.dat").getItem(FILE);
            assertTrue(item.cached && new File(s.cacheService.getItemPath(item.fileName)).exists());
            assertTrue(s.audioService.isStopped());
        }
    }

    @Test
    public void j12UpLeadsToTheLauncher() {
        open();
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
