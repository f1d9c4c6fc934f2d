/*
 * Receives push messages and turns their data payload into system notifications, shown at once or
 * at a later time. onMessageReceived reads the payload and may fire a GET to a ping address. It
 * then runs either sendNotification, which fetches the image off the main thread and posts a
 * notification that opens WebviewActivity, or ScheduleNotification, which sets an alarm that
 * NotificationPublisher later turns into the same sendNotification. The id nid links these steps:
 * it is the alarm's request code, so DeleteNotification can cancel a scheduled alarm, and it is
 * the posted notification's id, so notifications with equal ids replace each other.
 */
package com.garrinex;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class FireBaseMsg extends FirebaseMessagingService {
    private static final String TAG = "FireMsg";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The subscriptions are renewed whenever a new token is issued; the first topic is the
        // app's own package name.
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
        FirebaseMessaging.getInstance().subscribeToTopic("Men");
        FirebaseMessaging.getInstance().subscribeToTopic("MenFootwear");
        FirebaseMessaging.getInstance().subscribeToTopic("AllApp");
    }

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String img_url, web_url, ntitle, nbody, ping, schedule;
        long time = 0;
        img_url = web_url = ntitle = nbody = ping = schedule = null;
        int nid = 0;

        if (remoteMessage.getData().size() > 0) {

            img_url = remoteMessage.getData().get("image");
            web_url = remoteMessage.getData().get("url");
            ntitle = remoteMessage.getData().get("title");
            nbody = remoteMessage.getData().get("body");
            ping = remoteMessage.getData().get("ping");
            schedule = remoteMessage.getData().get("time");
            String id = remoteMessage.getData().get("nid");

            // time and nid must be decimal numbers when present, because other text throws
            // NumberFormatException out of this method; missing values become 0.
            time= (schedule == null ? 0 : Long.parseLong(schedule));
            nid= (id == null ? 0 : Integer.parseInt(id));
        }

        if(ping != null) {
            // The ping runs in the background, its response is discarded, and it does not need a
            // title or body.
            new PingTask().execute(ping);
        }

        if (ntitle != null && nbody != null) {
            // A time given in the message schedules the notification for later
            if (time > 1000) {
                ScheduleNotification(this, ntitle, nbody, web_url, img_url, time, nid);
            } else {
                new sendNotification(this, ntitle, nbody, web_url, img_url, nid).execute();
            }
        }
    }


    /**
     * Downloads the image in doInBackground and builds the notification in onPostExecute on the
     * main thread, holding the given Context until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public static class sendNotification extends AsyncTask<String, Void, Bitmap> {
        private Context mContext;
        private String Title, Body, Url, IUrl;
        private int NotificationId;

        sendNotification(Context context, String title, String body, String url, String iUrl, int nid) {
            mContext = context;
            Title = title;
            Body = body;
            Url = url;
            IUrl = iUrl;
            NotificationId = nid;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Any failure, including a null or malformed image URL, returns null, and the
            // notification is then shown without a picture.
            try {
                URL url = new URL(IUrl);
                // setFollowRedirects is static, so it changes the default for every
                // HttpURLConnection created later in the process.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Intent notificationIntent = new Intent(mContext, WebviewActivity.class);
            notificationIntent.putExtra("messageUrl", Url);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A random request code keeps each notification's PendingIntent distinct, so one
            // notification's messageUrl does not overwrite another's; FLAG_ONE_SHOT lets the
            // intent be sent only once.
            PendingIntent intent = PendingIntent.getActivity(mContext,
                    new Random().nextInt(), notificationIntent,  PendingIntent.FLAG_ONE_SHOT);


            // The channel id is the app name string, and the channel is created below on Android O
            // and later before notify is called.
            String ChannelId = mContext.getString(R.string.app_name);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, ChannelId)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(Title)
                    .setContentText(Body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(intent);

            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }

            Notification notification = notificationBuilder.build();
            NotificationManager mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(ChannelId, "UsefulLinks", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                mManager.createNotificationChannel(notificationChannel);
            }
            // Posting an id that is already shown replaces that notification; messages without nid
            // all use 0 and so replace one another.
            mManager.notify(NotificationId, notification);
        }
    }

    private class PingTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // Connects with a four-second timeout; failures are printed and ignored.
            if(args[0] != null) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(args[0]).openConnection();
                    connection.setConnectTimeout(4 * 1000);
                    connection.setRequestMethod("GET");
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    connection.getResponseCode(); // sends the request: connect() alone only opens the socket
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Blocks on the network, so it must run off the main thread, and it returns null on any
     * failure.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void ScheduleNotification(Context context,String title, String body, String url, String Iurl,long time, int nid) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra("nId", nid);
        notificationIntent.putExtra("Title", title);
        notificationIntent.putExtra("Url", url);
        notificationIntent.putExtra("Body", body);
        notificationIntent.putExtra("IUrl", Iurl);

        // The request code nid identifies the alarm: FLAG_UPDATE_CURRENT swaps in the new extras,
        // and an alarm set with an equal PendingIntent replaces the earlier one, so rescheduling
        // the same nid leaves a single alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // time is an epoch timestamp in seconds; convert it to the elapsed-realtime clock
        long futureInMillis = SystemClock.elapsedRealtime()+((time * 1000)-System.currentTimeMillis());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For example, with the wall clock at 1,000,000,000,000 ms and time 1,000,000,060, the
        // delay is 60,000 ms, so the alarm goes off one minute from now on the elapsed clock,
        // which keeps counting during sleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public void DeleteNotification(Context context, int nid) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        // Intent matching ignores extras, so this intent and request code nid match the
        // PendingIntent made by ScheduleNotification; alarms set for other nids are left alone.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nid, notificationIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
