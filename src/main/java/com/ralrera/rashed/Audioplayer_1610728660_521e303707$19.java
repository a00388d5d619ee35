package com.ralrera.rashed;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1610728660_521e303707$19 implements Runnable {
  final Audioplayer_1610728660_521e303707 this$0;

  Audioplayer_1610728660_521e303707$19(Audioplayer_1610728660_521e303707 activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
