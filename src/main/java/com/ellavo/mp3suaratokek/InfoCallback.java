package com.ellavo.mp3suaratokek;

/** Receives the result of an AssetInfoTask or StreamInfoTask on the main thread. */
interface InfoCallback {

  /** @param info the track's tags, or null when its file could not be read */
  void onInfo(TrackInfo info);
}
