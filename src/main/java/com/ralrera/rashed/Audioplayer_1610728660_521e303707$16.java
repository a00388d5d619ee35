package com.ralrera.rashed;

/**
 * Passes the resolved track for the captured item to the activity.
 */
final class Audioplayer_1610728660_521e303707$16 implements UrlInfoTask.ResolveListener {
  final Audioplayer_1610728660_521e303707 this$0;
  final AudioItem val$item;

  Audioplayer_1610728660_521e303707$16(Audioplayer_1610728660_521e303707 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$item = audioItem;
  }

  @Override
  public final void onResolved(ResolvedTrack track) {
    Audioplayer_1610728660_521e303707.access$3300(this.this$0, val$item, track);
  }

  @Override
  public final void onResolveError(String message, int code) {
    // Only error codes -3 and -1 keep their message
    if (code == -3 || code == -1) {
      this.this$0.lastErrorMessage = message;
    }
  }
}
