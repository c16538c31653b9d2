/*
 * Opens dialog 2 with only the item's title and description, blanking artist, title, album and
 * Shoutcast text, after clearing dialog 3, the info task and the track info item.
 */
package com.mivorio.dev452380.app471218;

final class TrackRunnable implements Runnable {
	final Audio63807 audio;
	final AudioItem item;

	TrackRunnable(Audio63807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.clearTrackInfoItem();
		audio.infoItemTitle = item.title;
		audio.infoArtist = "";
		audio.infoTitle = "";
		audio.infoAlbum = "";
		audio.infoShoutcast = "";
		audio.infoItemDetails = item.description;
		audio.resetTrackInfoScroll();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
