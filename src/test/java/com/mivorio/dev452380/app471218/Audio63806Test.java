/*
 * Checks the Audio63806 screen under Robolectric, one test for each job, using the
 * ScreenTestSupport rule to open screens, click and run services. Each test keeps its screen in a
 * local variable; playing() opens the screen on a given track and requires it to be Playing. Info
 * lookups go through info(), which removes dialog 2 before asking again so that the next lookup
 * builds a new dialog. Stream status pages and file downloads come from a LocalHttpServer that
 * closes once the work it serves has run.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.contextItem;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.latestDialog;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio63806Test {
    /**
     * URI of row 1's file: its tags, its share text and its cached copy are all keyed on it.
     */
    private static final String TALK = "http://example.com/audio/63806/talk.mp3";
    /**
     * In j9 the first and fifth values of this page appear as 5 listeners and 7 unique.
     */
    private static final String STATUS_PAGE = "<html><body>5,1,20,100,7,128,Song A</body></html>";

    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();

    /**
     * Opens the screen with a track index and asserts it is already Playing, so callers start from
     * a known state.
     */
    private Audio63806 playing(int track) {
        Audio63806 screen = support.open(Audio63806.class, track);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        return screen;
    }

    /** Asks for a track's info. Robolectric prepares a managed dialog only when it creates it, so the last one goes first. */
    private void info(Audio63806 screen, int track) {
        screen.removeDialog(2);
        // Group 6 asks for this row's info, and idle() lets the lookup fill in the dialog.
        screen.onContextItemSelected(contextItem(6, track));
        support.idle();
    }

    @Test
    public void j2RowsShowTheTracks() {
        Audio63806 screen = support.open(Audio63806.class);
        // The title comes from the string resource, not from fixed text.
        assertEquals(screen.getString(R.string.Audio63806_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Example radio", text(support.row(screen, 2), R.id.track_name));
    }

    @Test
    public void j3ATapPlays() {
        Audio63806 screen = support.open(Audio63806.class);
        // Taps row 0 and runs the services so the bar below can be read.
        support.row(screen, 0).performClick();
        support.runServices();
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        assertEquals("Horn (bundled)", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A tap has to enable the seek bar and set its maximum to the track's length, which shows
        // as 1:00.
        assertTrue(seekBar.isEnabled());
        assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());
        assertEquals("1:00", text(screen, R.id.time_total));
    }

    @Test
    public void j4PauseNextPreviousStop() {
        Audio63806 screen = playing(0);
        support.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, support.audioService.getPlaybackState());
        // While paused, the play button is shown in place of pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.next);
        assertEquals("Evening talk", text(screen, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals("Horn (bundled)", text(screen, R.id.track_title));
        // Stop goes through the options menu; afterwards the title field is empty.
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void j5ShuffleAndRepeatChangeAndAreKept() {
        Audio63806 screen = support.open(Audio63806.class);
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        String shown = text(support.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        support.row(screen, 1).performClick();
        support.runServices();
        assertEquals(shown, support.audioService.getCurrentItem().title);
        // From off, the repeat indicator moves to ONE_TRACK and shows the repeating-current-song
        // toast.
        support.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // A second screen's menu has the shuffle-on and repeat-all items checked, so both modes
        // were kept.
        Audio63806 again = support.open(Audio63806.class);
        Menu menu = shadowOf(again).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void j6ShareSendsTheListeningToText() {
        Audio63806 screen = playing(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Horn (bundled)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares row 1: the row's title followed by its URI.
        screen.onContextItemSelected(contextItem(4, 1));
        assertEquals("Listening to Evening talk " + TALK,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j7GoToCurrentTrack() {
        Audio63806 screen = playing(1);
        // Even while the file in row 1 plays, the item only shows the no-current-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** 63806's list needs no expanding: it shows no refresh item, and its refresh handler rebuilds through the manager. */
    @Test
    public void j8RefreshExpandsThroughTheManager() {
        Audio63806 screen = support.open(Audio63806.class);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // clickMenuItem reaches the handler even though the item is missing from the menu.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.runServices();
        // After the services run, the manager reports SAVED, there are three rows and the JSON
        // file has been written.
        assertEquals(PlaylistStatus.SAVED, Audio63806_PlaylistManager.readStatus(screen));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Audio63806_playlist.json").exists());
    }

    @Test
    public void j9InfoDialogForAStreamAFileAndAnAsset() throws Exception {
        Audio63806 screen = support.open(Audio63806.class);
        // The dialog is filled by idle() inside the try, so the assertions can run after the
        // server has closed.
        try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", STATUS_PAGE)) {
            screen.onContextItemSelected(contextItem(6, 2));
            support.idle();
        }
        assertEquals("Example radio\n\nSong A", text(latestDialog(), R.id.title_text));
        assertTrue(text(latestDialog(), R.id.shoutcast_text).startsWith("Server online\nListeners: 5 (7 unique)"));

        // The artist tag keyed on TALK fills the artist field, and the status field reads null for
        // a file.
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_ARTIST, "Ann Speaker");
        info(screen, 1);
        assertEquals(asList("Evening talk", "Ann Speaker", null, "A talk, downloaded from the web."),
                asList(text(latestDialog(), R.id.title_text), text(latestDialog(), R.id.artist_text),
                        text(latestDialog(), R.id.shoutcast_text), text(latestDialog(), R.id.description_text)));

        // The bundled asset shows no artist, and no info task remains once the lookup is done.
        info(screen, 0);
        assertEquals(asList("Horn (bundled)", null), asList(text(latestDialog(), R.id.title_text), text(latestDialog(), R.id.artist_text)));
        assertNull(screen.infoTask);
    }

    /** A stream whose server gives no status page is not asked again. */
    @Test
    public void j9AStreamWithoutStatusIsNotAskedAgain() throws Exception {
        Audio63806 screen = support.open(Audio63806.class);
        try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            for (int i = 0; i < 2; i++) {
                // Both lookups on a page with no status show only the title. The server logs one
                // request, so the second lookup skipped the server.
                info(screen, 2);
                assertEquals(asList("Example radio", null), asList(text(latestDialog(), R.id.title_text), text(latestDialog(), R.id.shoutcast_text)));
            }
            assertEquals(asList("/7.html"), server.requests);
        }
    }

    /**
     * Sets the WRITE_SETTINGS op mode for this app's uid and package, using the op's string name.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) support.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), mode);
    }

    @Test
    public void j10RingtoneThroughItsPermissionSteps() {
        Audio63806 screen = support.open(Audio63806.class);
        // Denied at first, so confirming the dialog opens the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(contextItem(1, 0));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Even a cancelled result moves on once the op is allowed: the screen then requests
        // storage permission with code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(1, Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(request.requestCode, request.requestedPermissions[0]));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sends back the same request with a grant. After the services run, a default ringtone URI
        // exists.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        support.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void j11DownloadThenPlayAndDeleteThroughTheCacheService() throws Exception {
        Audio63806 screen = support.open(Audio63806.class);
        // Sixty-four zero bytes are served as the file; group 11 downloads it and then plays it.
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/63806/talk.mp3", 200, "audio/mpeg", new byte[64])) {
            screen.onContextItemSelected(contextItem(11, 1));
            support.runServices();
        }
        // The copy is stored in the cache directory under the last segment of its URI.
        File file = new File(support.cacheService.getCacheDirectory(), "talk.mp3");
        assertTrue(file.exists());
        assertTrue(support.cacheService.getCacheItem(TALK).cached);
        assertEquals("Evening talk", text(screen, R.id.track_title));

        // Group 19 deletes the copy. The cache item returns to READY instead of being removed.
        screen.onContextItemSelected(contextItem(19, 1));
        support.runServices();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, support.cacheService.getCacheItem(TALK).state);
    }

    @Test
    public void j12UpReturnsToTheLauncher() {
        Audio63806 screen = support.open(Audio63806.class);
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j14ThePlayerBarTakesTheToolbarColours() {
        // Checks the bar's colours right after opening, with no track playing.
        Audio63806 screen = support.open(Audio63806.class);
        // styles.xml: AppTheme's colorPrimary, and the white text of its toolbar_theme (Dark.ActionBar)
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
