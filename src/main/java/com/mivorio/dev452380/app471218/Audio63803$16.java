package com.mivorio.dev452380.app471218;

final class Audio63803$16 implements StreamInfoTask.TaskListener {
  final Audio63803 audio;
  final AudioItem item;

  Audio63803$16(Audio63803 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onItemReady(ShoutcastInfo info) {
    Audio63803.showTrackInfo(this.audio, this.item, info);
  }

  @Override
  public final void onStatusUpdate(String message, int status) {
    // Status codes -3 and -1 store the message; all others are ignored.
    switch (status) {
      case -3:
      case -1:
        // No break is needed because the default case is empty.
        this.audio.lastBadHtml = message;
      default:
    }
  }
}
