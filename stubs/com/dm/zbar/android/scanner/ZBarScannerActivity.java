/*
 * Stand-in for the ZBar camera scanner screen (a native camera library, not served): there is no
 * camera scanner here, so it ends at once with RESULT_CANCELED and an ERROR_INFO text, the way
 * the scanner reports a camera it cannot use. A result is read from the extras SCAN_RESULT and
 * SCAN_RESULT_TYPE.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {
    public static final String ERROR_INFO = "ERROR_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(ERROR_INFO, "Camera scanner not available");
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
