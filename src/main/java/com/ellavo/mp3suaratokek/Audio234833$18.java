package com.ellavo.mp3suaratokek;

/**
 * Shows dialog 2 with only the item's title and description, and empty artist, album and year,
 * after closing dialog 3.
 */
final class Audio234833$18 implements Runnable
{
    final /* synthetic */ Audio234833 this$0;
    final /* synthetic */ AudioItem val$item;
    
   Audio234833$18(final Audio234833 activity, final AudioItem val$item) {
        this.this$0 = activity;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshButton();
        this.this$0.expandPlaylist();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
