/*
 * Checks Playlist on screen 1's resource arrays. It covers which screens are expandable, what kind
 * each track is, how next and previous act at the ends under each repeat mode, and that shuffling
 * keeps the current track current. Each test builds fresh playlists with screen1, so changes to
 * mode, index or order do not carry over.
 */
package com.mivorio.dev452380.app471218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens rest on, on the shipped arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAScreenWithAFeedIsExpandableAndItsTracksAreTypedFromTheArrays() {
        // Only screen 0's arrays are expected to hold a feed entry, which is what makes them
        // expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio63800_track_types, R.array.Audio63800_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio63801_track_types, R.array.Audio63801_track_files));
        Playlist playlist = screen1();
        assertEquals("Audio63801/playlist_1", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable());
        // The third track is a shareable URL that is not cacheable, unlike the second.
        assertTrue(playlist.getItem(2).isShareableUrl() && !playlist.getItem(2).isCacheable());
    }

    @Test
    public void nextAndPreviousWrapRoundOnlyWhenRepeating() {
        Playlist playlist = screen1();
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            // Starts at index 2, the last of the three tracks.
            playlist.setCurrentIndex(2);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            int afterLast = playlist.getCurrentIndex();
            playlist.setCurrentIndex(0);
            playlist.previous();
            // With OFF, next stays on 2 and previous stays on 0. With every other mode, next wraps
            // to 0 and previous wraps to 2.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? "2 0" : "0 2", afterLast + " " + playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // From the index previous left: with OFF, next goes from 0 to 1; with the other modes,
            // it goes from 2 back to 0.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? 1 : 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = screen1();
        Playlist before = screen1();
        playlist.setCurrentIndex(2);
        for (int i = 0; i < 5; i++) {
            playlist.shuffle();
            // Compared with item 2 of an untouched copy, so the current track must stay the same
            // through five shuffles.
            assertTrue(playlist.getCurrentItem().matches(before.getItem(2)));
        }
        assertEquals(3, playlist.size());
        // Shuffling changes only the order: the size is still 3 and isSamePlaylist still holds
        // against the copy.
        assertTrue(playlist.isSamePlaylist(before));
    }

    private Playlist screen1() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Same key form as the manager templates, which becomes the folder checked in the first
        // test.
        builder.key = "Audio63801/playlist_1";
        return builder.fromResources(app, R.array.Audio63801_track_files, R.array.Audio63801_track_titles,
                R.array.Audio63801_track_descriptions, R.array.Audio63801_track_types).build();
    }
}
