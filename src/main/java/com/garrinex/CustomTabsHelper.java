/*
 * Picks a browser package that can open links as Custom Tabs. It lists every activity that handles
 * an http VIEW intent and keeps those whose package also answers the Custom Tabs connection
 * service. The default handler wins when it qualifies.
 */
package com.garrinex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

class CustomTabsHelper {

    // The package of a browser that offers Custom Tabs, the default browser first; null when there is none
    static String getPackageNameToUse(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The address only serves to find browsers and is never opened.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
        ResolveInfo defaultInfo = packageManager.resolveActivity(viewIntent, 0);
        String defaultPackage = defaultInfo == null ? null : defaultInfo.activityInfo.packageName;
        String found = null;
        for (ResolveInfo info : packageManager.queryIntentActivities(viewIntent, 0)) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                // Example: if A and B both offer the service and B is the default, B is returned;
                // if neither is the default, A is returned, being first in query order.
                if (info.activityInfo.packageName.equals(defaultPackage)) {
                    return defaultPackage;
                }
                if (found == null) {
                    found = info.activityInfo.packageName;
                }
            }
        }
        return found;
    }
}
