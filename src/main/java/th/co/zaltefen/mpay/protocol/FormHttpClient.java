/*
 * Posts form-encoded bodies over a lazily built, certificate-pinned OkHttp client and returns the
 * reply parsed as a JSON object. postForm asks getClient for the shared client. getClient creates
 * it on first use from pin lists held by SessionManager and keeps it in a static field for every
 * later call. Replies outside 200–399, bodies that are not a JSON object, and I/O failures each
 * end in a ProtocolException.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.PublicKeyPinningTrustManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.SslPinIntentService;

public class FormHttpClient {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * The no-cache header asks any cache on the way not to answer this POST from a stored reply.
     */
    private static Request buildPostRequest(String url, RequestBody body) {
        Request request = new Request.Builder()
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .url(url)
                .post(body)
                .build();
        return request;
    }

    /**
     * Once built, this client is reused, so the pins read from SessionManager at first use stay in
     * force for the rest of the process.
     */
    private static OkHttpClient client;
    private static OkHttpClient getClient() {
        if(client == null) {
            // All three timeouts are 30 seconds, so a connect, read or write that stalls longer
            // fails with an IOException, which postForm wraps.
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            if("serverProduction".toLowerCase().contains("production")) {
                // production
                String[] pins = SessionManager.getInstance().getPciPins();
                SessionManager.getInstance().getPciBackupPins();
                List<String> allpins = new ArrayList<String>();
                allpins.add(SessionManager.getInstance().getPciPins()[0]);
                allpins.add(SessionManager.getInstance().getPciBackupPins()[0]);
                httpClientBuilder.sslSocketFactory(SslPinIntentService.createPinnedSocketFactory(allpins.toArray(new String[allpins.size()])), new PublicKeyPinningTrustManager(pins));
            } else {
                httpClientBuilder.sslSocketFactory(SslPinIntentService.createPinnedSocketFactory(null), new PublicKeyPinningTrustManager(null));
            }
            client = httpClientBuilder.build();
        }
        return client;
    }

    /**
     * Codes 200 through 399 are read: 201 is parsed, while 404 or 500 closes the response and
     * throws. string() reads the whole body and closes it.
     */
    public static JSONObject postForm(final String url, RequestBody body) throws ProtocolException {
        try {
            Request request = buildPostRequest(url, body);
            Response response = getClient().newCall(request).execute();
            int rc = response.code();

            if (rc < HttpURLConnection.HTTP_OK || rc >= HttpURLConnection.HTTP_BAD_REQUEST) {
                FLog.n("Request failed!! response code: %d", rc);
                response.close();
                throw new ProtocolException("HTTP connection failed.");
            }

            try {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                return json;
            } catch (JSONException e) {
                FLog.l("Json operation failed");
                throw new ProtocolException("JSON operation failed.", e);
            }
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException("IO operation failed.", e);
        }
    }
}
