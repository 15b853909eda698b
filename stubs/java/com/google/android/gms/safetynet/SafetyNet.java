// Plain stand-in for Google Play services' SafetyNet entry point. Play services are not served by any
// registry. Its client makes up no attestation (see SafetyNetClient). Hands on to nothing.
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class SafetyNet {

	public static final Api API = new Api();

	/** The JWS the next attest call answers with; only a test's own call sets it (TestAttestations, on the test side). */
	static volatile String nextJws;

	private SafetyNet() {
	}

	public static SafetyNetClient getClient(Context context) {
		return new SafetyNetClient();
	}
}
