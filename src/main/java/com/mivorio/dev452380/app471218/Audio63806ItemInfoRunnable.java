/*
 * Fills the activity's track info fields from the AudioItem alone, then closes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev452380.app471218;

final class Audio63806ItemInfoRunnable implements Runnable {
	final Audio63806 audio;
	final AudioItem item;
	
	Audio63806ItemInfoRunnable(Audio63806 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearInfoTask();
		// The helpers run in a different order here than in Audio63806TrackInfoListener.
		audio.clearTrackInfoItem();
		audio.trackTitle = item.title;
		// An item has no artist, album, year or Shoutcast data, so these are blanked to clear
		// values left from an earlier track.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
