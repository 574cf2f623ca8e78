/*
 * Stand-in for Play services' GoogleApiAvailability. The services the kyc library needs from it
 * (face detection) are the stand-ins in stubs/com/google/android/gms/vision, which are always
 * there, so it reports success (0).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
