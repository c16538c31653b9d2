package com.mivorio.dev452380.app471218;

/**
 * What a stream server's status page tells: status (0 = offline), listener counts, bitrate and
 * the song playing.
 */
public class ShoutcastInfo {
    /**
     * All counts are 0 and the title is empty; status 0 reads as offline.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Values are taken from the status page as they are, with no range checks.
     */
    ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no info" value; the screens compare against it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
