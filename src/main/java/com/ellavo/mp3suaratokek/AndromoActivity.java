package com.ellavo.mp3suaratokek;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets a screen's content, puts its title in the window's action
 * bar, takes it up to its parent and hands it the toolbar colours. A screen answers the hooks
 * below; the app has no analytics and no detail screens, so the base reads none of those hooks.
 */
public abstract class AndromoActivity extends FragmentActivity {

  /** Tells whether a screen can go up to its parent. */
  public static class ParentHelper {
    /**
     * A "material" screen goes up through the home arrow of its action bar, to the first class
     * that getParentClassNamesArray names; without a name there is no parent.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      return "material".equals(style) && activity.getParentClassNamesArray().length > 0;
    }
  }

  /** Sets the screen's layout; onCreate calls it before the screen looks up its views. */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  /** Class names of the parent screens, the parent first. */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isDetailActivity();

  /**
   * Colours the screen's controls like its toolbar: the toolbar's background colour and its text
   * colour, -1 for each that the theme gives.
   */
  protected abstract void onToolbarSwatchReady(int color, int textColor);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (!isToolbarEnabled()) {
      getActionBar().hide();
    }
    if (getHandleCustomWindowColor()) {
      getWindow().setStatusBarColor(AppUtils.getThemeColor(this));
    }
    if (isParentReachable()) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /** The colours are known once the screen is created: no image gives a swatch, so the theme's. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(-1, -1);
  }

  /** Shows the title in the window's action bar. */
  protected void setToolbarTitle(int titleId) {
    getActionBar().setTitle(titleId);
  }

  /**
   * Ends a screen's onCreateOptionsMenu, after the screen inflated its own items with inflater.
   * The base adds no items; the menu shows unless hidden is set.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
    return !hidden && super.onCreateOptionsMenu(menu);
  }

  /** The home arrow goes back to the parent screen, which is brought to the top of the task. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
