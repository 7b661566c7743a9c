package com.ellavo.mp3suaratokek;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since a duration of 1 equals Toast.LENGTH_LONG.
 */
final class Audio234833$19 implements Runnable
{
    final /* synthetic */ Audio234833 this$0;
    
   Audio234833$19(final Audio234833 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
