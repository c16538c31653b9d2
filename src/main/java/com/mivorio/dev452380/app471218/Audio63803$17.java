package com.mivorio.dev452380.app471218;

final class Audio63803$17 implements TrackInfoListener {
  final Audio63803 audio;
  final AudioItem item;

  Audio63803$17(Audio63803 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The dialog with id 3 is removed before showing dialog 2 so the two are never shown together.
    this.audio.removeDialog(3);
    Audio63803.clearTrackInfo(this.audio);

    // Use the track info if one was found, otherwise leave artist, album and year blank.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here, whether or not track info was found.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    // Bind the values and show the track info dialog
    Audio63803.bindTrackInfo(this.audio);
    // The showing flag is set before the refresh so the refresh treats the info as visible.
    this.audio.trackInfoShowing = true;
    Audio63803.refreshTrackInfo(this.audio);
    this.audio.showDialog(2);
  }
}
