/*
 * Stand-in for Google Play Services base: com.google.android.gms.common.internal.safeparcel.SafeParcelable,
 * here a plain Parcelable.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
