package com.brirotec.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;

import com.github.sahasbhop.flog.FLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the web screens and the SIM wallet screens: opening other apps and the browser,
 * image files for the web bridge, and the device's network, battery and busy state.
 */
public class WebViewUtil {

    /**
     * Opens the address in the browser (or the app that handles it).
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FLog.n("Error: %s", e.toString());
        }
    }

    public static void openUrl(Context context, String url) {
        openBrowser(context, url);
    }

    /**
     * Starts the installed app of that package, or opens its store page when it is not installed.
     */
    public static void openApp(Context context, String appId) {
        if (appId == null || appId.trim().length() == 0) {
            return;
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FLog.n("Error: %s", e.toString());
        }
    }

    public static void launchApp(Context context, String packageName) {
        openApp(context, packageName);
    }

    /**
     * A new file path in the public Pictures folder for the camera to write its photo to.
     */
    public static String createImagePath() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!directory.exists() && !directory.mkdirs()) {
            FLog.b("failed to create directory");
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(directory, "IMG_" + timeStamp + ".jpg").getPath();
    }

    /**
     * The file path behind a media content address, or null when the provider has none.
     */
    public static String getRealPath(ContentResolver contentResolver, Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * The image file's bytes as Base64 text, or null when it cannot be read.
     */
    public static String encodeImage(String path) {
        if (path == null) {
            return null;
        }

        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FilePathResolver.copy(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The battery charge in percent, from the system's sticky battery broadcast; -1 when there is
     * no reading.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }

        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    /**
     * While busy the screen takes no touches, so no second request starts before the first ends.
     */
    public static void setBusy(final Activity activity, final boolean busy) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (busy) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }

    public static void setLoading(Activity activity, boolean loading) {
        setBusy(activity, loading);
    }

    public static void setProcessing(Activity activity, boolean processing) {
        setBusy(activity, processing);
    }
}
