/*
 * Passes a loaded result to the owner's showTrackInfo with the item this listener was created for.
 * On error, it keeps the returned html in owner.lastBadHtml only for reasons -3 and -1 and ignores
 * the rest.
 */
package com.ellavo.mp3suaratokek;

final class Audio234829LoadListener implements AudioLoader.AudioLoadListener {
	final Audio234829 owner;
	final AudioItem item;
	
	Audio234829LoadListener(Audio234829 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
