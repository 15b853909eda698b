// Plain stand-in for Google Play services' OnSuccessListener. Play services are not served by any
// registry. Hands on to nothing.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
