/*
 * Drives the Audio234829 screen, entered from the main screen's first row, through a user's jobs:
 * listing and tapping tracks, the play, pause, next, previous, seek and stop controls, the shuffle
 * and repeat buttons, sharing, the track info dialog and setting a sound as ringtone, notification
 * or alarm. Each test opens the screen with open() from ScreenHarness. The harness's service field
 * then shows what the screen asked of the player, and its started list shows what the screen
 * started. In the ringtone test the order matters: a start only appears after a missing right is
 * given back and deliver() has run.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The harness is typed to this screen, so open() hands back an Audio234829 and the helpers act on
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio234829Test extends ScreenHarness<Audio234829> {

  /** Every sound is a minute long. */
  public Audio234829Test() {
    // The 0 picks the main screen's first row as the way in; the 60000 ms length is why the total
    // time reads 1:00.
    super(Audio234829.class, 0, 60000);
  }

  @Test
  public void listsItsTracksAndATapPlaysThatTrack() {
    open();
    assertEquals(3, rowCount());
    assertEquals("Gecko call 1.1", text(row(0), R.id.row_title));
    assertEquals("Gecko call 1.3", text(row(2), R.id.row_title));

    // Row 1 maps to gecko_2.mp3; the tap both starts playback and fills the controls, where pause
    // replaces play.
    clickRow(1);
    assertTrue(service.isPlaying());
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 1.2", text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
  }

  @Test
  public void controlsActOnTheService() {
    open();
    clickRow(1);

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());

    // Next from gecko_2.mp3 reaches gecko_3.mp3 and prev returns, so the service steps in list
    // order here.
    click(R.id.next);
    assertEquals("gecko_3.mp3", service.getCurrentItem().url);
    assertEquals("Gecko call 1.3", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);

    seek(30000);
    assertEquals(30000, service.getPosition());
    assertEquals("0:30", text(R.id.time_current));

    clickMenuItem(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheirModes() {
    open();
    // Each mode change is checked on the service and in its toast; two repeat taps step from
    // ONE_TRACK to ALL_TRACKS.
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

    // The screen opened again after it was closed has the same modes, and its options submenus
    // show them checked.
    controller.pause().stop().destroy();
    service.setPlaylist(null); // a service with no list, so the new screen hands it its own
    open();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    open();
    clickRow(2);
    clickMenuItem(R.id.share);
    assertShared("Listening to Gecko call 1.3");
  }

  @Test
  public void trackInfoShowsTheTrackAndItsTags() throws Exception {
    tagAsset("gecko_2.mp3");
    open();
    // pick(row, label) chooses a row's context menu entry; row 1 is the gecko_2.mp3 asset tagged
    // above.
    pick(1, R.string.audio_context_menu_track_info);
    assertTrackInfo("Gecko call 1.2", "A short gecko call, sound 2 of list 1.");
  }

  @Test
  public void setAsRingtoneStartsTheServiceOrAsksForThePermissions() {
    // With storage mounted, settings writable and storage granted, the first pick needs no request
    // and starts at once with row 2's gecko_3.mp3 as ringtone.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio234829 screen = open();
    pick(2, R.string.audio_context_menu_ringtone);
    assertSetsSound(started.remove(0), "gecko_3.mp3", RingtoneManager.TYPE_RINGTONE);

    // Without the right to change settings it asks to open the system screen for it, and goes on
    // once the user comes back with the right.
    canWriteSettings(false);
    pick(0, R.string.audio_context_menu_notification_sound);
    // Nothing starts while the settings screen is out; the start comes only after the result
    // returns with the right now given and deliver() has run.
    Intent settings = acceptWriteSettingsRequest();
    assertTrue(started.isEmpty());
    canWriteSettings(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    deliver();
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneType(started.remove(0)));

    // Without storage access it asks for it, and goes on once granted.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pick(1, R.string.audio_context_menu_alarm_sound);
    // The request is read back so its own code and permissions can be handed to
    // onRequestPermissionsResult, as the system would.
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    assertTrue(started.isEmpty());
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    deliver();
    assertEquals(RingtoneManager.TYPE_ALARM, ringtoneType(started.remove(0)));
  }
}
