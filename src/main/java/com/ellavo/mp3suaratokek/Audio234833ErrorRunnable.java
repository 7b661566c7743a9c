/*
 * Ends a track-info wait with no result: removes the owner screen's GETTING_TRACK_INFO_DIALOG,
 * then shows the string unable_to_get_track_info as a long toast.
 */
package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234833ErrorRunnable implements Runnable
{
    final Audio234833 owner;
    
   Audio234833ErrorRunnable(final Audio234833 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio234833.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
