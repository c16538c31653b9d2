/*
 * Robolectric tests drive the Audio63802 screen, through the ScreenTestSupport rule, across its
 * shipped tracks: an asset at 0, a downloadable file at 1 and a stream at 2. Each test opens the
 * screen, acts through rows, buttons, menu or context items, then idles the looper or runs queued
 * service work before it asserts on views, service state, toasts, dialogs or started intents. The
 * info helper turns a track's info dialog into a fixed five-item list, so each dialog case is
 * checked with one assertion. Cases that need the network serve fixed replies from a
 * LocalHttpServer scoped by try-with-resources.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Audio63802's jobs J2 to J12 and J14 on its shipped tracks: Gong (asset), Evening talk (file), Example radio (stream). */
@RunWith(RobolectricTestRunner.class)
public class Audio63802Test {
    /**
     * URI of the talk track. It keys faked metadata, cache entries and the shared text, and its
     * path is the one the download case serves.
     */
    private static final String TALK = "http://example.com/audio/63802/talk.mp3";

    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();

    /** The text a view shows, or null if it is hidden. */

    private Audio63802 open() {
        // Opens the screen with no track extra. j2 shows that no track is current then.
        return support.open(Audio63802.class);
    }

    /** The info dialog of a track, from the context menu: title, artist, year, server status, description. */
    private List<String> info(Audio63802 screen, int track) {
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        screen.onContextItemSelected(contextItem(6, track));
        // Idling lets the lookup finish and show the info dialog before latestDialog reads it.
        support.idle();
        Dialog dialog = latestDialog();
        // The fixed order is title, artist, year, server status and description, with null for
        // each hidden field, so a whole dialog compares as one list.
        return asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.year_text),
                text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text));
    }

    @Test
    public void j2TheLauncherOpensTheScreenWithItsTracks() {
        // The launcher is built with setupActivity directly, and only the started screen goes
        // through support.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
        Audio63802 screen = support.open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(screen.getString(R.string.Audio63802_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Example radio", text(support.row(screen, 2), R.id.track_name));
        // With nothing playing, the title reads "No track".
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void j3ATapPlaysAndTheAutoPlayExtraPlaysOnOpen() {
        Audio63802 screen = open();
        support.row(screen, 0).performClick();
        // The tap only asks the service. runServices lets it start playing before the bar is read.
        support.runServices();
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        assertEquals(asList("Gong (bundled)", "0:00", "1:00"),
                asList(text(screen, R.id.track_title), text(screen, R.id.time_current), text(screen, R.id.time_total)));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Once a track plays, the seek bar is enabled and its maximum is the support's DURATION.
        assertTrue(seekBar.isEnabled());
        assertEquals(ScreenTestSupport.DURATION, seekBar.getMax());

        // Reopening with position 1 switches playback to the talk.
        Audio63802 again = support.open(Audio63802.class, 1);
        assertEquals("Evening talk", text(again, R.id.track_title));
        assertTrue(support.audioService.isPlaying());
    }

    @Test
    public void j4PausePlayNextPreviousSeekAndStop() {
        Audio63802 screen = support.open(Audio63802.class, 0);
        support.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, support.audioService.getPlaybackState());
        // Pausing shows the play button, and playing again shows pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Next and previous step from 0 the gong to 1 the talk and back.
        support.click(screen, R.id.next);
        assertEquals("Evening talk", text(screen, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals("Gong (bundled)", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag. Idling passes the seek to the
        // service, and the label then reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.idle();
        assertEquals(30000, support.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        support.menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getPlaybackState());
        // After stop the title stays visible but empty, so text returns "" and not null.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void j5ShuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        Audio63802 screen = open();
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        // The shuffle button also announces the new mode in a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        String shown = text(support.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        support.row(screen, 1).performClick();
        support.runServices();
        // The tapped row's displayed title is what plays, so taps follow the shuffled order.
        assertEquals(shown, support.audioService.getCurrentItem().title);
        support.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
        // The menu can pick ALL_TRACKS directly after the button set ONE_TRACK.
        support.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // A freshly opened screen checks both kept modes in its options menu.
        Menu menu = shadowOf(open()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void j6ShareWhatIsPlayingAndATrack() {
        Audio63802 screen = support.open(Audio63802.class, 0);
        support.menu(screen, R.id.share);
        assertEquals("Listening to Gong (bundled)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(contextItem(4, 1));
        // Sharing position 1 appends the track's URI to its title.
        assertEquals("Listening to Evening talk " + TALK, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The screen's own handler only says that no track is playing. */
    @Test
    public void j7GoToCurrentTrack() {
        Audio63802 screen = support.open(Audio63802.class, 1);
        support.menu(screen, R.id.goto_current_track);
        // Even with the talk playing, this toast is expected.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The shipped list has no feed: no refresh item; the refresh handler still rebuilds it through the manager. */
    @Test
    public void j8RefreshExpandsAndSavesThroughTheManager() {
        Audio63802 screen = open();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The item is absent from the menu, yet support.menu still reaches the refresh handler.
        support.menu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio63802_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio63802_playlist.json").exists());
        // After the rebuild, row 1 is still the talk.
        assertEquals("Evening talk", text(support.row(screen, 1), R.id.track_name));
    }

    @Test
    public void j9InfoDialogShowsAStreamsStatusAndTheTagsOfAFileAndAnAsset() throws Exception {
        Audio63802 screen = open();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The page holds one comma list that the status text is built from.
            server.serve("/7.html", "text/html", "<html><body>5,1,20,100,7,128,Song A</body></html>");
            // 5 becomes the listeners, 7 the unique listeners, 20 the peak, 100 the maximum and
            // 128 the bitrate. The last field, the song, is appended to the title after a blank
            // line.
            assertEquals(asList("Example radio\n\nSong A", null, null,
                    "Server online\nListeners: 5 (7 unique)\nPeak listeners: 20\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                    "A live radio stream."), info(screen, 2));
        }
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_ARTIST, "Ann Speaker");
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_YEAR, "2001");
        // Artist and year come from the metadata faked for TALK. The file gets no server status.
        assertEquals(asList("Evening talk", "Ann Speaker", "2001", null, "A talk, downloaded from the web."), info(screen, 1));
        assertEquals(asList("Gong (bundled)", null, null, null, "A short gong tone bundled with the app."), info(screen, 0));
        // The task reference is cleared once its lookup ends.
        assertNull(screen.trackInfoTask);
    }

    /** What the removed $16 added to the stream listener: a uri that gives no status page is not asked again. */
    @Test
    public void j9AStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        Audio63802 screen = open();
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
            for (int i = 0; i < 2; i++) {
                assertEquals(asList("Example radio", null, null, null, "A live radio stream."), info(screen, 2));
            }
            // Only one request was logged across two lookups, so the second one did not fetch the
            // page.
            assertEquals(asList("/7.html"), server.requests);
        }
    }

    /** Unreadable tags (what the removed $17 handled) and an asset that fails to open give the dialog without tags. */
    @Test
    public void j9UnreadableTagsAndAnAssetThatFailsToOpenGiveADialogWithoutTags() {
        Audio63802 screen = open();
        // The retriever throws for the talk, and the dialog still shows title and description with
        // no tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TALK), new IllegalArgumentException());
        assertEquals(asList("Evening talk", null, null, null, "A talk, downloaded from the web."), info(screen, 1));
        // Pointing the gong's playlist item at an asset name that is not bundled makes opening it
        // fail, and the dialog again shows no tags.
        support.audioService.getPlaylist().getItem(0).uri = "missing.wav";
        assertEquals(asList("Gong (bundled)", null, null, null, "A short gong tone bundled with the app."), info(screen, 0));
    }

    /** With no item to look up, the progress dialog is only removed: no info dialog, no toast. */
    @Test
    public void j9NoItemOnlyRemovesTheProgressDialog() {
        Audio63802 screen = open();
        // Dialog 3 is shown with no track chosen through the context menu.
        screen.showDialog(3);
        support.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // Neither dialog is left and no toast was shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void j10ATrackBecomesTheNotificationSoundAfterTheSettingsAndStorageSteps() {
        AppOpsManager appOps = (AppOpsManager) support.app.getSystemService(Activity.APP_OPS_SERVICE);
        // The op is set on the application before the screen opens, so the settings step is
        // required from the start.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio63802 screen = open();
        // Context item 2 on position 0 leads to the confirm dialog, and its positive button starts
        // the settings step.
        screen.onContextItemSelected(contextItem(2, 0));
        ((AlertDialog) latestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        support.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the op before the result lets the screen move on to the storage request, with
        // request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant is made in the shadow and through the callback. runServices lets the service
        // set the notification default.
        support.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void j11DownloadAndPlayDeleteAndDownloadAgain() throws Exception {
        Audio63802 screen = open();
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/audio/63802/talk.mp3", 200, "audio/mpeg", new byte[64]);
            screen.onContextItemSelected(contextItem(11, 1));
            // runServices downloads while the server is open, and the download also makes the talk
            // current.
            support.runServices();
            File file = new File(support.cacheService.getItemPath(TALK));
            assertTrue(file.exists() && support.cacheService.getCacheItem(TALK).cached);
            assertEquals("Evening talk", text(screen, R.id.track_title));

            screen.onContextItemSelected(contextItem(19, 1));
            support.runServices();
            // Context item 19 and the service work remove the cached file.
            assertFalse(file.exists());
            screen.onContextItemSelected(contextItem(12, 1));
            support.runServices();
            // Context item 12 fetches the file again, so the entry is marked cached once more.
            assertTrue(support.cacheService.getCacheItem(TALK).cached);
        }
    }

    @Test
    public void j12UpReturnsToTheLauncher() {
        Audio63802 screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts the launcher explicitly and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j14ThePlayerBarTakesTheToolbarColours() {
        Audio63802 screen = open();
        // styles.xml: AppTheme's colorPrimary, and the white text of its toolbar_theme (Dark.ActionBar)
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
