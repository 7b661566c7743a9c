/*
 * Turns a TrackInfo answer into the owner screen's track-info fields, then opens its
 * TRACK_INFO_DIALOG. Title and description come from the AudioItem every time, while artist, album
 * and year come from the answer, or become empty strings when it is null.
 */
package com.ellavo.mp3suaratokek;

final class Audio234833InfoCallback implements InfoCallback
{
    final Audio234833 owner;
    final AudioItem item;
    
   Audio234833InfoCallback(final Audio234833 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio234833.GETTING_TRACK_INFO_DIALOG);
        owner.hideRefreshButton();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on each call, so a value left from an earlier track does not remain.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(Audio234833.TRACK_INFO_DIALOG);
    }
}
