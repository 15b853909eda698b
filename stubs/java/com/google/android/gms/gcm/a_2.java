// Plain stand-in for Google Play services' GCM network manager (GcmNetworkManager) under the shrunk name
// com.google.android.gms.gcm.a_2 the code was built against. Play services are not served by any
// registry; MainActivity only declares a field of this type, so it has no members. Hands on to nothing.
package com.google.android.gms.gcm;

public final class a_2 {

	private a_2() {
	}
}
