/*
 * Keeps small helpers for WebviewActivity and NetworkChangeReceiver. One shows or hides the
 * connection banner on the UI thread, and another reads whether the active network is connected. A
 * third asks the launcher once to pin a shortcut to WebviewActivity and keeps a flag so it never
 * asks again. The last reports whether no process with the package's name is in the foreground.
 * NetworkChangeReceiver passes IsConnected's answer on to its listener.
 */
package com.garrinex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.view.View;

import java.util.List;

public class Common {

    // May be called off the UI thread (NetworkCallback): the view work runs on the UI thread
    void ShowErrorMessage(final Activity activity, final boolean isConnected) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A true isConnected hides the banner and false shows it, so callers pass the
                // current state, not an error flag.
                activity.findViewById(R.id.ConnectionMessage).setVisibility(isConnected ? View.GONE : View.VISIBLE);
            }
        });
    }

    static boolean IsConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected, so the
        // method never throws on either.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    static void CreateShortCut(Activity activity) {
        // The preferences file is named after the package, and it holds only the "ShortCut" flag
        // here.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("ShortCut", false)) {
            return;
        }
        // The explicit component plus ACTION_MAIN is the intent the pinned shortcut fires when
        // tapped.
        Intent shortcutIntent = new Intent(activity.getApplicationContext(), WebviewActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, "WebviewActivity")
                .setIntent(shortcutIntent)
                .setShortLabel(activity.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(activity, R.mipmap.ic_launcher))
                .build();
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
        // The flag is set right after the request and requestPinShortcut's result is not read, so
        // a declined request is not repeated on later starts.
        sharedPreferences.edit().putBoolean("ShortCut", true).apply();
    }

    static boolean isAppIsInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list skips the loop and counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly like the package counts, and only at
                // IMPORTANCE_FOREGROUND; IMPORTANCE_CACHED, for example, falls through.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return false;
                }
            }
        }
        return true;
    }
}
