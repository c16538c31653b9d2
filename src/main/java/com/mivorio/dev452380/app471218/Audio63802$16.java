package com.mivorio.dev452380.app471218;

final class Audio63802$16 implements HtmlFetchTask.ItemCallback {
   final Audio63802 owner;
   final AudioItem item;

   Audio63802$16(Audio63802 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(AudioResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onFailure(String html, int code) {
      // Only failure codes -3 and -1 keep the HTML; other codes leave lastBadHtml as it was.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
