package com.samsung.android.knox.enrollment;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.TimeUnit;

public class KnoxDeploymentApp extends Application {

	private static KnoxDeploymentApp instance;
	private static Bus bus;

	public static KnoxDeploymentApp getInstance() {
		return instance;
	}
	
	/**
	 * Created on first call and reused until clearEventBus drops it; synchronized so
	 * concurrent callers get one shared instance.
	 */
	public synchronized Bus getEventBus() {
		if (bus == null) {
			bus = new Bus(ThreadEnforcer.ANY);
		}
		return bus;
	}
	
	public synchronized void clearEventBus() {
		bus = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("KDA:KnoxDeploymentApp", "OnCreate");
		// getInstance returns null until this line has run.
		instance = this;
		SystemClock.sleep(TimeUnit.SECONDS.toMillis(2));
	}
}
