package com.ellavo.mp3suaratokek;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio234829Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  /** Services the screen started other than AudioService, in order. */
  private final List<Intent> started = new ArrayList<>();
  private ActivityController<Audio234829> controller;

  @Before
  public void setUp() {
    // Every sound is a minute long; tasks run their background part at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.ellavo.mp3suaratokek.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), service.onBind(null));
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
  }

  /** Opens the screen from the main screen, as a user does. */
  private Audio234829 open() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.getListView().performItemClick(null, 0, 0);
    Intent intent = shadowOf(main).getNextStartedActivity();
    controller = Robolectric.buildActivity(Audio234829.class, intent).setup();
    deliver();
    return controller.get();
  }

  /** Hands the intents the screen started to AudioService and lets its broadcasts arrive. */
  private void deliver() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        started.add(intent);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  private static View row(Audio234829 screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(Audio234829 screen, int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private void click(Audio234829 screen, int id) {
    screen.findViewById(id).performClick();
    deliver();
  }

  /** Long-presses a row and picks the context-menu entry with the given title. */
  private void pick(Audio234829 screen, int position, String title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(screen, position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (title.equals(item.getTitle().toString())) {
        screen.onContextItemSelected(item);
        deliver();
        return;
      }
    }
    throw new AssertionError("no entry " + title);
  }

  /** Settings.System.canWrite answers by the app op the user grants on the system screen. */
  private void canWriteSettings(boolean allowed) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** The options menu as the screen makes and prepares it. */
  private static MenuBuilder optionsMenu(Audio234829 screen) {
    MenuBuilder menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void listsItsTracksAndATapPlaysThatTrack() {
    Audio234829 screen = open();
    RecyclerView list = screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Gecko call 1.1", text(row(screen, 0), R.id.row_title));
    assertEquals("Gecko call 1.3", text(row(screen, 2), R.id.row_title));

    row(screen, 1).performClick();
    deliver();
    assertTrue(service.isPlaying());
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 1.2", text(screen, R.id.track_title));
    assertEquals("1:00", text(screen, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void controlsActOnTheService() {
    Audio234829 screen = open();
    row(screen, 1).performClick();
    deliver();

    click(screen, R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(screen, R.id.play);
    assertTrue(service.isPlaying());

    click(screen, R.id.next);
    assertEquals("gecko_3.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 1.3", text(screen, R.id.track_title));
    click(screen, R.id.prev);
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    ShadowLooper.idleMainLooper();
    assertEquals(30000, service.getPosition());
    assertEquals("0:30", text(screen, R.id.time_current));

    shadowOf(screen).clickMenuItem(R.id.stop);
    deliver();
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    Audio234829 screen = open();
    click(screen, R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

    // The screen opened again after it was closed has the same modes, and its options submenus
    // show them checked.
    controller.pause().stop().destroy();
    service.setPlaylist(null); // a service with no list, so the new screen hands it its own
    MenuBuilder menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    Audio234829 screen = open();
    row(screen, 2).performClick();
    deliver();
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Gecko call 1.3", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTrackAndItsTags() throws Exception {
    // An asset is known by where it starts in the app's package, whichever descriptor opens it.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "package@" + offset);
    AssetFileDescriptor file = app.getAssets().openFd("gecko_2.mp3");
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
        file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Gecko");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    Audio234829 screen = open();
    pick(screen, 1, "Track info");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View info = dialog.getWindow().getDecorView();
    assertEquals("Gecko call 1.2", text(info, R.id.title_text));
    assertEquals("A short gecko call, sound 2 of list 1.", text(info, R.id.description_text));
    assertEquals("Gecko", text(info, R.id.artist_text));
    assertEquals("Calls", text(info, R.id.album_text));
    assertEquals("2020", text(info, R.id.year_text));
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio234829 screen = open();
    started.clear();
    pick(screen, 2, "Set as ringtone");
    Intent intent = started.remove(0);
    assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
    assertEquals("gecko_3.mp3", ((AudioItem) intent.getParcelableExtra(
        "com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM")).url);
    assertEquals(RingtoneManager.TYPE_RINGTONE, ringtoneType(intent));

    // Without the right to change settings it asks to open the system screen for it, and goes on
    // once the user comes back with the right.
    canWriteSettings(false);
    pick(screen, 0, "Set as notification sound");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.write_settings_permission_request),
        shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertTrue(started.isEmpty());
    canWriteSettings(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    deliver();
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneType(started.remove(0)));

    // Without storage access it asks for it, and goes on once granted.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pick(screen, 1, "Set as alarm sound");
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    assertTrue(started.isEmpty());
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    deliver();
    assertEquals(RingtoneManager.TYPE_ALARM, ringtoneType(started.remove(0)));
  }

  private static int ringtoneType(Intent intent) {
    return intent.getIntExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", -1);
  }
}
