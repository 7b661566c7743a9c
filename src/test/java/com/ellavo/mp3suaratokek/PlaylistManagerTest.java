/*
 * Runs the six per-screen playlist manager IntentServices through the same scenarios, driven by a
 * table of Manager rows. Each row holds the suffix used in the manager's action, broadcast,
 * resource and file names, its service class, and static accessors for the playlist the manager
 * works on. run clears recorded broadcasts, calls onHandleIntent directly with the action built
 * for that manager, and returns what was broadcast. The scenarios are an expand, save and load
 * round trip, load failures, a cancel before expand, and isExpandable on the bundled arrays.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The six playlist managers, run with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String EXTRA = "com.ellavo.mp3suaratokek.PlaylistManager.extra.";

  /**
   * One table row; nn is joined as "Audio2348" + nn, so "29" gives names such as
   * Audio234829_track_files.
   */
  private static class Manager {
    final String nn;
    final Class<? extends IntentService> type;
    final Consumer<Playlist> set;
    final Supplier<Playlist> get;

    Manager(String nn, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get) {
      this.nn = nn;
      this.type = type;
      this.set = set;
      this.get = get;
    }
  }

  /**
   * The accessor names differ between managers (cached, current, loaded), so each row binds its
   * own pair.
   */
  private static final Manager[] MANAGERS = {
    new Manager("29", Audio234829_PlaylistManager.class,
        Audio234829_PlaylistManager::setCachedPlaylist, Audio234829_PlaylistManager::getCachedPlaylist),
    new Manager("30", Audio234830_PlaylistManager.class,
        Audio234830_PlaylistManager::setCurrentPlaylist, Audio234830_PlaylistManager::getCurrentPlaylist),
    new Manager("31", Audio234831_PlaylistManager.class,
        Audio234831_PlaylistManager::setCurrentPlaylist, Audio234831_PlaylistManager::getCurrentPlaylist),
    new Manager("32", Audio234832_PlaylistManager.class,
        Audio234832_PlaylistManager::setCurrentPlaylist, Audio234832_PlaylistManager::getCurrentPlaylist),
    new Manager("33", Audio234833_PlaylistManager.class,
        Audio234833_PlaylistManager::setLoadedPlaylist, Audio234833_PlaylistManager::getLoadedPlaylist),
    new Manager("35", Audio234835_PlaylistManager.class,
        Audio234835_PlaylistManager::setCurrentPlaylist, Audio234835_PlaylistManager::getCurrentPlaylist),
  };

  private final Application app = RuntimeEnvironment.getApplication();

  /** Hands the intent to the manager's worker step and returns what it broadcast. */
  private List<Intent> run(Manager manager, String action, Intent intent) throws Exception {
    return run(manager, Robolectric.buildService(manager.type).create().get(), action, intent);
  }

  /**
   * Taking an existing service lets state from an earlier onStartCommand, such as a cancel, carry
   * into this handling.
   */
  private List<Intent> run(Manager manager, IntentService service, String action, Intent intent)
      throws Exception {
    // Clearing first means the returned list holds only the broadcasts from this one call.
    shadowOf(app).clearBroadcastIntents();
    Method handle = manager.type.getDeclaredMethod("onHandleIntent", Intent.class);
    // setAccessible lets invoke reach onHandleIntent whatever access it is declared with.
    handle.setAccessible(true);
    // For nn "29" and "EXPAND" the action becomes
    // com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.EXPAND.
    handle.invoke(service, intent.setAction(
        "com.ellavo.mp3suaratokek.Audio2348" + manager.nn + ".PlaylistManager.action." + action));
    return new ArrayList<>(shadowOf(app).getBroadcastIntents());
  }

  private static void assertBroadcast(Manager manager, String name, Intent broadcast) {
    assertEquals("com.ellavo.mp3suaratokek.Audio2348" + manager.nn + ".PlaylistManager.broadcast." + name,
        broadcast.getAction());
  }

  private int array(Manager manager, String kind) {
    // getIdentifier looks the array up by name and returns 0 when no such resource exists.
    return app.getResources().getIdentifier("Audio2348" + manager.nn + "_track_" + kind, "array",
        app.getPackageName());
  }

  private Intent load(String filename, long maxAge) {
    return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  @Test
  public void expandSavesAndLoadReturnsTheSamePlaylist() throws Exception {
    Resources resources = app.getResources();
    for (Manager manager : MANAGERS) {
      // A skeleton playlist with a known id is stored first; the expanded broadcast must carry
      // that same id.
      Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
      skeleton.playlistId = "Audio2348" + manager.nn + "/playlist";
      manager.set.accept(skeleton.build());
      String filename = "Audio2348" + manager.nn + "_playlist.json";

      List<Intent> sent = run(manager, "EXPAND", new Intent()
          .putExtra(EXTRA + "FILES_RES_ID", array(manager, "files"))
          .putExtra(EXTRA + "TITLES_RES_ID", array(manager, "titles"))
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(manager, "descriptions"))
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(manager, "types"))
          .putExtra(EXTRA + "FILENAME", filename)
          .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
      // The suffix is the assertion message, so a failure names the manager; expanding with save
      // enabled must broadcast expanded and then saved.
      assertEquals(manager.nn, 2, sent.size());
      assertBroadcast(manager, "PLAYLIST_EXPANDED", sent.get(0));
      assertEquals(skeleton.playlistId, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertBroadcast(manager, "PLAYLIST_SAVED", sent.get(1));
      Playlist expanded = manager.get.get();
      String[] files = resources.getStringArray(array(manager, "files"));
      String[] titles = resources.getStringArray(array(manager, "titles"));
      assertEquals(files.length, expanded.size());
      // Each item must take its url and title from the same index of the resource arrays and be an
      // asset.
      for (int i = 0; i < files.length; i++) {
        assertEquals(files[i], expanded.getItem(i).url);
        assertEquals(titles[i], expanded.getItem(i).title);
        assertTrue(expanded.getItem(i).isAsset());
      }

      sent = run(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "copy.json"));
      assertBroadcast(manager, "PLAYLIST_SAVED", sent.get(0));
      // Emptying the slot makes the following LOAD the only way a playlist can appear there.
      manager.set.accept(null);
      sent = run(manager, "LOAD", load("copy.json", 86400000L));
      assertEquals(1, sent.size());
      assertBroadcast(manager, "PLAYLIST_LOADED", sent.get(0));
      Playlist loaded = manager.get.get();
      // The loaded list must match the expanded one and keep its descriptions, checked on item 1,
      // so every bundled list needs at least two tracks.
      assertTrue(loaded.matches(expanded) && loaded.hasSameTracks(expanded));
      assertEquals(expanded.getItem(1).description, loaded.getItem(1).description);
    }
  }

  @Test
  public void loadReportsMissingEmptyStaleAndBrokenFiles() throws Exception {
    try (OutputStream out = app.openFileOutput("broken.json", 0)) {
      // A truncated JSON file that cannot be parsed; mode 0 is MODE_PRIVATE.
      out.write("{\"timestamp\":".getBytes("UTF-8"));
    }
    Playlist playlist = new Playlist.PlaylistExpander("id", "name")
        .expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"a"}, new String[] {"asset"})
        .build();
    new Playlist.PlaylistStore(playlist).save(app, "old.json");
    // Sleeping 20 ms makes old.json at least 20 ms old, so a 10 ms max age below must report
    // STALE.
    Thread.sleep(20);
    for (Manager manager : MANAGERS) {
      manager.set.accept(null);
      List<Intent> sent = run(manager, "LOAD", load("missing.json", 86400000L));
      assertBroadcast(manager, "PLAYLIST_NOT_LOADED", sent.get(0));
      assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

      // An empty filename is reported through the ERROR broadcast, unlike the other failures,
      // which use PLAYLIST_NOT_LOADED.
      sent = run(manager, "LOAD", load("", 86400000L));
      assertBroadcast(manager, "ERROR", sent.get(0));
      assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

      sent = run(manager, "LOAD", load("old.json", 10L));
      assertBroadcast(manager, "PLAYLIST_NOT_LOADED", sent.get(0));
      assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));

      sent = run(manager, "LOAD", load("broken.json", 86400000L));
      assertBroadcast(manager, "PLAYLIST_NOT_LOADED", sent.get(0));
      assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
      // A failed load leaves the slot null rather than holding a partly read playlist.
      assertEquals(null, manager.get.get());
    }
  }

  @Test
  public void expandAfterACancelReportsTheCancelOnce() throws Exception {
    for (Manager manager : MANAGERS) {
      manager.set.accept(new Playlist.PlaylistExpander("Audio2348" + manager.nn, "name").build());
      IntentService service = Robolectric.buildService(manager.type).create().get();
      // CANCEL arrives through onStartCommand on the same instance before EXPAND is handled on it.
      service.onStartCommand(new Intent(
          "com.ellavo.mp3suaratokek.Audio2348" + manager.nn + ".PlaylistManager.action.CANCEL"), 0, 1);
      List<Intent> sent = run(manager, service, "EXPAND", new Intent());
      // Exactly one broadcast is expected: the cancel is reported and nothing is expanded.
      assertEquals(manager.nn, 1, sent.size());
      assertBroadcast(manager, "ERROR", sent.get(0));
      assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }
  }

  @Test
  public void bundledListsBuildWithoutTheManagers() {
    for (Manager manager : MANAGERS) {
      // Every manager's bundled type and file arrays must be reported as not expandable.
      assertFalse(Playlist.isExpandable(app, array(manager, "types"), array(manager, "files")));
    }
  }
}
