/*
 * Robolectric tests drive screen Audio63803 through the launcher, its own intent, row taps,
 * transport buttons, the options menu and context items. They check what reaches the audio and
 * cache services, toasts, started intents and dialogs. Each test opens the screen through the
 * ScreenTestSupport rule s, which also runs queued services and idles the main looper. The click
 * and menu helpers call runServices after every action, so service effects are visible to the next
 * assertion. Pages, files and tags the screen looks up are set up on a LocalHttpServer or
 * ShadowMediaMetadataRetriever before the action that reads them.
 */
package com.mivorio.dev452380.app471218;

import static com.mivorio.dev452380.app471218.ScreenTestSupport.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** J2-J12, J14 on screen Audio63803, opened from the launcher or its own intent, on its shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio63803Test {

    /**
     * Remote file track's URI, used both to check the current item and as the metadata key and
     * download path.
     */
    private static final String FILE = "http://example.com/audio/63803/talk.mp3";
    /**
     * The rule must be public for JUnit, and it gives each test fresh service and app handles.
     */
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    /**
     * Reassigned whenever a test opens a new instance, so the helpers below always act on the
     * latest screen.
     */
    private Audio63803 screen;

    @Test
    public void theLauncherOpensTheScreenWithItsTitleRowsAndEmptyPlayerBar() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Position 3 is the launcher's fourth row, which is why the title expected below is
        // "Playlist 4".
        list.performItemClick(null, 3, 3);
        // getNextStartedActivity consumes the intent the launcher started, and s.open starts the
        // screen from it.
        screen = s.open(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Playlist 4", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Example radio", text(s.row(screen, 2), R.id.track_name));
        // With nothing played yet, the player bar's title shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndAutoPlayTrackPlaysOnOpen() {
        screen = s.open(Audio63803.class);
        s.row(screen, 0).performClick();
        // The tap only asks the audio service to play, so queued service work must run before
        // isPlaying turns true.
        s.runServices();
        assertTrue(s.audioService.isPlaying());
        assertEquals("Whistle (bundled) 1:00", text(screen, R.id.track_title) + " " + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The second argument names an auto-play track, here row 2, a stream, so the service is
        // streaming without any tap.
        s.open(Audio63803.class, 2);
        assertEquals("Example radio", s.audioService.getCurrentItem().title);
        assertTrue(s.audioService.isStreaming());
    }

    @Test
    public void transportPausesPlaysStepsSeeksAndStops() {
        // Opening with track 0 starts it, so pause has something to pause.
        screen = s.open(Audio63803.class, 0);
        click(R.id.pause);
        assertTrue(s.audioService.isPaused());
        click(R.id.play);
        assertTrue(s.audioService.isPlaying());
        // Next from track 0 moves to the file track, and prev returns to the asset, whose URI is
        // the bare "tone.wav".
        click(R.id.next);
        assertEquals(FILE, s.audioService.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("tone.wav", s.audioService.getCurrentItem().uri);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as if dragged, so the screen seeks
        // the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        s.idle();
        // 30000 ms shown as minutes and seconds gives "0:30", both read in one assert.
        assertEquals("30000 0:30", s.audioService.getCurrentPosition() + " " + text(screen, R.id.time_current));
        menu(R.id.stop);
        assertTrue(s.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossLaunches() {
        screen = s.open(Audio63803.class);
        // The toast text and the playlist's shuffle mode are both checked, so the indicator must
        // change the service's playlist, not just the icon.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertSame(Playlist.ShuffleMode.SHUFFLE, s.audioService.getPlaylist().shuffleMode);
        String shown = text(s.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        s.row(screen, 1).performClick();
        s.runServices();
        // With shuffle on the order of rows is not fixed, so the test compares to whatever title
        // row 1 showed.
        assertEquals(shown, s.audioService.getCurrentItem().title);
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        // The menu sets repeat to all tracks and shuffle off, and these are what the next launch
        // must restore.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);

        // A second open of the screen makes the indicators start from the stored modes, which the
        // toasts below reveal.
        screen = s.open(Audio63803.class);
        click(R.id.indicator_repeat); // ALL_TRACKS goes on to OFF
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        // Shuffle was left off by the menu, so one tap turns it on again.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingTextWithTheRemoteFilesUrl() {
        screen = s.open(Audio63803.class, 1);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text joins "Listening to", the title and, for a remote file, its URL.
        assertEquals("Listening to Evening talk " + FILE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSharedTracksTextNamesItsArtistAndItsYearInTheSlotTheScreenCallsStation() {
        screen = s.open(Audio63803.class);
        // The adapter's item is edited in place, so the share text built afterwards sees the new
        // artist and year.
        AudioItem radio = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        radio.artist = "Ann";
        radio.year = "1999";
        // Context item group 4 on row 2 is the share action the test reads back as a started
        // intent.
        screen.onContextItemSelected(contextItem(4, 2));
        // Artist and year go in parentheses after the title, then the stream's URL.
        assertEquals("Listening to Example radio (Ann, 1999) http://example.org/live/63803",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        screen = s.open(Audio63803.class, 0);
        // A screen opened with track 0 still answers that there is no current track.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheArraysThroughTheManagerSavesAndHandsTheResultToThePlayer() {
        screen = s.open(Audio63803.class);
        menu(R.id.refresh);
        // assertSame shows the service holds the very playlist object the manager keeps as
        // current, not a copy.
        assertSame(Audio63803_PlaylistManager.getCurrentPlaylist(), s.audioService.getPlaylist());
        assertEquals(3, s.audioService.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio63803_PlaylistManager.readStatus(screen));
        // Refresh both marks the status SAVED and writes the JSON file in the app's files
        // directory.
        assertTrue(new File(screen.getFilesDir(), "Audio63803_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusAndDoesNotAskAgainForAPageThatIsNone() throws Exception {
        screen = s.open(Audio63803.class);
        // try-with-resources closes the server at the end, even when an assertion fails.
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The body is a single comma-separated line, and its last field becomes the second
            // part of the title and its sixth field the bitrate.
            server.serve("/7.html", "text/html", "<html><body>3,1,9,100,2,128,Song A</body></html>");
            screen.onContextItemSelected(contextItem(6, 2));
            s.idle();
            // Title and server name are joined by a blank line.
            assertEquals("Example radio\n\nSong A", text(dialogView(), R.id.title_text));
            assertTrue(text(dialogView(), R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));

            // The same path now returns a page that is not a status line.
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
            screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
            screen.onContextItemSelected(contextItem(6, 2));
            s.idle();
            screen.onContextItemSelected(contextItem(6, 2));
            s.idle();
            // Three info requests make only two server requests: after the "Welcome" page the
            // third lookup does not fetch again.
            assertEquals(2, server.requests.size());
            // Without status data the status text view is hidden.
            assertEquals(View.GONE, dialogView().findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleDescriptionAndTags() {
        // Metadata is registered before opening so the tag lookup for FILE finds it.
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen = s.open(Audio63803.class);
        screen.onContextItemSelected(contextItem(6, 1));
        s.idle();
        assertEquals("Evening talk", text(dialogView(), R.id.title_text));
        assertEquals("A talk, downloaded from the web.", text(dialogView(), R.id.description_text));
        assertEquals("Band Live 1999", text(dialogView(), R.id.artist_text) + " " + text(dialogView(), R.id.album_text)
                + " " + text(dialogView(), R.id.year_text));
        // The year view shows only when a year tag is present.
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetAskedForWhileTheManagerLoadsTheListSurvivesARotation() {
        ActivityController<Audio63803> controller = Robolectric.buildActivity(Audio63803.class).setup();
        // Runs the services the setup started, so the list is loaded before row 0 is chosen.
        s.runServices();
        // Context group 6 asks for track info on row 0, the asset, which sets the item the dialog
        // shows.
        controller.get().onContextItemSelected(contextItem(6, 0));
        // The status is written only after the request, so the recreated screen reads LOADING.
        s.app.getSharedPreferences(Audio63803_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", "LOADING").commit();
        screen = controller.recreate().get(); // its list stays null until the manager's broadcast
        screen.showDialog(3); // as Android brings back the managed dialog; Robolectric does not
        s.idle();
        // Though the list is null after recreation, the dialog still shows the pending asset's
        // title.
        assertEquals("Whistle (bundled)", text(dialogView(), R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedIsReportedNotDownloaded() {
        screen = s.open(Audio63803.class);
        // pendingItem is set directly to an asset name that does not exist, bypassing the list.
        screen.pendingItem = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        s.idle();
        assertEquals(screen.getString(R.string.error_track_not_downloaded), ShadowToast.getTextOfLatestToast());
        // On failure the lookup dialog is not left registered.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void noItemIsReportedAsHavingNoTrackInfo() {
        screen = s.open(Audio63803.class);
        // With no pendingItem set, showing the dialog yields the no-track-info toast.
        screen.showDialog(3);
        s.idle();
        assertEquals(screen.getString(R.string.error_no_track_info_for_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aTrackBecomesTheAlarmSoundAfterTheSettingsAndStoragePermissionSteps() {
        AppOpsManager ops = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so confirming the dialog leads to the
        // system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen = s.open(Audio63803.class);
        screen.onContextItemSelected(contextItem(3, 0));
        ((AlertDialog) ScreenTestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.idle();
        // Read with getNextStartedActivityForResult so the same intent can be handed back as the
        // result below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The mode is allowed before the result arrives, so the screen moves on to the storage
        // permission.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // Request code 3 is the one the answer below must carry.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Setting the alarm sound happens in service work, so the services run before the check.
        s.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadThenPlayCachesAndPlaysTheFileResetRewindsItAndDeleteRemovesIt() throws Exception {
        screen = s.open(Audio63803.class);
        try (LocalHttpServer server = new LocalHttpServer().serve(FILE.substring(18), "audio/mpeg", "ID3 talk")) {
            // Context group 11 on row 1 downloads the file and then plays it.
            screen.onContextItemSelected(contextItem(11, 1));
            s.runServices();
        }
        // The cache item is looked up by the remote URL, and its local file by the stored file
        // name.
        CacheItem item = s.cacheService.getCacheItem(FILE);
        assertTrue(item.cached);
        File copy = new File(s.cacheService.getItemPath(item.fileName));
        assertTrue(copy.exists());
        // Playing the cached copy means the service is not streaming.
        assertTrue(s.audioService.isPlaying() && !s.audioService.isStreaming());
        s.audioService.seekTo(30000);
        // Group 18 rewinds the playing track to 0 after the seek to 30000.
        screen.onContextItemSelected(contextItem(18, 1));
        s.idle();
        assertEquals(0, s.audioService.getCurrentPosition());

        // Group 19 deletes the cached copy, which needs service work before the file is gone.
        screen.onContextItemSelected(contextItem(19, 1));
        s.runServices();
        assertFalse(copy.exists());
    }

    @Test
    public void upLeadsToTheLauncher() {
        screen = s.open(Audio63803.class);
        // Up is sent as the home item through onMenuItemSelected with the options panel feature.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the launcher and finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePlayerBarTakesTheToolbarColour() {
        screen = s.open(Audio63803.class);
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor()); // AppTheme's colorPrimary in styles.xml
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs queued services so the click's effect on the audio service can be asserted next.
        s.runServices();
    }

    private void menu(int id) {
        // Menu items are fed straight to onOptionsItemSelected with a RoboMenuItem of the given
        // id.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        s.runServices();
    }

    private View dialogView() {
        // Looks up the latest dialog's scroll view and climbs to the root, so views outside the
        // scroll view are found too.
        return ScreenTestSupport.latestDialog().findViewById(R.id.scrollview).getRootView();
    }

    private static String text(Object root, int id) {
        // Accepts a View or an Activity, and anything else fails the Activity cast.
        View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
