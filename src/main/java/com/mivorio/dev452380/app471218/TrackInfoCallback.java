/*
 * Fills the Audio63807 info fields from a received TrackInfo, using empty strings when it is null,
 * then resets scrolling, marks the info as shown and opens dialog 2. Dialog 3 and the pending info
 * task are cleared first, and the item's title and description fill their fields in either case.
 */
package com.mivorio.dev452380.app471218;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio63807 audio;
	final AudioItem item;

	TrackInfoCallback(Audio63807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.infoItemTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoTitle = info.title;
			audio.infoAlbum = info.album;
		} else {
			audio.infoArtist = "";
			audio.infoTitle = "";
			audio.infoAlbum = "";
		}
		// The Shoutcast text is always cleared so nothing from an earlier stream remains.
		audio.infoShoutcast = "";
		audio.infoItemDetails = item.description;
		audio.resetTrackInfoScroll();
		audio.trackInfoShown = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
