package com.mivorio.dev452380.app471218;

import android.widget.Toast;

final class Audio63803$19 implements Runnable {
  final Audio63803 audio;

  Audio63803$19(Audio63803 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed before the toast so the error does not appear under it.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
