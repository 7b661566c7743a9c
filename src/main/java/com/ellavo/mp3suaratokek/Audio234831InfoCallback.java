/*
 * Takes the result of a tag read for one item, fills the owner's track info fields from the item
 * and the tags, and then shows the owner's dialog 2.
 */
package com.ellavo.mp3suaratokek;

final class Audio234831InfoCallback implements InfoCallback {
	final Audio234831 owner;
	final AudioItem item;
	
	Audio234831InfoCallback(Audio234831 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onInfo(TrackInfo trackInfo)
    {
		owner.removeDialog(3);
    	owner.hideRefreshAction();
		// Title and description always come from the item, never from the tags.
		owner.trackInfoTitle = item.title;
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
		owner.setupAdapter();
	    owner.showingTrackInfo = true;
	    // The playlist is expanded again before the info dialog is shown.
	    owner.expandPlaylist();
	    owner.showDialog(2);
    }

}
