/*
 * Tests the audio cache service by sending its start actions straight to onStartCommand and then
 * running, inline, each IntentService worker the service starts, so downloads, deletes, saves and
 * loads finish before the assertions. A local receiver records each cache broadcast as "SUFFIX
 * value", and the tests compare these lists with the expected ones. Any started service that is
 * not an IntentService, such as the autoplay target, goes into others. Each test begins with both
 * cache names cleared from the static registry. Tests that need a saved file call setCurrentFile
 * and runStarted before they download.
 */
package com.mivorio.dev452380.app471218;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J11: AudioCacheService's downloads, deletes and cache files, through its start actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix with a trailing dot, joined to "AudioCache.action.", "AudioCache.broadcast." or
     * "extra." to build the names the service uses.
     */
    private static final String PKG = "com.mivorio.dev452380.app471218.";
    private static final String X = PKG + "extra.";
    private static final String URL = "http://example.com/audio/tone.wav";
    private static final String CACHE = "audio_cache.dat";
    /**
     * A second cache file name, used as a separate cache that is merged in or written to while
     * another file is current.
     */
    private static final String SCREEN_CACHE = "Audio63800_cache.dat";
    /**
     * Served as the track body; the 20 bytes are compared byte for byte with the cached file.
     */
    private static final byte[] TONE = "RIFF....WAVEfmt tone".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /** Started services that are not the cache's own workers (the autoplay intent). */
    private final List<Intent> others = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Picks the extra to record: TO_PATH if present, else FILENAME, else ERROR_MESSAGE. A
            // DOWNLOADED broadcast gives "DOWNLOADED <cache dir>/tone.wav", a LOADED one gives
            // "LOADED audio_cache.dat", and a broadcast with none of the three gives "... null".
            String extra = intent.hasExtra(X + "TO_PATH") ? X + "TO_PATH" : intent.hasExtra(X + "FILENAME") ? X + "FILENAME" : X + "ERROR_MESSAGE";
            // Keeps only the action text after its last dot, for example "DOWNLOADED".
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(extra));
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp()
    {
        // The registry is static and outlives a single test, so both names are reset before each
        // one.
        for (String name : asList(CACHE, SCREEN_CACHE))
            AudioCacheService.registerCache(name, null);
        // Makes paused AsyncTasks run on the calling thread, so their results are posted by the
        // time the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every one of its categories is in the filter, so
        // DEFAULT is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"))
            filter.addAction(PKG + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        create();
    }

    @After
    public void tearDown()
    {
        // Destroys the service before the receiver goes, so any broadcasts sent on destroy are
        // still delivered.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void create()
    {
        // Also used mid-test to stand up a fresh service instance over the same files.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void start(String action, Intent extras)
    {
        // Calls onStartCommand directly rather than startService, so the action itself never shows
        // up among the started services; only the workers it starts do. The start id is always 1.
        service.onStartCommand(extras.setAction(PKG + "AudioCache.action." + action), 0, 1);
        runStarted();
    }

    /** Runs the workers the service started (downloader, saver, loader, updater), one by one. */
    @SuppressWarnings("unchecked")
    private void runStarted()
    {
        // Runs work the service posted, which may itself start workers, before the queue is first
        // read.
        shadowOf(getMainLooper()).idle();
        // Drains the queue of started services. After each one the main looper is idled, so
        // broadcasts and follow-up starts posted by that worker are handled and picked up on the
        // next pass.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle())
        {
            try
            {
                // An unknown component class fails the test through AssertionError.
                Class<?> worker = Class.forName(next.getComponent().getClassName());
                // IntentService workers run onHandleIntent synchronously through handleIntent;
                // anything else is only recorded.
                if (IntentService.class.isAssignableFrom(worker))
                    Robolectric.buildIntentService((Class<IntentService>) worker, next).create().handleIntent();
                else
                    others.add(next);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private String download() throws Exception
    {
        // The server lives only for the one DOWNLOAD action, because runStarted has already run
        // the downloader when start returns.
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/tone.wav", 200, "audio/wav", TONE))
        {
            start("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", URL));
        }
        // Expected path is the cache directory plus the URL's last segment, tone.wav.
        return new File(service.getCacheDirectory(), "tone.wav").getPath();
    }

    @Test
    public void downloadCachesTheTrackReportsItsPathAndPlaysIt() throws Exception
    {
        // Passed as the autoplay intent; once it is sent, its started intent lands in others,
        // since it is not handled as an IntentService.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class).setAction("play"), 0);
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/tone.wav", 200, "audio/wav", TONE))
        {
            service.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", URL)
                    .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
            // Checked before any worker runs: the foreground notification is already up, titled
            // with the downloading status.
            assertEquals(app.getString(R.string.status_downloading),
                    String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.title")));
            // Runs inside the try so the server still answers the downloader.
            runStarted();
        }
        String path = new File(service.getCacheDirectory(), "tone.wav").getPath();
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(URL);
        // State and flag are compared as one list, so a failure shows both.
        assertEquals(asList(CacheItem.CacheState.DOWNLOADED, true), asList(item.state, item.cached));
        assertEquals(path, service.getItemPath(item.fileName));
        assertEquals(asList("DOWNLOADING " + path, "DOWNLOADED " + path), received);
        assertEquals("play", others.get(0).getAction());
        // Once the download ends, the service leaves the foreground and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void offlineNothingIsDownloadedButACachedFileIsDeleted() throws Exception
    {
        String path = download();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No server is running here, and the assertions show that nothing is recorded as
        // downloaded.
        start("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", "http://example.com/audio/other.mp3"));
        start("DELETE", new Intent().putExtra(X + "FROM_URI", URL));
        assertFalse(service.isItemDownloaded("http://example.com/audio/other.mp3"));
        assertFalse(new File(path).exists());
        assertTrue(received.contains("DELETED " + path));
    }

    @Test
    public void deleteRemovesTheFileAndReportsAFileThatCannotGo() throws Exception
    {
        String path = download();
        start("DELETE", new Intent().putExtra(X + "FROM_URI", URL));
        assertFalse(new File(path).exists());
        assertEquals(asList(CacheItem.CacheState.READY, false), asList(service.getCacheItem(URL).state, service.getCacheItem(URL).cached));

        // A non-empty directory at the path makes File.delete return false, which turns the second
        // DELETE into an ERROR.
        assertTrue(new File(path, "inside").mkdirs()); // a directory with a file in it cannot be deleted
        start("DELETE", new Intent().putExtra(X + "FROM_URI", URL));
        // The second DELETE adds only the ERROR, formatted with the path.
        assertEquals(asList("DOWNLOADING " + path, "DOWNLOADED " + path, "DELETED " + path,
                "ERROR " + app.getString(R.string.unable_to_delete_file, path)), received);
    }

    @Test
    public void theCacheIsSavedAndANewServiceLoadsItAndMergesAScreenCacheFile() throws Exception
    {
        // runStarted drains whatever loading this starts.
        service.setCurrentFile(CACHE); // as a screen does once bound
        runStarted();
        download(); // ends by saving the cache
        AudioCacheMap screenCache = new AudioCacheMap(8, null);
        // One QUEUED entry is saved under the second name, to be merged into the reloaded cache.
        screenCache.setStatus("http://example.com/audio/other.mp3", CacheItem.CacheState.QUEUED);
        screenCache.save(app, SCREEN_CACHE);
        // runStarted runs anything the service starts as it is destroyed.
        controller.destroy();
        runStarted();
        AudioCacheService.registerCache(CACHE, null); // the registry does not outlive the process
        // Clears the list so only the new service's broadcasts are compared.
        received.clear();

        create();
        service.setCurrentFile(CACHE);
        runStarted();
        // The asserts below show that the merge adds the entry, broadcasts LOADED for each file in
        // turn and deletes the merged file.
        service.requestMergeAndDelete(SCREEN_CACHE);
        runStarted();
        assertEquals(asList("LOADED " + CACHE, "LOADED " + SCREEN_CACHE), received);
        assertTrue(service.getCacheItem(URL).cached);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://example.com/audio/other.mp3").state);
        assertFalse(app.getFileStreamPath(SCREEN_CACHE).exists());
        // The static registry holds the merged cache under the current name.
        assertTrue(AudioCacheService.getCache(CACHE).getItem(URL).cached);
    }

    @Test
    public void aDownloadEndingForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        // The download below begins while the second cache file is current.
        service.setCurrentFile(SCREEN_CACHE);
        runStarted();
        String path;
        try (LocalHttpServer server = new LocalHttpServer())
        {
            server.serve("/audio/tone.wav", 200, "audio/wav", TONE);
            service.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", URL), 0, 1);
            service.setCurrentFile(CACHE); // before the download ends
            runStarted();
            path = new File(service.getCacheDirectory(), "tone.wav").getPath();
        }
        // Read back from disk: the item sits in the file that was current when the download began,
        // with fileName holding the full path.
        CacheItem item = AudioCacheMap.load(app, SCREEN_CACHE).getItem(URL);
        assertEquals(asList(CacheItem.CacheState.DOWNLOADED, true, path), asList(item.state, item.cached, item.fileName));
        // The cache made current mid-download has no entry for the URL.
        assertFalse(service.isItemDownloaded(URL));
        assertTrue(received.contains("DOWNLOADED " + path));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyCachedLeavesNoNotificationUpAndTheNextDownloadSavesTheCache() throws Exception
    {
        service.setCurrentFile(CACHE);
        runStarted();
        String path = download();
        received.clear();
        // No server is running, so the only answer is ALREADY_IN_CACHE with the path, and no
        // notification stays up.
        start("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", URL));
        assertEquals(asList("ALREADY_IN_CACHE " + path), received);
        assertNull(shadowOf(service).getLastForegroundNotification());

        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/other.mp3", 200, "audio/mpeg", TONE))
        {
            start("DOWNLOAD", new Intent().putExtra(X + "FROM_URI", "http://example.com/audio/other.mp3"));
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Read from disk to show that this download's end saved the current cache file.
        assertTrue(AudioCacheMap.load(app, CACHE).getItem("http://example.com/audio/other.mp3").cached);
    }
}
