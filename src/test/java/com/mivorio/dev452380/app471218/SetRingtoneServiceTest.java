/*
 * Checks that the ringtone service, started by an explicit intent with the extras a screen sends,
 * puts a track from screen one's playlist into the matching public folder, makes it the default
 * ringtone, notification or alarm sound, and answers with a local broadcast. Each test goes
 * through start, which listens for the two result actions, runs the service's intent handling on
 * the test thread, drains the main looper and returns the action suffixes it heard. The
 * remote-file test fills in a cache entry before the service can find a local copy.
 */
package com.mivorio.dev452380.app471218;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: SetRingtoneService, started as a screen starts it, on screen 1's shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extra keys and the broadcast actions; start strips it from each
     * received action so results compare against bare names such as "RINGTONE_SET".
     */
    private static final String PKG = "com.mivorio.dev452380.app471218.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own playlist built from the
     * resource arrays.
     */
    private final Playlist playlist = screenOne();

    @Test
    public void anAssetBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        byte[] tone;
        try (InputStream in = app.getAssets().open("Audio63801/playlist_1/tone.wav")) {
            tone = in.readAllBytes();
        }
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays are parallel: index 1, for example, pairs TYPE_NOTIFICATION with the
        // notifications folder and the IS_NOTIFICATION column.
        for (int i = 0; i < 3; i++) {
            assertEquals("RINGTONE_SET", start(playlist.getItem(0), types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Column 0 is the stored file path and column 1 the flag for this sound type, which
            // must read 1.
            try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void theDownloadedCopyOfARemoteFileBecomesTheDefaultRingtone() throws Exception {
        AudioItem talk = playlist.getItem(1);
        // No cache has been set up yet, so the remote track has no local file and the service
        // answers ERROR.
        assertEquals("ERROR", start(talk, TYPE_RINGTONE)); // not downloaded yet
        AudioCacheMap.init(app);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setPath(talk.uri, "talk.mp3");
        cache.setFlag(talk.uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The download path comes from the cache itself, so the bytes are written exactly where
        // the service will look.
        File download = new File(cache.getFilePath(talk.uri));
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[] {1, 2, 3});
        assertEquals("RINGTONE_SET", start(talk, TYPE_RINGTONE));
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE))) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void aLiveStreamOrAMissingAssetGivesErrorAndChangesNothing() {
        assertEquals("ERROR", start(playlist.getItem(2), TYPE_RINGTONE));
        assertEquals("ERROR", start(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), TYPE_ALARM));
        // Nothing may change on failure: no default URIs, no MediaStore audio rows, and no files
        // in either folder.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        for (String folder : new String[] {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS}) {
            String[] files = new File(Environment.getExternalStorageDirectory(), folder).list();
            // File.list returns null when the folder was never created, which also counts as
            // empty.
            assertTrue(files == null || files.length == 0);
        }
    }

    private Playlist screenOne() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio63801/playlist_1";
        return builder.fromResources(app, R.array.Audio63801_track_files, R.array.Audio63801_track_titles,
                R.array.Audio63801_track_descriptions, R.array.Audio63801_track_types).build();
    }

    /** Starts the declared service with a screen's extras; returns the broadcasts it answered with. */
    private String start(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PKG + "AUDIO_ITEM", item)
                .putExtra(PKG + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PKG + "RINGTONE_TYPE", type);
        // Fails early if the service is not declared in the manifest, since the intent would then
        // resolve to nothing.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast.getAction().substring(PKG.length()));
            }
        };
        IntentFilter filter = new IntentFilter(PKG + "RINGTONE_SET");
        filter.addAction(PKG + "ERROR");
        // An intent filter rejects a broadcast carrying a category it lacks, so the default
        // category is added to match broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(intent);
        // startService only records the intent; it is pulled back here so the service handles
        // exactly what was sent, synchronously.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Joined with commas, so two broadcasts would give "RINGTONE_SET,ERROR" and fail a
        // single-action assertion.
        return String.join(",", received);
    }
}
