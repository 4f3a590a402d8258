/*
 * Stand-in for Google Play Services base: com.google.android.gms.common.api.Api, a service a
 * GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {
}
