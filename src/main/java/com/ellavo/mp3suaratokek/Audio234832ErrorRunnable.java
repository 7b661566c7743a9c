/*
 * Runnable that removes dialog 3 from audio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234832ErrorRunnable implements Runnable
{
 final Audio234832 audio;

 Audio234832ErrorRunnable(Audio234832 audio)
 {
  this.audio=audio;
 }

 @Override
 public final void run()
 {
  audio.removeDialog(3);
  Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
 }
}
