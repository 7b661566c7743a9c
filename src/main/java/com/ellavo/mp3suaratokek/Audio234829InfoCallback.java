/*
 * Callback that receives fetched track info. It removes the progress dialog and spinner, stores
 * the item's title and description and the info's artist, album and year in the owner's fields,
 * rebuilds the adapter, marks the info as showing, and opens the track info dialog.
 */
package com.ellavo.mp3suaratokek;

final class Audio234829InfoCallback implements InfoCallback {
	final Audio234829 owner;
	final AudioItem item;
	
	Audio234829InfoCallback(Audio234829 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo info) {
		owner.removeDialog(Audio234829.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshSpinner();
		
		owner.trackInfoTitle = this.item.title;
		// A null info blanks the artist, album and year, so values from a previously shown track
		// never carry over; the shoutcast field is always cleared.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.setupAdapter();
		owner.showingTrackInfo = true;
		
		// expandPlaylist runs after the fields are set here, while the ShowInfo runnable runs it
		// before.
		owner.expandPlaylist();
		owner.showDialog(Audio234829.DIALOG_TRACK_INFO);
	}
}
