/*
 * Drives the per-screen playlist manager IntentServices by calling onHandleIntent directly and
 * checks the local broadcasts they send back. A test sets a manager's static current playlist to
 * an empty template keyed to its screen and builds intents that name that screen's resource
 * arrays. It then calls send, which registers a receiver, runs the action, drains the main looper
 * and returns each broadcast as its name plus any status. Expanding fetches the podcast feed
 * through LocalHttpServer, and loading reads back the JSON file that an expand or a save wrote.
 * Managers other than screen 0 are found by class name, and their static Playlist getter and
 * setter are found by signature.
 */
package com.mivorio.dev452380.app471218;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: each playlist manager, started by intents, on the shipped arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager classes, actions, broadcasts and extras, for example
     * "com.mivorio.dev452380.app471218.Audio63800.PlaylistManager.action.LOAD".
     */
    private static final String PKG = "com.mivorio.dev452380.app471218.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "Audio63800_playlist.json";
    /**
     * Channel with title, author, image and two enclosures. Only the first item has a pubDate,
     * which is why episode index 3 is expected to have the year 2024.
     */
    private static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Example Show</title><description>Talks</description><itunes:author>Ann Author</itunes:author>"
            + "<itunes:image href=\"http://example.com/show.png\"/><category>Talk</category>"
            + "<item><title>Episode 1</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by send's receiver and cleared at the start of each send.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void expandBuildsFromTheArraysAndTheFeedSavesAndLoadReadsItBackFresh() throws Exception {
        Audio63800_PlaylistManager service = start(Audio63800_PlaylistManager.class);
        // Served at the path that screen 0's feed entry has to reach. Any other path answers 404,
        // as the next test relies on.
        try (LocalHttpServer server = new LocalHttpServer().serve("/podcast/63800/feed.xml", "application/rss+xml", FEED)) {
            Audio63800_PlaylistManager.setCurrentPlaylist(template(0));
            // With SAVE_AFTER_EXPANDING set, a successful expand sends EXPANDED and then SAVED, in
            // that order.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(service, 0, "EXPAND", expand(0)));
        }
        Playlist expanded = Audio63800_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size()); // asset, file, stream, then the feed's two episodes
        assertEquals("Ann Author", expanded.author);
        assertEquals("http://example.com/show.png", expanded.artwork);
        AudioItem episode = expanded.getItem(3);
        // The episode takes its album from the channel title, its artist from itunes:author and
        // its year from the pubDate.
        assertEquals(asList("http://example.com/ep1.mp3", "Example Show", "Ann Author", "2024"),
                asList(episode.uri, episode.album, episode.artist, episode.year));

        assertEquals(singletonList("PLAYLIST_LOADED"), send(service, 0, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        Playlist loaded = Audio63800_PlaylistManager.getCurrentPlaylist();
        // A load builds a new Playlist object, while sameAs shows its content matches the expanded
        // one, author included.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.sameAs(expanded));
        assertEquals("Ann Author", loaded.author);
        // The file was just written, so the status read through the app context is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio63800_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandReportsAFeedThatCannotBeRead() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) { // answers 404
            Audio63800_PlaylistManager.setCurrentPlaylist(template(0));
            // The 404 feed ends the expand with a single ERROR broadcast, with no EXPANDED or
            // SAVED before it.
            assertEquals(singletonList("ERROR ERROR_EXPANDING"),
                    send(start(Audio63800_PlaylistManager.class), 0, "EXPAND", expand(0)));
        }
    }

    @Test
    public void loadRejectsAFileOlderThanADayUnlessAskedForAnyAgeAndReportsAMissingOne() throws Exception {
        Audio63800_PlaylistManager service = start(Audio63800_PlaylistManager.class);
        // Saved directly through PlaylistLoader, without the service, so the test can then edit
        // the JSON on disk.
        new Playlist.PlaylistLoader(template(0)).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the saved timestamp to 25 hours ago, one hour past a day, which makes a plain
        // load report STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(singletonList("PLAYLIST_NOT_LOADED STALE"), send(service, 0, "LOAD", load));
        // The same stale file loads through the intent from createLoadIntent, unlike the plain
        // FILENAME intent above.
        assertEquals(singletonList("PLAYLIST_LOADED"), send(service, 0, "LOAD", Audio63800_PlaylistManager.createLoadIntent(app, FILE)));
        assertTrue(file.delete());
        // Once the file is deleted, the plain load reports NOT_FOUND instead of STALE.
        assertEquals(singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(service, 0, "LOAD", load));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsTheLoadsThatFollow() throws Exception {
        Audio63800_PlaylistManager service = start(Audio63800_PlaylistManager.class);
        Audio63800_PlaylistManager.setCurrentPlaylist(template(0));
        assertEquals(singletonList("PLAYLIST_SAVED"), send(service, 0, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // The cancel goes in through onStartCommand with start id 1, not through send. The LOAD
        // that follows then reports CANCELLED_LOADING.
        service.onStartCommand(new Intent(PKG + "Audio63800.PlaylistManager.action.CANCEL"), 0, 1);
        assertEquals(singletonList("ERROR CANCELLED_LOADING"), send(service, 0, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
    }

    @Test
    public void everyOtherManagerLoadsTheListItSaved() throws Exception {
        for (int n : new int[] {1, 2, 3, 5, 6, 7}) { // screen 4's J8 test reads its saved list back itself
            Class<?> manager = Class.forName(PKG + "Audio6380" + n + "_PlaylistManager");
            Method getter = null, setter = null;
            // The getter is any static method returning Playlist. The setter is any static method
            // whose only parameter is a Playlist. If several match, the last one found wins.
            for (Method m : manager.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == Playlist.class) getter = m;
                if (Modifier.isStatic(m.getModifiers()) && asList(m.getParameterTypes()).equals(singletonList(Playlist.class))) setter = m;
            }
            setter.invoke(null, template(n));
            IntentService service = start(manager.asSubclass(IntentService.class));
            // The expand's broadcasts are not checked here: it only has to leave a saved file and
            // a current playlist to compare against.
            send(service, n, "EXPAND", expand(n));
            Playlist expanded = (Playlist) getter.invoke(null);
            assertEquals("screen " + n, singletonList("PLAYLIST_LOADED"),
                    send(service, n, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "Audio6380" + n + "_playlist.json")));
            // The list loaded from file must match in content what the expand left as current.
            assertTrue(((Playlist) getter.invoke(null)).sameAs(expanded));
        }
    }

    @Test
    public void everyManagerEndsAnExpandThatACancelPrecedesCancelledWithOneError() throws Exception {
        for (int n = 0; n < 8; n++) {
            Class<? extends IntentService> manager = Class.forName(PKG + "Audio6380" + n + "_PlaylistManager").asSubclass(IntentService.class);
            for (Method m : manager.getDeclaredMethods()) {
                // Each screen's manager starts from its own empty template before the cancel.
                if (Modifier.isStatic(m.getModifiers()) && asList(m.getParameterTypes()).equals(singletonList(Playlist.class))) m.invoke(null, template(n));
            }
            IntentService service = start(manager);
            service.onStartCommand(new Intent(PKG + "Audio6380" + n + ".PlaylistManager.action.CANCEL"), 0, 1);
            assertEquals("screen " + n, singletonList("ERROR CANCELLED_EXPANDING"), send(service, n, "EXPAND", expand(n)));
            // The cancelled status is also kept in the manager's SharedPreferences, named after
            // its prefix, under STATUS.
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(PKG + "Audio6380" + n + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }

    private Playlist template(int n) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For n = 0 the key is "Audio63800/playlist_0". PlaylistTest shows that a key like this
        // becomes the playlist's folder.
        builder.key = "Audio6380" + n + "/playlist_" + n;
        return builder.build();
    }

    private Intent expand(int n) {
        Intent intent = new Intent().putExtra(EXTRA + "FILENAME", "Audio6380" + n + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Each pair maps an extra to an array suffix. For n = 0, FILES_RES_ID holds the id of
        // Audio63800_track_files. getIdentifier gives 0 for an array that does not exist.
        for (String[] arrays : new String[][]{{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(EXTRA + arrays[0] + "_RES_ID",
                    app.getResources().getIdentifier("Audio6380" + n + "_track_" + arrays[1], "array", app.getPackageName()));
        }
        return intent;
    }

    private <T extends IntentService> T start(Class<T> manager) {
        // create runs the service's onCreate. The tests then skip its queue and call
        // onHandleIntent themselves.
        return Robolectric.buildIntentService(manager).create().get();
    }

    /** Hands the intent to the manager's worker-thread handler and returns the broadcasts it sent, with their status. */
    private List<String> send(IntentService service, int n, String action, Intent intent) throws Exception {
        String prefix = PKG + "Audio6380" + n + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        // An intent with no categories still matches this filter. Adding DEFAULT lets broadcasts
        // that carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // The extra 10 characters skip "broadcast.", so a broadcast ending in
                // "broadcast.ERROR" with status CANCELLED_LOADING is recorded as "ERROR
                // CANCELLED_LOADING".
                received.add(broadcast.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        // Cleared after registering, so that only this call's broadcasts are returned.
        received.clear();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // onHandleIntent is protected on IntentService. The reflective call runs the action at
        // once on the test thread, after the action name is set on the intent.
        onHandleIntent.invoke(service, intent.setAction(prefix + "action." + action));
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so the
        // looper must be drained before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.unregisterReceiver(receiver);
        // A copy, so that the next send clearing received does not change a list already returned.
        return new ArrayList<>(received);
    }
}
