package com.ellavo.mp3suaratokek;

import android.content.Context;

/** What the screens need to know about the app: its theme colour and its name. */
public final class AppUtils {

  private AppUtils() {
  }

  /** The app's theme colour, colorPrimary of the context's theme. */
  public static int getThemeColor(Context context) {
    return ThemeUtils.getColor(context, R.attr.colorPrimary);
  }

  /**
   * The app's name, as the launcher shows it. The screens pass their theme colour along; the name
   * does not depend on it.
   */
  public static String getAppName(Context context, int themeColor) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
