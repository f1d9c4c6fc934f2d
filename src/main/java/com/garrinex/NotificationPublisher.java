/*
 * Receives the alarm set by FireBaseMsg.ScheduleNotification and posts the notification from its
 * extras through sendNotification, which fetches the image first.
 */
package com.garrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("Title");
        String body = intent.getStringExtra("Body");
        String Iurl = intent.getStringExtra("IUrl");
        String url = intent.getStringExtra("Url");
        // A missing nId becomes 0, the same id as other notifications sent without one.
        int nId = intent.getIntExtra("nId", 0);

        FireBaseMsg.sendNotification notification = new FireBaseMsg.sendNotification(context,title,body,url,Iurl,nId);
        notification.execute();
    }
}
