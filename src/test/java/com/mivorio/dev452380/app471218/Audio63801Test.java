/*
 * Robolectric tests drive the Audio63801 screen through the ScreenTestSupport rule, whose open,
 * row, click, idle and runServices helpers build the activity, reach its list rows and flush
 * queued main-looper and service work. Each test opens the screen and acts on it through row taps,
 * buttons, menu items, context items or seek-bar callbacks. It then flushes pending work before it
 * asserts on views, the audio or cache service state, toasts or started intents. Tracks are chosen
 * by their list position. Cases that need the network serve fixed replies from a LocalHttpServer
 * held open in try-with-resources while the lookup or download runs.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.PKG;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.contextItem;
import static com.mivorio.dev452380.app471218.ScreenTestSupport.latestDialog;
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
import android.app.PendingIntent;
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio63801 on its shipped tracks: 0 the bundled bell, 1 a remote talk, 2 a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio63801Test {
    /**
     * URI of the talk track. It keys the faked metadata and the cache entries and ends the shared
     * text, so the path served in j11 must match its path part.
     */
    private static final String TALK = "http://example.com/audio/63801/talk.mp3";

    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();

    /**
     * Returns null instead of the text when the view is not VISIBLE, so a null in an assertion
     * means the field was hidden. An id missing from the parent fails with a NullPointerException
     * on getVisibility, and a view that is not a TextView fails the cast.
     */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Searching the decor view finds the player bar's title wherever it sits in the window.
     */
    private static String title(Activity screen) {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    /**
     * Opens the screen with a track position, which the screen plays on launch. It fails at once
     * unless the audio service already reports Playing, so later steps start from a known state.
     */
    private Audio63801 playing(int track) {
        Audio63801 screen = support.open(Audio63801.class, track);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        return screen;
    }

    /** Asks for a track's info; the dialog it ends in. */
    private View info(Audio63801 screen, int track) {
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(6, track));
        // The context item only starts the lookup. Idling lets the queued work build the dialog
        // before latestDialog reads it, and returning the decor view lets text find any field in
        // it.
        support.idle();
        return latestDialog().getWindow().getDecorView();
    }

    @Test
    public void j2OpenedFromTheLauncherShowsTheTracks() {
        MainActivity launcher = support.open(MainActivity.class);
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        // Clicking launcher position 1 only records an intent. The intent is taken from the shadow
        // and opened through support so this screen is set up like the others.
        Audio63801 screen = support.open(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Playlist 2", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 2 is the stream. Right after opening no track is current, so the title shows the
        // no_track string.
        assertEquals("Example radio", text(support.row(screen, 2), R.id.track_name));
        assertEquals(screen.getString(R.string.no_track), title(screen));
    }

    @Test
    public void j2StoppedBeforeItsServicesConnectItUnbindsThemAndBindsAgainOnStart() {
        // create and start leave the connections queued on the main looper; stop comes before them
        ActivityController<Audio63801> controller = Robolectric.buildActivity(Audio63801.class).create().start().stop();
        // Stop ran before the queued connections arrived, so nothing may stay bound. After restart
        // exactly two connections must be bound again.
        assertTrue(shadowOf(support.app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertEquals(2, shadowOf(support.app).getBoundServiceConnections().size());
    }

    @Test
    public void j3TapOrAutoPlayTrackPlays() {
        Audio63801 screen = support.open(Audio63801.class);
        support.row(screen, 0).performClick();
        // The row click only asks the service to play. runServices lets the service act on it
        // before the title and the seek bar are read.
        support.runServices();
        assertEquals("Bell (bundled)", title(screen));
        assertEquals(ScreenTestSupport.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The total is the support's DURATION formatted as minutes and seconds. In j4 a 30000
        // position shows as 0:30, so this value reads 1:00.
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        // A second screen opened with position 1 must play the talk, which shows that the launch
        // extra picks the track.
        assertEquals("Evening talk", title(playing(1)));
    }

    @Test
    public void j4PausePlayNextPreviousSeekStop() {
        Audio63801 screen = playing(0);
        support.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, support.audioService.getPlaybackState());
        support.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
        // Next and previous step through the list order, from 0 the bell to 1 the talk and back.
        support.click(screen, R.id.next);
        assertEquals("Evening talk", title(screen));
        support.click(screen, R.id.prev);
        assertEquals("Bell (bundled)", title(screen));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a drag to 30000. Idling lets
        // the seek reach the service before its position and the 0:30 label are checked.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.idle();
        assertEquals(30000, support.audioService.getCurrentPosition());
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop goes through the options menu, and the service reports Stopped only after its
        // queued work has run.
        support.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getPlaybackState());
    }

    @Test
    public void j5ShuffleAndRepeatAreSetAndKeptForTheNextLaunch() {
        Audio63801 screen = support.open(Audio63801.class);
        // Shuffle is switched on before anything plays, through the indicator button rather than
        // the menu.
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getPlaylist().shuffleMode);
        String shown = text(support.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        support.row(screen, 1).performClick();
        support.runServices();
        // The tap must play the title that row 1 showed, so taps follow the displayed shuffled
        // order and not the shipped order.
        assertEquals(shown, support.audioService.getCurrentItem().title);
        support.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
        // The first repeat click moves to ONE_TRACK and announces it with a toast.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu sets ALL_TRACKS directly, without cycling through the button.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // A freshly opened screen builds its menu from the kept modes, so both checked items show
        // that shuffle and repeat lasted past the first screen.
        Menu menu = shadowOf(support.open(Audio63801.class)).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void j6ShareWhatPlaysOrATrack() {
        Audio63801 screen = playing(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With the bell playing, the shared text holds only its title.
        assertEquals("Listening to Bell (bundled)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(contextItem(4, 1));
        // Sharing position 1 from its context menu appends the track's URI after the title.
        assertEquals("Listening to Evening talk " + TALK,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The screen's own handler only says there is no current track. */
    @Test
    public void j7GoToCurrentTrack() {
        Audio63801 screen = playing(1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The talk is playing, yet this exact toast is expected.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The shipped list has no feed: no refresh item; the refresh handler expands and saves through the manager. */
    @Test
    public void j8RefreshExpandsAndSavesThroughTheManager() {
        Audio63801 screen = support.open(Audio63801.class);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The refresh item is absent, so the handler is called with a RoboMenuItem instead of a
        // menu click.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        support.runServices();
        // After the service work the manager reports SAVED and its JSON file exists in the app's
        // files directory. The list still has the same three tracks.
        assertEquals(PlaylistStatus.SAVED, Audio63801_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio63801_playlist.json").exists());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void j9InfoOfAStreamAFileAndAnAsset() throws Exception {
        Audio63801 screen = support.open(Audio63801.class);
        View dialog;
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>5,1,20,100,7,128,Song A</body></html>");
            // The lookup fetches /7.html from the local server. It runs inside the try so the
            // server still answers when the request is made.
            dialog = info(screen, 2);
        }
        // The stream dialog's title joins the track name and the song from the page with one blank
        // line.
        assertEquals("Example radio\n\nSong A", text(dialog, R.id.title_text));
        // In the comma list the first field, 5, becomes the listener count and the fifth, 7, the
        // unique count.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Server online\nListeners: 5 (7 unique)"));

        // The metadata shadow is keyed by the URI, so only the talk gets the album. The server
        // status field stays hidden for a file.
        ShadowMediaMetadataRetriever.addMetadata(TALK, METADATA_KEY_ALBUM, "Talks");
        dialog = info(screen, 1);
        assertEquals(asList("Evening talk", "Talks", null, "A talk, downloaded from the web."), asList(text(dialog, R.id.title_text),
                text(dialog, R.id.album_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));

        dialog = info(screen, 0);
        // The bundled asset shows its title, and the album stays hidden.
        assertEquals(asList("Bell (bundled)", null), asList(text(dialog, R.id.title_text), text(dialog, R.id.album_text)));
    }

    /** A stream that gave no info is remembered as bad and not asked again. */
    @Test
    public void j9AStreamWithoutInfoIsNotAskedAgain() throws Exception {
        Audio63801 screen = support.open(Audio63801.class);
        try (LocalHttpServer server = new LocalHttpServer()) {
            // A page without the comma list yields no server status.
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
            for (int i = 0; i < 2; i++) {
                View dialog = info(screen, 2);
                assertEquals(asList("Example radio", null), asList(text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text)));
            }
            // Two info requests but a single logged request: the second lookup did not go to the
            // server.
            assertEquals(asList("/7.html"), server.requests);
        }
    }

    /** A file whose tags cannot be read still gets its dialog, with its own title. */
    @Test
    public void j9AnUnreadableFileShowsItsTitle() {
        // The retriever throws for the talk's data source, yet the dialog still shows the title,
        // with the artist field hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TALK), new IllegalArgumentException());
        View dialog = info(support.open(Audio63801.class), 1);
        assertEquals(asList("Evening talk", null), asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text)));
    }

    /** An asset that cannot be opened, and no item at all, end in the could-not-get-item toast. */
    @Test
    public void j9AnUnopenableAssetOrNoItemGivesTheErrorToast() {
        Audio63801 screen = support.open(Audio63801.class);
        // The item is set directly to an asset name that is not bundled, and the lookup starts
        // from dialog 3 without the context menu.
        screen.trackInfoItem = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        support.idle();
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        screen.showDialog(3);
        support.idle();
        // Two toasts in all, so each of the two calls toasted once, with the same error text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /** Alarm sound: the write-settings step, the storage permission, then the ringtone service. */
    @Test
    public void j10SetAnAlarmSound() {
        Audio63801 screen = support.open(Audio63801.class);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op ERRORED, the screen must first send the user to the system
        // settings page.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(contextItem(3, 0));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirm click start the settings activity for a result.
        support.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result arrives, so on RESULT_OK the screen goes on to
        // request storage access.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(support.app).grantPermissions(storage);
        // The grant is made both in the shadow and through the callback with request code 3.
        // runServices lets the ringtone work finish before the alarm default is read.
        screen.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        support.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void j11DownloadThenPlayAndDelete() throws Exception {
        Audio63801 screen = support.open(Audio63801.class);
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The served path equals TALK's path, so the download fetches 64 zero bytes.
            server.serve("/audio/63801/talk.mp3", 200, "audio/mpeg", new byte[64]);
            screen.onContextItemSelected(contextItem(11, 1));
            // The play request names the manager's broadcast prefix (getActionPrefix)
            Intent play = shadowOf((PendingIntent) shadowOf(support.app).peekNextStartedService()
                    .getParcelableExtra(PKG + "extra.AUTOPLAY_INTENT")).getSavedIntent();
            // The auto-play intent inside the PendingIntent must name this screen's manager
            // prefix.
            assertEquals(PKG + "Audio63801.PlaylistManager.", play.getStringExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX"));
            // runServices runs the download while the server is still open.
            support.runServices();
        }
        File file = new File(support.cacheService.getItemPath(TALK));
        assertTrue(file.exists());
        assertTrue(support.cacheService.getCacheItem(TALK).cached);
        // Once the download finishes the file exists, the entry is marked cached and the talk is
        // current.
        assertEquals("Evening talk", title(screen));

        support.cacheService.setItemProgress(TALK, 30000);
        screen.onContextItemSelected(contextItem(18, 1));
        // After context item 18 the stored 30000 progress reads 0.
        assertEquals(0, support.cacheService.getCacheItem(TALK).progress);
        screen.onContextItemSelected(contextItem(19, 1));
        support.runServices();
        // After context item 19 and the service work, the cached file is gone.
        assertFalse(file.exists());
    }

    @Test
    public void j12UpGoesToTheLauncher() {
        Audio63801 screen = support.open(Audio63801.class);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts the launcher explicitly and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j14PlayerBarTakesTheToolbarColours() {
        Audio63801 screen = support.open(Audio63801.class);
        // styles.xml: AppTheme's colorPrimary, and the white text of its toolbar_theme (Dark.ActionBar)
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
