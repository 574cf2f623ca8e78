package th.co.bribeza.kyc_lib.callback;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen facts the selfie camera preview sizes itself by: the display's width and height in pixels
 * and its rotation (a Surface.ROTATION_* value), which the camera turns its preview by.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getBaseWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getBaseHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getSizeHint(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }
}
