/*
 * Robolectric tests open Audio63804 from the launcher or directly and drive its rows, transport
 * buttons, options menu and context items. A LocalHttpServer started before each test serves a
 * two-episode RSS feed, and the screen turns it into rows after its three other tracks. Helpers
 * wrap menu and context actions, run the queued services after each, and assert that context items
 * are handled. The info helper reads the info dialog once the lookup has run, then removes it so
 * the next lookup builds a new one. The server's request list shows when the feed or a status page
 * is fetched, and when it is not.
 */
package com.mivorio.dev452380.app471218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/** Audio63804 on its shipped tracks: asset, file, stream, and a podcast feed served locally. */
@RunWith(RobolectricTestRunner.class)
public class Audio63804Test {
    /**
     * Two items with enclosures, which the screen expands into rows 3 and 4, "Episode 1" and
     * "Episode 2".
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Example Show</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    private static final String FILE = "http://example.com/audio/63804/talk.mp3";
    private static final String STREAM = "http://example.org/live/63804";

    private LocalHttpServer server;
    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();
    private Audio63804 screen;

    @Before
    public void setUp() throws Exception {
        // Served again before every test, so each test starts with the unchanged feed.
        server = new LocalHttpServer().serve("/podcast/63804/feed.xml", "application/rss+xml", FEED);
    }

    @After
    public void tearDown() throws Exception {
        // Closed after every test, even a failing one.
        server.close();
    }

    private Audio63804 open() {
        // Also stores the screen in the field the helpers read.
        return screen = support.open(Audio63804.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        support.runServices();
    }

    private boolean menu(int id) {
        // Returns whether the screen handled the item, which some tests assert.
        boolean done = screen.onOptionsItemSelected(new RoboMenuItem(id));
        support.runServices();
        return done;
    }

    private void context(int group, int track) {
        // Fails the test at once if the screen does not handle the context item.
        assertTrue(screen.onContextItemSelected(ScreenTestSupport.contextItem(group, track)));
        support.runServices();
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so each call reads the next share in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Asks for a track's info (the lookup runs at once); the info dialog, or null. Robolectric
     * prepares a managed dialog only when it creates it, so it is removed after.
     */
    private Dialog info(int track) {
        // Group 6 is the track-info action.
        context(6, track);
        // The lookup dialog must be gone by now, whether the info came or failed.
        assertNull(shadowOf(screen).getDialogById(3));
        // Null when the lookup failed, which the failure test relies on.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        screen.removeDialog(2);
        return dialog;
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives null, so tests can tell a missing tag from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void j2OpensFromTheLauncherWithItsTitleAndTheRowsOfItsExpandedFeed() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 4, 4);
        screen = support.open(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Playlist 5", screen.getSupportActionBar().getTitle().toString());
        // The three shipped tracks come first, then the feed's episodes in feed order.
        String[] titles = {"Harp (bundled)", "Evening talk", "Example radio", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) support.row(screen, i).findViewById(R.id.track_name)).getText().toString());
        }
    }

    @Test
    public void j3TappingARowPlaysItAndTheAutoPlayTrackPlaysOnOpen() {
        // Auto-play index 3 is the first feed episode, so its enclosure URL is the current item.
        screen = support.open(Audio63804.class, 3);
        assertEquals("http://example.com/ep1.mp3", support.audioService.getCurrentItem().uri);
        assertEquals("Episode 1", text(R.id.track_title));
        support.row(screen, 0).performClick();
        support.runServices();
        assertEquals("Harp (bundled)", text(R.id.track_title));
        // The seek bar's max follows the track duration the test support gives, shown as "1:00".
        assertEquals(ScreenTestSupport.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(support.audioService.isPlaying());
    }

    @Test
    public void j4PausePlayNextPreviousSeekAndStop() {
        open();
        support.row(screen, 1).performClick();
        support.runServices();
        click(R.id.pause);
        assertTrue(support.audioService.isPaused());
        // After pause the play button shows in its place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(support.audioService.isPlaying());
        click(R.id.next);
        // Next from the file track goes to the stream, and prev goes back.
        assertEquals("Example radio", support.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening talk", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the screen seek the service to 30000 ms, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.idle();
        assertEquals(30000, support.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(menu(R.id.stop));
        assertTrue(support.audioService.isStopped());
    }

    @Test
    public void j5ShuffleAndRepeatFromButtonsAndMenuAreKeptForTheNextLaunch() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle reorders rows, so the title is read from row 1 rather than assumed.
        String shown = ScreenTestSupport.text(support.row(screen, 1), R.id.track_name); // row 0 may hold the current track, kept first
        support.row(screen, 1).performClick();
        support.runServices();
        assertEquals(shown, support.audioService.getCurrentItem().title);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat was set to the current song by the indicator, and the menu changes it to all
        // tracks.
        assertTrue(menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // A fresh open restores shuffle on and repeat all, so each indicator tap turns its mode
        // off.
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j6SharesWhatIsPlayingAndATrack() {
        open();
        menu(R.id.share);
        // With nothing playing the shared text names the app.
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared());
        support.row(screen, 0).performClick();
        support.runServices();
        menu(R.id.share);
        // An asset's share text has no URL, only its title.
        assertEquals("Listening to Harp (bundled)", shared());
        context(4, 1);
        // A remote file's share text ends with its URL.
        assertEquals("Listening to Evening talk " + FILE, shared());
    }

    @Test
    public void j7GoToCurrentTrackOnlyTellsNoneIsPlaying() {
        open();
        assertTrue(menu(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j8RefreshExpandsTheFeedAgainAndANewLaunchReadsTheSavedList() {
        open();
        // Opening fetched the feed once.
        assertEquals(1, server.requests.size());
        server.serve("/podcast/63804/feed.xml", "application/rss+xml", FEED.replace("Episode 2", "Episode 3"));
        assertTrue(menu(R.id.refresh));
        // Refresh fetched the feed again and its new second episode shows in row 4.
        assertEquals(2, server.requests.size());
        assertEquals("Episode 3", ((TextView) support.row(screen, 4).findViewById(R.id.track_name)).getText().toString());

        open();
        // The second launch reads the saved list, so the request count stays at 2 and row 4 still
        // shows "Episode 3".
        assertEquals(2, server.requests.size());
        assertEquals("Episode 3", ((TextView) support.row(screen, 4).findViewById(R.id.track_name)).getText().toString());
    }

    @Test
    public void j9StreamInfoShowsTheServerNameUnderTheTitleAndItsStatus() {
        // The asserts expect the first field, 12, as listeners and the fifth, 20, as unique
        // listeners, with the last field as the server name.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,20,128,Night Owl FM</body></html>");
        open();
        Dialog dialog = info(2);
        assertEquals("Example radio\n\nNight Owl FM", dialogText(dialog, R.id.title_text));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith("Server online\nListeners: 12 (20 unique)"));
        assertEquals("A live radio stream.", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void j9FileAndAssetInfoShowTitleDescriptionAndTheTags() {
        // The tags are keyed by a DataSource made from FILE with empty headers.
        DataSource file = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Author");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        open();
        Dialog dialog = info(1);
        assertEquals("Evening talk", dialogText(dialog, R.id.title_text));
        assertEquals("Ann Author", dialogText(dialog, R.id.artist_text));
        assertEquals("Talks", dialogText(dialog, R.id.album_text));
        assertEquals("2004", dialogText(dialog, R.id.year_text));
        assertEquals("A talk, downloaded from the web.", dialogText(dialog, R.id.description_text));
        // An asset's info still shows its title.
        assertEquals("Harp (bundled)", dialogText(info(0), R.id.title_text));
    }

    @Test
    public void j9FailuresOnlyRemoveTheProgressDialogAndAPageThatIsNoStatusPageIsNotAskedAgain() {
        // Reading the file's tags throws, so the file's info lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        open();
        assertNull(info(1));
        // No status page is served yet, so the request gets a 404 and the info fails.
        assertNull(info(2)); // no status page: 404
        server.serve("/7.html", "text/html", "<html><body>not a status page</body></html>");
        assertNull(info(2));
        // Failed lookups show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        int asked = server.requests.size();
        // After a page that is not a status page, the stream's info shows without asking the
        // server again.
        assertEquals("Example radio", dialogText(info(2), R.id.title_text));
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void j10SetsARingtoneThroughTheSettingsAndStoragePermissionSteps() {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) support.app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED makes the write-settings check fail, so confirming leads to the settings
        // screen.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        context(1, 0);
        ((AlertDialog) ScreenTestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is given directly with request code 50 and result code 0, and the screen
        // still goes on to the storage permission.
        screen.onActivityResult(50, 0, null);
        // Here the storage permission uses request code 1, which the answer below must match.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        support.runServices();
        // The ringtone, not the alarm sound, is set once the services run.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void j11DownloadsDeletesAndDownloadsToPlayATracksCachedCopy() {
        // The file path now answers 200 with three bytes, so the download has content.
        server.serve("/audio/63804/talk.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
        open();
        // Group 12 downloads row 1 without playing it.
        context(12, 1);
        File file = new File(support.cacheService.getItemPath(FILE));
        assertTrue(file.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, support.cacheService.getCacheItem(FILE).state);
        // Group 19 deletes the copy and clears the cached flag.
        context(19, 1);
        assertFalse(file.exists());
        assertFalse(support.cacheService.getCacheItem(FILE).cached);

        // Group 11 downloads the file again and plays it.
        context(11, 1);
        assertTrue(new File(support.cacheService.getItemPath(FILE)).exists());
        assertEquals("Evening talk", text(R.id.track_title));
        assertTrue(support.audioService.isPlaying());
    }

    @Test
    public void crossedNamesKeepTheirSlotsAStreamSharesItsUrlButIsNotDownloaded() {
        open();
        // Downloading the stream makes no request, as the request count below shows.
        context(12, 2);
        context(4, 2);
        // The stream shares its URL like a file.
        assertEquals("Listening to Example radio " + STREAM, shared());
        context(4, 0);
        assertEquals("Listening to Harp (bundled)", shared());
        // The only request is the feed fetch made on open.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void j12UpReturnsToTheLauncher() {
        open();
        // clickMenuItem sends the home item through the shadow's menu path.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j14ThePlayerBarTakesTheToolbarColour() {
        open();
        // The player bar's background is a ColorDrawable holding the toolbar colour.
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor()); // AppTheme's colorPrimary in styles.xml
    }
}
