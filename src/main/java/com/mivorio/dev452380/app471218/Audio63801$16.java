package com.mivorio.dev452380.app471218;

/**
 * Receives the shoutcast info looked up for an audio item.
 */
final class Audio63801$16 implements ShoutcastInfoTask.TaskListener {
    final Audio63801 outer;
    final AudioItem val$item;

    Audio63801$16(Audio63801 paramAudio63801, AudioItem paramAudioItem) {
        this.outer = paramAudio63801;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onFinished(ShoutcastInfo result) {
        Audio63801.showTrackInfo(outer, val$item, result);
    }

    @Override
    public final void onDataError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html, and both do so in the same way; other
        // error codes leave lastBadHtml as it was.
        if (errorCode == -3) {
            outer.lastBadHtml = html;
        } else {
            if (errorCode == -1) {
                outer.lastBadHtml = html;
            }
        }
    }
}
