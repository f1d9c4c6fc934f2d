/*
 * Forwards each connectivity broadcast to one static listener, passing the connection state
 * Common.IsConnected reads now rather than anything in the intent.
 */
package com.garrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * The field is static, so every receiver instance reports to whichever listener was set last.
     */
    static ConnectivityListener connectivityListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityListener != null) {
            connectivityListener.onNetworkConnectionChanged(Common.IsConnected(context));
        }
    }

    interface ConnectivityListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
