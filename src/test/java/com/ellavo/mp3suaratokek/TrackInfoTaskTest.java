/*
 * These tests drive the three lookup tasks and record every answer in one ordered list.
 * AudioLoader fetches a status page from the stream's server and parses its comma-separated
 * numbers and title. AssetInfoTask and StreamInfoTask read tags through the metadata retriever's
 * shadow. Background work runs at once when a task executes. Results arrive only when the main
 * looper idles, so calls made before an idle are answered in execution order.
 */
package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

  /**
   * The handler reads page and status at request time, so a test must set them before a load
   * executes.
   */
  private HttpServer server;
  private String page;
  private int status;
  private String streamUrl;
  /** What the listener heard, in order. */
  private final List<Object> heard = new ArrayList<>();

  /**
   * Results are stored as the info object. Errors are stored as "text code", so a test can compare
   * them with one string.
   */
  private final AudioLoader.AudioLoadListener listener = new AudioLoader.AudioLoadListener() {
    @Override
    public void onResult(TrackInfo2 info) {
      heard.add(info);
    }

    @Override
    public void onError(String html, int code) {
      heard.add(html + " " + code);
    }
  };

  private final InfoCallback callback = new InfoCallback() {
    @Override
    public void onInfo(TrackInfo info) {
      heard.add(info);
    }
  };

  @Before
  public void setUp() throws Exception {
    // each task runs its background part at once; its result waits for the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only /7.html is served. The parsed results show that the loader asks for this path on the
    // stream URL's host and port.
    server.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void loadStatus(String page, int status) {
    this.page = page;
    this.status = status;
    new AudioLoader(listener).execute(streamUrl);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void liveLookupReadsTheStatusPage() {
    // The body holds six numbers: 12 current, 1 status, 30 peak, 100 max, 9 unique, 128 bitrate.
    // Everything after the sixth comma is the title, commas included.
    loadStatus("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
        + "12,1,30,100,9,128,Band, The - Song</body></html>", 200);
    TrackInfo2 info = (TrackInfo2) heard.get(0);
    assertEquals(1, heard.size());
    assertEquals(12, info.currentListeners);
    assertEquals(1, info.streamStatus);
    assertEquals(30, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(9, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Band, The - Song", info.getSongTitle());
  }

  @Test
  public void liveLookupReportsAPageItCannotReadWithTheStreamUrl() {
    // A failed load is heard twice: first onError with the stream URL and a code, then onResult
    // with the shared empty instance. A page with only three fields gives code -1; a 404 reply
    // gives -3.
    loadStatus("<html><body>12,1,30</body></html>", 200);
    loadStatus("<html><body>Not found</body></html>", 404);
    assertEquals(streamUrl + " -1", heard.get(0));
    assertSame(TrackInfo2.empty(), heard.get(1));
    assertEquals(streamUrl + " -3", heard.get(2));
    assertSame(TrackInfo2.empty(), heard.get(3));
  }

  @Test
  public void assetLookupReadsTheTagsTheRetrieverHolds() throws Exception {
    AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("gecko_1.mp3");
    // The tags are keyed by descriptor, start offset and length, the same values the task reads
    // from the AssetFileDescriptor it is given.
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    new AssetInfoTask(callback).execute(file);
    shadowOf(Looper.getMainLooper()).idle();
    TrackInfo info = (TrackInfo) heard.get(0);
    assertEquals("Gecko", info.artist);
    assertEquals("Calls", info.album);
    assertEquals("2020", info.year);
  }

  @Test
  public void urlLookupReadsTheTagsOrGivesNullForAnUnreadableUrl() {
    String good = "http://127.0.0.1/a.mp3";
    String bad = "http://127.0.0.1/b.mp3";
    ShadowMediaMetadataRetriever.addMetadata(good, METADATA_KEY_ARTIST, "Gecko");
    // The bad URL makes the retriever throw, and the task answers with null instead of failing.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
        new IllegalArgumentException());
    new StreamInfoTask(callback).execute(good);
    new StreamInfoTask(callback).execute(bad);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Gecko", ((TrackInfo) heard.get(0)).artist);
    assertNull(heard.get(1));
  }

  @Test
  public void aCancelledTaskDeliversNothing() {
    page = "12,1,30,100,9,128,Song";
    status = 200;
    // The background parts run at once despite the cancels. AsyncTask calls onCancelled instead of
    // onPostExecute for a cancelled task, so neither listener hears anything.
    new AudioLoader(listener).execute(streamUrl).cancel(true);
    new StreamInfoTask(callback).execute("http://127.0.0.1/a.mp3").cancel(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, heard.size());
  }
}
