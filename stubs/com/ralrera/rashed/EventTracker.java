/*
 * Stand-in for the analytics service: it writes each event to the log and sends nothing.
 */
package com.ralrera.rashed;

import android.util.Log;

public final class EventTracker {
    public static void logEvent(String category, String action, String label) {
        Log.i("EventTracker", category + " " + action + " " + label);
    }
}
