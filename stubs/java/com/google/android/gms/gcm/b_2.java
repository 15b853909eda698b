// Plain stand-in for Google Play services' GCM task service (GcmTaskService) under the shrunk name
// com.google.android.gms.gcm.b_2 the code was built against. Play services are not served by any
// registry; this is a plain android.app.Service whose a(c_2) runs a task (result 0 success, 2 failure).
// The host's part builds the service and calls a(c_2) with the task's tag. Hands on to nothing.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class b_2 extends Service {

	/** Runs the task named by params (onRunTask); returns 0 for success, 2 for failure. */
	public abstract int a(c_2 params);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
