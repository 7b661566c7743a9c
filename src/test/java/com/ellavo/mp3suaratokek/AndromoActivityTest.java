/*
 * Robolectric tests that build a minimal AndromoActivity subclass with setup() and check what the
 * base class does with its hooks: the content view, toolbar title, options menu, toolbar swatch
 * colours and Up navigation. The last test also reads theme colours through ThemeUtils and
 * AppUtils on the started screen. Every test builds its own fresh screen, so no state carries over
 * between them.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

  /** The least screen: answers the hooks as the audio screens do. */
  public static class Screen extends AndromoActivity {
    /**
     * Written only by onToolbarSwatchReady, so they keep 0 until the base class calls that hook.
     */
    int swatchColor;
    int swatchTextColor;

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean isParentReachable() { return new ParentHelper().isReachable(this, "material"); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() { return ""; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected void onToolbarSwatchReady(int color, int textColor) {
      swatchColor = color;
      swatchTextColor = textColor;
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio234829_activity_title);
    }
    /**
     * The menu is inflated before the super overload runs, and the share item the first test looks
     * for comes from that inflate.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
      return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
  }

  @Test
  public void setsContentTitleMenuAndThemeColours() {
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    assertNotNull(screen.findViewById(R.id.recycler));
    assertEquals("Gecko Sounds 1", screen.getActionBar().getTitle().toString());
    assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
    // -1 is 0xFFFFFFFF as an ARGB int, which is opaque white, for both the swatch colour and its
    // text colour.
    assertEquals(-1, screen.swatchColor);
    assertEquals(-1, screen.swatchTextColor);
  }

  @Test
  public void homeGoesUpToTheParent() {
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    // Selecting home must report the item as handled, start the parent screen named by the class
    // array and finish this one.
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals("com.ellavo.mp3suaratokek.MainActivity", up.getComponent().getClassName());
    // The Up intent needs FLAG_ACTIVITY_CLEAR_TOP.
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void themeGivesToolbarAndAppColours() {
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    int toolbar = ThemeUtils.resolveAttribute(screen, R.attr.toolbar_theme);
    assertEquals(R.style.ToolbarTheme, toolbar);
    // The handle is the style id itself, and obtainStyle must run before getTextColor: a style
    // that was never obtained has no cached entry, and indexing it would throw.
    int style = ThemeUtils.obtainStyle(screen, toolbar);
    assertEquals(0xFF1B1B1B, ThemeUtils.getTextColor(style));
    assertEquals(0xFF757575, ThemeUtils.getSecondaryTextColor(style, 7));
    // A style without a secondary text colour gives the default, not the theme's.
    assertEquals(7, ThemeUtils.getSecondaryTextColor(
        ThemeUtils.obtainStyle(screen, android.R.style.Widget_ProgressBar), 7));
    // The colour resolved from the theme attribute and the one AppUtils reports must agree.
    assertEquals(0xFF2E7D32, ThemeUtils.getColor(screen, R.attr.colorPrimary));
    assertEquals(0xFF2E7D32, AppUtils.getThemeColor(screen));
    assertEquals("Gecko Sounds", AppUtils.getAppName(screen, AppUtils.getThemeColor(screen)));
  }
}
