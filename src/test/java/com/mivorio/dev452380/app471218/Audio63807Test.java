/*
 * Checks the Audio63807 screen under Robolectric, entering it as a user would: open() builds the
 * launcher, clicks its list at position 7 and opens the intent that click started. playing() adds
 * a tap on a row and requires Playing, and tap() follows each click with a run of the services.
 * info() returns the dialog shown for a row's lookup, after removing dialog 2 so a fresh one is
 * built. The tests cover the transport controls, kept modes, sharing, refresh, the info dialog's
 * success and failure paths, the alarm sound, cache download and delete, and up navigation.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Audio63807 screen, opened from the launcher's row 7, on its shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio63807Test {
    /**
     * URI of row 1's file; its tags, its share text and its cached copy are all keyed on it.
     */
    private static final String TALK = "http://example.com/audio/63807/talk.mp3";

    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();

    /**
     * Each call builds a new launcher, so the second open() in j5 gets a new screen that reads
     * back the kept modes.
     */
    private Audio63807 open() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 7, 7);
        return support.open(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * The info dialog for a row, as its context item opens it. Robolectric prepares a managed
     * dialog only when it creates it, so the one an earlier lookup left is dropped first.
     */
    private Dialog info(Audio63807 screen, int row) {
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(6, row));
        support.idle();
        // After the removeDialog above, the latest dialog is the one this lookup built.
        return latestDialog();
    }

    /**
     * Every click is followed by a run of the services, so the next assertion sees its effect.
     */
    private void tap(View view) {
        view.performClick();
        support.runServices();
    }

    private Audio63807 playing(int row) {
        Audio63807 screen = open();
        // Tapping the row is the only step that starts playback here; the assertion below guards
        // it.
        tap(support.row(screen, row));
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        return screen;
    }

    @Test
    public void j2OpensWithItsTitleAndRows() {
        Audio63807 screen = open();
        assertEquals("Playlist 8", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Drum (bundled)", text(support.row(screen, 0), R.id.track_name));
        assertEquals("Example radio", text(support.row(screen, 2), R.id.track_name));
    }

    @Test
    public void j3TappingARowPlaysIt() {
        Audio63807 screen = playing(0);
        // The bar's title matches the tapped row's title.
        assertEquals("Drum (bundled)", text(screen, R.id.track_title));
        assertEquals(ScreenTestSupport.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(screen, R.id.time_total));
    }

    @Test
    public void j4PausePlayNextPreviousSeekStop() {
        Audio63807 screen = playing(0);
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, support.audioService.getPlaybackState());
        tap(screen.findViewById(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        tap(screen.findViewById(R.id.next));
        assertEquals("Evening talk", text(screen, R.id.track_title));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Drum (bundled)", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; idle() lets the seek
        // reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.idle();
        assertEquals(30, support.audioService.getCurrentPosition() / 1000); // a few ms may have passed
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getPlaybackState());
    }

    @Test
    public void j5ShuffleAndRepeatAreSetAndKept() {
        Audio63807 screen = open();
        // The shuffle indicator sets SHUFFLE on the service.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        String shown = text(support.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        support.row(screen, 1).performClick();
        support.runServices();
        assertEquals(shown, support.audioService.getCurrentItem().title);
        // Repeat-all is set from the menu, not from the indicator.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // Opening again from the launcher brings both menu items back checked.
        Menu menu = shadowOf(open()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void j6SharesWhatPlaysOrATrack() {
        Audio63807 screen = playing(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Drum (bundled)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares row 1: the text holds its title followed by its URI.
        screen.onContextItemSelected(contextItem(4, 1));
        assertEquals("Listening to Evening talk " + TALK, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j7GoToCurrentTrack() {
        // Even while the file in row 1 plays, the item only shows the no-current-track toast.
        Audio63807 screen = playing(1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The list needs no expanding, so no refresh item; its handler expands and saves through the manager. */
    @Test
    public void j8RefreshExpandsAndSavesThroughItsManager() {
        Audio63807 screen = open();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // Reaches the handler although the built menu has no refresh item.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.runServices();
        // After the services run, the manager's status is SAVED and the playlist JSON exists.
        assertEquals(PlaylistStatus.SAVED, Audio63807_PlaylistManager.getStatus(screen));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Audio63807_playlist.json").exists());
    }

    /** A stream's status (ItemTaskListener) and a file's tags (TrackInfoCallback). */
    @Test
    public void j9InfoDialogForAStreamAndAFile() throws Exception {
        Audio63807 screen = open();
        Dialog dialog;
        try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html",
                "<html><body>5,1,20,100,7,128,Song A</body></html>")) {
            // The status page is fetched while info() idles inside the try, so the dialog is
            // filled before the server closes.
            dialog = info(screen, 2);
        }
        assertEquals("Example radio\n\nSong A", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Server online\nListeners: 5 (7 unique)"));

        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_ARTIST, "Ann Speaker");
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_TITLE, "Talk tag");
        // The title tag replaces the row's title. With no year tag, both the year field and its
        // heading are hidden.
        dialog = info(screen, 1);
        assertEquals(asList("Talk tag", "Ann Speaker", null, null, "A talk, downloaded from the web."),
                asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.year_text),
                        text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
    }

    /**
     * A stream with no status page is not asked again (ItemTaskListener.onError); an asset that
     * cannot be opened shows the item alone (TrackRunnable); dialog 3 with no item pending tells
     * the user (ToastRunnable).
     */
    @Test
    public void j9InfoDialogFailurePaths() throws Exception {
        Audio63807 screen = open();
        try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            for (int i = 0; i < 2; i++) {
                // Two lookups make one request: the stream with no status is remembered and not
                // fetched again.
                Dialog dialog = info(screen, 2);
                assertEquals(asList("Example radio", null), asList(text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text)));
            }
            assertEquals(asList("/7.html"), server.requests);
        }

        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0)).uri = "gone.wav";
        Dialog dialog = info(screen, 0);
        assertEquals(asList("Drum (bundled)", "A short drum tone bundled with the app."),
                asList(text(dialog, R.id.title_text), text(dialog, R.id.description_text)));

        // Showing dialog 3 with nothing pending shows the unable-to-get-track-info toast.
        screen.showDialog(3);
        support.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Through the WRITE_SETTINGS screen and the storage permission to SetRingtoneService. */
    @Test
    public void j10SetsATrackAsAlarmSound() {
        Audio63807 screen = open();
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Denied at first, so confirming the dialog for group 3 opens the system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 3 asks to set row 0 as the alarm sound.
        screen.onContextItemSelected(contextItem(3, 0));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op allowed and RESULT_OK returned, the storage request uses code 3, which the
        // result below sends back.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED, so the alarm sound can be set.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        support.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void j11DownloadsThenPlaysAndDeletesACachedCopy() throws Exception {
        Audio63807 screen = open();
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/63807/talk.mp3", 200, "audio/mpeg", new byte[64])) {
            // Group 11 downloads row 1 from the local server and then plays it.
            screen.onContextItemSelected(contextItem(11, 1));
            support.runServices();
        }
        File file = new File(support.cacheService.getCacheDirectory(), "talk.mp3");
        assertTrue(file.exists());
        assertTrue(support.cacheService.getCacheItem(TALK).cached);
        assertEquals("Evening talk", text(screen, R.id.track_title));

        // Group 19 deletes the cached copy from the cache directory.
        screen.onContextItemSelected(contextItem(19, 1));
        support.runServices();
        assertFalse(file.exists());
    }

    @Test
    public void j12UpReturnsToTheLauncher() {
        Audio63807 screen = open();
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
