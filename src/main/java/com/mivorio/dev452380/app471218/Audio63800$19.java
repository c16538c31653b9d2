package com.mivorio.dev452380.app471218;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio63800$19 implements Runnable {
    final Audio63800 outer;

    Audio63800$19(Audio63800 paramAudio63800) {
        this.outer = paramAudio63800;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast is shown.
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
