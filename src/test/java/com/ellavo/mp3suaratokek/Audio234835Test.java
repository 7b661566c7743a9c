package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio234835 as a user reaches it: tapped in the main screen's list. */
@RunWith(RobolectricTestRunner.class)
public class Audio234835Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Audio234835 screen;

  @Before
  public void setUp() {
    // Every sound the player opens lasts one second; track-info lookups run at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.ellavo.mp3suaratokek.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), service.onBind(null));
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
        cache.onBind(null));
    screen = open();
  }

  private Audio234835 open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, 5, 5);
    Intent intent = shadowOf(main).getNextStartedActivity();
    Audio234835 opened = Robolectric.buildActivity(Audio234835.class, intent).setup().get();
    forward();
    return opened;
  }

  /** Hands the intents started for AudioService to it; returns the other started services. */
  private List<Intent> forward() {
    List<Intent> others = new ArrayList<>();
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        others.add(intent);
      }
      ShadowLooper.idleMainLooper();
    }
    return others;
  }

  private View row(int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    forward();
  }

  /** Builds a row's context menu as a long press does and picks its entry of the group. */
  private void contextMenu(int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    ShadowLooper.idleMainLooper();
  }

  private Menu optionsMenu(Audio234835 activity) {
    Menu menu = new PopupMenu(activity, null).getMenu();
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void listsItsTracksAndPlaysTheTappedOne() {
    assertEquals("Gecko call 6.2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

    row(2).performClick();
    forward();
    assertTrue(service.isPlaying());
    assertEquals("gecko_4.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 6.3", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void controlsActOnTheService() {
    row(0).performClick();
    forward();
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(service.isPlaying());
    click(R.id.next);
    assertEquals("gecko_3.mp3", service.getCurrentItem().url);
    click(R.id.prev);
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
    ShadowLooper.idleMainLooper();
    assertEquals(500, service.getPosition());

    shadowOf(screen).clickMenuItem(R.id.stop);
    forward();
    assertTrue(service.isStopped());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

    Menu menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    menu = optionsMenu(screen);
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    row(1).performClick();
    forward();
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Gecko call 6.2", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTrackAndItsTags() throws Exception {
    // The screen opens the asset itself: its tags are found by the asset's place in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    AssetFileDescriptor file = app.getAssets().openFd("gecko_3.mp3");
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");

    contextMenu(1, 6);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Gecko call 6.2", ((TextView) dialog.findViewById(R.id.title_text)).getText());
    assertEquals("A short gecko call, sound 2 of list 6.",
        ((TextView) dialog.findViewById(R.id.description_text)).getText());
    assertEquals("Gecko", ((TextView) dialog.findViewById(R.id.artist_text)).getText());
    assertEquals("Calls", ((TextView) dialog.findViewById(R.id.album_text)).getText());
    assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText());
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ERRORED);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Without the right to write settings, a dialog offers the system's settings screen.
    contextMenu(2, 1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        shadowOf(screen).getNextStartedActivity().getAction());

    // Back with the right but no storage permission, the screen asks for it.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    screen.onActivityResult(50, 0, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(forward().isEmpty());

    // With both, the row's item and the type go to SetRingtoneService.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    contextMenu(2, 1);
    Intent intent = forward().get(0);
    assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
    AudioItem item = intent.getParcelableExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM");
    assertEquals("gecko_4.mp3", item.url);
    assertEquals(RingtoneManager.TYPE_RINGTONE,
        intent.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1));
  }
}
