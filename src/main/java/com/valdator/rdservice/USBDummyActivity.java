/*
 * Resets the shared attached and library-initialised flags, then starts MainActivity in a cleared
 * new task with Starter "broadcast", which logs the USB event and finishes.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class USBDummyActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.deviceAttached = false;
		SgiCapture.libInitialized = false;


		Intent startMainIntent = new Intent(getApplicationContext(), MainActivity.class);
		startMainIntent.putExtra("Starter","broadcast");
		startMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(startMainIntent);
	}

}
