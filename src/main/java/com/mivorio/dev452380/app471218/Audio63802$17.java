package com.mivorio.dev452380.app471218;

final class Audio63802$17 implements InfoCallback {
   final Audio63802 owner;
   final AudioItem item;

   Audio63802$17(Audio63802 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is dismissed before dialog 2 shows the info; a null info still opens it with
      // empty artist, album and genre.
      this.owner.removeDialog(3);
      this.owner.clearPendingTrackInfo();
      this.owner.infoTitle = this.item.title;
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoGenre = info.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      // The comment is always cleared; only the title and source come from the item.
      this.owner.infoComment = "";
      this.owner.infoSource = this.item.source;
      this.owner.applyTrackInfoFields();
      this.owner.showingTrackInfo = true;
      this.owner.updateTrackInfoDisplay();
      this.owner.showDialog(2);
   }
}
