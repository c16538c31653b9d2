package com.mivorio.dev452380.app471218;

final class Audio63802$18 implements Runnable {
   final Audio63802 owner;
   final AudioItem item;

   Audio63802$18(Audio63802 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Runs in place of a fetched result, so the dialog opens with just the item's title and
      // source and every other field empty.
      this.owner.removeDialog(3);
      this.owner.clearPendingTrackInfo();
      this.owner.updateTrackInfoDisplay();
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoSource = this.item.source;
      this.owner.applyTrackInfoFields();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
