/*
 * Stand-in for play-services-vision's Barcode: one decoded barcode, with the format flags the app
 * asks the detector for.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int CODE_128 = 1;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
