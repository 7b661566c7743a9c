/*
 * Fills the owner screen's track-info fields from the AudioItem alone, with artist, album, year
 * and shoutcast left empty, then expands the playlist and opens TRACK_INFO_DIALOG.
 */
package com.ellavo.mp3suaratokek;

final class Audio234833ShowInfoRunnable implements Runnable
{
    final Audio234833 owner;
    final AudioItem item;
    
   Audio234833ShowInfoRunnable(final Audio234833 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio234833.GETTING_TRACK_INFO_DIALOG);
        owner.hideRefreshButton();
        // Unlike Audio234833InfoCallback, the playlist expands before the fields are set, not
        // after refreshList.
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio234833.TRACK_INFO_DIALOG);
    }
}
