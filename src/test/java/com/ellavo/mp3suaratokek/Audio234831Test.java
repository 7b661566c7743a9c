package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio234831 as a user reaches it: the third row of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio234831Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Audio234831 screen;

  @Before
  public void setUp() {
    // Every sound is one second long; asset tags are looked up by a key every asset shares.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The binders the screen gets for the intents it binds with.
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.ellavo.mp3suaratokek.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), service.onBind(null));
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    screen = open();
  }

  @After
  public void tearDown() {
    DataSource.reset();
  }

  /** Taps the screen's row on the main screen and starts what the tap asks for. */
  private Audio234831 open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, 2, 2);
    Intent intent = shadowOf(main).getNextStartedActivity();
    Audio234831 opened = Robolectric.buildActivity(Audio234831.class, intent).setup().get();
    forward();
    return opened;
  }

  /** Hands the AudioService intents the screen sent to the service; returns the others. */
  private List<Intent> forward() {
    List<Intent> others = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        others.add(intent);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    return others;
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    forward();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private View row(int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(position);
  }

  /** Long-presses the row and picks the context-menu entry with this title. */
  private void contextMenu(int position, int title) {
    row(position).performLongClick();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    ListView entries = menu.getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
        shadowOf(menu).clickOnItem(i);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void canWriteSettings(boolean allowed) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** The options menu as the screen fills and prepares it. */
  private Menu optionsMenu(Audio234831 activity) {
    Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void listsItsTracksAndATapPlaysThatTrack() {
    assertEquals("Gecko call 3.1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
    assertEquals("Gecko call 3.3", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

    row(1).performClick();
    forward();
    assertEquals("gecko_4.mp3", service.getCurrentItem().url);
    assertTrue(service.isPlaying());
    assertEquals("Gecko call 3.2", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void pauseNextPreviousStopAndTheSeekBarActOnTheService() {
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.next);
    assertEquals("Gecko call 3.2", service.getNowPlayingText());
    assertTrue(service.isPlaying());
    click(R.id.prev);
    assertEquals("Gecko call 3.1", service.getNowPlayingText());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(500, service.getPosition());

    shadowOf(screen).clickMenuItem(R.id.stop);
    forward();
    assertTrue(service.isStopped());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

    // A later visit to the screen keeps both modes and shows them in the options submenus.
    Menu menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    row(2).performClick();
    forward();
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Gecko call 3.3", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() {
    ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2020");
    contextMenu(1, R.string.audio_context_menu_track_info);

    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Gecko call 3.2", ((TextView) info.findViewById(R.id.title_text)).getText());
    assertEquals("A short gecko call, sound 2 of list 3.",
        ((TextView) info.findViewById(R.id.description_text)).getText());
    assertEquals("Gecko", ((TextView) info.findViewById(R.id.artist_text)).getText());
    assertEquals("Calls", ((TextView) info.findViewById(R.id.album_text)).getText());
    assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText());
  }

  @Test
  public void setAsRingtoneStartsTheServiceOnceThePermissionsAreGiven() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(false);
    contextMenu(1, R.string.audio_context_menu_ringtone);

    // Without the settings permission the screen asks for it first...
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(screen.getString(R.string.write_settings_permission_request),
        shadowOf(ask).getMessage());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    assertEquals("package:com.ellavo.mp3suaratokek", settings.getDataString());

    // ...then, once it is given, for the storage permission.
    canWriteSettings(true);
    shadowOf(screen).receiveResult(settings, 0, null);
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    assertTrue(forward().isEmpty());

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent set = forward().get(0);
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    AudioItem item = set.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM");
    assertEquals("gecko_4.mp3", item.url);
    assertEquals(1, set.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", 0));

    // With both permissions given it starts the service at once.
    contextMenu(2, R.string.audio_context_menu_ringtone);
    set = forward().get(0);
    assertEquals("gecko_1.mp3",
        ((AudioItem) set.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM")).url);
  }
}
