/*
 * Opens the store page named by a configured sublink string, and picks the link form by which
 * store StoreLauncher reports. Each branch hands openLink a primary link and a web fallback,
 * except the other-store branch, which passes the same URL twice.
 */
package com.mivorio.dev710560.app759896;

import android.content.Context;
import android.widget.Toast;

public class Market234100 {
 
 public void runIntent(Context ctx) {
  String sub = ctx.getApplicationContext()
	   .getResources()
	   .getString(R.string.Market234100_sublink);
  if (StoreLauncher.isAmazonStore()) {
   String appId = StoreLauncher.getAmazonAppId(sub);
   // An empty app ID means no link can be built, so a short toast is shown instead.
   if (appId.length() > 0) {
    StoreLauncher.openLink(ctx,
	      "amzn://apps/" + appId,
	      "http://www.amazon.com/gp/mas/dl/" + appId);
   }
   else {
    Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show(); 
   }
  }
  else if (StoreLauncher.isOtherStore()) {
   String linkUrl = StoreLauncher.getOtherStoreLink(ctx, sub);
   // A null or empty link does nothing.
   if (linkUrl != null && !linkUrl.equals(""))
    StoreLauncher.openLink(ctx, linkUrl, linkUrl);
  }
  else {
   // For example, a sublink starting with details? or developer? gets the apps/ web path, one
   // starting with dev? gets the https apps/ path, and anything else goes directly under store/.
   String webDomain = (!sub.startsWith("details?") && !sub.startsWith("developer?")) ? 
   (sub.startsWith("dev?") ? "https://play.google.com/store/apps/" + sub : "http://play.google.com/store/" + sub) : 
   "http://play.google.com/store/apps/" + sub;
   StoreLauncher.openLink(ctx, "market://" + sub, webDomain);
  }
 }
}
