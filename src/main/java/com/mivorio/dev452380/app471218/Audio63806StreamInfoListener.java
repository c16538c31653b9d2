package com.mivorio.dev452380.app471218;

/**
 * Listener for a Shoutcast info request that passes the result on to the activity for the given
 * item.
 */
final class Audio63806StreamInfoListener implements StreamInfoTask.TaskListener {
	final Audio63806 audio;
	final AudioItem item;
	
	Audio63806StreamInfoListener(Audio63806 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// The item is passed along, so the result is shown for the track that asked for it.
		audio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String uri, int code) {
		// Only a bad uri or a page that is not a status page records the uri as the last failed
		// URL; other errors are ignored.
		if (code == StreamInfoTask.BAD_URI || code == StreamInfoTask.NOT_A_STATUS_PAGE) {
			// Only one failed uri is kept, and a new one replaces the last.
			audio.lastFailedUrl = uri;
		}
	}
}
