/*
 * Callback that removes dialog 3 and the refresh spinner, fills audio's track-info fields from the
 * item and the returned info, refreshes its views and info panel, then shows dialog 2.
 */
package com.ellavo.mp3suaratokek;

final class Audio234832InfoCallback implements InfoCallback
{
 final Audio234832 audio;

 final AudioItem item;

 Audio234832InfoCallback(Audio234832 audio,AudioItem item)
 {
  this.audio=audio;
  this.item=item;
 }

 @Override
 public final void onInfo(TrackInfo trackInfo)
 {
  audio.removeDialog(3);
  audio.hideRefreshSpinner();
  audio.trackInfoTitle=item.title;

  // A null trackInfo still opens the dialog, with artist, album and year blanked so values from an
  // earlier track do not remain.
  if(trackInfo!=null)
  {
   audio.trackInfoArtist=trackInfo.artist;
   audio.trackInfoAlbum=trackInfo.album;
   audio.trackInfoYear=trackInfo.year;
  }
  else
  {
   audio.trackInfoArtist="";
   audio.trackInfoAlbum="";
   audio.trackInfoYear="";
  }
  audio.trackInfoShoutcast="";
  audio.trackInfoDescription=item.description;
  audio.updateTrackInfoViews();
  audio.showingTrackInfo=true;
  audio.updateInfoPanel();
  audio.showDialog(2);
 }
}
