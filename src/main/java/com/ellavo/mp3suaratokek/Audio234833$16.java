package com.ellavo.mp3suaratokek;

final class Audio234833$16 implements com.ellavo.mp3suaratokek.AudioLoader.AudioLoadListener
{
    final /* synthetic */ Audio234833 this$0;
    final /* synthetic */ AudioItem val$item;
    
   Audio234833$16(final Audio234833 activity, final AudioItem val$item) {
        this.this$0 = activity;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 mediaResult) {
        this.this$0.showTrackInfo(this.val$item, mediaResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 keep the text as lastBadHtml. The missing break has no effect
        // because default is empty.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = s;
            }
            default: {}
        }
    }
}
