// Plain stand-in for Google Play services' SafetyNetClient. Play services are not served by any
// registry. attest makes up no attestation: this stand-in knows no API key, so the task fails with an
// ApiException of status DEVELOPER_ERROR (10, a misconfigured caller such as an unknown API key), as
// the service would. Only a JWS a test handed to TestAttestations.answerNextAttestWith (test side) is returned, once.
// Hands on to nothing.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class SafetyNetClient {

	/** The status code of the failure: the caller's set-up (API key) is not valid. */
	static final int DEVELOPER_ERROR = 10;

	SafetyNetClient() {
	}

	public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
		String jws = SafetyNet.nextJws;
		SafetyNet.nextJws = null;
		if (jws != null) {
			return Task.forResult(new SafetyNetApi.AttestationResponse(jws));
		}
		return Task.forException(new ApiException(DEVELOPER_ERROR, "API key not valid: " + apiKey));
	}
}
