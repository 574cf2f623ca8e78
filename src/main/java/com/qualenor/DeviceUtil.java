package com.qualenor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.exception.SessionTimeOutException;

/**
 * Provide device specific.
 */
public class DeviceUtil {
    
    /**
     * Fetch Rabbit Card balance.
     * 
     * @param context
     *            the context
     * @param callback
     *            the callback
     * @return the balance
     */
    public static long fetchBalance(Context context, RabbitCallback callback) {
        // -1 is returned when the session has timed out, after the callback has been told.
        long balance = -1;

        try {
            balance = DialogHelper.refreshSessionTimestamp(context);
        } catch (SessionTimeOutException e) {
            callback.onSessionTimeout();
        }
        
        return balance;
    }
    
    /**
     * Apply fonts to widgets in the view.
     * @param context the context
     * @param view the view
     */
    public static void applyFonts(Context context, View view) {
        TextView titleView = (TextView) view.findViewById(R.id.text_title);
        ActivityUtil.applyFont(context, titleView, FontStyle.HEADER);

        TextView subtitleView = (TextView) view.findViewById(R.id.text_subtitle);
        ActivityUtil.applyFont(context, subtitleView, FontStyle.NORMAL);

        TextView headerView = (TextView) view.findViewById(R.id.text_rabbit_card_type);
        ActivityUtil.applyFont(context, headerView, FontStyle.HEADER);

        headerView = (TextView) view.findViewById(R.id.text_rabbit_id_header);
        ActivityUtil.applyFont(context, headerView, FontStyle.NORMAL);
        
        TextView valueView = (TextView) view.findViewById(R.id.text_rabbit_id);
        ActivityUtil.applyFont(context, valueView, FontStyle.NORMAL);

        headerView = (TextView) view.findViewById(R.id.text_balance_header);
        ActivityUtil.applyFont(context, headerView, FontStyle.NORMAL);
        
        valueView = (TextView) view.findViewById(R.id.text_balance);
        ActivityUtil.applyFont(context, valueView, FontStyle.NORMAL);
        valueView = (TextView) view.findViewById(R.id.text_balance_unit);
        ActivityUtil.applyFont(context, valueView, FontStyle.NORMAL);

        headerView = (TextView) view.findViewById(R.id.text_nfc_header);
        ActivityUtil.applyFont(context, headerView, FontStyle.NORMAL);

        headerView = (TextView) view.findViewById(R.id.text_nfc_label);
        ActivityUtil.applyFont(context, headerView, FontStyle.NORMAL);
        
        headerView = (TextView) view.findViewById(R.id.text_nfc_status);
        ActivityUtil.applyFont(context, headerView, FontStyle.NORMAL);
    }

    /**
     * Checks if SE Service is available.
     * @return true, if successful
     */
    public static boolean isSeServiceAvailable() {
        boolean isAvailable = false;
        try {
            // Only checks that the SEService class is on the classpath. It does not bind the
            // service or check that it is running.
            Class.forName("org.simalliance.openmobileapi.SEService");
            isAvailable = true;
        } catch (ClassNotFoundException e) {
        }
        return isAvailable;
    }

