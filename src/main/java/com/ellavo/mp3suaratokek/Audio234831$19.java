package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234831$19 implements Runnable {
	final Audio234831 this$0;
	
	Audio234831$19(Audio234831 pActivity) {
		this$0 = pActivity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure message is shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
