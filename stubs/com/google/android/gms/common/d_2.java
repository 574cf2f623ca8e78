/*
 * Stand-in for Play services' GoogleApiAvailability (scrambled name
 * com.google.android.gms.common.d_2): l() is getInstance, f(context) isGooglePlayServicesAvailable.
 * The services the kyc library needs from it (face detection) are the stand-ins in stubs/c/e/a/a/h,
 * which are always there, so it reports success (0).
 */
package com.google.android.gms.common;

import android.content.Context;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 l() {
        return INSTANCE;
    }

    public int f(Context context) {
        return 0;
    }
}
