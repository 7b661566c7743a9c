package com.ellavo.mp3suaratokek;

/** A live stream's status, as its server's status page gives it. */
final class TrackInfo2 {

  private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** Non-zero while the stream is online. */
  final int streamStatus;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /** The one result meaning "no status"; the screens compare against it by reference. */
  static TrackInfo2 empty() {
    return EMPTY;
  }

  /** The song now playing, "" when the server names none. */
  String getSongTitle() {
    return songTitle;
  }
}
