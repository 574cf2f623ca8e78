/*
 * Sends one HTTP request per call on an AsyncTask and passes the full response body and status
 * code to a ResponseCallback on the main thread. The get, postJson and postMultipart methods all
 * go through executeRequest, which picks the Content-Type and the body from whichever arguments
 * are non-null. Headers from setHeaders are added to every request. Any exception ends the request
 * with an empty body, and the code stays 0 if no status line was read.
 */
package th.co.bribeza.kyc_lib.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpClient {
    private final String tag = "AsyncHttpClient";
    private int readTimeout = 10 * 60 * 1000; // 10 min.
    /**
     * Also 600000 ms, applied to establishing the connection.
     */
    private int connectTimeout = 10 * 60 * 1000;
    /**
     * Replaced wholesale by setHeaders; each request reads it when its task runs, after the
     * Content-Type is set.
     */
    private HashMap<String, String> headers = new HashMap<>();

    /**
     * A non-null params wins and is sent as JSON. Otherwise a non-null remaining selects a
     * multipart body with the two images, isManual and remaining. Otherwise nothing is written.
     * The task reads the enclosing fields, so it uses the timeouts and headers current when it
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    private void executeRequest(final String url, final JSONObject params, final String method, final ResponseCallback callback, final StringBuilder idcardImage, final StringBuilder faceImage, final String remaining, final String isManual) {
        new AsyncTask<String, Void, String>() {
            String responseResult = "";
            String dashes = "--";
            // Built from the current time, so it is new for each request; the same value must
            // appear in the Content-Type header and in every part delimiter.
            String boundary = "Boundary-" + Long.toString(System.currentTimeMillis());
            String newline = "\r\n";
            // Field read by onPostExecute; doInBackground copies the status into it, so it stays 0
            // if the request fails before a status arrives.
            int responseCode = 0;

            @Override
            protected String doInBackground(String... params1) {
                Log.d(tag, "url " + url);
                try {
                    URL urlEndPoint = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlEndPoint.openConnection();
                    urlConnection.setRequestMethod(method);
                    urlConnection.setReadTimeout(readTimeout);
                    urlConnection.setConnectTimeout(connectTimeout);

                    if (!method.equals("GET")) {
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                    }

                    urlConnection.setAllowUserInteraction(true);
                    // A 3xx reply is not followed, so its own status and body go to the callback.
                    urlConnection.setInstanceFollowRedirects(false);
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
                        // Runs after the Content-Type lines, so a Content-Type key in the map
                        // replaces the value chosen above.
                        urlConnection.setRequestProperty(key + "", headers.get(key) + "");
                    }

                    Log.d(tag, "connection");
                    // All request properties must be set before this call, because
                    // HttpURLConnection rejects changes once it is connected.
                    urlConnection.connect();

                    if (params != null) {
                        // set parameters
                        String str = params.toString();
                        // Drops each backslash-n pair, and the next line drops every other
                        // backslash. So a value serialized as line1\nline2 is sent as line1line2.
                        str = str.replaceAll("\\\\n", ""); // remove escaped new line
                        str = str.replaceAll("\\\\", ""); // remove backslashes

                        byte[] postData = str.getBytes("UTF-8");

                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.write(postData);
                        wr.flush();
                        wr.close();
                    } else if (remaining != null) {
                        // idcardImage and faceImage must be non-null here; a null one throws
                        // inside the try and the request ends with an empty body.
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
                        // A null isManual is appended as the text null.
                        body.append("").append(isManual).append(newline);

                        // add remaining
                        body.append(dashes).append(boundary).append(newline);
                        body.append("Content-Disposition:form-data; name=\"remaining\"").append(newline).append(newline);
                        body.append("").append(remaining).append(newline);


                        body.append(dashes).append(boundary).append(dashes).append(newline);

                        // writeBytes keeps only the low eight bits of each char, so the body goes
                        // out one byte per character.
                        wr.writeBytes(body.toString());
                        wr.flush();
                        wr.close();
                    }

                    int responseCode = urlConnection.getResponseCode();
                    this.responseCode = responseCode;

                    InputStreamReader in;
                    // Statuses of 400 and above arrive on the error stream, so their body is still
                    // read and passed on.
                    if (responseCode >= 400) {
                        in = new InputStreamReader(urlConnection.getErrorStream());
                    } else {
                        in = new InputStreamReader(urlConnection.getInputStream());
                    }

                    StringBuilder sb = new StringBuilder();
                    BufferedReader rd = new BufferedReader(in);

                    String line = "";
                    // readLine drops line terminators, so a body with lines a and b is returned as
                    // ab.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();
                    in.close();
                    String strResult = sb.toString();
                    String responseMessage = urlConnection.getResponseMessage();

                    StringBuilder headers = new StringBuilder();
                    for (Map.Entry<String, List<String>> e : urlConnection.getHeaderFields().entrySet()) {
                        String headerValue = "";
                        for (String v : e.getValue()) {
                            headerValue += v;
                        }

                        // HttpURLConnection stores the status line under the null key; the values
                        // of one header are joined with no separator.
                        if (e.getKey() == null) {
                            headers.append(headerValue).append(", ");
                        } else {
                            headers.append(e.getKey()).append(":").append(headerValue).append(", ");
                        }
                    }

                    Log.d(tag, "header " + headers);
                    Log.d(tag, "responseCode:" + responseCode + ", responseMessage:" + responseMessage);
                    urlConnection.disconnect();
                    // Set only after the whole exchange succeeds, so any exception leaves the
                    // empty string.
                    responseResult = strResult;

                } catch (Exception e) {
                    // ignored; an empty result is returned
                }
                return responseResult;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);


                if (callback != null) {
                    // Runs on the main thread; with a null callback the result is only logged.
                    callback.onResponse(response, responseCode);
                }
                Log.d(tag, "responseResult " + response);
            }
        }.execute();
    }

    public void get(String url, ResponseCallback callback) {
        this.executeRequest(url, null, "GET", callback, null, null, null, null);
    }

    /**
     * A null params sends a POST with no body and a form-encoded Content-Type.
     */
    public void postJson(String url, JSONObject params, ResponseCallback callback) {
        this.executeRequest(url, params, "POST", callback, null, null, null, null);
    }

    /**
     * remaining must be non-null for the multipart path; if it is null the request falls back to
     * an empty form-encoded POST.
     */
    public void postMultipart(String url, StringBuilder idcardImage, StringBuilder faceImage, String remaining, String isManual, ResponseCallback callback) {
        this.executeRequest(url, null, "POST", callback, idcardImage, faceImage, remaining, isManual);
    }

    /**
     * Stores the caller's map itself, so later edits to it affect requests that have not run yet.
     */
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }
}
