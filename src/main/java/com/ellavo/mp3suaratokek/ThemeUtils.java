package com.ellavo.mp3suaratokek;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;

/** Reads the colours of the app's theme and of the styles it names. */
public final class ThemeUtils {

  private static final int[] TEXT_COLORS = {
      android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

  /** The text colours of each style that obtainStyle read, by style id; null where it has none. */
  private static final SparseArray<Integer[]> styleColors = new SparseArray<>();

  private ThemeUtils() {
  }

  /** The style that a theme attribute of the context names, or 0 if the theme sets none. */
  public static int resolveAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * Reads a style's own primary and secondary text colours, as the style and its parents set
   * them, not the theme around it. The handle it returns, for getTextColor and
   * getSecondaryTextColor, is the style id.
   */
  public static int obtainStyle(Context context, int style) {
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(style, true);
    TypedArray values = theme.obtainStyledAttributes(TEXT_COLORS);
    Integer[] colors = new Integer[TEXT_COLORS.length];
    for (int i = 0; i < colors.length; i++) {
      if (values.hasValue(i)) {
        colors[i] = values.getColor(i, 0);
      }
    }
    values.recycle();
    styleColors.put(style, colors);
    return style;
  }

  /** The primary text colour of a style from obtainStyle, black if it has none. */
  public static int getTextColor(int style) {
    Integer color = styleColors.get(style)[0];
    return color != null ? color : Color.BLACK;
  }

  /** The secondary text colour of a style from obtainStyle, or defaultColor if it has none. */
  public static int getSecondaryTextColor(int style, int defaultColor) {
    Integer color = styleColors.get(style)[1];
    return color != null ? color : defaultColor;
  }

  /** The colour that a theme attribute of the context gives, 0 if the theme sets none. */
  public static int getColor(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    int color = values.getColor(0, 0);
    values.recycle();
    return color;
  }
}
