package com.mivorio.dev452380.app471218;

/**
 * Stream info callback that forwards Shoutcast data for one item to the activity.
 */
final class Audio63805$16 implements StreamInfoTask.TaskListener {

    final /* synthetic */ Audio63805 audio;
    final /* synthetic */ AudioItem item;

    Audio63805$16(Audio63805 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // StreamInfoTask.TaskListener
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        audio.showShoutcastInfo(item, shoutcastInfo);
    }

    @Override // StreamInfoTask.TaskListener
    public final void onError(String url, int errorCode) {
        // Only the error codes -3 and -1 record the URL as lastBadUrl; any other code leaves it
        // unchanged.
        if (errorCode == -3
                || errorCode == -1) {
            audio.lastBadUrl = url;
        }
    }

}
