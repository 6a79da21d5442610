/*
 * Watches connectivity broadcasts. If no network is up two seconds after a change, it announces
 * the loss on the app event bus and removes notification 1.
 */
package com.samsung.android.knox.enrollment.Service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.auth.ConnectionLostEvent;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Returns true as soon as any network reports connected or connecting; a missing
     * ConnectivityManager or network list counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo networkInfo : allNetworkInfo) {
                    if (networkInfo.isConnectedOrConnecting()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("KDA:NetworkReceiver","Network status has changed");
        // The Handler binds to the thread running onReceive, normally the main thread, and the
        // 2000 ms delay means a network that returns within that time triggers nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isNetworkConnected(context))
                {
                    Log.d("KDA:NetworkReceiver","Lost connection");
                    // Casts the application context to the app class to reach its event bus.
                    KnoxDeploymentApp app = (KnoxDeploymentApp) context.getApplicationContext();
                    app.getEventBus().post(new ConnectionLostEvent());
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1);
                }
            }
        }, 2000);
    }
}
