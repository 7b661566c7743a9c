/*
 * Callback that receives fetched track info. It removes dialog 3 and hides the spinner, stores the
 * item's title and description and the info's artist, album and year in the owner, refreshes the
 * playlist adapter, marks the info as showing, and opens dialog 2.
 */
package com.ellavo.mp3suaratokek;

final class Audio234830InfoCallback implements InfoCallback {
	final Audio234830 owner;
	final AudioItem item;
	
	Audio234830InfoCallback(Audio234830 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		
		owner.trackInfoTitle = this.item.title;
		// A null info blanks the artist, album and year so no earlier track's values remain; the
		// shoutcast field is always cleared.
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
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		
		// expandPlaylist runs after the fields are set here, while the ShowInfo runnable runs it
		// before.
		owner.expandPlaylist();
		owner.showDialog(2);
	}
}
