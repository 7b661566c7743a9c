/*
 * Tests that AudioListAdapter fills a RecyclerView from a playlist built from the Audio234829
 * resource arrays, shows a state text only on the current row, and passes taps and long presses to
 * its two listeners with the row position. The test also checks that setPlaylist redraws the rows
 * so that only the new current row is marked.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

  /**
   * Positions received by the item and context-menu listeners, in call order.
   */
  private final List<Integer> selected = new ArrayList<>();
  private final List<Integer> menus = new ArrayList<>();

  /**
   * Builds the playlist from the four resource arrays, then sets the current index and the player
   * state directly, which decide which row shows a state and which text it shows.
   */
  private static Playlist playlist(Activity activity, int current, AudioService.PlaybackState state) {
    Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
        R.array.Audio234829_track_files, R.array.Audio234829_track_titles,
        R.array.Audio234829_track_descriptions, R.array.Audio234829_track_types).build();
    playlist.setCurrentIndex(current);
    playlist.playerState = state;
    return playlist;
  }

  /**
   * Measures and lays out the list at a fixed 480 by 800 before each read so that the RecyclerView
   * has created its child views; getChildAt(row) matches the adapter position only while every row
   * fits on screen and nothing has scrolled.
   */
  private static String text(RecyclerView list, int row, int id) {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  /** The list shows titles and the current row's state; taps and long presses reach the screen. */
  @Test
  public void rowsShowTheTracksAndPassTapsAndLongPresses() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AudioListAdapter adapter = new AudioListAdapter(activity,
        new AudioListAdapter.ItemSelectListener() {
          @Override
          public void onItemSelected(int position) {
            selected.add(position);
          }
        },
        new AudioListAdapter.ContextMenuListener() {
          @Override
          public void onCreateItemContextMenu(ContextMenu menu, int position) {
            menus.add(position);
          }
        },
        playlist(activity, 1, AudioService.PlaybackState.Paused), R.layout.audio_list_row_audio234829);
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(adapter);
    activity.setContentView(list);

    assertEquals("Gecko call 1.3", text(list, 2, R.id.row_title));
    assertEquals("", text(list, 0, R.id.row_state));
    assertEquals("Paused", text(list, 1, R.id.row_state));

    // A tap on row 2 should reach only the item listener, and a long press on row 1 should reach
    // only the context-menu listener.
    list.getChildAt(2).performClick();
    list.getChildAt(1).performLongClick();
    assertEquals(Arrays.asList(2), selected);
    assertEquals(Arrays.asList(1), menus);
    // Positions below zero or past the last row give null rather than throwing.
    assertNull(adapter.getItem(-1));
    assertNull(adapter.getItem(3));

    // A new playlist redraws the rows: the old current row loses its mark.
    adapter.setPlaylist(playlist(activity, 0, AudioService.PlaybackState.Playing));
    // Index 0 is now current and playing, so it shows Playing while row 1 goes blank.
    assertEquals("Playing", text(list, 0, R.id.row_state));
    assertEquals("", text(list, 1, R.id.row_state));
  }
}
