package com.mivorio.dev452380.app471218;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be retrieved.
 */
final class Audio63805$19 implements Runnable {

    final /* synthetic */ Audio63805 audio;

    Audio63805$19(Audio63805 audio) {
        this.audio = audio;
    }

    @Override // Runnable
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
