/*
 * Drives the page's JavaScript bridge and the push service. A local HTTP server serves the
 * launcher icon at /image.png, answers 404 to every other path and logs each request. AsyncTask
 * work runs on one background executor, which finishBackgroundWork drains before the main looper
 * delivers the results. Push messages are built as data maps and given to a newly created
 * FireBaseMsg. Notifications and alarms are read back through Robolectric shadows.
 */
package com.garrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Jobs 10 to 13: the page's bridge, push token, push message and scheduled notification
@RunWith(RobolectricTestRunner.class)
public class BridgeAndPushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because the server's thread appends while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Having a single thread means queued tasks run one at a time, in submission order.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private HttpServer server;

    @Before
    public void serveImagesAndPings() throws Exception {
        // This is done before any test starts an AsyncTask, so all such tasks go to this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port, which served() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // A length of -1 sends no body for the 404; the 200 declares the image's exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) {
                exchange.getResponseBody().write(image);
            }
            // Closing ends the exchange, so the client sees a complete response.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // shutdownNow interrupts any work still running when a test failed before draining.
        background.shutdownNow();
    }

    private String served(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void finishBackgroundWork() throws InterruptedException {
        // shutdown stops new tasks and awaitTermination waits for queued ones, so it works once
        // per executor; JUnit builds a new instance, and so a new executor, for each test.
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        // Idling runs the callbacks the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> message(String nid, String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("nid", nid);
        // Arguments alternate key and value: message("7", "title", "Title") gives {nid=7,
        // title=Title}; an odd count would read past the array.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private void push(Map<String, String> data) {
        // A new service per message; create() runs its onCreate before the message arrives.
        Robolectric.buildService(FireBaseMsg.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private JSReceiver bridge(WebviewActivity activity) {
        return (JSReceiver) shadowOf((WebView) activity.findViewById(R.id.WebView)).getJavascriptInterface("Android");
    }

    @Test
    public void pageUsesTheBridge() throws Exception {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        JSReceiver android = bridge(activity);
        // OpenUrl is expected to start a VIEW intent for the address.
        assertTrue(android.OpenUrl("https://other.example/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://other.example/x"), view.getData());

        assertTrue(android.AppShare("Title", "Body", "https://contesthub.example/", "3"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is "body : title url"; the fourth argument does not appear in it.
        assertEquals("Body : Title https://contesthub.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(context.getPackageName(), new JSONObject(android.DataShare("aPackage")).getString("aPackage"));

        // The time is in epoch seconds, one hour from now.
        long time = System.currentTimeMillis() / 1000 + 3600;
        assertTrue(android.ScheduleNotification("Title", "Body", "https://contesthub.example/", null, time, 5));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm uses the boot clock, so 3600 seconds ahead becomes elapsedRealtime plus
        // 3,600,000 ms, with 5 s of slack for the time between the two clocks' reads.
        assertEquals(SystemClock.elapsedRealtime() + 3600 * 1000, alarm.getTriggerAtMs(), 5000);
        Intent publish = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationPublisher.class.getName(), publish.getComponent().getClassName());
        assertEquals("Title", publish.getStringExtra("Title"));
        assertEquals(5, publish.getIntExtra("nId", 0));
        // Deleting id 5 cancels the alarm scheduled under that id, leaving none.
        assertTrue(android.DeleteNotification(5));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void dataShareAnswers() throws Exception {
        JSReceiver android = bridge(Robolectric.buildActivity(WebviewActivity.class).setup().get());
        // A "Package_" prefix asks whether that package is installed, answering Status true or
        // false.
        assertTrue(new JSONObject(android.DataShare("Package_" + context.getPackageName())).getBoolean("Status"));
        assertEquals("{\"Status\":false}", android.DataShare("Package_org.not.installed"));
        assertEquals(1, new JSONObject(android.DataShare("All")).getJSONObject("AppData").getInt("totalViews"));
        // A short key answers Status false, an unknown key answers {key:false}, and "NULL" empties
        // the record on disk as well.
        assertEquals("{\"Status\":false}", android.DataShare("ab"));
        assertEquals("{\"missing\":false}", android.DataShare("missing"));
        assertEquals("{\"AppData\":{}}", android.DataShare("NULL"));
        assertEquals("{}", new String(Files.readAllBytes(new File(context.getFilesDir(), "AppData.json").toPath())));
    }

    @Test
    public void pushTokenSubscribesToTopics() {
        Robolectric.buildService(FireBaseMsg.class).create().get().onNewToken("token");
        // Expects exactly these four topics after a token arrives.
        assertEquals(new HashSet<>(Arrays.asList(context.getPackageName(), "Men", "MenFootwear", "AllApp")),
                FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void pushMessageShowsANotification() throws Exception {
        push(message("7", "title", "Title", "body", "Body", "url", "https://contesthub.example/deal",
                "image", served("/image.png"), "ping", served("/ping")));
        finishBackgroundWork();
        // The ping is fetched before the image.
        assertEquals(Arrays.asList("GET /ping", "GET /image.png"), requests);
        Notification notification = notifications().getNotification(7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification channel's id equals the app name string.
        assertEquals(context.getString(R.string.app_name), notification.getChannelId());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Tapping the notification opens WebviewActivity with the message's address in
        // "messageUrl".
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://contesthub.example/deal", open.getStringExtra("messageUrl"));
    }

    @Test
    public void pushMessageWithoutImageTimeOrText() throws Exception {
        push(message("8", "title", "Title", "body", "Body", "image", served("/missing.png")));
        push(message("9", "title", "Later", "body", "Body", "time", String.valueOf(System.currentTimeMillis() / 1000 + 600)));
        push(message("10", "title", "No body"));
        finishBackgroundWork();
        assertNull(notifications().getNotification(8).extras.get(Notification.EXTRA_PICTURE));
        // Only message 8 is shown, without a picture after the 404: message 9 has a future time
        // and becomes an alarm, and message 10 has no body.
        assertEquals(1, notifications().size());
        Intent later = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("Later", later.getStringExtra("Title"));
    }

    @Test
    public void scheduledNotificationIsShownWhenTheAlarmFires() throws Exception {
        push(message("11", "title", "Later", "body", "Body", "url", "https://contesthub.example/deal",
                "time", String.valueOf(System.currentTimeMillis() / 1000 + 600)));
        // A future time shows nothing until the alarm fires.
        assertEquals(0, notifications().size());
        // Firing sends the alarm's PendingIntent, idling delivers it, and draining completes any
        // background work it started.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        finishBackgroundWork();
        Notification notification = notifications().getNotification(11);
        assertEquals("Later", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://contesthub.example/deal",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("messageUrl"));
    }
}
