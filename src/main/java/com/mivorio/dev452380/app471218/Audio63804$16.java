package com.mivorio.dev452380.app471218;

final class Audio63804$16 implements StreamInfoTask.TaskListener {
    final Audio63804 owner;
    final AudioItem item;

    Audio63804$16(Audio63804 play, AudioItem playitem) {
        owner = play;
        item = playitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Audio63804.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onResponse(String html, int status) {
        // The HTML is kept only for status codes -3 and -1.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
