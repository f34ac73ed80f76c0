package com.evderel.mp3fullbass.myapp;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Layout measures that ColumnGridLayoutManager bases its column choice on.
 */
public final class ScreenUtils {

  private ScreenUtils() {
  }

  /**
   * True where the layout's smallest width is 600dp or more.
   */
  public static boolean isWideLayout(final Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /**
   * The width in pixels that the layout has in portrait: the smaller of the display's two sides.
   */
  public static int getLayoutWidth(final Context context) {
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
