/*
 * Launch screen that starts StartActivity through the application context and then finishes at
 * once. Apart from onCreate, its lifecycle overrides only log their calls under one tag. The back
 * key is swallowed while it is on screen.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;

/**
 * Launch screen that only hands off to StartActivity and finishes, so back from StartActivity
 * never returns to it and it is never recreated to start StartActivity again.
 */
public class SplashActivity extends Activity {

    private static String logTag = "KDA:SplashActivity";

    /**
     * super is not called, so the default finish-on-back never happens here.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(logTag, "@onBackPressed - shouldn't do anything..");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "@onCreate");
        // Both the Intent and startActivity use the application context. Starting an activity from
        // a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is why that flag is added.
        final Intent intent = new Intent(KnoxDeploymentApp.getInstance().getApplicationContext(), StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(logTag, "@onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(logTag, "@onNewIntent");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(logTag, "@onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(logTag, "@onResume");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(logTag, "@onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(logTag, "@onStop");
    }


}
