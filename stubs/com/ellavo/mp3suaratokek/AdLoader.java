package com.ellavo.mp3suaratokek;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad. The screens call it where an ad would load into
 * their ad layout, which stays empty.
 */
public class AdLoader {

  /** Would load an ad into layout; loads none. */
  public static void load(Activity activity, LinearLayout layout) {
  }

  /** Would load a fresh ad when a screen comes back; loads none. */
  public static void refresh() {
  }
}
