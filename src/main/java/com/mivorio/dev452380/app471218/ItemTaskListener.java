package com.mivorio.dev452380.app471218;

/**
 * Forwards stream info for one item to its screen and records a stream whose info is not to be
 * asked again.
 */
final class ItemTaskListener implements StreamInfoTask.TaskListener {
	final Audio63807 audio;
	final AudioItem item;

	ItemTaskListener(Audio63807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only a bad uri or a page that is not a status page records the uri as the last failed
		// URL; all other codes are ignored.
		if (code == StreamInfoTask.BAD_URI || code == StreamInfoTask.NOT_A_STATUS_PAGE) {
			audio.lastFailedUrl = uri;
		}
	}
}
