package com.mivorio.dev452380.app471218;

/**
 * Shows the track info dialog of an audio item without extra track info.
 */
final class Audio63800$18 implements Runnable {
    final Audio63800 outer;
    final AudioItem val$item;

    Audio63800$18(Audio63800 paramAudio63800, AudioItem paramAudioItem) {
        this.outer = paramAudio63800;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Unlike the loaded-info path, the dialog is prepared before the fields are set, and every
        // extra field is left empty.
        outer.removeDialog(3);
        Audio63800.clearTrackInfoViews(outer);
        Audio63800.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Audio63800.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
