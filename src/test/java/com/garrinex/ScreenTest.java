/*
 * Exercises WebviewActivity's screen behaviour through small helpers. start() builds the activity
 * with an optional "messageUrl" extra. installCustomTabsBrowser() registers a browser that
 * CustomTabsHelper will pick, and request() fakes a WebResourceRequest. connectivity() sets the
 * active network, and startedSecondsAgo() backdates the session start in the usage record. Each
 * test then covers one area: links handed in, links in the page, errors, refresh, back and exit,
 * connection, usage record or shortcut.
 */
package com.garrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.support.customtabs.CustomTabsService;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Jobs 2 to 9: the screen's links, errors, refresh, back and exit, connection, usage record and shortcut
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Only the prefix is compared, since the id after it varies per start.
     */
    private static final String HOME = "https://contesthub.example/appHome-net.php?id=";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppData appData = new AppData();
    /**
     * The key today's entry has in the record's "viewDates".
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView webView;

    /**
     * Each call replaces the controller, activity and WebView fields; the previous activity is
     * left as it was.
     */
    private void start(String messageUrl) {
        Intent intent = new Intent(context, WebviewActivity.class);
        if (messageUrl != null) {
            intent.putExtra("messageUrl", messageUrl);
        }
        controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.WebView);
    }

    /**
     * A browser needs both a VIEW activity for http and https and a Custom Tabs service in the
     * same package, so CustomTabsHelper returns "org.browser".
     */
    private void installCustomTabsBrowser() {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
        packageManager.addServiceIfNotPresent(tabs);
        packageManager.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed address, every boolean method with false and
        // everything else with null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private ShadowConnectivityManager connectivity(boolean connected) {
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        // A null active network is what Common.IsConnected reads as disconnected.
        connectivity.setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return connectivity;
    }

    private void startedSecondsAgo(int seconds) throws JSONException {
        JSONObject record = appData.ReadFile(context);
        // StartTime is in milliseconds: 90 seconds ago is now minus 90,000.
        record.put("StartTime", System.currentTimeMillis() - seconds * 1000L);
        appData.WriteFile(context, record.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkHandedIn() {
        start("https://other.example/page");
        // With no Custom Tabs browser, a foreign address starts nothing and the home page loads
        // instead.
        assertNull(nextStarted());
        assertTrue(lastUrl().startsWith(HOME));

        // A subdomain of the site loads directly in the WebView.
        start("https://news.contesthub.example/item?id=7");
        assertEquals("https://news.contesthub.example/item?id=7", lastUrl());

        installCustomTabsBrowser();
        // With a browser installed, the foreign address opens in a tab and home still loads behind
        // it.
        start("https://other.example/page");
        Intent tab = nextStarted();
        assertEquals("org.browser", tab.getPackage());
        assertEquals(Uri.parse("https://other.example/page"), tab.getData());
        assertTrue(lastUrl().startsWith(HOME));
    }

    @Test
    public void linksInThePage() {
        start(null);
        // This host is treated as part of the site and loads in place.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://contesthub-alt.example/a"));
        assertEquals("https://contesthub-alt.example/a", lastUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("http://www.contesthub.example/b")));
        assertEquals("http://www.contesthub.example/b", lastUrl());

        // no Custom Tabs browser: the string form stays put, the request form loads in the WebView
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://other.example/c"));
        assertNull(nextStarted());
        assertEquals("http://www.contesthub.example/b", lastUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://other.example/d")));
        // The request overload, unlike the string one, loads the foreign address in place.
        assertEquals("https://other.example/d", lastUrl());

        installCustomTabsBrowser();
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://other.example/e")));
        assertEquals(Uri.parse("https://other.example/e"), nextStarted().getData());
        // Hosts that only resemble the site, a non-web scheme and a missing scheme all go to the
        // browser.
        for (String url : new String[] {"https://other.example/f", "ftp://contesthub.example/x",
                "https://contesthub.example.other.test/", "https://evilcontesthub.example/", "contesthub.example/x"}) {
            assertTrue(url, client().shouldOverrideUrlLoading(webView, url));
            assertEquals("org.browser", nextStarted().getPackage());
        }
        // Host matching ignores case.
        assertTrue(client().shouldOverrideUrlLoading(webView, "HTTPS://A.CONTESTHUB.EXAMPLE/x"));
        assertEquals("HTTPS://A.CONTESTHUB.EXAMPLE/x", lastUrl());
    }

    @Test
    public void pageFinishedAndPageErrors() {
        start(null);
        View errorView = activity.findViewById(R.id.ErrorView);
        for (int code : new int[] {-1, -2, -6, -8}) {
            errorView.setVisibility(View.GONE);
            client().onReceivedError(webView, code, "failed", "https://contesthub.example/");
            // Code -1 leaves the error view hidden; the other codes show it.
            assertEquals(code == -1 ? View.GONE : View.VISIBLE, errorView.getVisibility());
        }
        errorView.setVisibility(View.GONE);
        // The overload with a request and a WebResourceError shows the error view just as the
        // older one does.
        client().onReceivedError(webView, request("https://contesthub.example/"), new WebResourceError() {
            public int getErrorCode() {
                return -8;
            }

            public CharSequence getDescription() {
                return "timed out";
            }
        });
        assertEquals(View.VISIBLE, errorView.getVisibility());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.SwipeRefresh);
        swipe.setRefreshing(true);
        connectivity(false);
        client().onPageFinished(webView, "https://contesthub.example/");
        // onPageFinished always stops the refresh spinner, but offline it leaves the error view
        // showing.
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, errorView.getVisibility());
        connectivity(true);
        client().onPageFinished(webView, "https://contesthub.example/");
        // Once back online, a finished page hides the error view.
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void pullAndRetryReload() {
        start(null);
        activity.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        ViewGroup errorView = activity.findViewById(R.id.ErrorView);
        errorView.setVisibility(View.VISIBLE);
        // The error view's first child is the retry control, and clicking it reloads.
        assertTrue(errorView.getChildAt(0).performClick());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackThenAsksToExit() throws Exception {
        start(null);
        ShadowWebView shadowWebView = shadowOf(webView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowWebView.setCanGoBack(true);
        // With history, back goes back and shows no dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowWebView.setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The negative button only closes the dialog; the activity keeps running.
        assertFalse(activity.isFinishing());

        // Backdating the session makes the exit add at least 90 seconds.
        startedSecondsAgo(90);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This manager allows every permission but throws on System.exit, so the JVM survives and
        // the exit status can be checked; the finally block removes it.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The activity is finishing, and the session is added to totalTime with StartTime reset to
        // 0.
        assertTrue(activity.isFinishing());
        JSONObject record = appData.ReadFile(context);
        assertTrue(record.getDouble("totalTime") >= 90);
        assertEquals(0, record.getLong("StartTime"));
    }

    @Test
    public void connectionLostAndBack() throws Exception {
        start(null);
        View message = activity.findViewById(R.id.ConnectionMessage);
        ShadowConnectivityManager connectivity = connectivity(true);
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            // onLost runs off the main thread, as system callbacks can; the banner change is
            // posted, so idling is needed before checking.
            Thread lost = new Thread(() -> callback.onLost(network));
            lost.start();
            lost.join();
            idle();
            assertEquals(View.VISIBLE, message.getVisibility());
            callback.onAvailable(network);
            idle();
            assertEquals(View.GONE, message.getVisibility());
        }
        // Exactly one callback is registered, and destroy unregisters it.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());

        // older devices: the receiver tells the listener that onResume set
        connectivity(false);
        new NetworkChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, message.getVisibility());
        connectivity(true);
        new NetworkChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.GONE, message.getVisibility());

        // API 24 to 27 register the receiver on the activity, and destroy lets it go
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by later tests, so the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            start(null);
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).contains(activity.NetworkReceiver));
            controller.pause().stop().destroy();
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void usageRecordCountsStarts() throws Exception {
        start(null);
        JSONObject record = appData.ReadFile(context);
        assertEquals(1, record.getJSONObject("viewDates").getJSONObject(today).getInt("V"));
        // The first start counts one view for today and clears "FirstInstall".
        assertFalse(context.getSharedPreferences(context.getPackageName(), 0).getBoolean("FirstInstall", true));

        // A stored version differs from the one expected afterwards; the next start should replace
        // it and count a second view.
        record.put("CurrentVer", "1.0.1");
        appData.WriteFile(context, record.toString());
        start(null);
        record = appData.ReadFile(context);
        assertEquals(2, record.getInt("totalViews"));
        assertEquals(2, record.getJSONObject("viewDates").getJSONObject(today).getInt("V"));
        assertEquals("1.0.2", record.getString("CurrentVer"));
    }

    @Test
    public void usageRecordTimesTheAppInTheBackground() throws Exception {
        start(null);
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // A foreground process with the package's name makes the app count as visible, so stopping
        // adds no time.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        startedSecondsAgo(60);
        controller.pause().stop();
        assertEquals(0, appData.ReadFile(context).getDouble("totalTime"), 0);

        controller.restart().resume();
        long restarted = appData.ReadFile(context).getLong("StartTime");
        // Resuming starts a new session, stamped within the last ten seconds.
        assertTrue(System.currentTimeMillis() - restarted < 10000);
        startedSecondsAgo(60);
        // IMPORTANCE_CACHED makes the app count as background, so stopping adds at least 60
        // seconds to totalTime and to today's "T", then resets StartTime.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        controller.pause().stop();
        JSONObject record = appData.ReadFile(context);
        assertTrue(record.getDouble("totalTime") >= 60);
        assertTrue(record.getJSONObject("viewDates").getJSONObject(today).getDouble("T") >= 60);
        assertEquals(0, record.getLong("StartTime"));
    }

    @Test
    public void usageRecordRules() throws Exception {
        // no record, or one with fewer than 8 keys: rebuilt from the device
        assertEquals(context.getPackageName(), appData.GetJson(context, "aPackage"));
        appData.WriteFile(context, "{\"a\":1}");
        JSONObject whole = (JSONObject) appData.GetJson(context, null);
        // The rebuilt record has at least 8 keys and drops the unknown one.
        assertTrue(whole.length() >= 8);
        assertFalse(whole.has("a"));

        // at most 16 days are kept: the oldest goes
        JSONObject dates = new JSONObject();
        for (int day = 1; day <= 16; day++) {
            dates.put(String.format("2026-01-%02d", day), new JSONObject().put("V", 1).put("T", 0));
        }
        whole.put("viewDates", dates);
        appData.WriteFile(context, whole.toString());
        // Updating "viewDates" adds today to sixteen stored days, so the earliest is dropped to
        // keep 16 and today's view count starts at 1.
        appData.UpdateJson(context, "viewDates", "");
        JSONObject kept = (JSONObject) appData.GetJson(context, "viewDates");
        assertEquals(16, kept.length());
        assertFalse(kept.has("2026-01-01"));
        assertEquals(1, kept.getJSONObject(today).getInt("V"));

        // DeleteFile reports success and removes the record file.
        assertTrue(appData.DeleteFile(context));
        assertFalse(new File(context.getFilesDir(), "AppData.json").exists());
    }

    @Test
    public void shortcutAskedForOnce() {
        start(null);
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(new ComponentName(context, WebviewActivity.class), pinned.get(0).getIntent().getComponent());

        ShadowShortcutManager.reset(); // the launcher forgets it: a later start must not ask again
        start(null);
        // After the reset nothing is pinned, because the stored flag stops a second request.
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
    }
}
