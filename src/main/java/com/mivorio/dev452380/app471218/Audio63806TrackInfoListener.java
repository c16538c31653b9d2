/*
 * Receives the result of a track info lookup for an AudioItem, copies the title and description
 * from the item and the artist, album and year from the result into the activity, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev452380.app471218;

final class Audio63806TrackInfoListener implements TrackInfoListener {
	final Audio63806 audio;
	final AudioItem item;
	
	Audio63806TrackInfoListener(Audio63806 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
