/*
 * Removes dialog 3 from the Audio63807 screen and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev452380.app471218;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Audio63807 audio;

	ToastRunnable(Audio63807 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
