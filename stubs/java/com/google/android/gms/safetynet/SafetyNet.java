// Plain stand-in for Google Play services' SafetyNet entry point. Play services are not served by any
// registry. Its client makes up no attestation (see SafetyNetClient). Hands on to nothing.
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class SafetyNet {

	public static final Api API = new Api();

	/** The JWS the next attest call answers with; only a test's own call sets it. */
	static volatile String nextJws;

	private SafetyNet() {
	}

	public static SafetyNetClient getClient(Context context) {
		return new SafetyNetClient();
	}

	/**
	 * For tests only: the next attest call succeeds with this JWS (used once) instead of failing.
	 * No code of the app calls this.
	 */
	public static void answerNextAttestWith(String jws) {
		nextJws = jws;
	}
}
