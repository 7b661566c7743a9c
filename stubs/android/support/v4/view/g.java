package android.support.v4.view;

import android.view.MenuItem;

import com.ellavo.mp3suaratokek.R;

/**
 * Stand-in for the support library's menu-item helper under its obfuscated name g, which support
 * 28 does not have: it starts and stops a refresh spinner on a menu item, an indeterminate
 * progress bar shown as the item's action view.
 */
public class g {

  /** Starts the spinner. */
  public static void b(MenuItem item) {
    item.setActionView(R.layout.refresh_spinner);
  }

  /** Stops the spinner; the item shows as before. */
  public static void a(MenuItem item) {
    item.setActionView(null);
  }
}
