package com.ellavo.mp3suaratokek;

final class Audio234831$17 implements InfoCallback {
	final Audio234831 this$0;
	final AudioItem val$item;
	
	Audio234831$17(Audio234831 pActivity, AudioItem item) {
		this$0 = pActivity;
		val$item = item;
	}
	
	@Override
    public final void onInfo(TrackInfo trackInfo)
    {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
    	this$0.hideRefreshAction();
		this$0.trackInfoTitle = val$item.title;
    	// With no track info, artist, album and year are set to empty strings so the dialog shows
    	// no stale values from an earlier track.
    	if (trackInfo != null) {
    		this$0.trackInfoArtist = trackInfo.artist;
    		this$0.trackInfoAlbum = trackInfo.album;
    		this$0.trackInfoYear = trackInfo.year;
    	} else {
    		this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
    	}
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
		this$0.setupAdapter();
	    this$0.showingTrackInfo = true;
	    // The playlist is expanded again before the info dialog is shown.
	    this$0.expandPlaylist();
	    this$0.showDialog(2);
    }

}
