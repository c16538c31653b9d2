package com.mivorio.dev452380.app471218;

/**
 * Shows the track info dialog for an item, with empty fields when no info came back.
 */
final class Audio63806$17 implements TrackInfoListener {
	final Audio63806 audio;
	final AudioItem item;
	
	Audio63806$17(Audio63806 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is taken down before dialog 2 is shown with the new details.
		audio.removeDialog(3);
		Audio63806.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared so Shoutcast text from an earlier stream is not shown for this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio63806.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio63806.access$5500(audio);
		audio.showDialog(2);
	}
}
