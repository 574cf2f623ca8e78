package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import th.co.zaltefen.mpay.SessionManager;

/** What the shell tests share: a customer signed in at the local server, and waiting for the code's own threads. */
final class ShellTestSupport {
    private ShellTestSupport() {
    }

    /** Signs a customer in at the server as the login page does and keeps the ids in the session, as LoginActivity does. */
    static String signIn(String mobileNo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(LocalServer.PROPERTY)
                + "/sign_in?mobile_no=" + mobileNo + "&pin=123456&locale=EN").openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        String customerId = null;
        for (String pair : location.substring(location.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("customer_id")) customerId = URLDecoder.decode(kv[1], "UTF-8");
        }
        SessionManager.getInstance().setCustomerFirstName(customerId);
        SessionManager.getInstance().setCustomerLastName(mobileNo);
        return customerId;
    }

    /** Runs the main looper until the condition holds (work done on the code's own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
