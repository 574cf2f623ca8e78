package th.co.zaltefen.mpay.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirotec.mpay.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.SessionManager;

/** What the web tests share: the local server's pages fetched as the web view does, and the web view's callbacks. */
final class WebTestSupport {
    private WebTestSupport() {
    }

    static String base() {
        return System.getProperty(LocalServer.PROPERTY);
    }

    /** A page as the server answers it: status, redirect target (absolute) and body. */
    static final class Page {
        final int status;
        final String location;
        final String body;

        Page(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }
    }

    /** Fetches pages like the web view: keeps the session cookie, does not follow redirects. */
    static final class Browser {
        private String cookie;

        Page get(String address) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int status = c.getResponseCode();
            String setCookie = c.getHeaderField("Set-Cookie");
            if (setCookie != null) cookie = setCookie.split(";", 2)[0];
            String location = c.getHeaderField("Location");
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) in.transferTo(out);
            return new Page(status, location == null ? null : new URL(new URL(address), location).toString(),
                    out.toString(StandardCharsets.UTF_8.name()));
        }

        /** Signs in as the login form does and returns the address the server sends the app to. */
        String signIn(String mobileNo, String pin) throws Exception {
            Page page = get(base() + "/sign_in?mobile_no=" + mobileNo + "&pin=" + pin + "&locale=EN");
            assertTrue(page.body, page.status == 302);
            return page.location;
        }
    }

    /** A signed-in customer as the login leaves it in the session: the customer id and mobile number. */
    static String[] signedIn(Browser browser, String mobileNo) throws Exception {
        String home = browser.signIn(mobileNo, "123456");
        String customerId = query(home).get("customer_id");
        SessionManager.getInstance().setSessionCustomerId(customerId);
        SessionManager.getInstance().setSessionMobileNumber(mobileNo);
        return new String[]{customerId, mobileNo};
    }

    /** The parameters after the address's "?" and "#" (a bridge address keeps them after "#"). */
    static Map<String, String> query(String address) throws Exception {
        Map<String, String> params = new HashMap<>();
        int start = address.length();
        if (address.indexOf('?') >= 0) start = address.indexOf('?');
        if (address.indexOf('#') >= 0) start = Math.min(start, address.indexOf('#'));
        for (String pair : address.substring(start).replace('#', '&').replace('?', '&').split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static <T extends WebViewActivity> ActivityController<T> webScreen(Class<T> type, String address) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        intent.putExtra("th.co.zaltefen.mpay.extra_url", address);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static WebView webView(WebViewFragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    static WebViewClient client(WebViewFragment fragment) {
        return shadowOf(webView(fragment)).getWebViewClient();
    }

    static String lastLoaded(WebViewFragment fragment) {
        return shadowOf(webView(fragment)).getLastLoadedUrl();
    }

    /** The web view reports a page: started, then finished. */
    static void pageLoaded(WebViewFragment fragment, String address) {
        WebView view = webView(fragment);
        client(fragment).onPageStarted(view, address, null);
        client(fragment).onPageFinished(view, address);
        ShadowLooper.idleMainLooper();
    }

    static WebViewFragment.JsBridge bridge(WebViewFragment fragment) throws Exception {
        Field field = WebViewFragment.class.getDeclaredField("jsBridge");
        field.setAccessible(true);
        return (WebViewFragment.JsBridge) field.get(fragment);
    }

    /** Runs the main looper until the condition holds (work done on the code's own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
