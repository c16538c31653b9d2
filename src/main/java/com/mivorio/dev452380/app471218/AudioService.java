package com.mivorio.dev452380.app471218;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far it holds only what the playlist managers call: they report each
 * playlist they load or replace, from their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // The playlist a manager loaded most recently, for a play request that waits for it
    static volatile Playlist loadedPlaylist;

    /** A manager loaded a fresh copy of a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A manager replaced this playlist with its expanded form: a loaded copy of it is out of date. */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(oldPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
