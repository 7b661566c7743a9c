/*
 * Each test sends SetRingtoneService the intent a screen would send for one sound and calls
 * onHandleIntent directly, so the work runs on the test thread. It then idles the main looper
 * before checking the effects. Three sources of evidence are shared across steps. A recording
 * media provider keeps every row the service inserts. A registered receiver lists the actions of
 * the replies in order. Robolectric's toast shadow holds the latest toast. The tests expect each
 * of the following: the copied file in a public directory, the inserted row with its flags, the
 * default sound for the type, and the reply and toast.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  private static final String SERVICE = "com.ellavo.mp3suaratokek.SetRingtoneService.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> received = new ArrayList<>();
  private MediaStoreProvider media;

  /**
   * Robolectric's own media provider refuses _data, which this app (target SDK 28, legacy
   * storage) may write; this one keeps the rows it is given.
   */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Rows are kept in insert order; the id given back for each row is its one-based place in this
     * list.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "audio/mpeg"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      // The first insert gives id 1, the third gives id 3, which is why the tests expect the
      // external media URI with id i + 1.
      return ContentUris.withAppendedId(uri, rows.size());
    }
  }

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registering under the authority "media" routes the MediaStore URIs the service inserts into
    // to this provider, so every inserted row ends up in media.rows.
    media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // The screens' filter.
    IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
    filter.addAction(SERVICE + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Actions are recorded as strings in arrival order, so a test can check both which replies
    // came and their sequence.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getAction());
      }
    }, filter);
  }

  /** Sends what a screen sends for a track of its bundled list (folder null) and runs it. */
  private void setSound(String url, int type) {
    setSound(url, type, AudioItem.Source.ASSET);
  }

  private void setSound(String url, int type, AudioItem.Source source) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(url, "Gecko", "A gecko", source));
    // The cast picks the putExtra(String, String) overload; a bare null would be ambiguous between
    // putExtra overloads.
    intent.putExtra(SERVICE + "AUDIO_FOLDER", (String) null);
    intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // Idling runs what the service posted to the main looper, such as its toast and the reply the
    // receiver records, before any assert reads them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void eachTypeGetsTheCopiedAssetAsItsDefault() throws Exception {
    // The four arrays are parallel: at index i they hold a type, the public directory its copy
    // should land in, the MediaStore flag its row should set, and the string naming it in the
    // toast.
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    int[] names = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
    byte[] sound;
    // The asset's own bytes are the reference the copied file must match byte for byte.
    try (InputStream in = app.getAssets().open("gecko_2.mp3")) {
      sound = in.readAllBytes();
    }
    for (int i = 0; i < types.length; i++) {
      setSound("gecko_2.mp3", types[i]);
      // Each call inserts exactly one row and sends one reply, so the i-th call is read at index i
      // in both media.rows and received.
      ContentValues row = media.rows.get(i);
      File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "gecko_2.mp3");
      assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
      assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
      assertEquals("Gecko", row.getAsString(MediaStore.MediaColumns.TITLE));
      assertEquals(Boolean.TRUE, row.getAsBoolean(flags[i]));
      assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
          RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
      assertEquals(SERVICE + "RINGTONE_SET", received.get(i));
      assertEquals(app.getString(R.string.sound_set, app.getString(names[i])), ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void missingAssetGivesErrorAndKeepsTheDefault() {
    // A successful first call gives the ringtone a known default, so the failed call that follows
    // can be shown to leave it unchanged.
    setSound("gecko_1.mp3", RingtoneManager.TYPE_RINGTONE);
    Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);
    assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    // Still one row means the failed call inserted nothing.
    assertEquals(1, media.rows.size());
    assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET", SERVICE + "ERROR"), received);
    assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.ringtone)),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void remoteTrackIsCopiedFromItsUrlAndAnErrorReplyKeepsTheDefault() throws Exception {
    byte[] sound;
    try (InputStream in = app.getAssets().open("gecko_3.mp3")) {
      sound = in.readAllBytes();
    }
    // Port 0 lets the system choose a free port; the real one is read back when the base URL is
    // built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/a/tokay.mp3");
      // Only /a/tokay.mp3 is found and answered with the sound's length; any other path gets 404,
      // where a length of -1 means no body follows.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
      exchange.getResponseBody().write(found ? sound : new byte[0]);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      setSound(base + "/a/tokay.mp3", RingtoneManager.TYPE_ALARM, AudioItem.Source.REMOTE);
      // The copy is expected under the last segment of the URL's path, in the alarms directory.
      File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tokay.mp3");
      assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
      assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
      Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
      // Id 1 because this is the first row this test's provider received.
      assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), set);
      assertEquals(app.getString(R.string.sound_set, app.getString(R.string.alarm_sound)),
          ShadowToast.getTextOfLatestToast());

      setSound(base + "/a/missing.mp3", RingtoneManager.TYPE_ALARM, AudioItem.Source.REMOTE);
      assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
      assertEquals(1, media.rows.size());
      assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET", SERVICE + "ERROR"), received);
      assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.alarm_sound)),
          ShadowToast.getTextOfLatestToast());
    } finally {
      // Stopping in finally frees the port even when an assert fails.
      server.stop(0);
    }
  }
}
