package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The Gecko Sounds 2 screen, opened from the main screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio234830Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService audio;
  private Audio234830 screen;

  @Before
  public void setUp() {
    // Every sound is one second long; lookups run their background part at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    audio = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(null));
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
        cache.onBind(null));
    screen = open();
  }

  @After
  public void tearDown() {
    DataSource.reset();
  }

  /** Taps the screen's row in the main screen and starts what that tap asks for. */
  private Audio234830 open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, 1, 1);
    Intent intent = shadowOf(main).getNextStartedActivity();
    Audio234830 opened = Robolectric.buildActivity(Audio234830.class, intent).setup().get();
    forward();
    return opened;
  }

  /** Hands the intents started for AudioService to it and lets its broadcasts arrive. */
  private void forward() {
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        audio.onStartCommand(intent, 0, 1);
      }
      ShadowLooper.idleMainLooper();
    }
  }

  private RecyclerView list() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    forward();
  }

  /** Long-presses a row and picks the entry of its context menu with this title. */
  private void choose(int row, int title) {
    list().getChildAt(row).performLongClick();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (screen.getString(title).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle())) {
        entries.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    fail("no context-menu entry " + screen.getString(title));
  }

  /** Settings.System.canWrite reads the app's WRITE_SETTINGS app-op. */
  private void canWriteSettings(int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private Menu optionsMenu(Audio234830 activity) {
    Menu menu = shadowOf(activity).getOptionsMenu();
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void listsItsTracksAndPlaysTheTappedOne() {
    RecyclerView list = list();
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Gecko call 2.1",
        ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    // the first start plays the first track
    assertEquals("Gecko call 2.1", audio.getCurrentItem().title);

    list.getChildAt(2).performClick();
    forward();
    assertTrue(audio.isPlaying());
    assertEquals("Gecko call 2.3", audio.getCurrentItem().title);
    assertEquals("Gecko call 2.3", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void controlsActOnTheService() {
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
    ShadowLooper.idleMainLooper();
    assertEquals(600, audio.getPosition());

    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(audio.isPlaying());

    click(R.id.next);
    assertEquals("Gecko call 2.2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Gecko call 2.1", audio.getCurrentItem().title);

    shadowOf(screen).clickMenuItem(R.id.stop);
    forward();
    assertTrue(audio.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    Menu menu = optionsMenu(screen);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

    // the repeat button goes round to off; the submenu sets a mode too
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

    // a screen opened again shows the modes last chosen
    menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Gecko call 2.1", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTrackAndItsTags() throws Exception {
    // the retriever knows a bundled sound by its place in the app's assets
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor file = app.getAssets().openFd("gecko_3.mp3");
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");

    choose(1, R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Gecko call 2.2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("A short gecko call, sound 2 of list 2.",
        ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    assertEquals("Gecko", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("Calls", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // without the right to change settings, the screen asks for it first
    canWriteSettings(AppOpsManager.MODE_ERRORED);
    choose(1, R.string.audio_context_menu_ringtone);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.write_settings_permission_request),
        shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:com.ellavo.mp3suaratokek", settings.getDataString());

    // then for storage
    canWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    choose(1, R.string.audio_context_menu_ringtone);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    assertNull(shadowOf(app).getNextStartedService());

    // granted, it hands the row's item and the sound type to SetRingtoneService
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent set = shadowOf(app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    AudioItem item = set.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM");
    assertEquals("gecko_3.mp3", item.url);
    assertEquals(RingtoneManager.TYPE_RINGTONE,
        set.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1));

    choose(2, R.string.audio_context_menu_alarm_sound);
    set = shadowOf(app).getNextStartedService();
    assertEquals("gecko_4.mp3",
        ((AudioItem) set.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM")).url);
    assertEquals(RingtoneManager.TYPE_ALARM,
        set.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1));
  }
}
