package com.mivorio.dev452380.app471218;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J11: FileDownloader started by intents, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String X = "com.mivorio.dev452380.app471218.extra.";
    private static final String URL = "http://example.com/audio/tone.wav";
    private static final byte[] TONE = "RIFF....WAVEfmt tone".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The target path; failed or cancelled runs must leave neither it nor its ".part" sibling.
     */
    private final File file = new File(app.getFilesDir(), "tone.wav");
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PROGRESS records bytes/total, with -1 for a missing value. For the 20-byte TONE this
            // gives "PROGRESS 20/20". ERROR records the message, and every other action records
            // TO_PATH, so a cancel without one gives "CANCELLED null".
            String extra = intent.getAction().endsWith("PROGRESS")
                    ? intent.getLongExtra(X + "PROGRESS_BYTES", -1) + "/" + intent.getLongExtra(X + "TOTAL_BYTES", -1)
                    : intent.getStringExtra(intent.getAction().endsWith("ERROR") ? X + "ERROR_MESSAGE" : X + "TO_PATH");
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + extra);
        }
    };

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"))
            filter.addAction("com.mivorio.dev452380.app471218.FileDownloader.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent request(boolean overwrite)
    {
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", URL).putExtra(X + "TO_PATH", file.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "OVERWRITE", overwrite)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
    }

    private void run(IntentServiceController<FileDownloader> service)
    {
        // handleIntent runs onHandleIntent synchronously, and idling then delivers the broadcasts
        // it sent.
        service.handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pagesAndFailedAnswersGiveErrorAndNoFile() throws Exception
    {
        // The charset parameter is served as well, yet the error names only text/html, the type on
        // the refused list.
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/tone.wav", "text/html; charset=utf-8", "<html></html>"))
        {
            run(Robolectric.buildIntentService(FileDownloader.class, request(false)).create());
            // Re-registers the same path with a 404 for the second run.
            server.serve("/audio/tone.wav", 404, "text/plain", new byte[0]);
            run(Robolectric.buildIntentService(FileDownloader.class, request(false)).create());
        }
        assertEquals(asList("DOWNLOADING " + file, "ERROR " + URL + ": unacceptable type text/html",
                "DOWNLOADING " + file, "ERROR " + URL + ": 404 Not Found"), received);
        assertFalse(file.exists() || new File(file + ".part").exists());
    }

    @Test
    public void anIntentWithoutSourceGivesInvalidParameters()
    {
        Intent intent = request(false);
        // Without a source the downloader reports only invalid parameters, with no DOWNLOADING
        // before it.
        intent.removeExtra(X + "FROM_URI");
        run(Robolectric.buildIntentService(FileDownloader.class, intent).create());
        assertEquals(asList("ERROR " + app.getString(R.string.error_invalid_parameters)), received);
    }

    @Test
    public void aCancelWithoutExtrasIsReportedAndQueuedAsAnError()
    {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        IntentServiceController<FileDownloader> service = Robolectric.buildIntentService(FileDownloader.class, cancel).create();
        service.get().onStartCommand(cancel, 0, 1);
        run(service); // as the queue hands the cancel on: it has no source
        // Only the presence of both entries is checked, not their order; the failure message shows
        // the whole list.
        assertTrue(received.toString(), received.containsAll(asList("CANCELLED null", "ERROR " + app.getString(R.string.error_invalid_parameters))));
    }

    @Test
    public void anExistingFileIsFetchedAgainOnlyWithOverwrite() throws Exception
    {
        // Without overwrite the existing file is kept, no request reaches the server and
        // DOWNLOADED is reported at once. With overwrite the file is fetched and replaced.
        Files.write(file.toPath(), "old".getBytes());
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/tone.wav", 200, "audio/wav", TONE))
        {
            run(Robolectric.buildIntentService(FileDownloader.class, request(false)).create());
            assertEquals(asList(), server.requests);
            assertEquals("old", new String(Files.readAllBytes(file.toPath())));
            run(Robolectric.buildIntentService(FileDownloader.class, request(true)).create());
            assertEquals(asList("/audio/tone.wav"), server.requests);
        }
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals(asList("DOWNLOADED " + file, "DOWNLOADING " + file, "PROGRESS 20/20", "DOWNLOADED " + file), received);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception
    {
        IntentServiceController<FileDownloader> service = Robolectric.buildIntentService(FileDownloader.class, request(true)).create();
        // The default selector is JVM-wide, so the original is kept and restored in finally.
        ProxySelector proxies = ProxySelector.getDefault();
        // The cancel arrives while the download connects
        ProxySelector.setDefault(new ProxySelector()
        {
            // Called as the connection looks up a proxy for the URL. It sends the cancel, with
            // start id 2, to the service that is mid-download, then defers to the saved selector.
            @Override
            public List<Proxy> select(URI uri)
            {
                service.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", URL), 0, 2);
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
        try (LocalHttpServer server = new LocalHttpServer().serve("/audio/tone.wav", 200, "audio/wav", TONE))
        {
            run(service);
            // The request still reached the server once, since the cancel came during connect.
            assertEquals(asList("/audio/tone.wav"), server.requests);
        }
        finally
        {
            ProxySelector.setDefault(proxies);
        }
        // The cancel is reported with the target path, and DOWNLOADED appears nowhere in the list.
        assertTrue(received.toString(), received.contains("CANCELLED " + file) && !received.toString().contains("DOWNLOADED"));
        assertFalse(file.exists() || new File(file + ".part").exists());
    }
}
