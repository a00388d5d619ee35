package com.ralrera.rashed;

/**
 * When track info arrives, fills the detail fields for the captured item and replaces dialog 3
 * with dialog 2.
 */
final class Audioplayer_1610728660_521e303707$17 implements TrackInfoListener {
  final Audioplayer_1610728660_521e303707 this$0;
  final AudioItem val$item;

  Audioplayer_1610728660_521e303707$17(Audioplayer_1610728660_521e303707 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$item = audioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audioplayer_1610728660_521e303707.access$5300(this.this$0);
    this.this$0.detailTitle = this.val$item.title;
    // A null trackInfo still opens dialog 2, with artist, album and genre left blank.
    if (trackInfo != null) {
      this.this$0.detailArtist = trackInfo.artist;
      this.this$0.detailAlbum = trackInfo.album;
      this.this$0.detailGenre = trackInfo.genre;
    } else {
      this.this$0.detailArtist = "";
      this.this$0.detailAlbum = "";
      this.this$0.detailGenre = "";
    }
    this.this$0.detailComment = "";
    this.this$0.detailLocation = this.val$item.location;
    Audioplayer_1610728660_521e303707.access$5100(this.this$0);
    this.this$0.detailsRequested = true;
    Audioplayer_1610728660_521e303707.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
