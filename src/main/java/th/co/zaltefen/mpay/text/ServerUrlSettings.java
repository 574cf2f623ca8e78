package th.co.zaltefen.mpay.text;

import java.net.URI;

/**
 * The setting that points the app at one server: the Java system property mpay.server.url, a base
 * URL such as http://127.0.0.1:8080. ServiceConfigFactory wraps the app's config in this class when
 * the property is set: the server addresses become the paths of that base URL (platform and web
 * base: the base itself; the msisdn page host: its host and port; PCI: /pci; card server: /bss, its
 * recovery address: /bss2; card partner API: /par). Every other setting (pins, keys) is the wrapped
 * config's own. Unset, the config's own (hidden) values stand.
 */
public class ServerUrlSettings implements ProfileSettings {
    public static final String PROPERTY = "mpay.server.url";

    private final ProfileSettings settings;
    private final String base;

    public ServerUrlSettings(ProfileSettings settings, String base) {
        this.settings = settings;
        this.base = base;
    }

    /** The base URL of the setting without a trailing slash, or null when it is not set. */
    public static String baseUrl() {
        String url = System.getProperty(PROPERTY);
        if (url == null || url.trim().isEmpty()) return null;
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The setting's host name (e.g. 127.0.0.1), or the given host when it is not set. */
    public static String host(String otherwise) {
        String url = baseUrl();
        return url == null ? otherwise : URI.create(url).getHost();
    }

    @Override public String getPlatform() { return base; }
    @Override public String getBaseUrl() { return base; }
    @Override public String getServerHost() { return URI.create(base).getAuthority(); }
    @Override public String getPciUrl() { return base + "/pci"; }
    @Override public String getBssUrl() { return base + "/bss"; }
    @Override public String getBssSecondaryUrl() { return base + "/bss2"; }
    @Override public String getRabbitApiUrl() { return base + "/par"; }

    @Override public String getSubscriberId() { return settings.getSubscriberId(); }
    @Override public String getAccountNumber() { return settings.getAccountNumber(); }
    @Override public String getPackageName() { return settings.getPackageName(); }
    @Override public String getChannelName() { return settings.getChannelName(); }
    @Override public String getAppVersion() { return settings.getAppVersion(); }
    @Override public String getOsVersion() { return settings.getOsVersion(); }
    @Override public String[] getPciPins() { return settings.getPciPins(); }
    @Override public String getAgent() { return settings.getAgent(); }
    @Override public String getEmail() { return settings.getEmail(); }
    @Override public String getAccountName() { return settings.getAccountName(); }
    @Override public String getBrand() { return settings.getBrand(); }
    @Override public String getApiKey() { return settings.getApiKey(); }
    @Override public String[] getPciBackupPins() { return settings.getPciBackupPins(); }
    @Override public String getClientSecret() { return settings.getClientSecret(); }
    @Override public String getDeviceToken() { return settings.getDeviceToken(); }
    @Override public String[] getPlatformPins() { return settings.getPlatformPins(); }
    @Override public String getPublicKey() { return settings.getPublicKey(); }
    @Override public String getCustomerId() { return settings.getCustomerId(); }
    @Override public String getSecretKey() { return settings.getSecretKey(); }
    @Override public String[] getBssPins() { return settings.getBssPins(); }
}
