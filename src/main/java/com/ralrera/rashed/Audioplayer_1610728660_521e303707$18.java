package com.ralrera.rashed;

/**
 * Gives the same result as a null trackInfo in $17, but access$5500 runs here before the fields
 * are filled rather than after.
 */
final class Audioplayer_1610728660_521e303707$18 implements Runnable {
  final Audioplayer_1610728660_521e303707 this$0;
  final AudioItem val$item;

  Audioplayer_1610728660_521e303707$18(Audioplayer_1610728660_521e303707 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$item = audioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1610728660_521e303707.access$5300(this.this$0);
    Audioplayer_1610728660_521e303707.access$5500(this.this$0);
    this.this$0.detailTitle = this.val$item.title;
    this.this$0.detailArtist = "";
    this.this$0.detailAlbum = "";
    this.this$0.detailGenre = "";
    this.this$0.detailComment = "";
    this.this$0.detailLocation = this.val$item.location;
    Audioplayer_1610728660_521e303707.access$5100(this.this$0);
    this.this$0.detailsRequested = true;
    this.this$0.showDialog(2);
  }
}
