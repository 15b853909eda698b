// Plain stand-in for Google Play services' SafetyNetApi (its AttestationResponse). Play services are
// not served by any registry. Hands on to nothing.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

	final class AttestationResponse {

		private final String jws;

		AttestationResponse(String jws) {
			this.jws = jws;
		}

		public String getJwsResult() {
			return jws;
		}
	}
}
