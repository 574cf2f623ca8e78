/*
 * Sets up process-wide services at start: multidex, logging, the Facebook SDK and the session
 * singleton. Last, it registers one connectivity receiver that lives as long as the process, so
 * its stored state persists between events.
 */
package th.co.zaltefen.mpay;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.github.sahasbhop.flog.FLog;

public class MPayApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run right after super.attachBaseContext, before any class from a secondary dex file
        // is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        FLog.k(false);
        FacebookSdk.sdkInitialize(context);

        SessionManager.getInstance().init(context);

        // Since API 24 the connectivity broadcast reaches only receivers registered at run time.
        IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // RECEIVER_NOT_EXPORTED, which exists from API 33, stops other apps from sending to this
        // receiver; the system connectivity broadcast still arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new ConnectivityChangeReceiver(), connectivity, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new ConnectivityChangeReceiver(), connectivity);
        }
    }
}
