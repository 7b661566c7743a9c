/*
 * Hands a loaded result to audio.showTrackInfo together with the requested item. On error, it only
 * records the returned HTML.
 */
package com.ellavo.mp3suaratokek;

final class Audio234832LoadListener implements AudioLoader.AudioLoadListener
{
 final Audio234832 audio;

 final AudioItem item;

 Audio234832LoadListener(Audio234832 audio,AudioItem item)
 {
  this.audio=audio;
  this.item=item;
 }

 @Override
 public final void onResult(TrackInfo2 trackInfo)
 {
  audio.showTrackInfo(item,trackInfo);
 }

 @Override
 public final void onError(String html,int errorCode)
 {
  // Only codes -3 and -1 store the HTML. Any other code leaves lastBadHtml unchanged.
  switch(errorCode)
  {
   case -3:
   case -1:
   {
    audio.lastBadHtml=html;
   }
   break;
  }
 }
}
