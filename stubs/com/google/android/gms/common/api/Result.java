/*
 * Stand-in for Google Play Services base: com.google.android.gms.common.api.Result.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
