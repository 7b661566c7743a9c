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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio234832's jobs, each on the screen as a user opens it from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio234832Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  /** Services the screen started other than AudioService, in order. */
  private final List<Intent> started = new ArrayList<>();

  @Before
  public void setUp() {
    // Every sound is a minute long; lookups run their background part at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // An asset's data source is known by its place in the app package, whichever descriptor opens it.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
  }

  @After
  public void tearDown() {
    DataSource.reset();
  }

  /** Taps the screen's row on the main screen and starts what that opens. */
  private Audio234832 open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, 3, 3);
    Intent intent = shadowOf(main).getNextStartedActivity();
    Audio234832 screen = Robolectric.buildActivity(Audio234832.class, intent).setup().get();
    forward();
    return screen;
  }

  /** Hands the intents the screen started to AudioService, keeps the others, runs the broadcasts. */
  private void forward() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        started.add(intent);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static View row(Audio234832 screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(position);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Builds a row's context menu, as a long press does, and picks the entry of a group. */
  private void pickFromRow(Audio234832 screen, int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(screen, position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
        forward();
        return;
      }
    }
    throw new AssertionError("no entry of group " + group);
  }

  private static Menu optionsMenu(Audio234832 screen) {
    Menu menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  private static boolean checked(Menu menu, int submenu, int id) {
    return menu.findItem(submenu).getSubMenu().findItem(id).isChecked();
  }

  /** Settings.System.canWrite answers by the app's WRITE_SETTINGS app-op. */
  private void canWriteSettings(boolean allowed) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void click(Audio234832 screen, int id) {
    screen.findViewById(id).performClick();
    forward();
  }

  @Test
  public void opensFromTheMainScreenListsItsTracksAndPlaysTheFirst() {
    Audio234832 screen = open();
    assertEquals("Gecko Sounds 4", screen.getActionBar().getTitle());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Gecko call 4.2", text(row(screen, 1), R.id.row_title));
    assertEquals("gecko_4.mp3", service.getCurrentItem().url);
    assertEquals("Playing", text(row(screen, 0), R.id.row_state));
  }

  @Test
  public void aTappedRowPlaysAndTheControlsActOnTheService() {
    Audio234832 screen = open();
    row(screen, 1).performClick();
    forward();
    assertEquals("gecko_1.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 4.2", text(screen.getWindow().getDecorView(), R.id.track_title));
    assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    click(screen, R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(screen, R.id.play);
    assertTrue(service.isPlaying());
    click(screen, R.id.next);
    assertEquals("Gecko call 4.3", service.getNowPlayingText());
    click(screen, R.id.prev);
    assertEquals("Gecko call 4.2", service.getNowPlayingText());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    forward();
    assertEquals(30000, service.getPosition());
    assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));

    shadowOf(screen).clickMenuItem(R.id.stop);
    forward();
    assertTrue(service.isStopped());
    assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
    Audio234832 screen = open();
    click(screen, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    click(screen, R.id.indicator_repeat);
    click(screen, R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    Menu menu = optionsMenu(screen);
    assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
    assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));

    screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single));
    screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

    // Opened again, the screen shows the modes chosen last.
    menu = optionsMenu(open());
    assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_off));
    assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_single));
  }

  @Test
  public void shareSendsWhatPlaysOrTheChosenRow() {
    Audio234832 screen = open();
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to Gecko call 4.1", share.getStringExtra(Intent.EXTRA_TEXT));

    pickFromRow(screen, 2, 4);
    assertEquals("Listening to Gecko call 4.3",
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTitleDescriptionAndTheAssetsTags() throws Exception {
    AssetFileDescriptor file = app.getAssets().openFd("gecko_4.mp3");
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    Audio234832 screen = open();
    pickFromRow(screen, 0, 6);

    View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Gecko call 4.1", text(info, R.id.title_text));
    assertEquals("Gecko", text(info, R.id.artist_text));
    assertEquals("Calls", text(info, R.id.album_text));
    assertEquals("2020", text(info, R.id.year_text));
    assertEquals("A short gecko call, sound 1 of list 4.", text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
  }

  @Test
  public void setAsRingtoneStartsTheServiceWithThePermissionsAndAsksWithoutThem() {
    Audio234832 screen = open();
    canWriteSettings(false);
    pickFromRow(screen, 1, 1);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("The app needs to change system settings to set the sound.",
        shadowOf(ask).getMessage());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

    canWriteSettings(true);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pickFromRow(screen, 1, 3);
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    assertTrue(started.isEmpty());

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pickFromRow(screen, 1, 1);
    Intent set = started.get(0);
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    AudioItem item = set.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM");
    assertEquals("gecko_1.mp3", item.url);
    assertEquals(RingtoneManager.TYPE_RINGTONE,
        set.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1));
  }
}
