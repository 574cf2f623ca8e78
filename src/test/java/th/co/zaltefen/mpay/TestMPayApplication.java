package th.co.zaltefen.mpay;

import localserver.LocalServer;

/**
 * The application every Robolectric test runs (robolectric.properties): the app's own, with the
 * local server started first, so that the config SessionManager builds points at it
 * (the setting mpay.server.url), unless the setting already names a server.
 */
public class TestMPayApplication extends MPayApplication {
    @Override
    public void onCreate() {
        // A server already named by the setting (e.g. one started with the README's command) is used as it is.
        if (System.getProperty(LocalServer.PROPERTY) == null) LocalServer.start();
        super.onCreate();
    }
}
