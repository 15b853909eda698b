/*
 * For a task tagged "valdator24hrs", starts MainActivity in a cleared new task with Starter
 * "service", which runs the status checks, and returns 0. Any other tag returns 2 without starting
 * anything.
 */
package com.valdator.rdservice;

import android.content.Intent;

public class ValdatorDailyService extends com.google.android.gms.gcm.b_2 {

	@Override
	public int a(com.google.android.gms.gcm.c_2 taskParams) {

		int result = 0;

		String tag=taskParams.a();

		switch (tag){
			case "valdator24hrs":
				Intent startMainIntent = new Intent(getApplicationContext(), MainActivity.class);
				startMainIntent.putExtra("Starter","service");
				startMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startMainIntent);

				break;

			default:
				result = 2;
				break;

		}
		return result;
	}

}
