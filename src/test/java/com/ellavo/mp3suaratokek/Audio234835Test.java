/*
 * Tests Audio234835, the main screen's sixth row, with one-second sounds, through its list,
 * controls, shuffle and repeat modes, sharing, track info and ringtone setting. setUp opens the
 * screen before each test, so tests act on the harness's screen field and check its service and
 * started fields. The ringtone test denies both rights at once and shows the order in which the
 * screen asks: the settings right first, storage second.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio234835 as a user reaches it: tapped in the main screen's list. */
@RunWith(RobolectricTestRunner.class)
public class Audio234835Test extends ScreenHarness<Audio234835> {

  /** Every sound the player opens lasts one second. */
  public Audio234835Test() {
    super(Audio234835.class, 5, 1000);
  }

  @Before
  public void setUp() {
    open();
  }

  @Test
  public void listsItsTracksAndPlaysTheTappedOne() {
    assertEquals("Gecko call 6.2", text(row(1), R.id.row_title));
    assertEquals(3, rowCount());

    // Row 2 is gecko_4.mp3; its 1000 ms length reads as 0:01.
    clickRow(2);
    assertTrue(service.isPlaying());
    assertEquals("gecko_4.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 6.3", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
  }

  @Test
  public void controlsActOnTheService() {
    // Row 0 is gecko_2.mp3, so next goes to gecko_3.mp3 and prev comes back to it.
    clickRow(0);
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());
    click(R.id.next);
    assertEquals("gecko_3.mp3", service.getCurrentItem().url);
    click(R.id.prev);
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);

    seek(500);
    assertEquals(500, service.getPosition());

    clickMenuItem(R.id.stop);
    assertTrue(service.isStopped());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

    // The reopened screen shows the kept modes checked; one more tap on each button then turns
    // shuffle off and moves repeat from ONE_TRACK to ALL_TRACKS.
    open();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    clickRow(1);
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 6.2");
  }

  @Test
  public void trackInfoShowsTheTrackAndItsTags() throws Exception {
    // The screen opens the asset itself.
    tagAsset("gecko_3.mp3");
    pick(1, R.string.audio_context_menu_track_info);
    // Row 1 is the tagged gecko_3.mp3, so the dialog shows its title and description.
    assertTrackInfo("Gecko call 6.2", "A short gecko call, sound 2 of list 6.");
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(false);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Without the right to write settings, a dialog offers the system's settings screen.
    pick(2, R.string.audio_context_menu_ringtone);
    acceptWriteSettingsRequest();

    // Back with the right but no storage permission, the screen asks for it.
    canWriteSettings(true);
    // The settings result is fed in by calling onActivityResult directly, with request code 50 and
    // result 0; the screen then asks for storage, which is still denied.
    screen.onActivityResult(50, 0, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    deliver();
    // Nothing starts while storage is denied, even after deliver().
    assertTrue(started.isEmpty());

    // With both, the row's item and the type go to SetRingtoneService.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The new pick starts at once with both rights held, and started.get(0) shows nothing started
    // before it.
    pick(2, R.string.audio_context_menu_ringtone);
    assertSetsSound(started.get(0), "gecko_4.mp3", RingtoneManager.TYPE_RINGTONE);
  }
}
