package th.co.zaltefen.mpay;

import localserver.LocalServer;

/**
 * The application every Robolectric test runs (robolectric.properties): the app's own, with the
 * local server started first, so that the config SessionManager builds points at it
 * (the setting mpay.server.url).
 */
public class TestMPayApplication extends MPayApplication {
    @Override
    public void onCreate() {
        LocalServer.start();
        super.onCreate();
    }
}
