/*
 * Runnable that shows the track info dialog using only the item's title and description, after
 * removing the progress dialog and spinner and expanding the playlist.
 */
package com.ellavo.mp3suaratokek;

final class Audio234829ShowInfoRunnable implements Runnable {
	final Audio234829 owner;
	final AudioItem item;
	
	Audio234829ShowInfoRunnable(Audio234829 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio234829.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshSpinner();
		
		owner.expandPlaylist();
		// Artist, album, year and shoutcast are cleared here, so no metadata from an earlier track
		// stays in the dialog.
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.setupAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio234829.DIALOG_TRACK_INFO);
	}
}
