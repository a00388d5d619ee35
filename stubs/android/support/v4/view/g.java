/*
 * Stand-in for the obfuscated support-compat helper `android.support.v4.view.g`, which no registry
 * serves: it shows or removes an indeterminate progress as a menu item's action view, through
 * MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    /** Removes the progress. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    /** Shows an indeterminate progress in place of the item. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.ralrera.rashed.R.layout.refresh_progress);
    }
}
