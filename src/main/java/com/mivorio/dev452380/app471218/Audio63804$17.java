package com.mivorio.dev452380.app471218;

final class Audio63804$17 implements TrackInfoListener {

    final Audio63804 owner;
    final AudioItem item;

    Audio63804$17(Audio63804 play, AudioItem playitem) {
        owner = play;
        item = playitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        owner.removeDialog(3);
        Audio63804.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null info clears artist, album and year to empty strings rather than keeping old
        // values.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio63804.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        // In this listener prepareTrackInfo runs after the fields are filled, while the Runnable
        // in Audio63804$18 calls it before.
        Audio63804.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
