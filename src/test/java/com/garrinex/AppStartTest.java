/*
 * Launches WebviewActivity through the package's launch intent, as the launcher would. It checks
 * the startup state: the layout's views, the home address with a numeric id, the user agent
 * suffix, the "Android" bridge and the WebView client class. It then checks that the splash hides
 * after four seconds and that the usage record file is written.
 */
package com.garrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;


import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Job 1, and the app's start: launches WebviewActivity as the launcher does
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheSite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume, so the page load and the record write have
        // already happened.
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, launch).setup().get();

        for (int id : new int[] {R.id.SwipeRefresh, R.id.ErrorView, R.id.ConnectionMessage}) {
            assertNotNull(activity.findViewById(id));
        }
        WebView webView = activity.findViewById(R.id.WebView);
        ShadowWebView shadowWebView = shadowOf(webView);
        String url = shadowWebView.getLastLoadedUrl();
        // The dots and the question mark are escaped so only this exact address matches; the
        // captured digits must lie from 1 to 100, and any id in that range passes.
        Matcher matcher = Pattern.compile("https://contesthub\\.example/appHome-net\\.php\\?id=(\\d+)").matcher(url);
        assertTrue(url, matcher.matches());
        int n = Integer.parseInt(matcher.group(1));
        assertTrue(n >= 1 && n <= 100);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" enter2winAPP"));
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof JSReceiver);
        assertEquals("LGWebViewClient", shadowWebView.getWebViewClient().getClass().getSimpleName());

        View splash = activity.findViewById(R.id.SplashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // idleFor moves the paused main looper's clock ahead four seconds, running the delayed
        // posts that hide the splash.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());

        File record = new File(context.getFilesDir(), "AppData.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(record.toPath())));
        assertEquals(context.getPackageName(), data.getString("aPackage"));
        // The count of 1 holds only when no earlier launch in the same test wrote the record.
        assertEquals(1, data.getInt("totalViews"));
        System.out.println("WebviewActivity shows " + url + " with the record " + data);
    }
}
