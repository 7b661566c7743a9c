/*
 * Forwards an AudioLoader result for one AudioItem to its Audio234831 owner, and keeps the error
 * message as lastBadHtml only for error types -3 and -1.
 */
package com.ellavo.mp3suaratokek;

final class Audio234831LoadListener implements AudioLoader.AudioLoadListener {
	final Audio234831 owner;
	final AudioItem item;
	
	Audio234831LoadListener(Audio234831 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.onTrackInfoReady(item, trackInfo);
    }
    
	@Override
    public final void onError(String errMsg, int type) {
    	switch (type) {
          case -3:
          case -1:
              owner.lastBadHtml = errMsg;
              break;
          default:
              break;
      }
    }
}
