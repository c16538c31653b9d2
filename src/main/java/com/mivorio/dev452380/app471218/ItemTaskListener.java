package com.mivorio.dev452380.app471218;

/**
 * Forwards stream info for one item to its screen and keeps only some status messages.
 */
final class ItemTaskListener implements StreamInfoTask.TaskListener {
	final Audio63807 audio;
	final AudioItem item;

	ItemTaskListener(Audio63807 audio63807, AudioItem audioitem) {
		audio = audio63807;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		audio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 replace the shown status message; all other codes are ignored.
		if (code == -3 || code == -1) {
			audio.statusMessage = message;
		}
	}
}
