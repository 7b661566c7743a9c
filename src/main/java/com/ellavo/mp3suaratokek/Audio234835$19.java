package com.ellavo.mp3suaratokek;

import android.widget.Toast;

final class Audio234835$19 implements Runnable {
   final Audio234835 this$0;

   Audio234835$19(Audio234835 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
