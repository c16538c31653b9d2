/*
 * Runs the stream and track-info AsyncTasks against LocalHttpServer and Robolectric's metadata
 * shadow, and records every listener callback in calls, in order. Each task goes through run,
 * which waits for the background work and then drains the main looper so that the callbacks have
 * landed before the assertions compare calls. A stream callback records its ShoutcastInfo fields
 * as a list, or null. An error callback records the uri and code. A track callback records title,
 * artist, album and year, or null.
 */
package com.mivorio.dev452380.app471218;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    /**
     * Shared by every callback of a test, so the expected lists below give the exact order in
     * which listeners fired.
     */
    private final List<Object> calls = new ArrayList<>();

    /**
     * get blocks for at most ten seconds and then idles the main looper, because results are
     * posted to the main thread after the background work ends.
     */
    private void run(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Stream callbacks are inline so they can add to calls. The expected lists show that a failing
     * stream records its error first and then a null info.
     */
    private void stream(String uri) throws Exception {
        run(new StreamInfoTask(new StreamInfoTask.TaskListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                calls.add(info == null ? null : asList(info.status, info.currentListeners,
                        info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate,
                        info.getSongTitle()));
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        }).execute(uri));
    }

    /**
     * Used as the FileInfoTask and AssetInfoTask listener through this::track.
     */
    private void track(TrackInfo info) {
        calls.add(info == null ? null
                : asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void statusPageGivesEveryField() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Comma-separated status line inside HTML, and the song title itself holds a comma.
            server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                    + "</head><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
            stream("http://example.org:8000/;stream.mp3");
            // Only the status page path is asked for: the stream's own path, ";stream.mp3", is not
            // requested.
            assertEquals(asList("/7.html"), server.requests);
            // The fields map by position, for example 12,1,40,100,9,128 gives status 1, current
            // 12, unique 9, peak 40, max 100 and bitrate 128. The title is kept whole after its
            // comma.
            assertEquals(asList(asList(1, 12, 9, 40, 100, 128, "Artist - Song, live")), calls);
        }
    }

    @Test
    public void otherPagesAndErrorAnswersGiveTheirCode() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // A page without the status line is expected to give code -1.
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
            stream("http://example.org/live");
            // Replaces the earlier /7.html answer, so the next stream gets a 503 with no body and
            // reports 503.
            server.serve("/7.html", 503, "text/plain", new byte[0]);
            stream("http://example.org/busy");
            // A non-http scheme is expected to report -3.
            stream("rtsp://example.org/live");
            assertEquals(asList("http://example.org/live -1", null, "http://example.org/busy 503", null,
                    "rtsp://example.org/live -3", null), calls);
        }
    }

    @Test
    public void fileAndAssetTagsArriveAsTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", METADATA_KEY_YEAR, "1999");
        run(new FileInfoTask(this::track).execute("/sdcard/tagged.mp3"));
        // No metadata was registered for this path, so each of the four fields comes back as an
        // empty string, not null.
        run(new FileInfoTask(this::track).execute("/sdcard/untagged.mp3"));
        // The shadow throws for this source, and the task then reports a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException());
        run(new FileInfoTask(this::track).execute("/sdcard/broken.mp3"));

        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[16]);
        // The asset covers bytes 4 to 11 of a 16-byte file. Metadata is registered under the same
        // descriptor, offset 4 and length 8 so the shadow matches the source the asset task opens,
        // and only the title is set.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 4, 8);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(asset.getFileDescriptor(), 4, 8), METADATA_KEY_TITLE, "Tune");
        run(new AssetInfoTask(this::track).execute(asset));

        assertEquals(asList(asList("Song", "Band", "Album", "1999"), asList("", "", "", ""),
                null, asList("Tune", "", "", "")), calls);
    }
}
