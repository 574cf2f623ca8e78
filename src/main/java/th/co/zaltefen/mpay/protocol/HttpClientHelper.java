/*
 * Sends GET and POST calls and downloads images, returning JSON objects, plain text or decoded
 * bitmaps. Each call goes through createClient. On API levels 14 to 20 it builds a fresh client
 * with the pinned socket factory; on other levels it hands back one shared client. getJson,
 * getText and postJson share one status rule: codes 200 to 399 are read, any other code closes the
 * body and throws ProtocolException, and I/O errors are wrapped the same way.
 */
package th.co.zaltefen.mpay.protocol;

import android.graphics.Bitmap;
import android.os.Build;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.BitmapUtils;
import com.brirotec.util.PublicKeyPinningTrustManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SslPinIntentService;

public class HttpClientHelper {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built once at class load with a 60-second read timeout; the other timeouts keep OkHttp's
     * defaults. createClient returns it outside API levels 14 to 20.
     */
    private static final OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * A null postData gives a null body, which OkHttp requires for GET. postJson sends the
     * serialized JSON with the UTF-8 JSON media type.
     */
    private static Request buildRequest(String url, String method, JSONObject postData) {
        RequestBody body = null;
        if (postData != null) {
            body = RequestBody.create(jsonMediaType, postData.toString());
        }
        Request request = new Request.Builder()
                .addHeader("Cache-Control", "no-cache")
                .url(url)
                .method(method, body)
                .build();
        return request;
    }

    /**
     * The HTTP status is not checked here. The body is decoded only when its Content-Type contains
     * "image" in any case, such as "image/png". An IOException is logged and swallowed, so a wrong
     * type, an I/O error or a null from the decoder all surface as the single "Bitmap loading
     * failed." ProtocolException.
     */
    public static Bitmap loadBitmap(String url, int width, int height) throws ProtocolException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .build();
        Bitmap bitmap = null;
        try {
            Response response = createClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            try {
                MediaType contentType = responseBody.contentType();
                if (contentType != null && contentType.toString().toLowerCase().contains("image")) {
                    bitmap = BitmapUtils.decodeBitmap(responseBody.byteStream(), width, height);
                } else {
                    FLog.n("Message: %s", responseBody.toString());
                }
            } finally {
                // Closing in finally releases the connection whether decoding succeeded, returned
                // null or threw.
                responseBody.close();
            }
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
        }

        if (bitmap == null) {
            throw new ProtocolException("Bitmap loading failed.");
        }

        return bitmap;
    }

    /**
     * On API levels 14 to 20 this builds a new client, with its own connection pool, on every
     * call. Other levels share httpClient.
     */
    private static OkHttpClient createClient() {
        int androidVersion = Build.VERSION.SDK_INT;
        // API levels 14 to 20 get a client with the pinned socket factory
        if (androidVersion >= 14 && androidVersion <= 20) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
            clientBuilder.sslSocketFactory(SslPinIntentService.createPinnedSocketFactory(null), new PublicKeyPinningTrustManager(null));
            return clientBuilder.build();
        }
        return httpClient;
    }

    public static JSONObject getJson(String url) throws ProtocolException {
        // Only the part before the first '?' is logged, so query values such as customer_id and
        // mobile_no stay out of the log. For example, "host/rest/?method=m&p_id=1" logs as
        // "host/rest/".
        FLog.b("GET (url=%s)", url.split("\\?")[0]);
        try {
            Request request = buildRequest(url, "GET", null);
            Response response = createClient().newCall(request).execute();
            int rc = response.code();

            if (rc < HttpURLConnection.HTTP_OK || rc >= HttpURLConnection.HTTP_BAD_REQUEST) {
                FLog.n("Request failed!! response code: %d", rc);
                // Closing the body releases the connection before the exception leaves.
                response.body().close();
                throw new ProtocolException("HTTP connection failed.");
            }

            try {
                // A body that is valid JSON but not an object, such as an array, still fails in
                // the JSONObject constructor and becomes the JSON ProtocolException.
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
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

    public static String getText(String url) throws ProtocolException {
        // Unlike getJson, the whole URL is logged, query included.
        FLog.b("GET (url=%s)", url);
        try {
            Request request = buildRequest(url, "GET", null);
            Response response = createClient().newCall(request).execute();
            int rc = response.code();

            if (rc < HttpURLConnection.HTTP_OK || rc >= HttpURLConnection.HTTP_BAD_REQUEST) {
                FLog.n("Request failed!! response code: %d", rc);
                response.body().close();
                throw new ProtocolException("HTTP connection failed.");
            }
            // The text is returned as is, with no check of content type or format; callers decide
            // whether it is an error.
            String body = response.body().string();
            return body;
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException("IO operation failed.", e);
        }
    }

    public static JSONObject postJson(String url, JSONObject postData) throws ProtocolException {
        // the posted data may hold a PIN, so only the URL is logged
        FLog.b("POST (url=%s)", url);
        try {
            // The JSON body goes out with the application/json media type set in buildRequest.
            Request request = buildRequest(url, "POST", postData);
            Response response = createClient().newCall(request).execute();
            int rc = response.code();

            if (rc < HttpURLConnection.HTTP_OK || rc >= HttpURLConnection.HTTP_BAD_REQUEST) {
                FLog.n("Request failed!! response code: %d", rc);
                response.body().close();
                throw new ProtocolException("HTTP connection failed.");
            }

            try {
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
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
