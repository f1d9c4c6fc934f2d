// Stand-in for Firebase's messaging service: the push server's part (calling onNewToken and
// onMessageReceived) is played by whoever drives the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives null, whereas Firebase's service returns its own binder.
        return null;
    }
}
