package com.ellavo.mp3suaratokek;

final class Audio234831$16 implements com.ellavo.mp3suaratokek.AudioLoader.AudioLoadListener {
	final Audio234831 this$0;
	final AudioItem val$item;
	
	Audio234831$16(Audio234831 pActivity, AudioItem item) {
		this$0 = pActivity;
		val$item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this$0.onTrackInfoReady(val$item, trackInfo);
    }
    
	@Override
    public final void onError(String errMsg, int type) {
    	// Only error types -3 and -1 keep the message on the activity; all other types are
    	// ignored.
    	switch (type) {
          case -3:
          case -1:
              this$0.lastBadHtml = errMsg;
              break;
          default:
              break;
      }
    }
}
