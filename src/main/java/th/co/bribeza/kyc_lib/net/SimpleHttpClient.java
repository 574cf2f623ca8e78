/*
 * Sends a request on an AsyncTask and reports only its status code. It sets up the connection and
 * writes a body the same way as HttpClient, but it never reads the response, so the callback
 * always receives an empty string. Both timeouts are 1000 ms, and the connection is released in a
 * finally block on every path. get is the only public method that sends.
 */
package th.co.bribeza.kyc_lib.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SimpleHttpClient {
    private final String tag = "AsyncHttpClient";
    /**
     * 1000 ms, so a slow reply raises a timeout exception and the callback gets status 0.
     */
    private int readTimeout = 1000;
    private int connectTimeout = 1000;
    /**
     * Replaced wholesale by setHeaders and read when each task runs.
     */
    private HashMap<String, String> headers = new HashMap<>();

    /**
     * Chooses the body as HttpClient does: JSON when params is non-null, else multipart when
     * remaining is non-null, else none.
     */
    @SuppressLint("StaticFieldLeak")
    private void executeRequest(final String url, final JSONObject params, final String method, final ResponseCallback callback, final StringBuilder idcardImage, final StringBuilder faceImage, final String remaining, final String isManual) {
        new AsyncTask<String, Void, String>() {
            String dashes = "--";
            // New for each request, taken from the current time; the header and every part
            // delimiter must use this same value.
            String boundary = "Boundary-" + Long.toString(System.currentTimeMillis());
            String newline = "\r\n";
            // Copied from the connection once a status arrives; stays 0 if an exception comes
            // first.
            int responseCode = 0;

            @Override
            protected String doInBackground(String... params1) {
                // the response body is never read, so the result is always empty
                String responseResult = "";
                Log.d(tag, "url " + url);
                // Declared outside the try so the finally block can disconnect it even after an
                // exception.
                HttpURLConnection urlConnection = null;
                try {
                    URL urlEndPoint = new URL(url);
                    urlConnection = (HttpURLConnection) urlEndPoint.openConnection();
                    urlConnection.setRequestMethod(method);
                    urlConnection.setReadTimeout(readTimeout);
                    urlConnection.setConnectTimeout(connectTimeout);

                    if (!method.equals("GET")) {
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                    }

                    urlConnection.setAllowUserInteraction(true);
                    urlConnection.setInstanceFollowRedirects(false);
                    // Redirects are not followed, so the callback sees the 3xx code itself.
                    urlConnection.setUseCaches(false);

                    if (method.equals("POST")) {
                        if (params != null) {
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                        } else if (remaining != null) {
                            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        } else {
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }
                    } else if (method.equals("GET")) {
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    }

                    // add headers
                    for (String key : headers.keySet()) {
                        // Applied after Content-Type, so a map entry with that key overrides it.
                        urlConnection.setRequestProperty(key + "", headers.get(key) + "");
                    }

                    Log.d(tag, "connection");
                    // Request properties cannot be changed after this call.
                    urlConnection.connect();

                    if (params != null) {
                        // set parameters
                        String str = params.toString();
                        // Drops each backslash-n pair, and the next line drops all other
                        // backslashes, so line1\nline2 in the JSON text is sent as line1line2.
                        str = str.replaceAll("\\\\n", ""); // remove escaped new line
                        str = str.replaceAll("\\\\", ""); // remove backslashes

                        byte[] postData = str.getBytes("UTF-8");

                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.write(postData);
                        wr.flush();
                        wr.close();
                    } else if (remaining != null) {
                        // idcardImage and faceImage must be non-null; a null isManual is written
                        // as the text null.
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                        StringBuilder body = new StringBuilder();

                        // add idcardImage
                        body.append(dashes).append(boundary).append(newline);
                        body.append("Content-Disposition:form-data; name=\"idCardImage\"").append(newline).append(newline);
                        body.append("").append(idcardImage.toString()).append(newline);

                        // add faceImage
                        body.append(dashes).append(boundary).append(newline);
                        body.append("Content-Disposition:form-data; name=\"faceImage\"").append(newline).append(newline);
                        body.append("").append(faceImage.toString()).append(newline);

                        // add isManual
                        body.append(dashes).append(boundary).append(newline);
                        body.append("Content-Disposition:form-data; name=\"isManual\"").append(newline).append(newline);
                        body.append("").append(isManual).append(newline);

                        // add remaining
                        body.append(dashes).append(boundary).append(newline);
                        body.append("Content-Disposition:form-data; name=\"remaining\"").append(newline).append(newline);
                        body.append("").append(remaining).append(newline);


                        // Final delimiter: the boundary followed by dashes.
                        body.append(dashes).append(boundary).append(dashes).append(newline);

                        // writeBytes sends only the low byte of each char.
                        wr.writeBytes(body.toString());
                        wr.flush();
                        wr.close();
                    }

                    // getResponseCode waits for the server's reply; a read timeout here skips to
                    // the catch with responseCode still 0.
                    int responseCode = urlConnection.getResponseCode();
                    this.responseCode = responseCode;

                    String responseMessage = urlConnection.getResponseMessage();

                    StringBuilder headers = new StringBuilder();
                    for (Map.Entry<String, List<String>> e : urlConnection.getHeaderFields().entrySet()) {
                        String headerValue = "";
                        for (String v : e.getValue()) {
                            headerValue += v;
                        }

                        // The status line sits under the null key, so it is logged without a name.
                        if (e.getKey() == null) {
                            headers.append(headerValue).append(", ");
                        } else {
                            headers.append(e.getKey()).append(":").append(headerValue).append(", ");
                        }
                    }

                    Log.d(tag, "header " + headers);
                    Log.d(tag, "responseCode:" + responseCode + ", responseMessage:" + responseMessage);

                } catch (Exception e) {
                    // ignored; an empty result is returned
                } finally {
                    if (urlConnection != null) {
                        // Runs on success and on failure, releasing the connection before the
                        // empty result returns.
                        urlConnection.disconnect();
                    }
                }
                return responseResult;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);


                if (callback != null) {
                    // Main-thread callback with an empty body; callers can rely only on the status
                    // code.
                    callback.onResponse(response, responseCode);
                }
                Log.d(tag, "responseResult " + response);
            }
        }.execute();
    }

    /**
     * Sends a GET with no body and a form-encoded Content-Type; the callback gets an empty string
     * and the status.
     */
    public void get(String url, ResponseCallback callback) {
        this.executeRequest(url, null, "GET", callback, null, null, null, null);
    }

    public void setHeaders(HashMap<String, String> headers) {
        // Keeps the caller's map, not a copy, so later edits reach requests that have not run yet.
        this.headers = headers;
    }
}
