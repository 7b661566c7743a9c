package com.ellavo.mp3suaratokek;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled sound, given as an open asset, and closes the asset. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

  private final InfoCallback callback;

  AssetInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      // the retriever cannot read this file
      return null;
    } finally {
      try {
        retriever.release();
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onInfo(info);
  }
}
