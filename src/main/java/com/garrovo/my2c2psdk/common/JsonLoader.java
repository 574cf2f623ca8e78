/*
 * Background loader behind the SDKs' LoaderCallbacks: posts its fields as an HTML form
 * (application/x-www-form-urlencoded, UTF-8) to one URL and reads the JSON reply. A failure (no
 * connection, an HTTP error, a reply that is not JSON) yields null, with the cause in error.
 */
package com.garrovo.my2c2psdk.common;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class JsonLoader extends AsyncTaskLoader<JSONObject> {
	private final String url;
	private final Map<String, String> fields;
	private boolean requested;
	public Exception error;

	public JsonLoader(Context context, String url, Map<String, String> fields) {
		super(context);
		this.url = url;
		this.fields = fields;
	}

	@Override
	protected void onStartLoading() {
		// Sends once: the screen coming back to the front must not send the request again.
		if (!requested) {
			requested = true;
			forceLoad();
		}
	}

	@Override
	public JSONObject loadInBackground() {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() == null) {
					continue;
				}
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			try {
				int status = connection.getResponseCode();
				if (status >= 400) {
					throw new IOException("HTTP " + status + " from " + url);
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						reply.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				return new JSONObject(reply.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e;
			return null;
		}
	}
}
