package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio234833Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  /** Intents the screen started for other services than AudioService. */
  private final List<Intent> otherServices = new ArrayList<>();

  @Before
  public void setUp() {
    // Every sound is one second long; track-info lookups run at once, their results on idle.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
  }

  /** The screen as a user reaches it: the fifth row of the main screen. */
  private Audio234833 open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, 4, 4);
    Intent started = shadowOf(main).getNextStartedActivity();
    Audio234833 screen = Robolectric.buildActivity(Audio234833.class, started).setup().get();
    run();
    return screen;
  }

  /** Hands the started AudioService intents to the service and lets its broadcasts arrive. */
  private void run() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        otherServices.add(intent);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static View row(Audio234833 screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(position);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Long-presses a row and chooses the context-menu entry of a group. */
  private static void choose(Audio234833 screen, int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(screen, position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("no entry of group " + group);
  }

  /** The options menu as the screen prepares it. */
  private static Menu optionsMenu(Audio234833 screen) {
    Menu menu = new PopupMenu(screen, null).getMenu();
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void listsItsTracksFromTheMainScreen() {
    Audio234833 screen = open();
    assertEquals("Gecko Sounds 5", screen.getActionBar().getTitle().toString());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Gecko call 5.1", text(row(screen, 0), R.id.row_title));
    assertEquals("Gecko call 5.3", text(row(screen, 2), R.id.row_title));
  }

  @Test
  public void playsATappedRowAndTheControlsActOnTheService() {
    Audio234833 screen = open();
    View controls = screen.findViewById(R.id.music_controls);
    row(screen, 1).performClick();
    run();
    assertTrue(service.isPlaying());
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 5.2", text(controls, R.id.track_title));
    assertEquals("0:01", text(controls, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("Playing", text(row(screen, 1), R.id.row_state));

    screen.findViewById(R.id.pause).performClick();
    run();
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
    run();
    assertEquals(500, service.getPosition());
    screen.findViewById(R.id.play).performClick();
    run();
    assertTrue(service.isPlaying());

    screen.findViewById(R.id.next).performClick();
    run();
    assertEquals("Gecko call 5.3", service.getNowPlayingText());
    screen.findViewById(R.id.prev).performClick();
    screen.findViewById(R.id.prev).performClick();
    run();
    assertEquals("Gecko call 5.1", text(controls, R.id.track_title));

    shadowOf(screen).clickMenuItem(R.id.stop);
    run();
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    Audio234833 screen = open();
    screen.findViewById(R.id.indicator_shuffle).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    Menu menu = optionsMenu(screen);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

    // A screen opened again starts with the modes chosen last.
    menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void sharesWhatPlaysAndARow() {
    Audio234833 screen = open();
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Gecko call 5.1", share.getStringExtra(Intent.EXTRA_TEXT));

    choose(screen, 2, 4);
    assertEquals("Listening to Gecko call 5.3",
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTagsOfTheRowsAsset() throws Exception {
    // The tags belong to the asset file, whichever descriptor opens it.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    AssetFileDescriptor file = app.getAssets().openFd("gecko_2.mp3");
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");

    Audio234833 screen = open();
    choose(screen, 1, 6);
    run();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View info = dialog.getWindow().getDecorView();
    assertEquals("Gecko call 5.2", text(info, R.id.title_text));
    assertEquals("A short gecko call, sound 2 of list 5.", text(info, R.id.description_text));
    assertEquals("Gecko", text(info, R.id.artist_text));
    assertEquals("Calls", text(info, R.id.album_text));
    assertEquals("2020", text(info, R.id.year_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio234833 screen = open();
    choose(screen, 2, 1);
    run();
    Intent set = otherServices.get(otherServices.size() - 1);
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals("gecko_3.mp3", ((AudioItem) set.getParcelableExtra(
        "com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM")).url);
    assertEquals(RingtoneManager.TYPE_RINGTONE,
        set.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1));

    // Without storage permission it asks for it, and sets the sound once granted.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    otherServices.clear();
    choose(screen, 0, 3);
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
    assertEquals(3, request.requestCode);
    run();
    assertTrue(otherServices.isEmpty());
    screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    run();
    assertEquals(RingtoneManager.TYPE_ALARM, otherServices.get(0).getIntExtra(
        "com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1));

    // Without the right to write settings it asks to go to the settings screen.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    assertFalse(Settings.System.canWrite(app));
    choose(screen, 1, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    run();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
  }
}
