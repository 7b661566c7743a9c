/*
 * Builds a store link from the Market199189_sublink string resource and passes it to MarketHelper,
 * checking three cases in order: an Amazon SKU link, a custom market URL, or Google Play market
 * and web URLs.
 */
package com.ellavo.mp3suaratokek;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market199189 {
	
	public void runIntent(Context context) {
		Resources resources = context.getApplicationContext().getResources();
		String sublink = resources.getString(R.string.Market199189_sublink);
		/* check if is amazon app or google play */
		
		if (MarketHelper.isAmazon()) {
			String sku = MarketHelper.getAmazonSku(sublink);
			// An empty SKU leaves nothing to link to, so a short toast reports it instead.
			if (sku.length() > 0) {
			/* launch intent with sku */
				MarketHelper.openMarketLink(context, "amzn://apps/" + sku, "http://www.amazon.com/gp/mas/dl/" + sku);
			 }
			 else
			 {
				 Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			 }
			
		}else if (MarketHelper.isCustomMarket()) {
			String url = MarketHelper.getMarketUrl(context, sublink);
			if (url == null || url.equals("")) {
				
			}
			else {
				MarketHelper.openMarketLink(context, url, url);
			}
			
		}
		else {
			String urlMarket = "market://" + sublink;
			String urlBrowser = "http://play.google.com/store/" + sublink;
			// For "details?id=x" the web URL becomes play.google.com/store/apps/details?id=x;
			// prefixes not matched here stay directly under /store/.
			if (sublink.startsWith("details?") ||
				sublink.startsWith("developer?")) {
				urlBrowser = "http://play.google.com/store/apps/" + sublink;
			}
			else if (sublink.startsWith("dev?")) {
				urlBrowser = "https://play.google.com/store/apps/" + sublink;
			}
			/* launch intent with sublink */
			MarketHelper.openMarketLink(context, urlMarket,urlBrowser );		
		}

	}

}
