// Test-side part of the Play services SafetyNet stand-in (see SafetyNetClient): it is compiled with the
// tests only, so only a test's own call can hand the stand-in a JWS to answer with.
package com.google.android.gms.safetynet;

public final class TestAttestations {

	private TestAttestations() {
	}

	/** The next attest call succeeds with this JWS (used once) instead of failing. */
	public static void answerNextAttestWith(String jws) {
		SafetyNet.nextJws = jws;
	}
}
