/*
 * Shows the site's pages in a full-screen WebView, with a splash overlay, pull-to-refresh, an
 * error panel and network monitoring around it. onCreate picks the start URL, registers a network
 * listener, records first-install or version data through AppData, then configures the WebView in
 * SetWebView before loading. LGWebViewClient keeps navigation to the app's own hosts inside the
 * WebView and sends every other link to a Custom Tab, while its page and error callbacks drive the
 * refresh spinner and ErrorView. Connectivity changes reach the activity either through the P+
 * NetworkCallback or through NetworkChangeReceiver's static listener, which onResume points back
 * at this activity.
 */
package com.garrinex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NetworkChangeReceiver.ConnectivityListener {

    /**
     * Registered for connectivity and airplane-mode broadcasts only on API levels N up to P-1; on
     * P and later the NetworkCallback is used instead.
     */
    BroadcastReceiver NetworkReceiver = new NetworkChangeReceiver();
    /**
     * Guards the registration block so it runs once per activity instance.
     */
    boolean RegReceiver = false;
    Common common = new Common();

    TextView ConnectionMessage;
    RelativeLayout SplashScreen, ErrorView;
    AppData appData = new AppData();
    SharedPreferences sharedPreferences = null;
    /**
     * Non-null only when the P+ callback was registered; onDestroy checks it to choose which
     * listener to unregister.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    private WebView webView;
    private SwipeRefreshLayout SwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.WebView);
        SwipeLayout = findViewById(R.id.SwipeRefresh);
        SplashScreen = findViewById(R.id.SplashScreen);
        ErrorView = findViewById(R.id.ErrorView);
        ConnectionMessage = findViewById(R.id.ConnectionMessage);
        FirebaseApp.initializeApp(this);
        Bundle bundle = getIntent().getExtras();
        Intent intent = getIntent();
        Random rand = new Random();
        // nextInt(100) returns 0 to 99, so the id is always between 1 and 100, for example 41 + 1
        // = 42 gives "...?id=42".
        int randomNumber = rand.nextInt(100) + 1;
        String url = "https://contesthub.example/appHome-net.php?id=" + randomNumber;
        String messageUrl = null;
        // A notification payload is read first; the intent string extra is only consulted when the
        // bundle gave no messageUrl, so the bundle wins if both are present.
        if (bundle != null) { //notification open
            if (bundle.getString("messageUrl") != null) {
                messageUrl = bundle.getString("messageUrl");
            }
        }
        if (intent.getExtras() != null) { // share url open
            if (messageUrl == null) {
                if (intent.getStringExtra("messageUrl") != null) {
                    messageUrl = intent.getStringExtra("messageUrl");
                }
            }
        }

        // Only a messageUrl on one of the app's hosts replaces the random home URL; any other URL
        // is opened in a Custom Tab further down while the WebView still loads the home page.
        if (messageUrl != null) {
            if (isAppHost(messageUrl)) {
                url = messageUrl;
            }
        }

        SwipeLayout.setOnRefreshListener(this);
        Handler splash = new Handler();
        // Hides the splash 4000 ms after onCreate whether or not the page has finished loading;
        // the visibility check avoids touching a view that is already gone.
        splash.postDelayed(new Runnable() {
            public void run() {
                if (SplashScreen.getVisibility() == View.VISIBLE) {
                    SplashScreen.setVisibility(View.GONE);
                }
            }
        }, 4000L);


        if (!RegReceiver) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Network listener
                // register network broadcast listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkRequest networkRequest = new NetworkRequest.Builder().build();
                    // The callback is stored in networkCallback inside the call so onDestroy can
                    // unregister the same instance.
                    connectivityManager.registerNetworkCallback(
                            networkRequest,
                            networkCallback = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(@NonNull Network network) {
                                    // True is passed when any network becomes available and false
                                    // when one is lost, without checking whether another network
                                    // is still up.
                                    common.ShowErrorMessage(WebviewActivity.this, true);
                                }

                                @Override
                                public void onLost(@NonNull Network network) {
                                    common.ShowErrorMessage(WebviewActivity.this, false);
                                }
                            });
                } else {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    registerReceiver(NetworkReceiver, intentFilter);
                }

            }
            RegReceiver = true;
        }
        if (messageUrl != null) {
            if (!isAppHost(messageUrl)) {
                OpenCustomTab(messageUrl);
            }
        }
        sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        // The flag defaults to true, so the device data file is written only on the first run; the
        // flag is cleared even if building the JSON threw.
        if (sharedPreferences.getBoolean("FirstInstall", true)) {// First install
            try {
                JSONObject RootObj = (JSONObject) AppData.DeviceData(this);
                appData.WriteFile(getApplicationContext(), RootObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sharedPreferences.edit().putBoolean("FirstInstall", false).apply();
        } else {
            try {
                // Compares the stored CurrentVer value with the literal version string and only
                // updates it when they differ, while viewDates is updated on every launch.
                if (!"1.0.2".equals(appData.GetJson(this, "CurrentVer"))) {
                    appData.UpdateJson(this, "CurrentVer", "");
                }
                appData.UpdateJson(this, "viewDates", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // SetWebView must run before loadUrl so the user agent, cache, JavaScript bridge and
        // WebViewClient apply to the first page.
        SetWebView();
        webView.loadUrl(url);
        Common.CreateShortCut(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void SetWebView() {
        String currentUA = webView.getSettings().getUserAgentString();
        String cacheDirectory = getApplicationContext().getCacheDir().getAbsolutePath();
        String customUA = " enter2winAPP";
        // Appends a marker to the default user agent so the site can tell requests coming from
        // this app.
        webView.getSettings().setUserAgentString(currentUA + customUA);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MiB limit for the application cache stored in
        // the app's cache directory.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        webView.getSettings().setAppCachePath(cacheDirectory);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocusFromTouch();
        webView.getSettings().setJavaScriptEnabled(true);
        JSReceiver jsReceiver = new JSReceiver(this);
        // Pages loaded in this WebView can call JSReceiver's annotated methods through the global
        // name Android.
        webView.addJavascriptInterface(jsReceiver, "Android");
        webView.setWebChromeClient(new WebChromeClient());
        // The cache mode is chosen once, from the connection state at setup time, and is not
        // changed when connectivity later returns or drops.
        if (Common.IsConnected(this)) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //load online by default
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //prefer the cache while offline
        }
        webView.setWebViewClient(new LGWebViewClient());
    }

    /**
     * Reloads the current page; the swipe spinner started by the gesture is stopped in
     * onPageFinished.
     */
    public void onRefresh() {
        SwipeLayout.setOnRefreshListener(this);
        webView.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points NetworkChangeReceiver's static listener at this activity on each resume, so
        // broadcasts reach onNetworkConnectionChanged.
        setConnectivityListener(this);
    }

    /**
     * Same reload as onRefresh, taking a View so it can be bound as a click handler, for example
     * on the error panel.
     */
    public void Refresh(View V) {
        SwipeLayout.setOnRefreshListener(this);
        webView.reload();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            appData.UpdateJson(this, "StartTime", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // CheckBackground is only called on API Q and later; on older versions stopping the
        // activity records nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appData.CheckBackground(this);
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(NetworkReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // On P+ the NetworkCallback is removed; on N to P-1 the broadcast receiver is
        // unregistered; below N nothing was registered, so nothing is removed.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(NetworkReceiver);
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // A repeat count of 0 limits handling to the first event of a press, so holding Back steps
        // back one page only.
        if (KeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                // At the start of the WebView history Back asks for confirmation through ExitApp
                // instead of finishing the activity.
                ExitApp();
                return true;
            }
        }
        return super.onKeyDown(KeyCode, event);
    }


    public void OpenCustomTab(String URL) {
        // When no Custom Tabs provider is found the URL is not opened at all.
        String packageName = CustomTabsHelper.getPackageNameToUse(this);
        if (packageName != null) {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.setStartAnimations(this, R.anim.slide_in_left, R.anim.slide_out_left);
            intentBuilder.setExitAnimations(this, R.anim.slide_in_right, R.anim.slide_out_right);
            intentBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(this, Uri.parse(URL));
        }
    }

    public void ExitApp() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        alertbox.setMessage("Are you sure you want to exit the application?");
        alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // Records AppOnTime before finish, then System.exit(0) ends the whole process.
                    appData.UpdateJson(WebviewActivity.this, "AppOnTime", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
                System.exit(0);
            }
        });

        alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
            // Does nothing, so choosing No only closes the dialog.
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // display box
        alertbox.create().show();
    }

    private static boolean isAppHost(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        host = host.toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return false;
        }
        // The leading dot in endsWith makes sure only real subdomains match, not hosts that merely
        // end in the same letters.
        return host.equals("contesthub.example") || host.endsWith(".contesthub.example")
                || host.equals("contesthub-alt.example") || host.endsWith(".contesthub-alt.example");
    }

    private class LGWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppHost(url)) {
                webView.loadUrl(url);
                return true;
            } else {
                WebviewActivity activity = WebviewActivity.this;
                String packageName = CustomTabsHelper.getPackageNameToUse(activity);
                if (packageName != null) {
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setStartAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_left);
                    intentBuilder.setExitAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_right);
                    intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    customTabsIntent.intent.setPackage(packageName);
                    customTabsIntent.launchUrl(activity, Uri.parse(url));
                }
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (isAppHost(url)) {
                webView.loadUrl(url);
                return true;
            } else {
                WebviewActivity activity = WebviewActivity.this;
                String packageName = CustomTabsHelper.getPackageNameToUse(activity);
                if (packageName != null) {
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setStartAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_left);
                    intentBuilder.setExitAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_right);
                    intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    customTabsIntent.intent.setPackage(packageName);
                    customTabsIntent.launchUrl(activity, Uri.parse(url));
                    return true;
                }
                // no custom tab browser available: load it in the WebView instead
                webView.loadUrl(url);
                return true;
            }
        }

        /**
         * Stops the pull-to-refresh spinner after any load, and hides the error panel only when a
         * connection is present, so a page served from cache while offline leaves it visible.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SwipeLayout.setRefreshing(false);
            if (ErrorView.getVisibility() == View.VISIBLE && Common.IsConnected(WebviewActivity.this)) {
                ErrorView.setVisibility(View.GONE);
            }
            invalidateOptionsMenu();
        }

        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
                ErrorView.setVisibility(View.VISIBLE);
            }
            invalidateOptionsMenu();
        }

        @SuppressLint("NewApi")
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (error.getErrorCode() == ERROR_HOST_LOOKUP || error.getErrorCode() == ERROR_CONNECT || error.getErrorCode() == ERROR_TIMEOUT) {
                ErrorView.setVisibility(View.VISIBLE);
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Stored in a static field of NetworkChangeReceiver, so only the last activity to call this
     * receives broadcasts.
     */
    public void setConnectivityListener(NetworkChangeReceiver.ConnectivityListener listener) {
        NetworkChangeReceiver.connectivityListener = listener;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Ignores isConnected and asks Common.IsConnected again, so the message always reflects
        // the state at the moment the callback runs.
        common.ShowErrorMessage(this, Common.IsConnected(this));
    }
}
