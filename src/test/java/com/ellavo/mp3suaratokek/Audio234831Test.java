/*
 * Checks the Audio234831 screen, the main screen's third row, where each sound lasts one second.
 * It covers the track list, the controls that act on the player service, shuffle and repeat modes
 * kept across visits, sharing, the track info dialog, and the ringtone path through both
 * permission requests. setUp opens the screen so every test starts on it, and the harness's
 * service and started fields show the effects of each tap.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio234831 as a user reaches it: the third row of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio234831Test extends ScreenHarness<Audio234831> {

  /** Every sound is one second long. */
  public Audio234831Test() {
    super(Audio234831.class, 2, 1000);
  }

  @Before
  public void setUp() {
    open();
  }

  @Test
  public void listsItsTracksAndATapPlaysThatTrack() {
    assertEquals("Gecko call 3.1", text(row(0), R.id.row_title));
    assertEquals("Gecko call 3.3", text(row(2), R.id.row_title));
    assertEquals(3, rowCount());

    // Row 1 is gecko_4.mp3; tapping it plays it and shows its title and the 0:01 total in the
    // controls.
    clickRow(1);
    assertEquals("gecko_4.mp3", service.getCurrentItem().url);
    assertTrue(service.isPlaying());
    assertEquals("Gecko call 3.2", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
  }

  @Test
  public void pauseNextPreviousStopAndTheSeekBarActOnTheService() {
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    // Next from the paused state moves to 3.2 and plays it, so a skip ends the pause.
    click(R.id.next);
    assertEquals("Gecko call 3.2", service.getNowPlayingText());
    assertTrue(service.isPlaying());
    click(R.id.prev);
    assertEquals("Gecko call 3.1", service.getNowPlayingText());

    seek(500);
    assertEquals(500, service.getPosition());

    // Stop hides the pause button, since nothing is playing any more.
    clickMenuItem(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(View.GONE, visibility(R.id.pause));
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

    // A later visit to the screen keeps both modes and shows them in the options submenus.
    open();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

    // On the reopened screen one more repeat tap goes from ALL_TRACKS to OFF, so the button's
    // order picks up from the kept mode.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    clickRow(2);
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 3.3");
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
    tagAsset("gecko_4.mp3");
    pick(1, R.string.audio_context_menu_track_info);
    assertTrackInfo("Gecko call 3.2", "A short gecko call, sound 2 of list 3.");
  }

  @Test
  public void setAsRingtoneStartsTheServiceOnceThePermissionsAreGiven() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(false);
    pick(1, R.string.audio_context_menu_ringtone);

    // Without the settings permission the screen asks for it first...
    Intent settings = acceptWriteSettingsRequest();
    assertEquals("package:com.ellavo.mp3suaratokek", settings.getDataString());

    // ...then, once it is given, for the storage permission.
    canWriteSettings(true);
    // The result code passed back is 0, RESULT_CANCELED, yet the screen goes on to ask for
    // storage, so it acts on the right set just before rather than on the code.
    shadowOf(screen).receiveResult(settings, 0, null);
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    // Even after deliver() nothing starts while storage is still denied.
    deliver();
    assertTrue(started.isEmpty());

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The grant is handed back under the request's own code; the start then carries row 1's
    // gecko_4.mp3 as ringtone.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    deliver();
    assertSetsSound(started.remove(0), "gecko_4.mp3", RingtoneManager.TYPE_RINGTONE);

    // With both permissions given it starts the service at once.
    pick(2, R.string.audio_context_menu_ringtone);
    // Row 2 is gecko_1.mp3, so the rows do not follow file-number order.
    assertSetsSound(started.remove(0), "gecko_1.mp3", RingtoneManager.TYPE_RINGTONE);
  }
}
