/*
 * Stand-in for the analytics service under the launcher screen's name: it hands each event on to
 * EventTracker, which writes it to the log.
 */
package com.ralrera.rashed;

public final class Analytics {
    public static void logEvent(String category, String action, String label) {
        EventTracker.logEvent(category, action, label);
    }
}
