package com.garrovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.cores.ThreeDSecureActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Test steps of the payment screens: the user's part, the system's part and the waits for the server stand-in. */
public final class PaymentFlow {
    public static final String SERVER = LocalServer.start();

    private PaymentFlow() {
    }

    /** Runs the main looper until the loaders' answers have done what is awaited. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static IntentForResult started(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Hands the finished child's result to the activity that started it, as the system does. */
    public static void returnResult(Activity parent, IntentForResult request, Activity child) {
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The card holder's part of the 3-D Secure page: the form's Confirm or Cancel, then the page it leads to. */
    public static void authenticate(ThreeDSecureActivity step, String action) throws Exception {
        WebView view = (WebView) ((ViewGroup) step.findViewById(android.R.id.content)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
        HttpURLConnection form = post(page.buildUpon().clearQuery().build().toString(),
                "tranRef=" + page.getQueryParameter("tranRef") + "&action=" + action);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, form.getHeaderField("Location"));
    }

    /** A card stored at the gateway by a payment that saves it, as an earlier bill would have done. */
    public static String storedCard(String pan, String month, String year) throws Exception {
        String xml = "<PaymentRequest><version>7.0</version><merchantID>SHOP</merchantID><uniqueTransactionCode>S"
                + System.nanoTime() + "</uniqueTransactionCode><amt>1.00</amt><currencyCode>764</currencyCode><pan>" + pan
                + "</pan><expiry><month>" + month + "</month><year>" + year + "</year></expiry><securityCode>123</securityCode>"
                + "<storeCard>Y</storeCard></PaymentRequest>";
        String tranRef = new JSONObject(read(post(SERVER + "/2c2p", "body=" + Uri.encode(xml)))).getString("tranRef");
        HttpURLConnection acs = post(SERVER + "/2c2p/acs", "tranRef=" + tranRef + "&action=confirm");
        String reply = Uri.parse(acs.getHeaderField("Location")).getQueryParameter("paymentResponse");
        return new JSONObject(reply).getString("storeCardUniqueID");
    }

    public static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    public static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
