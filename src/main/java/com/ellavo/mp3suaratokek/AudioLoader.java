package com.ellavo.mp3suaratokek;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host
 * and port, whose body is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title" (the title may hold commas itself).
 *
 * When it gets no status, the listener hears onError with the stream's URL and a code, then
 * onResult with TrackInfo2.empty(). Codes: -3 the page could not be fetched (no connection, or
 * an HTTP status other than 200); -1 the page came but does not hold the seven values.
 */
final class AudioLoader extends TrackInfoTask<String, TrackInfo2> {

  /** Hears the result on the main thread. */
  interface AudioLoadListener {
    void onResult(TrackInfo2 info);
    void onError(String html, int code);
  }

  private final AudioLoadListener listener;
  private String url;
  private int error;

  AudioLoader(AudioLoadListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo2 doInBackground(String... urls) {
    url = urls[0];
    StringBuilder page = new StringBuilder();
    try {
      URL stream = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
          stream.getHost(), stream.getPort(), "/7.html").openConnection();
      // The server sends its status page to browsers only; any other client gets the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          error = -3;
          return null;
        }
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
          page.append(line);
        }
        reader.close();
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      error = -3;
      return null;
    }
    // e.g. <html>...<body>5,1,12,100,4,128,Artist - Song</body></html>
    String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (values.length == 7) {
      try {
        return new TrackInfo2(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
            Integer.parseInt(values[2]), Integer.parseInt(values[3]),
            Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
      } catch (NumberFormatException e) {
        // not a status page
      }
    }
    error = -1;
    return null;
  }

  @Override
  protected void onPostExecute(TrackInfo2 info) {
    if (info == null) {
      listener.onError(url, error);
      info = TrackInfo2.empty();
    }
    listener.onResult(info);
  }
}
