/*
 * Runs the Audio234830 screen, reached from the main screen's second row, through listing,
 * playback controls, shuffle and repeat modes, sharing, track info and setting sounds. setUp opens
 * the screen before each test. Every test therefore starts on a fresh screen whose first track is
 * already current, and the harness fields screen, service and started show what the screen did.
 * The tests tap rows, buttons and menu items, then check both the service state and the views the
 * screen updates in reply.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The Gecko Sounds 2 screen, opened from the main screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio234830Test extends ScreenHarness<Audio234830> {

  /** Every sound is one second long. */
  public Audio234830Test() {
    // 1 is the main screen's second row; the 1000 ms length makes the total time read 0:01.
    super(Audio234830.class, 1, 1000);
  }

  @Before
  public void setUp() {
    open();
  }

  @Test
  public void listsItsTracksAndPlaysTheTappedOne() {
    assertEquals(3, rowCount());
    assertEquals("Gecko call 2.1", text(row(0), R.id.row_title));
    // the first start plays the first track
    assertEquals("Gecko call 2.1", service.getCurrentItem().title);

    // Row 2 holds the third track, 2.3; a tap makes it current and playing and swaps pause in for
    // play.
    clickRow(2);
    assertTrue(service.isPlaying());
    assertEquals("Gecko call 2.3", service.getCurrentItem().title);
    assertEquals("Gecko call 2.3", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
  }

  @Test
  public void controlsActOnTheService() {
    // Seeking 600 ms into the one second track works before any row is tapped, on the track the
    // first start made current.
    seek(600);
    assertEquals(600, service.getPosition());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());

    // From track 2.1, next shows 2.2 and prev returns to 2.1, so the order follows the list.
    click(R.id.next);
    assertEquals("Gecko call 2.2", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Gecko call 2.1", service.getCurrentItem().title);

    clickMenuItem(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

    // the repeat button goes round to off; the submenu sets a mode too
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    // The submenu items set ONE_TRACK and SEQUENTIAL by themselves, without going through the
    // button's order.
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

    // a screen opened again shows the modes last chosen
    open();
    menu = optionsMenu();
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 2.1");

    // With the service stopped, the list's current track is named.
    clickRow(1);
    clickMenuItem(R.id.stop);
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 2.2");
  }

  @Test
  public void trackInfoShowsTheTrackAndItsTags() throws Exception {
    tagAsset("gecko_3.mp3");
    pick(1, R.string.audio_context_menu_track_info);
    // Row 1 is gecko_3.mp3, the asset tagged above, so the dialog shows its tags, including the
    // year line.
    View info = assertTrackInfo("Gecko call 2.2", "A short gecko call, sound 2 of list 2.");
    assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // without the right to change settings, the screen asks for it first
    canWriteSettings(false);
    // The settings request carries this app's package as its data, so the system screen opens on
    // this app.
    pick(1, R.string.audio_context_menu_ringtone);
    assertEquals("package:com.ellavo.mp3suaratokek", acceptWriteSettingsRequest().getDataString());

    // then for storage
    canWriteSettings(true);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // This second pick of row 1, with settings writable but storage denied, asks only for storage
    // and starts nothing.
    pick(1, R.string.audio_context_menu_ringtone);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    assertTrue(started.isEmpty());

    // granted, it hands the row's item and the sound type to SetRingtoneService
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // After the grant, the start carries row 1's gecko_3.mp3 and the ringtone type chosen before
    // the request, so the screen keeps that choice across the request.
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    deliver();
    assertSetsSound(started.remove(0), "gecko_3.mp3", RingtoneManager.TYPE_RINGTONE);

    // With both rights held, row 2, gecko_4.mp3, starts as an alarm at once, with no deliver()
    // needed.
    pick(2, R.string.audio_context_menu_alarm_sound);
    assertSetsSound(started.remove(0), "gecko_4.mp3", RingtoneManager.TYPE_ALARM);
  }
}
