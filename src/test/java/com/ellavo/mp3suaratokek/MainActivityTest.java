/*
 * Tests the launcher screen. The first test finds the launcher activity through the manifest,
 * starts it, prints its title and list rows, and checks that there are seven rows headed by "Gecko
 * Sounds 1". The other tests tap rows on MainActivity and check which activity intent is started,
 * including the store link and its fallback to a web page when no app resolves the store intent.
 */
package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The start: resolves the launcher from the manifest, starts it and prints what it shows. */
  @Test
  public void startsTheLauncher() throws Exception {
    // Restricting the package means only this app's manifest entries can match.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    // The first match's class name is loaded by reflection, so the test follows whichever activity
    // the manifest marks as launcher.
    String name = found.get(0).activityInfo.name;
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
    Activity activity = Robolectric.buildActivity(type, main).setup().get();
    ListView list = activity.findViewById(android.R.id.list);
    // The printed lines only go to the test log; the assertions follow.
    System.out.println("Started " + name + ": " + activity.getTitle());
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
    assertEquals(7, list.getCount());
    assertEquals("Gecko Sounds 1", list.getItemAtPosition(0));
  }

  @Test
  public void tapsOpenTheScreenOrTheStorePage() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = activity.getListView();
    // performItemClick takes a view, a position and an id; row 5 is expected to open Audio234835.
    list.performItemClick(null, 5, 5);
    assertEquals("com.ellavo.mp3suaratokek.Audio234835",
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // Row 6 starts an ACTION_VIEW intent with the store URI for this package.
    list.performItemClick(null, 6, 6);
    Intent market = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.ellavo.mp3suaratokek", market.getDataString());
  }

  @Test
  public void storeLinkFallsBackToTheWebPageWhenNoAppTakesIt() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With checkActivities on, starting an intent that nothing resolves throws
    // ActivityNotFoundException as on a device, and nothing here resolves the store URI.
    shadowOf(activity.getApplication()).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://play.google.com/store/apps/details?id=com.ellavo.mp3suaratokek"));
    // A made-up browser is registered for the web URI only, so only the fallback intent can be
    // started.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
    activity.getListView().performItemClick(null, 6, 6);
    // Only the data URI is compared, which is enough to tell the web intent apart from the store
    // intent.
    assertEquals(web.getData(), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
  }
}
