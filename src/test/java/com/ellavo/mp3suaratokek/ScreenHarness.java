package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** What the audio screens' tests share: a screen opened from the main screen, as a user works it. */
public abstract class ScreenHarness<A extends Activity> {

  final Application app = RuntimeEnvironment.getApplication();
  private final Class<A> type;
  private final int mainRow;
  private final int duration;
  AudioService service;
  /** Services the screen started since it opened, other than AudioService, in order. */
  final List<Intent> started = new ArrayList<>();
  ActivityController<A> controller;
  /** The screen last opened. */
  A screen;

  /** The screen of this type, at this row of the main screen, whose sounds last this long. */
  ScreenHarness(Class<A> type, int mainRow, int duration) {
    this.type = type;
    this.mainRow = mainRow;
    this.duration = duration;
  }

  @Before
  public void bindServices() {
    // Every sound lasts the screen's duration; tasks run their background part at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(duration, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
        cache.onBind(null));
  }

  @After
  public void resetDataSources() {
    DataSource.reset();
  }

  /** A new visit to the screen while the service plays its list leaves that track playing. */
  @Test
  public void aNewVisitLeavesThePlayingTrackPlaying() {
    open();
    clickRow(1);
    String playing = service.getCurrentItem().url;
    open();
    assertEquals(playing, service.getCurrentItem().url);
    assertTrue(service.isPlaying());
  }

  /** A stop after the service dropped unbinds, so the next start binds again. */
  @Test
  public void aStopAfterTheServiceDroppedUnbindsAndTheNextStartBindsAgain() {
    open();
    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
    }
    int bound = shadowOf(app).getBoundServiceConnections().size();
    controller.pause().stop();
    assertTrue(shadowOf(app).getBoundServiceConnections().size() < bound);
    controller.start();
    assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
  }

  /** Turning the device while an asset's info loads and the manager expands the list. */
  @Test
  public void turningWhileTrackInfoLoadsAndTheListIsBusyStillShowsTheInfo() throws Exception {
    open();
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    pick(1, R.string.audio_context_menu_track_info);
    // The manager is still expanding, so the turned screen has no playlist until it is done.
    app.getSharedPreferences("com.ellavo.mp3suaratokek." + type.getSimpleName() + ".PlaylistManager", 0)
        .edit().putString("STATUS", "EXPANDING").commit();
    tagAsset(service.getPlaylist().getItem(1).url);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    screen = controller.recreate().get();
    // Android shows the turned screen's progress dialog again; Robolectric leaves that to the test.
    screen.showDialog(3);
    deliver();
    assertEquals("Gecko", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
  }

  /** Taps the screen's row on the main screen and starts what that tap asks for. */
  A open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, mainRow, mainRow);
    controller = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
    screen = controller.get();
    deliver();
    started.clear();
    return screen;
  }

  /** Hands the intents started for AudioService to it, keeps the others, lets broadcasts arrive. */
  void deliver() {
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        started.add(intent);
      }
      ShadowLooper.idleMainLooper();
    }
  }

  View row(int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(position);
  }

  int rowCount() {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
  }

  String text(int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  int visibility(int id) {
    return screen.findViewById(id).getVisibility();
  }

  void click(int id) {
    screen.findViewById(id).performClick();
    deliver();
  }

  void clickRow(int position) {
    row(position).performClick();
    deliver();
  }

  void clickMenuItem(int id) {
    shadowOf(screen).clickMenuItem(id);
    deliver();
  }

  /** Moves the seek bar as a user drags it. */
  void seek(int position) {
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
    deliver();
  }

  /** Long-presses a row and picks the entry of its context menu with this title. */
  void pick(int position, int title) {
    row(position).performLongClick();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (app.getString(title).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
        entries.performItemClick(null, i, i);
        deliver();
        return;
      }
    }
    fail("no context-menu entry " + app.getString(title));
  }

  /** Settings.System.canWrite answers by the app's WRITE_SETTINGS app-op. */
  void canWriteSettings(boolean allowed) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** The options menu as the screen makes and prepares it. */
  Menu optionsMenu() {
    Menu menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  /**
   * Gives a bundled sound the artist Gecko, album Calls and year 2020. The retriever knows an
   * asset by where it starts in the app's package, whichever descriptor opens it.
   */
  void tagAsset(String name) throws IOException {
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
    AssetFileDescriptor file = app.getAssets().openFd(name);
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
  }

  /** Asserts the track-info dialog shows with this title and description and tagAsset's tags. */
  static View assertTrackInfo(String title, String description) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View info = dialog.getWindow().getDecorView();
    assertEquals(title, text(info, R.id.title_text));
    assertEquals(description, text(info, R.id.description_text));
    assertEquals("Gecko", text(info, R.id.artist_text));
    assertEquals("Calls", text(info, R.id.album_text));
    assertEquals("2020", text(info, R.id.year_text));
    return info;
  }

  /** Asserts the screen's next started activity shares this text. */
  void assertShared(String text) {
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Asserts the screen asks for the right to change settings and accepts; the intent for the
   * system's screen that it then starts.
   */
  Intent acceptWriteSettingsRequest() {
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.write_settings_permission_request),
        shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    deliver();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    return settings;
  }

  /** Asserts the intent has SetRingtoneService set this sound as this type. */
  static void assertSetsSound(Intent intent, String url, int type) {
    assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
    AudioItem item = intent.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM");
    assertEquals(url, item.url);
    assertEquals(type, ringtoneType(intent));
  }

  static int ringtoneType(Intent intent) {
    return intent.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1);
  }
}
