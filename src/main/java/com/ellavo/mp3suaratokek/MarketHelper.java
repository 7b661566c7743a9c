package com.ellavo.mp3suaratokek;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** The store this build is made for, and opening its page for the app. */
public class MarketHelper {

  /** Store settings of this build: "google", "amazon" or "custom". */
  static final String STORE = "google";
  /** For a custom store: the web address to which the sublink is appended. */
  static final String CUSTOM_MARKET_URL = "";

  public static boolean isAmazon() {
    return "amazon".equals(STORE);
  }

  public static boolean isCustomMarket() {
    return "custom".equals(STORE);
  }

  /** The package named by a "details?id=" sublink, or "" when the sublink names none. */
  public static String getAmazonSku(String sublink) {
    String prefix = "details?id=";
    return sublink.startsWith(prefix) ? sublink.substring(prefix.length()) : "";
  }

  public static String getMarketUrl(Context context, String sublink) {
    return CUSTOM_MARKET_URL.isEmpty() ? "" : CUSTOM_MARKET_URL + sublink;
  }

  /** Views the market uri, or the fallback web address when no app handles it. */
  public static void openMarketLink(Context context, String uri, String fallbackUrl) {
    try {
      view(context, uri);
    } catch (ActivityNotFoundException e) {
      try {
        view(context, fallbackUrl);
      } catch (ActivityNotFoundException e2) {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static void view(Context context, String uri) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
