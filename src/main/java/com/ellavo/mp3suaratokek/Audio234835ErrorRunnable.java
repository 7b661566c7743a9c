/*
 * Error path for an Audio234835 track info request: it closes the getting-track-info dialog, then
 * tells the user in a long toast that the info could not be fetched.
 */
package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234835ErrorRunnable implements Runnable {
   final Audio234835 owner;

   Audio234835ErrorRunnable(Audio234835 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(Audio234835.GETTING_TRACK_INFO_DIALOG);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
