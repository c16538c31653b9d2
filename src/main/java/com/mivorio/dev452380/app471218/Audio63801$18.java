package com.mivorio.dev452380.app471218;

/**
 * Shows the track info dialog of an audio item without extra track info.
 */
final class Audio63801$18 implements Runnable {
    final Audio63801 outer;
    final AudioItem val$item;

    Audio63801$18(Audio63801 paramAudio63801, AudioItem paramAudioItem) {
        this.outer = paramAudio63801;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Unlike the loaded-info path, the dialog is prepared before the fields are set, and every
        // extra field is left empty.
        outer.removeDialog(3);
        Audio63801.clearTrackInfoViews(outer);
        Audio63801.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Audio63801.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
