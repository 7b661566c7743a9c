/*
 * Passes a stream status for one AudioItem on to the owner's showTrackInfo. AudioLoader calls
 * onError before onResult, giving the stream URL as html.
 */
package com.ellavo.mp3suaratokek;

final class Audio234833LoadListener implements AudioLoader.AudioLoadListener
{
    final Audio234833 owner;
    final AudioItem item;
    
   Audio234833LoadListener(final Audio234833 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 mediaResult) {
        owner.showTrackInfo(item, mediaResult);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Codes -1 and -3 both store the text in lastBadHtml; any other code is ignored.
        switch (code) {
            case -1:
            case -3: {
                owner.lastBadHtml = html;
            }
            default: {}
        }
    }
}
