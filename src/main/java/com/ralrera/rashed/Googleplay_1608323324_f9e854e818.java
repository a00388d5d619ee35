/*
 * Opens an app-store page named by a string resource and logs the opened uri with EventTracker.
 * MarketHelper picks the branch: Amazon, an alternate market, or Google Play. Each branch passes
 * openUri a store uri and a web url, the alternate market using one uri for both.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1608323324_f9e854e818 {
 public void runIntent(Context context) {
  // ----------------------------------------------------------------------------
  // Intent to open market page.
  // ----------------------------------------------------------------------------
  final String sublink =  context.getApplicationContext().getResources().getString(R.string.Googleplay_1608323324_f9e854e818_sublink);
  if (MarketHelper.isAmazon()) {
   // AMAZON
   final String appId = MarketHelper.getAppId(sublink);
   // An empty app id shows a toast instead of opening anything.
   if (appId.length() > 0) {
    final String uri = "amzn://apps/" + appId;
    MarketHelper.openUri(context, uri, "http://www.amazon.com/gp/mas/dl/" + appId);
    EventTracker.logEvent("Market", uri, null);
   } else {
    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
   }
  } else if (MarketHelper.usesAlternateMarket()) {
   final String uri = MarketHelper.getAlternateMarketUri(context, sublink);
   // A null or empty alternate uri opens nothing, with no toast.
   if (uri != null && !uri.equals("")) {
    MarketHelper.openUri(context, uri, uri);
    EventTracker.logEvent("Market", uri, null);
   }
  } else {
   // GOOGLE
   final String uri = "market://" + sublink;
   String fallbackUrl = "http://play.google.com/store/";
   if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
    fallbackUrl = "http://play.google.com/store/apps/";
   } else if (sublink.startsWith("dev?")) {
    fallbackUrl = "https://play.google.com/store/apps/";
   }
   MarketHelper.openUri(context, uri,
     fallbackUrl + sublink);
   EventTracker.logEvent("Market", uri, null);
  }
 }
}
