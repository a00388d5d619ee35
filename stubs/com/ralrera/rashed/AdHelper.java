/*
 * Stand-in for the ad service: it shows no ad.
 */
package com.ralrera.rashed;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    public static void reset() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }
}
