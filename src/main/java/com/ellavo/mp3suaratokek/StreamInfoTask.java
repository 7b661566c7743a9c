package com.ellavo.mp3suaratokek;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track that is not bundled, from its URL. */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

  private final InfoCallback callback;

  StreamInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      // the retriever cannot read this URL
      return null;
    } finally {
      try {
        retriever.release();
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
