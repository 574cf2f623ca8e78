/*
 * Writes bitmaps to files and asks the media scanner to index them. saveBitmap compresses to the
 * given file and calls scanFile only after a successful write and close. scanFile opens its own
 * MediaScannerConnection, requests the scan once connected and disconnects when the scan
 * completes.
 */
package com.brirotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.github.sahasbhop.flog.FLog;

import java.io.File;
import java.io.FileOutputStream;

public class MediaScanner {
    private Context context;
    private MediaScannerConnection scanner;

    public MediaScanner(Context context) {
        this.context = context;
    }

    /**
     * Failures are logged, not thrown, and skip the scan; the file may be left partial.
     */
    public void saveBitmap(Bitmap mBitmap, Bitmap.CompressFormat format, String path, String filename) {
        File f = new File(path, filename);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            mBitmap.compress(format, 100, fOut);
            fOut.flush();
            fOut.close();
            scanFile(f.toString());
        } catch (Exception e) {
            FLog.m("Error", e);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void scanFile(String path) {
        // The field is overwritten per call; each callback acts on its own connection held locally.
        final MediaScannerConnection[] conn = new MediaScannerConnection[1];
        // The one-element array lets the anonymous client reach the connection that is built in
        // this same expression.
        scanner = conn[0] = new MediaScannerConnection(
                context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                conn[0].scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                conn[0].disconnect();
            }
        });

        conn[0].connect();
    }
}