    /**
     * Gets the radio version.
     * 
     * @return the radio version
     */
    public static String getRadioVersion() {
        String version = "N/A";
        // Build.getRadioVersion exists only from API 14. Older devices report "N/A".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            version = Build.getRadioVersion();
        }
        return version;
    }

    /**
     * Gets the build display.
     * 
     * @return the build display
     */
    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    /**
     * Get NetworkProvided state.
     * @param mContext the context
     * @return the network state
     */
    public static String getNetworkState(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Indexes 0 and 1 are the legacy mobile and wifi network types. getNetworkInfo can return
        // null, for example on wifi-only devices, and that type then counts as not connected.
        NetworkInfo mobileInfo = cm.getNetworkInfo(0);
        NetworkInfo wifiInfo = cm.getNetworkInfo(1);
        State mobile = mobileInfo == null ? null : mobileInfo.getState();
        State wifi = wifiInfo == null ? null : wifiInfo.getState();
        // Codes are "0" for mobile, "1" for wifi and "9" for neither. Mobile wins when both are
        // connected.
        String nState = "9";
        if (mobile == State.CONNECTED) {
            nState = "0";
        } else if (wifi == State.CONNECTED) {
            nState = "1";
        }
        return nState;
    }

    /**
     * Load handsets.
     * 
     * @param context
     *            the context
     * @return the map
     */
    @SuppressWarnings("PMD.AvoidPrintStackTrace")
    public static Map<String/* brand */, Map<String/* model */, HandsetCategory>> loadHandsets(Context context) {
        Map<String, Map<String, HandsetCategory>> handsets = new HashMap<String, Map<String, HandsetCategory>>();

        // Try to find handset list from user defined file.
        String dataDir = SessionManager.getInstance().getDataDir();
        // A handsets.csv in the data directory overrides the bundled raw resource. If it exists
        // but cannot be opened, the bundled list is used instead.
        File file = new File(dataDir, "handsets.csv");
        Reader reader = null;
        // Read from user define file.
        if (file.exists()) {
            try {
                reader = new FileReader(file);
            } catch (FileNotFoundException e) {
                reader = null;
            }
        }
        // Read from application default file.
        if (reader == null) {
            reader = new InputStreamReader(context.getResources().openRawResource(R.raw.handsets));
        }

        BufferedReader rd = null;
        String line;
        int i = 0;
        List<String> data;
        String brand;
        String model;
        HandsetCategory category;
        Map<String, HandsetCategory> models;
        try {
            for (rd = new BufferedReader(reader); (line = rd.readLine()) != null; i++) {
                // The first line is a header and is always skipped, as are blank lines.
                if (i == 0 || line.trim().length() == 0) {
                    continue;
                }
                data = parseCsvLine(line);
                if (data.size() >= 3) {
                    brand = data.get(0);
                    model = data.get(1);
                    category = HandsetCategory.fromValue(data.get(2));
                    // For a duplicate brand and model pair, the later row replaces the earlier
                    // category.
                    if (handsets.containsKey(brand)) {
                        models = handsets.get(brand);
                    } else {
                        models = new HashMap<String, HandsetCategory>();
                        handsets.put(brand, models);
                    }
                    models.put(model, category);
                } else {
                    // Rows with fewer than three fields are logged and dropped. Extra fields
                    // beyond the third are ignored.
                    FLog.n("Read record failed: %s", data);
                }
            }
        } catch (IOException e) {
            // On a read error the map built so far is returned, so the result may be partial.
            FLog.m("Error", e);
        } finally {
            try {
                // Closing the wrapped reader is enough here, because the BufferedReader holds no
                // other resource.
                reader.close();
            } catch (IOException e) {
                // Ignore cause.
            }
        }

        return handsets;
    }

    /**
     * Parses the csv line.
     * 
     * @param line
     *            the line
     * @return the list
     */
    private static List<String> parseCsvLine(String line) {
        List<String> parsedValues = new ArrayList<String>();
        // A quoted field may contain commas. Empty fields between consecutive commas produce no
        // match, which shifts later columns left. For example, "a,,b" yields [a, b].
        Pattern pattern = Pattern.compile("([^,\"]|\"[^\"]*\")+");
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            // Quotes are removed and whitespace is trimmed. A quote inside a field cannot be
            // represented.
            parsedValues.add(matcher.group(0).replace("\"", "").trim());
        }

        return parsedValues;
    }

    /**
     * Gets the SIM Subscriber ID.
     * 
     * @param context
     *            the context
     * @return the SIM subscriber id
     */
    public static String getSubscriberId2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }

    /**
     * Gets the Device(IMEI) id.
     * 
     * @param context
     *            the context
     * @return the device id
     */
    public static String getDeviceId2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Gets the SIM serial number.
     * 
     * @param context
     *            the context
     * @return the SIM serial number
     */
    public static String getSimSerialNumber2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimSerialNumber();
    }

    /**
     * Gets the device model.
     * 
     * @return the device model
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Gets the SE service version.
     * 
     * @param context
     *            the context
     * @return the SE service version
     */
    public static String getSeServiceVersion(Context context) {
        String version = getVersionName(context, "org.simalliance.openmobileapi.service");
        // An empty string means the SE service package is not installed.
        return version == null ? "" : version;
    }

    /**
     * Gets the OS version.
     * 
     * @return the OS version
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the version name by android package name.
     * 
     * @param context
     *            the context
     * @param packageName
     *            the package name
     * @return the version name
     */
    private static String getVersionName(Context context, String packageName) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (NameNotFoundException e) {
            // Cannot find package mean there is no version.
        }
        return versionName;
    }

    /**
     * Get error message.
     * 
     * @param context
     *            the context
     * @param errorCodeStr
     *            the error code
     * @return the error message
     */
    public static String getErrorMessage(Context context, String errorCodeStr) {
        // Non-numeric codes fall back to 99, which maps to the unknown error message.
        int errorCode = 99;
        try {
            errorCode = Integer.parseInt(errorCodeStr);
        } catch (NumberFormatException e) {
            // Ignore.
        }

        String msg;
        switch (errorCode) {
        case 91:
            msg = context.getString(R.string.error_rabbit_blacklist);
            break;
        case 92:
            msg = context.getString(R.string.error_rabbit_card_blocked);
            break;
        case 93:
            msg = context.getString(R.string.error_rabbit_card_expired);
            break;
        case 94:
            msg = context.getString(R.string.error_rabbit_invalid_card_status);
            break;
        case 95:
            msg = context.getString(R.string.error_rabbit_invalid_card_type);
            break;
        case 96:
            msg = context.getString(R.string.error_rabbit_invalid_card_life_cycle);
            break;
        default:
            msg = context.getString(R.string.error_rabbit_unknown_error);
            break;
        }

        return msg;
    }
    
    /**
     * Check whether this device support NFC.
     * @param context the context
     * @return true, if this device support NFC
     */
    public static boolean hasNfc(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }
    
    /**
     * Open device NFC settings.
     * @param context the context
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void openNfcSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
}
