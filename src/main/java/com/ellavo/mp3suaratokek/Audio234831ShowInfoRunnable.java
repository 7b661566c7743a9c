package com.ellavo.mp3suaratokek;

final class Audio234831ShowInfoRunnable implements Runnable {
	final Audio234831 owner;
	final AudioItem item;
	
	Audio234831ShowInfoRunnable(Audio234831 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	// Used when no track info is available: the fields are cleared and only the item's title
    	// and description are shown.
    	owner.removeDialog(3);
    	owner.hideRefreshAction();
	    // Here the playlist is expanded before the dialog fields are set, unlike the callback
	    // that receives track info.
	    owner.expandPlaylist();
		// Set track info dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupAdapter();
    	
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
