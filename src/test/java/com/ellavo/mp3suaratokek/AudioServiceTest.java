/*
 * Drives AudioService through its start-command actions using Robolectric's shadow MediaPlayer and
 * checks the ordered stream of state, now-playing text and error broadcasts. setUp makes every
 * data source a one-second sound, takes the service instance from its binder, installs a two-track
 * asset playlist and turns auto-play off. send delivers one action with a track index and idles
 * the main looper so that work the player posts to it runs. events returns only the broadcasts
 * made since its previous call, so tests call it once to drain earlier events before the step they
 * check.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private static final String BROADCAST = "com.ellavo.mp3suaratokek.broadcast.";
  private static final String EXTRA = "com.ellavo.mp3suaratokek.extra.";
  /**
   * Length of every fake sound, in milliseconds; finishTrack advances the clock by exactly this
   * much.
   */
  private static final int LENGTH_MS = 1000;

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Playlist playlist;
  /**
   * How many broadcasts events has already returned.
   */
  private int seen;

  @Before
  public void setUp() {
    // Every data source the player opens holds a one-second sound that prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH_MS, 0));
    Intent bind = new Intent("com.ellavo.mp3suaratokek.audio.action.START", null, app,
        AudioService.class);
    AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
    // The binder's serviceRef yields the instance that every later call in the test uses.
    service = (AudioService) ((LocalBinder<?>) created.onBind(bind)).serviceRef.get();
    playlist = playlist("gecko_1.mp3", "gecko_2.mp3");
    service.setPlaylist(playlist);
    service.startIndex = 0;
    service.setAutoPlay(false);
  }

  /**
   * The titles are always "One" and "Two" whatever the files are, so the now-playing texts in
   * events identify the track index.
   */
  private static Playlist playlist(String... files) {
    return new Playlist.PlaylistExpander("sounds", "Sounds")
        .expand(files, new String[] {"One", "Two"}, new String[] {"", ""},
            new String[] {"asset", "asset"})
        .build();
  }

  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void finishTrack() {
    // Moving the main looper clock forward by 1000 ms lets the shadow player reach the end of the
    // track, so completion handling runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS));
  }

  /** The states, now-playing texts and errors broadcast since the last call. */
  private List<String> events() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    List<String> events = new ArrayList<>();
    for (Intent intent : sent.subList(seen, sent.size())) {
      String action = intent.getAction();
      if ((BROADCAST + "STATE_CHANGED").equals(action)) {
        events.add(intent.getStringExtra(EXTRA + "STATE"));
      } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
        events.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
      } else if ((BROADCAST + "ERROR").equals(action)) {
        events.add("ERROR");
      }
    }
    // Remembering the count makes the next call start after these broadcasts.
    seen = sent.size();
    return events;
  }

  @Test
  public void playPauseNextAndStop() {
    send(service.getPlayAction(), 0);
    // Starting a track broadcasts its title, then Preparing, then Playing once the shadow player
    // has prepared.
    assertEquals(Arrays.asList("One", "Preparing", "Playing"), events());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    assertEquals(LENGTH_MS, service.getDuration());

    // Replacing the playlist while playing leaves the state at Playing; the original list is
    // restored so the later index checks apply to it.
    service.setPlaylist(playlist("gecko_3.mp3", "gecko_4.mp3"));
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    service.setPlaylist(playlist);

    send(service.getPauseAction(), 0);
    assertEquals(Arrays.asList("Paused"), events());
    send(service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Playing"), events());

    // Next moves from index 0 to 1, so the title becomes "Two" and the item's url becomes
    // gecko_2.mp3.
    send(service.getNextAction(), 0);
    assertEquals(Arrays.asList("Two", "Preparing", "Playing"), events());
    assertEquals(1, playlist.currentIndex());
    assertEquals("gecko_2.mp3", service.getCurrentItem().url);

    send(service.getStopAction(), 0);
    assertEquals(Arrays.asList("Stopped"), events());
    assertFalse(service.hasTrack());
    // After stop there is no track and the position reads -1.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void completionFollowsTheRepeatMode() {
    // With OFF, finishing the last track (index 1) broadcasts only Stopped.
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 1);
    events();
    finishTrack();
    assertEquals(Arrays.asList("Stopped"), events());

    // With ALL_TRACKS, finishing index 1 wraps to index 0 and starts it.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), 1);
    events();
    finishTrack();
    assertEquals(Arrays.asList("One", "Preparing", "Playing"), events());
    assertEquals(0, playlist.currentIndex());

    // With ONE_TRACK, finishing index 0 replays the same index.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    finishTrack();
    assertEquals(Arrays.asList("One", "Preparing", "Playing"), events());
    assertEquals(0, playlist.currentIndex());
  }

  @Test
  public void anItemThatCannotBeOpenedStopsWithAnError() {
    service.setPlaylist(playlist("missing.mp3", "gecko_1.mp3"));
    send(service.getPlayAction(), 0);
    // The failing item ends in Stopped and then ERROR, and no "Two" appears, so playback does not
    // move on to the second item.
    assertEquals(Arrays.asList("One", "Preparing", "Stopped", "ERROR"), events());
  }
}
