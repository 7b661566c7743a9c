/*
 * Unit tests for Playlist and AudioItem. They cover how advance and previous move the current
 * index under each repeat mode, how a shuffled pass is ordered, index bounds and null lookups, the
 * sameness checks, and an AudioItem round trip through a parcelled Intent. Playlists come from a
 * helper that builds asset tracks named t0.mp3, t1.mp3 and so on, reusing the file names as titles
 * and descriptions.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens and the playback service rest on: play order, bounds, sameness. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private static Playlist playlist(String id, int size) {
    String[] files = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "t" + i + ".mp3";
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander(id, "name").expand(files, files, files, types).build();
  }

  @Test
  public void advanceAndPreviousFollowTheRepeatMode() {
    Playlist list = playlist("a", 3);
    // A fresh playlist moves to 0 on a manual advance; an automatic advance past the last index,
    // with the repeat mode as built, gives -1.
    list.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, list.currentIndex());
    list.setCurrentIndex(2);
    list.advance(Playlist.AdvanceReason.AUTOMATIC);
    assertEquals(-1, list.currentIndex());

    // ALL_TRACKS wraps 2 to 0 going forward and 0 to 2 going back.
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    list.setCurrentIndex(2);
    list.advance(Playlist.AdvanceReason.AUTOMATIC);
    assertEquals(0, list.currentIndex());
    list.previous();
    assertEquals(2, list.currentIndex());

    // ONE_TRACK keeps 2 on an automatic advance, a manual advance still wraps 2 to 0, and previous
    // from 0 stays at 0.
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    list.advance(Playlist.AdvanceReason.AUTOMATIC);
    assertEquals(2, list.currentIndex());
    list.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, list.currentIndex());
    list.previous();
    assertEquals(0, list.currentIndex());
  }

  @Test
  public void shuffleKeepsTheCurrentTrackFirstAndPlaysEachOnce() {
    Playlist list = playlist("a", 6);
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.setCurrentIndex(4);
    list.shuffle();
    int[] visited = new int[6];
    Set<Integer> seen = new HashSet<>();
    // The starting track 4 is recorded as the first of the pass before five manual advances.
    visited[0] = 4;
    seen.add(4);
    for (int i = 1; i < 6; i++) {
      list.advance(Playlist.AdvanceReason.MANUAL);
      visited[i] = list.currentIndex();
      seen.add(list.currentIndex());
    }
    // Six distinct indexes over six advances-plus-start means the pass visits each track once.
    assertEquals(6, seen.size());
    // Stepping back retraces the recorded order exactly, ending on the starting track 4.
    for (int i = 5; i > 0; i--) {
      assertEquals(visited[i], list.currentIndex());
      list.previous();
    }
    assertEquals(4, list.currentIndex());
    list.setCurrentIndex(visited[5]);
    list.advance(Playlist.AdvanceReason.MANUAL);
    // Advancing from the last track of the shuffled order ends the pass at -1.
    assertEquals(-1, list.currentIndex());
  }

  @Test
  public void boundsSamenessAndLookups() {
    Playlist list = playlist("a", 2);
    // Valid indexes run from 0 to size - 1; lookups outside that range give null, and so does
    // currentItem before any index is set.
    assertFalse(list.isValidIndex(-1) || list.isValidIndex(2));
    assertNull(list.getItem(2));
    assertNull(list.urlAt(-1));
    assertNull(list.currentItem());
    assertEquals("t1.mp3", list.urlAt(1));

    Playlist other = playlist("a", 2);
    // Two separately built lists with the same id and tracks match but are not the same instance;
    // a different id, null, or an extra track breaks sameness.
    assertTrue(list.matches(other) && list.hasSameTracks(other));
    assertFalse(list.matches(playlist("b", 2)) || list.matches(null) || list.sameInstanceAs(other));
    assertFalse(list.hasSameTracks(playlist("a", 3)));

    AudioItem copy = other.getItem(1);
    // indexOf with an item compares by identity, so an equal item from another list gives -1,
    // while the url form finds index 1.
    assertEquals(-1, list.indexOf(copy));
    assertEquals(1, list.indexOf(copy.url));
    assertEquals(1, list.indexOf(list.getItem(1)));
  }

  @Test
  public void audioItemTravelsInIntentsAndCompares() {
    AudioItem item = new AudioItem("http://127.0.0.1/s", "T", "D", AudioItem.Source.LIVE);
    item.artist = "A";
    item.year = "1999";
    Intent intent = new Intent().putExtra("item", item);
    AudioItem back = roundTrip(intent);
    assertEquals("T", back.title);
    assertEquals("D", back.description);
    assertEquals("A", back.artist);
    // album was never set and stays null after the round trip.
    assertNull(back.album);
    assertEquals("1999", back.year);
    // A LIVE item with an http URL is remote, not cacheable and not an asset.
    assertTrue(back.source.isLive() && back.isRemote() && !back.isCacheable() && !back.isAsset());
    assertTrue(back.matches(item) && AudioItem.areSame(null, null));
    assertFalse(AudioItem.areSame(item, null) || AudioItem.areSame(null, item));
    // areSame treats two nulls as the same and one null as different; two empty items never match.
    assertFalse(AudioItem.empty().matches(AudioItem.empty()));
  }

  /**
   * Writes the intent into a Parcel, rewinds to position 0 and reads it back; the extras class
   * loader lets the bundle rebuild the AudioItem.
   */
  private static AudioItem roundTrip(Intent intent) {
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent read = Intent.CREATOR.createFromParcel(parcel);
    read.setExtrasClassLoader(AudioItem.class.getClassLoader());
    return read.getParcelableExtra("item");
  }
}
