// Plain stand-in for Google Play services' Api (the type of SafetyNet.API that GoogleApiClient.Builder
// takes). Play services are not served by any registry. Hands on to nothing.
package com.google.android.gms.common.api;

public final class Api {
}
