package com.mivorio.dev452380.app471218;

/**
 * Shows track info for an item using only its title and description, leaving the other fields
 * empty.
 */
final class Audio63805$18 implements Runnable {

    final /* synthetic */ Audio63805 audio;
    final /* synthetic */ AudioItem item;

    Audio63805$18(Audio63805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // Runnable
    public final void run() {
        audio.removeDialog(3);
        audio.clearInfoText();
        // Cancelled first so a pending Shoutcast result cannot write over the fields set below.
        audio.cancelPendingShoutcastInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoMessage();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
