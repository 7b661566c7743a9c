/*
 * Runnable that removes the owner's track-info progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234829ErrorRunnable implements Runnable {
	final Audio234829 owner;
	
	Audio234829ErrorRunnable(Audio234829 owner ) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio234829.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
