package com.mivorio.dev452380.app471218;

final class Audio63804$18 implements Runnable {
    final Audio63804 owner;
    final AudioItem item;

    Audio63804$18(Audio63804 play, AudioItem playitem) {
        owner = play;
        item = playitem;
    }

    @Override
    public final void run() {
        // This shows only the item's own title and description; artist, album, year and shoutcast
        // are left empty.
        owner.removeDialog(3);
        Audio63804.clearTrackInfo(owner);
        Audio63804.prepareTrackInfo(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio63804.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
