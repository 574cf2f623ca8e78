/*
 * Picks the settings object for this build from a string resource, and wraps it so server
 * addresses use a base URL when one is set. getConfig calls getNamedConfig first and then
 * ServerUrlSettings.baseUrl. If either returns null, getConfig returns the choice unwrapped.
 */
package th.co.zaltefen.mpay.text;

import android.content.Context;

import com.brirotec.mpay.R;

public class ServiceConfigFactory {

    /**
     * The config named by R.string.service_configuration; with the setting mpay.server.url, its
     * server addresses point at that base URL (ServerUrlSettings).
     */
    public static ProfileSettings getConfig(Context context) {
        ProfileSettings config = getNamedConfig(context);
        String base = ServerUrlSettings.baseUrl();
        return (config == null || base == null) ? config : new ServerUrlSettings(config, base);
    }

    private static ProfileSettings getNamedConfig(Context context) {
        String configName = context.getResources()
                .getString(R.string.service_configuration);

        // Matching ignores case, so "Production" and "PRODUCTIONLOG" also select StringDecoder.
        if ("production".equalsIgnoreCase(configName) || "productionlog".equalsIgnoreCase(configName)) {
            return new StringDecoder();
        } else if ("test".equalsIgnoreCase(configName)) {
            return new TestServiceConfig();
        } else if ("dev".equalsIgnoreCase(configName)) {
            return new Utf8TextSource();
        } else {
            // An unknown or empty name gives null, and getConfig then returns null as well.
            return null;
        }
    }
}
