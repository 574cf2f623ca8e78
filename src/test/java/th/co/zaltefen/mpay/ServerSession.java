package th.co.zaltefen.mpay;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import localserver.LocalServer;

/** A customer signed in on the local server's web pages, as LoginActivity's page does. */
public final class ServerSession {
    public final String customerId;
    public final String mobileNo;

    private ServerSession(String customerId, String mobileNo) {
        this.customerId = customerId;
        this.mobileNo = mobileNo;
    }

    /** Signs a new customer in and makes it the app's session (customer id and mobile number). */
    public static ServerSession signIn() throws IOException {
        return signIn(String.format("08%08d", new Random().nextInt(100000000)));
    }

    /** Signs the customer of that number in (registering it on first use) and makes it the app's session. */
    public static ServerSession signIn(String mobileNo) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(LocalServer.PROPERTY)
                + "/sign_in?mobile_no=" + mobileNo + "&pin=123456").openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        String customerId = location.replaceAll(".*[?&]customer_id=([^&]*).*", "$1");
        SessionManager.getInstance().setSessionCustomerId(customerId);
        SessionManager.getInstance().setSessionMobileNumber(mobileNo);
        return new ServerSession(customerId, mobileNo);
    }
}
