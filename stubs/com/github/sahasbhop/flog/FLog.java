/*
 * Stand-in for com.github.sahasbhop:formatted-log (FLog), which no registry serves. It keeps the
 * method names the app calls (a, b, c, d, debug, j, k, l, m, n) and writes to android.util.Log.
 */
package com.github.sahasbhop.flog;

import android.util.Log;

public final class FLog {
    private static final String TAG = "FLog";
    private static volatile boolean logCatEnabled = true;

    private FLog() {
    }

    /** Turns writing to logcat on or off. */
    public static void k(boolean enabled) {
        logCatEnabled = enabled;
    }

    /** Error with a throwable. */
    public static void a(String message, Throwable t) {
        if (logCatEnabled) Log.e(TAG, message, t);
    }

    /** Debug. */
    public static void b(String format, Object... args) {
        if (logCatEnabled) Log.d(TAG, format(format, args));
    }

    /** Warning with a throwable. */
    public static void c(String message, Throwable t) {
        if (logCatEnabled) Log.w(TAG, message, t);
    }

    /** Debug. */
    public static void d(String format, Object... args) {
        if (logCatEnabled) Log.d(TAG, format(format, args));
    }

    /** Debug. */
    public static void debug(String format, Object... args) {
        if (logCatEnabled) Log.d(TAG, format(format, args));
    }

    /** Verbose (method entry and exit). */
    public static void j(String format, Object... args) {
        if (logCatEnabled) Log.v(TAG, format(format, args));
    }

    /** Info. */
    public static void l(String format, Object... args) {
        if (logCatEnabled) Log.i(TAG, format(format, args));
    }

    /** Error with a throwable. */
    public static void m(String message, Throwable t) {
        if (logCatEnabled) Log.e(TAG, message, t);
    }

    /** Error. */
    public static void n(String format, Object... args) {
        if (logCatEnabled) Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) return String.valueOf(format);
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }
}
