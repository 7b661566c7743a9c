/*
 * Covers Audio234832, entered through the main screen's fourth row with minute-long sounds. It
 * checks opening with the first track playing, the controls, and shuffle and repeat changed both
 * by buttons and by submenu. It also covers sharing from the options menu and from a row, track
 * info, and the ringtone, alarm and settings permission paths. Menu checks here go through the
 * nested submenus with the checked helper, and mode choices are made by calling
 * onOptionsItemSelected directly.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio234832's jobs, each on the screen as a user opens it from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio234832Test extends ScreenHarness<Audio234832> {

  /** Every sound is a minute long. */
  public Audio234832Test() {
    super(Audio234832.class, 3, 60000);
  }

  /**
   * Reaches the entry through its parent item's submenu; a missing id on either level ends in a
   * NullPointerException.
   */
  private static boolean checked(Menu menu, int submenu, int id) {
    return menu.findItem(submenu).getSubMenu().findItem(id).isChecked();
  }

  @Test
  public void opensFromTheMainScreenListsItsTracksAndPlaysTheFirst() {
    Audio234832 screen = open();
    assertEquals("Gecko Sounds 4", screen.getActionBar().getTitle());
    assertEquals(3, rowCount());
    assertEquals("Gecko call 4.2", text(row(1), R.id.row_title));
    // On opening, row 0, gecko_4.mp3, is current and its row shows Playing, so the screen starts
    // the first track itself.
    assertEquals("gecko_4.mp3", service.getCurrentItem().url);
    assertEquals("Playing", text(row(0), R.id.row_state));
  }

  @Test
  public void aTappedRowPlaysAndTheControlsActOnTheService() {
    open();
    // Row 1 is gecko_1.mp3; the 60000 ms length reads as 1:00 in the total.
    clickRow(1);
    assertEquals("gecko_1.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 4.2", text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());
    click(R.id.next);
    assertEquals("Gecko call 4.3", service.getNowPlayingText());
    click(R.id.prev);
    assertEquals("Gecko call 4.2", service.getNowPlayingText());

    // Half of the minute, 30000 ms, shows as 0:30.
    seek(30000);
    assertEquals(30000, service.getPosition());
    assertEquals("0:30", text(R.id.time_current));

    // After stop the controls show no track title at all.
    clickMenuItem(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
    Audio234832 screen = open();
    click(R.id.indicator_shuffle);
    // The toast texts are matched as literal English strings, so they depend on the default
    // resources' wording.
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    Menu menu = optionsMenu();
    assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
    assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));

    // Passing the real submenu items to onOptionsItemSelected sets ONE_TRACK and SEQUENTIAL
    // without going through the buttons' order.
    screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single));
    screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

    // Opened again, the screen shows the modes chosen last.
    open();
    menu = optionsMenu();
    assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_off));
    assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_single));
  }

  @Test
  public void shareSendsWhatPlaysOrTheChosenRow() {
    open();
    // With nothing tapped, share names 4.1, which opening made current; the row menu's share names
    // that row instead.
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 4.1");

    pick(2, R.string.audio_context_menu_share);
    assertShared("Listening to Gecko call 4.3");
  }

  @Test
  public void trackInfoShowsTheTitleDescriptionAndTheAssetsTags() throws Exception {
    tagAsset("gecko_4.mp3");
    open();
    pick(0, R.string.audio_context_menu_track_info);
    View info = assertTrackInfo("Gecko call 4.1", "A short gecko call, sound 1 of list 4.");
    // The shoutcast heading stays hidden for a bundled asset.
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
  }

  @Test
  public void setAsRingtoneStartsTheServiceWithThePermissionsAndAsksWithoutThem() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Audio234832 screen = open();
    canWriteSettings(false);
    pick(1, R.string.audio_context_menu_ringtone);
    // The settings request is accepted but no result comes back; the test then simply makes the
    // right available.
    acceptWriteSettingsRequest();

    canWriteSettings(true);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pick(1, R.string.audio_context_menu_alarm_sound);
    // The storage request for the alarm pick carries request code 3, and nothing starts.
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    assertTrue(started.isEmpty());

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With storage granted a new pick starts at once; started.get(0) shows that neither earlier
    // pick started anything.
    pick(1, R.string.audio_context_menu_ringtone);
    assertSetsSound(started.get(0), "gecko_1.mp3", RingtoneManager.TYPE_RINGTONE);
  }
}
