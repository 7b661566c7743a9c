package com.ellavo.mp3suaratokek;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service of the audio screens. */
public class AudioService extends Service {

  /** State of the player; sent by name in the STATE_CHANGED broadcast. */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
