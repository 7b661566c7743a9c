package com.ellavo.mp3suaratokek;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {

  /** How tracks are played; STREAM, the only player type. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
