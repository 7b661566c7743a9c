package com.ellavo.mp3suaratokek;

/** How the audio screens play their tracks. */
public enum PlayerType {
  STREAM
}
