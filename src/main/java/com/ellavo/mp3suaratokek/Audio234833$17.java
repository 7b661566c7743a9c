package com.ellavo.mp3suaratokek;

/**
 * Fills the track info fields from the result and shows dialog 2 after closing dialog 3.
 */
final class Audio234833$17 implements InfoCallback
{
    final /* synthetic */ Audio234833 this$0;
    final /* synthetic */ AudioItem val$item;
    
   Audio234833$17(final Audio234833 activity, final AudioItem val$item) {
        this.this$0 = activity;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshButton();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.expandPlaylist();
        this.this$0.showDialog(2);
    }
}
