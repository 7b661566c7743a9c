package com.ellavo.mp3suaratokek;

import java.util.Locale;

/** Formats a track time for the player's time labels. */
public class TimeFormatter {

  /** The time ms as "m:ss", "0:00" at zero. */
  public static String format(int ms) {
    int seconds = ms / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
