/*
 * Stores the application context in a static field at startup; getAppContext returns null until
 * onCreate has run.
 */
package com.valdator.rdservice;

import android.app.Application;
import android.content.Context;

public class ValdaTorRDApp extends Application {

	private static Context appContext;

	public static Context getAppContext() { return appContext; }

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();

	}
}
