/*
 * Exercises Audio234833, the main screen's fifth row, with one-second sounds. It covers the list
 * as opened, a tapped row playing with its controls and row state updated, and shuffle and repeat
 * set by buttons and by bare menu items. It also covers sharing, track info, and setting a row's
 * sound with and without storage and settings rights. Each test calls open() for the screen it
 * needs and reads results from the harness's service and started fields. The permission test runs
 * three cases in order, so each later step depends on the rights left by the one before.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio234833Test extends ScreenHarness<Audio234833> {

  /** Every sound is one second long; the screen is the fifth row of the main screen. */
  public Audio234833Test() {
    super(Audio234833.class, 4, 1000);
  }

  @Test
  public void listsItsTracksFromTheMainScreen() {
    Audio234833 screen = open();
    assertEquals("Gecko Sounds 5", screen.getActionBar().getTitle().toString());
    assertEquals(3, rowCount());
    assertEquals("Gecko call 5.1", text(row(0), R.id.row_title));
    assertEquals("Gecko call 5.3", text(row(2), R.id.row_title));
  }

  @Test
  public void playsATappedRowAndTheControlsActOnTheService() {
    Audio234833 screen = open();
    // Titles and times are looked up inside the music_controls view, so the lookup stays within
    // that container.
    View controls = screen.findViewById(R.id.music_controls);
    clickRow(1);
    assertTrue(service.isPlaying());
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 5.2", text(controls, R.id.track_title));
    assertEquals("0:01", text(controls, R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
    // The tapped row's own state text reads Playing too.
    assertEquals("Playing", text(row(1), R.id.row_state));

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    // Seeking works while paused and moves the position to 500 ms of the 1000 ms track.
    seek(500);
    assertEquals(500, service.getPosition());
    click(R.id.play);
    assertTrue(service.isPlaying());

    // From row 1, next reaches 5.3 and two prevs go back to 5.1, one step per tap.
    click(R.id.next);
    assertEquals("Gecko call 5.3", service.getNowPlayingText());
    click(R.id.prev);
    click(R.id.prev);
    assertEquals("Gecko call 5.1", text(controls, R.id.track_title));

    clickMenuItem(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    Audio234833 screen = open();
    click(R.id.indicator_shuffle);
    // One repeat tap from the start gives ONE_TRACK, shown checked as repeat_mode_single.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

    // A RoboMenuItem carrying only an id is enough, so the screen picks the mode by item id alone.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

    // A screen opened again starts with the modes chosen last.
    open();
    menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void sharesWhatPlaysAndARow() {
    open();
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 5.1");

    pick(2, R.string.audio_context_menu_share);
    assertShared("Listening to Gecko call 5.3");
  }

  @Test
  public void trackInfoShowsTheTagsOfTheRowsAsset() throws Exception {
    tagAsset("gecko_2.mp3");
    open();
    pick(1, R.string.audio_context_menu_track_info);
    View info = assertTrackInfo("Gecko call 5.2", "A short gecko call, sound 2 of list 5.");
    // The shoutcast text stays hidden for an asset row.
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio234833 screen = open();
    pick(2, R.string.audio_context_menu_ringtone);
    // The newest start is taken, and the list is cleared before the next case, so earlier starts
    // cannot be counted as the alarm.
    assertSetsSound(started.get(started.size() - 1), "gecko_3.mp3", RingtoneManager.TYPE_RINGTONE);

    // Without storage permission it asks for it, and sets the sound once granted.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    started.clear();
    pick(0, R.string.audio_context_menu_alarm_sound);
    // Here the storage request is read as the activity the shadow recorded: an
    // ACTION_REQUEST_PERMISSIONS intent with request code 3.
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
    assertEquals(3, request.requestCode);
    assertTrue(started.isEmpty());
    // The test answers with the same code 3; after deliver() the first start is the alarm for row
    // 0.
    screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    deliver();
    assertEquals(RingtoneManager.TYPE_ALARM, ringtoneType(started.get(0)));

    // Without the right to write settings it asks to go to the settings screen.
    canWriteSettings(false);
    // Confirms that canWriteSettings(false) reaches the platform's Settings.System.canWrite before
    // the pick.
    assertFalse(Settings.System.canWrite(app));
    pick(1, R.string.audio_context_menu_notification_sound);
    acceptWriteSettingsRequest();
  }
}
