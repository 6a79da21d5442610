package com.samsung.android.knox.enrollment.Model.Token;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.auth.TokenExpiredEvent;

/**
 * Runs when the alarm set by TokenExpiryTimer fires, and posts a TokenExpiredEvent on the app-wide bus.
 */
public class TokenExpirationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KDA:TokenExpireRecvr", "Intent Fired" );

        KnoxDeploymentApp.getInstance()
                .getEventBus()
                .post(new TokenExpiredEvent());
    }
}
