package com.mivorio.dev452380.app471218;

final class Audio63803$18 implements Runnable {
  final Audio63803 audio;
  final AudioItem item;

  Audio63803$18(Audio63803 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only the item's title and description after closing dialog 3.
    this.audio.removeDialog(3);
    Audio63803.clearTrackInfo(this.audio);
    // The refresh runs before the fields are filled, so it sees the cleared state.
    Audio63803.refreshTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio63803.bindTrackInfo(this.audio);
    this.audio.trackInfoShowing = true;
    this.audio.showDialog(2);
  }
}
