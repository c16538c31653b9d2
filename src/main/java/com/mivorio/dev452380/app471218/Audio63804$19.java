package com.mivorio.dev452380.app471218;

import android.widget.Toast;

final class Audio63804$19 implements Runnable {
    final Audio63804 owner;

    Audio63804$19(Audio63804 play) {
        owner = play;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
