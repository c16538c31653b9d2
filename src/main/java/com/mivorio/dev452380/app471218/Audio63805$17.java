package com.mivorio.dev452380.app471218;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio63805$17 implements TrackInfoListener {

    final /* synthetic */ Audio63805 audio;
    final /* synthetic */ AudioItem item;

    Audio63805$17(Audio63805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // TrackInfoListener
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearInfoText();
        audio.trackInfoTitle = item.title;
        // A null info clears artist, album and year to empty strings so the message holds nothing
        // from the previous track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoMessage();
        audio.showingTrackInfo = true;
        // Cancelled before the dialog is shown so a late Shoutcast result cannot replace this
        // track's info.
        audio.cancelPendingShoutcastInfo();
        audio.showDialog(2);
    }

}
