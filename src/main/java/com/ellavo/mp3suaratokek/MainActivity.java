/*
 * Shows one list row per entry of SCREENS, labelled from TITLES at the same index, plus a last row
 * for the market link. A tap below SCREENS.length opens the activity named by that entry; the last
 * row runs Market199189.
 */
package com.ellavo.mp3suaratokek;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by their titles and the market link. It is the parent that
 * R.array.activity_000_classes names.
 */
public class MainActivity extends ListActivity {

  static final String[] SCREENS = {"Audio234829", "Audio234830", "Audio234831", "Audio234832",
      "Audio234833", "Audio234835"};
  /**
   * Kept parallel to SCREENS: the same length and order.
   */
  static final int[] TITLES = {R.string.Audio234829_activity_title, R.string.Audio234830_activity_title,
      R.string.Audio234831_activity_title, R.string.Audio234832_activity_title,
      R.string.Audio234833_activity_title, R.string.Audio234835_activity_title};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The extra slot holds the market row, at index SCREENS.length.
    String[] labels = new String[SCREENS.length + 1];
    for (int i = 0; i < SCREENS.length; i++) {
      labels[i] = getString(TITLES[i]);
    }
    labels[SCREENS.length] = getString(R.string.Market199189_title);
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    if (position < SCREENS.length) {
      // The class is looked up by name only when tapped, so a misspelled entry fails then and not
      // at compile time.
      startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    } else {
      new Market199189().runIntent(this);
    }
  }
}
