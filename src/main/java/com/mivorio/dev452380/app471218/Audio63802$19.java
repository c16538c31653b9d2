package com.mivorio.dev452380.app471218;

import android.widget.Toast;

final class Audio63802$19 implements Runnable {
    final Audio63802 owner;

    Audio63802$19(Audio63802 audio63802) {
        owner = audio63802;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
