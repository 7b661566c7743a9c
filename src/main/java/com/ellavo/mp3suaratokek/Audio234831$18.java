package com.ellavo.mp3suaratokek;

final class Audio234831$18 implements Runnable {
	final Audio234831 this$0;
	final AudioItem val$item;
	
	Audio234831$18(Audio234831 pActivity, AudioItem item) {
		this$0 = pActivity;
		val$item = item;
	}
	
	@Override
	public final void run() {
    	// Used when no track info is available: the fields are cleared and only the item's title
    	// and description are shown.
    	this$0.removeDialog(3);
    	this$0.hideRefreshAction();
	    // Here the playlist is expanded before the dialog fields are set, unlike the callback
	    // that receives track info.
	    this$0.expandPlaylist();
		// Set track info dialog.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setupAdapter();
    	
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
