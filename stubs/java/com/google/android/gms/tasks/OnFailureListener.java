// Plain stand-in for Google Play services' OnFailureListener. Play services are not served by any
// registry. Hands on to nothing.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
