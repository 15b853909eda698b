// Plain stand-in for Google Play services' GCM task parameters (TaskParams) under the shrunk name
// com.google.android.gms.gcm.c_2 the code was built against. Play services are not served by any
// registry; the host's part builds it with the task's tag. Hands on to nothing.
package com.google.android.gms.gcm;

public final class c_2 {

	private final String tag;

	public c_2(String tag) {
		this.tag = tag;
	}

	/** The task's tag (getTag). */
	public String a() {
		return tag;
	}
}
