package com.ellavo.mp3suaratokek;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on a repeating timer, so a view can blink while the player is paused. */
public class BlinkController {

  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable blink;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      blink.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public BlinkController(Runnable blink) {
    this.blink = blink;
  }

  public void start() {
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
