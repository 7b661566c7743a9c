/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be read.
 */
package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234831ErrorRunnable implements Runnable {
	final Audio234831 owner;
	
	Audio234831ErrorRunnable(Audio234831 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
