package th.co.zaltefen.mpay;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.github.sahasbhop.flog.FLog;

public class MPayApplication extends Application {

    /**
     * MultiDex is installed before the SDKs and session setup, so classes from secondary dex files
     * can load on runtimes that need it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        // FLog.k is called with false before any other setup.
        FLog.k(false);
        MultiDex.install(this);
        FacebookSdk.sdkInitialize(context);

        SessionManager.getInstance().init(context);
    }
}
