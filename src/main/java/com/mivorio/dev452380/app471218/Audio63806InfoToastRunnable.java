/*
 * Closes dialog 3 on the given Audio63806 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev452380.app471218;

import android.widget.Toast;

final class Audio63806InfoToastRunnable implements Runnable {
	final Audio63806 audio;
	
	Audio63806InfoToastRunnable(Audio63806 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
