/*
 * Tests the audio cache service against a real HTTP server on the loopback address: a DOWNLOAD
 * intent queues a URL, the downloader service it starts is run by hand, and the test checks the
 * stored file, the item status and the broadcasts. It then covers delete, error replies,
 * cancelling, and saving and reloading the item map. Robolectric's shadow application records
 * started services and broadcasts in order. Each test therefore calls runStarted once for each
 * service the cache is expected to start, in the order they are started, before asserting on the
 * result.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.ellavo.mp3suaratokek.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Action and extra names are built by appending a suffix to these prefixes, e.g. ACTION +
   * "DOWNLOAD".
   */
  private static final String ACTION = "com.ellavo.mp3suaratokek.AudioCache.action.";
  private static final String EXTRA = "com.ellavo.mp3suaratokek.extra.";
  /**
   * The body served for the good path; the download test compares the stored file's length with
   * its eight bytes.
   */
  private static final byte[] SOUND = {1, 2, 3, 4, 5, 6, 7, 8};

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    // Robolectric reports external storage as mounted for the code under test.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default; the
    // real port is read back into base after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/a.mp3", 200, "audio/mpeg", SOUND);
    serve("/missing.mp3", 404, "text/plain", "no".getBytes());
    serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    // A delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }

  /**
   * Registers a handler that answers with a fixed status, Content-Type and body; passing
   * body.length sends a fixed Content-Length, and closing the stream ends the exchange.
   */
  private void serve(String path, int code, String type, byte[] body) {
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().add("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  /**
   * Creates the service and delivers the intent as start id 1, returning the instance so tests can
   * query its state afterwards.
   */
  private AudioCacheService startCache(Intent intent) {
    return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
  }

  /** Runs the next service the app started, of the given class, as the system would. */
  private <T extends IntentService> Intent runStarted(Class<T> type) throws Exception {
    // getNextStartedService removes the oldest recorded start, so the class check fails if the
    // cache started something else first.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    T service = Robolectric.buildService(type, intent).create().get();
    // The worker step runs directly on the test thread rather than on IntentService's background
    // thread.
    type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
    // Idling the main looper runs anything the handler posted back to the main thread before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
    return intent;
  }

  /**
   * Lists the actions of every broadcast sent so far in the test; callers use contains, so order
   * does not matter.
   */
  private List<String> broadcastActions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      actions.add(intent.getAction());
    }
    return actions;
  }

  @Test
  public void downloadsIntoTheCacheFolderAndDeletes() throws Exception {
    String url = base + "/a.mp3";
    AudioCacheService cache = startCache(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    // The item is only QUEUED here because the download itself runs when runStarted handles the
    // downloader intent.
    assertEquals(Status.QUEUED, cache.getStatus(url));

    Intent download = runStarted(FileDownloader.class);
    assertEquals("audio/*", download.getStringExtra(EXTRA + "ACCEPT_HEADER"));
    File file = new File(cache.getFilePath(url));
    assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
    assertEquals(SOUND.length, file.length());
    assertTrue(cache.isCached(url));
    assertEquals(Status.DOWNLOADED, cache.getStatus(url));
    assertTrue(broadcastActions().contains("com.ellavo.mp3suaratokek.AudioCache.broadcast.DOWNLOADED"));

    // Makes AsyncTasks run their background work inline on the calling thread, so the delete has
    // finished once the looper is idled.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
    assertFalse(cache.isCached(url));
    assertTrue(broadcastActions().contains("com.ellavo.mp3suaratokek.AudioCache.broadcast.DELETED"));
  }

  @Test
  public void anErrorReplyOrAnHtmlPageIsNotDownloaded() throws Exception {
    for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
      String url = base + path;
      // Each path gets a fresh service, but broadcasts accumulate across iterations, so only the
      // last one is read below.
      AudioCacheService cache = startCache(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
      runStarted(FileDownloader.class);
      assertEquals(Status.ERROR, cache.getStatus(url));
      assertFalse(cache.isCached(url));
      assertFalse(new File(cache.getFilePath(url)).exists());
      assertFalse(new File(cache.getTempPath(url)).exists());
      Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
      assertEquals("com.ellavo.mp3suaratokek.AudioCache.broadcast.ERROR", error.getAction());
      assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
      // The error broadcast must name the URL in FILE and carry a non-empty message.
      assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
    }
  }

  @Test
  public void aQueuedDownloadCanBeCancelledAndAnIntentWithoutActionIsIgnored() {
    String url = base + "/a.mp3";
    AudioCacheService cache = startCache(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    // Dropping the download start means the next started service read below is the one
    // cancelDownload sends.
    shadowOf(app).clearStartedServices();
    cache.cancelDownload(url);
    assertEquals("com.ellavo.mp3suaratokek.FileDownloader.action.CANCEL",
        shadowOf(app).getNextStartedService().getAction());
    // An intent that names the component but has no action; the test passes as long as this call
    // does not throw.
    cache.onStartCommand(new Intent(app, AudioCacheService.class), 0, 2);
  }

  @Test
  public void theMapSavedAndLoadedAgainHoldsTheSameItems() throws Exception {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // The file does not exist yet: it loads as an empty map, so the service saves under its name.
    cache.requestCache("test_cache.dat");
    runStarted(AudioCacheLoader.class);
    assertTrue(broadcastActions().contains("com.ellavo.mp3suaratokek.AudioCache.broadcast.LOADED"));
    // u1 gets progress 42, PAUSED, a path and the downloaded flag, while u2 gets only QUEUED, so
    // the reload can check that both survive and that only u1 counts as cached.
    cache.setItemProgress("u1", 42, Status.PAUSED);
    cache.setPath("u1", "/some/path");
    cache.setDownloaded("u1", true);
    cache.setStatus("u2", Status.QUEUED);
    // Destroying the service is expected to start the saver, which writes the map to the app's
    // private files.
    cache.onDestroy();
    runStarted(AudioCacheSaver.class);
    assertTrue(app.getFileStreamPath("test_cache.dat").exists());

    // A second instance reads the same file through the LOAD_CACHE action, which proves the data
    // went through the file and not through the first instance.
    AudioCacheService again =
        startCache(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"));
    runStarted(AudioCacheLoader.class);
    assertTrue(again.isCached("u1"));
    assertEquals(42, again.getItem("u1").progress);
    assertEquals("/some/path", again.getFilePath("u1"));
    assertEquals(Status.PAUSED, again.getStatus("u1"));
    assertEquals(Status.QUEUED, again.getStatus("u2"));
    assertFalse(again.isCached("u2"));
  }
}
