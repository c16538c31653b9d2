package com.mivorio.dev452380.app471218;

/**
 * Shows the track info dialog once the track info of an audio item has been loaded.
 */
final class Audio63800$17 implements TrackInfoListener {
    final Audio63800 outer;
    final AudioItem val$item;

    Audio63800$17(Audio63800 paramAudio63800, AudioItem paramAudioItem) {
        this.outer = paramAudio63800;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Closes dialog 3 before dialog 2 is shown with the loaded info.
        outer.removeDialog(3);
        Audio63800.clearTrackInfoViews(outer);
        outer.trackInfoTitle = val$item.title;
        // A null info still shows the dialog, with the artist, album and year left empty.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        // The fields are filled in first, so populateTrackInfo reads the new values before the
        // dialog is shown.
        Audio63800.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio63800.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
