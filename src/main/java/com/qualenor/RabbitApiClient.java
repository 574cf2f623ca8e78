/*
 * Sends requests for a card top-up flow through two kinds of back end. The request* methods that
 * take a request struct and a url post URL-encoded forms over a shared Apache HTTP client. The
 * step methods (isRegistered, getTransactionInfo, getRabbitSessionId, requestPaymentInfo,
 * requestPurchase, notifyTopupResult and sendReceipt) hand their arguments to static protocol
 * classes. The form path runs initRequests, which builds the client through createClient and
 * prepares a static HttpPost with device headers. Each request method then sets the form body,
 * executes it, reads headers with parseHeaders and reads the body with parseResultBody, which
 * splits SIM commands with parseSimCommands. Because httpClient, postRequest and getRequest are
 * static, every instance shares them, and getInstance keeps one instance holding the Context from
 * its first call.
 */
package com.qualenor;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.exception.NoResponseException;
import com.qualenor.exception.ServerException;
import com.qualenor.struct.ApduCommand;
import com.qualenor.struct.BcdUtil;
import com.qualenor.struct.CardContentRequest;
import com.qualenor.struct.DesfireTopupRequest;
import com.qualenor.struct.HexUtil;
import com.qualenor.struct.LoadKeyRequest;
import com.qualenor.struct.PaymentInfo;
import com.qualenor.struct.RecoveryRequest;
import com.qualenor.struct.ServerResponse;
import com.qualenor.struct.ValidateRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import th.co.zaltefen.mpay.protocol.CheckRabbitId;
import th.co.zaltefen.mpay.protocol.CheckRabbitStatus;
import th.co.zaltefen.mpay.protocol.EducateMcashAlert;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.RabbitTopupProtocol;
import th.co.zaltefen.mpay.protocol.RabbitTopupRequest;
import th.co.zaltefen.mpay.protocol.RabbitTopupStatusRequest;
import th.co.zaltefen.mpay.protocol.SendEmailReceipt;
import th.co.zaltefen.mpay.text.ByteConstants;

/**
 * Client สำหรับเชื่อมต่อ Server ของ Rabbit
 */
public class RabbitApiClient {
	/**
	 * Set by the constructor; once it is non-null, getInstance returns it and ignores the Context
	 * passed on any later call.
	 */
	public static RabbitApiClient instance;
	/**
	 * Context from the first getInstance call; initRequests reads the SIM and device identifiers
	 * for the request headers through it.
	 */
	public Context context;
	private byte[] keyBytes;

	/**
	 * Constructor
	 * 
	 * @param ctx
	 *            ใช้ Context ของ Application อะไร เช่น Activity
	 */
	private RabbitApiClient(Context ctx) {
		instance = this;

		context = ctx;

		keyBytes = ByteConstants.EMPTY_B;
	}

	/**
	 * Shared by every caller. initRequests replaces it and shuts down the previous client's
	 * connection manager, and each request method executes on whatever client is current at that
	 * moment.
	 */
	public static DefaultHttpClient httpClient;
	/**
	 * Built by initRequests with a fixed URL and headers. The request methods only swap its form
	 * entity, so its URL and any parameters set on it, such as the timeouts from requestRecovery,
	 * carry over to later calls until initRequests builds a new one.
	 */
	public static HttpPost postRequest;
	/**
	 * Built by initRequests only when useGet is true, with the same headers as postRequest.
	 */
	public static HttpGet getRequest;

	/**
	 * Returns a plain DefaultHttpClient unless baseUrl starts with https. In that case the
	 * client's connection manager gets an https scheme backed by a TLS socket factory, and the
	 * client is rebuilt on that manager.
	 */
	private DefaultHttpClient createClient(String baseUrl, boolean sslTrust) throws Exception {
		// Parsed first, so a malformed baseUrl throws to initRequests, which logs it and returns
		// false; the parsed URL also supplies the port below.
		URL url = new URL(baseUrl);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		boolean testXXX = false;
		try {
			String protocol = "" + baseUrl.substring(0, 5);
			protocol = protocol.trim().toLowerCase();
			testXXX = protocol.equals("https");
		} catch (Exception ex) {
			FLog.n("Error: %s", ex.toString());
			testXXX = false;
		}

		if (testXXX) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			// A null KeyStore makes the factory use the platform's default set of trusted
			// certificates.
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory
					.getTrustManagers();

			// With the strict verifier, the connection fails when the server certificate's names
			// do not match the host being contacted.
			X509HostnameVerifier x509HostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean the client presents no certificate of its own; only the trust
			// managers above take part, checking the server's certificate.
			sslContext.init(null, trustManagers, new java.security.SecureRandom());

			// The TLS context goes to Tls1SocketFactory, which the https scheme registered below
			// uses for its connections.
			SSLSocketFactory sslSocketFactory = new Tls1SocketFactory(sslContext);

			sslSocketFactory.setHostnameVerifier(x509HostnameVerifier);

			ClientConnectionManager conMgr = httpClient
					.getConnectionManager();
			SchemeRegistry schemeRegistry = conMgr.getSchemeRegistry();

			// Register the https scheme (on the URL's port, or 443 when the URL names none)
			Scheme httpsScheme = new Scheme("https", sslSocketFactory,
					url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			schemeRegistry.register(httpsScheme);
			// The replacement client reuses the same connection manager and parameters, so it
			// keeps the https scheme just registered.
			httpClient = new DefaultHttpClient(conMgr, httpClient
					.getParams());
		}

		return httpClient;
	}

	/**
	 * Static accessor for default instance
	 * 
	 * @param ctx
	 *            ใช้ Context ของ Application อะไร เช่น Activity
	 * @return RabbitApiClient
	 */
	public static RabbitApiClient getInstance(Context ctx) {
		// Creates the instance lazily on the first call; a ctx passed on any later call is
		// dropped.
		if (instance == null) {
			instance = new RabbitApiClient(ctx);
		}
		return instance;
	}

	/**
	 * ขั้น 1 : ตรวจสอบลูกค้าเป็น Rabbit ไหม. เป็นสมาชิกหรือยัง
	 * 
	 * @param is3G
	 *            ไม่ได้ใช้
	 * @param roaming
	 *            ไม่ได้ใช้
	 * @param customerId
	 *            local id
	 * @param mobileNo
	 *            mobile no. of user
	 * @param rabbitId
	 *            Rabbit ID
	 * @return
	 * @throws ServerException
	 */
	public boolean isRegistered(boolean is3G, String roaming,
			String customerId, String mobileNo, String rabbitId) throws ServerException {
		// A ProtocolException from isRabbit turns into a false result. Every other failure leaves
		// through the outer catch and sneakyThrow as the same object, so callers can receive
		// ServerException or any other exception even though only ServerException is declared.
		try {
			FLog.b("ENTER");

			FLog.j("Request parameters:-");
			FLog.j(">> rabbitId: %s", rabbitId);
			FLog.j(">> mobileNo: %s", mobileNo);
			FLog.j(">> customerId: %s", customerId);
			boolean result = false;

			// Allow server exception to propagate high up to user
			try {
				result = CheckRabbitStatus
						.isRabbit(rabbitId, mobileNo, customerId);
			} catch (Exception e) {
				// isRabbit throws its checked exceptions without declaring them.
				if (!(e instanceof ProtocolException)) {
					// Rethrown as is, so the outer catch passes it to the caller without wrapping
					// it.
					throw e;
				}
				FLog.d("ProtocolException: " + e.getMessage());
				result = false;
			}

			FLog.b("EXIT");

			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Appends commands to the list it is given and returns that same list; parseResultBody relies
	 * on this to collect commands into util.simCommands. Any exception, including a null ss, is
	 * logged, and the list comes back with whatever was added so far.
	 */
	public ArrayList<ApduCommand> parseSimCommands(String ss, ArrayList<ApduCommand> list) {
		try {
			// "SIMCMD=" is removed wherever it appears, and the match is case-sensitive, which
			// works because parseResultBody uppercases the body first. ';' then separates
			// commands: trailing empty pieces are dropped by split, and a string of only ';'
			// yields no pieces.
			String[] sss = ss.replace("SIMCMD=", "").split(";");

			if (sss.length <= 0)
				return list;

			for (int i = 0; i < sss.length; i++) {
				try {
					String ssss = ("" + sss[i]).trim();
					ssss = "" + ssss;

					// Blank entries, such as the gap in "a;;b", are skipped.
					if (ssss.equals(""))
						continue;

					String[] params = ssss.split(",");
					// An entry needs at least three comma-separated fields. For example,
					// "01,00A4,0A" gives commandNumber "01", apdu "00A4" and dataLength "0A". An
					// entry with two fields, such as "01,00A4", is dropped without a log entry,
					// and fields past the third survive only in raw.
					if (params.length > 2) {
						ApduCommand cmd = null;
						try {
							cmd = new ApduCommand();

							cmd.commandNumber = "" + params[0];
							cmd.apdu = "" + params[1];
							cmd.dataLength = "" + params[2];
							// raw keeps the whole trimmed entry, including any fields beyond the
							// first three.
							cmd.raw = ssss;

							list.add(cmd);
						} catch (Exception ex) {
							FLog.m("Error", ex);
						}
					}
				} catch (Exception ex) {
					FLog.m("Error", ex);
				}
			}
		} catch (Exception ex) {
			FLog.m("Error", ex);
		}

		return list;
	}

	/**
	 * Rebuilds the shared client and request objects for baseUrl and returns true only if every
	 * step finishes. The request methods ignore this result; if postRequest is never built, their
	 * later setEntity call throws and ends in their catch.
	 */
	public boolean initRequests(String path, String contentType, boolean useGet, boolean usePost, String baseUrl) {
		boolean isSuccess = false;

		FLog.b("ENTER");

		try {
			DefaultHttpClient oldClient = httpClient;
			// The new client is created before the old one is shut down. If createClient throws,
			// the old client and old request objects stay in place and false is returned.
			httpClient = createClient(baseUrl, false);
			// The old client's connection manager is shut down only when it differs from the new
			// one, so its connections are closed rather than abandoned.
			if (oldClient != null && oldClient != httpClient) {
				oldClient.getConnectionManager().shutdown();
			}

			// An empty contentType falls back to UTF-8 XML. A null contentType throws here and
			// returns false, after httpClient has already been replaced.
			if (contentType.equals("")) {
				contentType = "text/xml; charset=utf-8";
			}

			// A non-empty path is joined with '/': baseUrl "base" and path "v1" give "base/v1".
			// Every request method passes "", so the url they give is used as is.
			if (!path.equals("")) {
				baseUrl = ("" + baseUrl + "/" + path).trim();
			}

			// POST and GET carry the same seven headers: content type, no-cache, and the values
			// from DeviceUtil's getSimSerialNumber2, getDeviceId2, getSubscriberId2,
			// getDeviceModel and getOsVersion.
			if (usePost) {
				postRequest = new HttpPost(baseUrl);

				postRequest.addHeader("Content-Type", contentType);
				postRequest.addHeader("Cache-Control", "no-cache");
				postRequest.addHeader("iccid",	DeviceUtil.getSimSerialNumber2(context));
				postRequest.addHeader("imei",	DeviceUtil.getDeviceId2(context));
				postRequest.addHeader("imsi",	DeviceUtil.getSubscriberId2(context));
				postRequest.addHeader("model_phone",	DeviceUtil.getDeviceModel());
				postRequest.addHeader("os_phone",	DeviceUtil.getOsVersion());
			}

			if (useGet) {
				getRequest = new HttpGet(baseUrl);

				getRequest.addHeader("Content-Type", contentType);
				getRequest.addHeader("Cache-Control", "no-cache");
				getRequest.addHeader("iccid",	DeviceUtil.getSimSerialNumber2(context));
				getRequest.addHeader("imei",	DeviceUtil.getDeviceId2(context));
				getRequest.addHeader("imsi",	DeviceUtil.getSubscriberId2(context));
				getRequest.addHeader("model_phone",	DeviceUtil.getDeviceModel());
				getRequest.addHeader("os_phone",	DeviceUtil.getOsVersion());
			}

			isSuccess = true;
		} catch (Exception e) {
			FLog.m("Error", e);
			isSuccess = false;
		}

		FLog.b("EXIT");

		return isSuccess;
	}

	/**
	 * ขอข้อมูลรายการตาม tranId
	 * 
	 * @param is3G
	 *            ไม่ได้ใช้
	 * @param roaming
	 *            ไม่ได้ใช้
	 * @param mobileNo
	 *            mobile no. of user
	 * @param customerId
	 *            customer's local ID
	 * @param tranId
	 *            transaction ID
	 * @return ServerResponse
	 */
	public ServerResponse getTransactionInfo(boolean is3G, String roaming,
			String mobileNo, String customerId, String tranId) {
		FLog.j("ENTER");
		ServerResponse res = new ServerResponse();
		// Fixed service ID passed to educateMcash; requestPurchase holds the same literal.
		String serviceId = "3000000000002921";

		FLog.j("Request parameters:-");
		FLog.j(">> mobileNo: %s", mobileNo);
		FLog.j(">> customerId: %s", customerId);
		FLog.j(">> tranId: %s", tranId);
		FLog.j(">> serviceId: %s", serviceId);

		try {
			// If this throws ProtocolException, the empty ServerResponse created above is
			// returned; other unchecked exceptions reach the caller.
			res = EducateMcashAlert.educateMcash(tranId, mobileNo, customerId,
					serviceId);
		} catch (ProtocolException e) {
			FLog.d("ProtocolException: " + e.getMessage());
		}

		FLog.j("EXIT");

		return res;
	}

	/**
	 * ขั้น 3 : ทำ OTA
	 * @param request CardContentRequest
	 * @param reqType String
	 * @param reinit boolean
	 * @param url String
	 * @return ServerResponse
	 */
	public ServerResponse requestCardData(CardContentRequest request,
			String reqType, boolean reinit, String url) {
		ServerResponse res = new ServerResponse();
		BcdUtil util = new BcdUtil();

		try {
			// The shared request is rebuilt only when it is missing or reinit is true. Otherwise
			// url is just logged, and the POST goes to the URL of the earlier initRequests call.
			if (httpClient == null || postRequest == null) {
				initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
			} else {
				if (reinit) {
					initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
				}
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Form fields go in this order, with the struct's values sent unchanged.
			params.add(new BasicNameValuePair("reqtype", reqType));
			params.add(new BasicNameValuePair("repacknum", request.repackNum));
			params.add(new BasicNameValuePair("resimcmd", request.resimCmd));

			FLog.b("Request parameters:-");
			FLog.b(">> url: %s", url);
			FLog.b(">> reqtype: %s", reqType);
			FLog.b(">> repacknum: %s", request.repackNum);
			FLog.b(">> resimcmd: %s", request.resimCmd);

			UrlEncodedFormEntity se = new UrlEncodedFormEntity(params);
			// Overrides the form entity's default content type with the card-content type that
			// initRequests also puts in the header.
			se.setContentType("application/vnd.globalplatform.card-content-mgt-response;version=1.0");
			postRequest.setEntity(se);

			// Any network error or non-200 status is only logged, and the caller gets res with a
			// still false; res.success becomes true only for a 200 reply with a non-empty body.
			HttpResponse response = httpClient.execute(postRequest);

			// Headers are parsed before the status check, so res.header is filled even when a
			// non-200 reply then fails the call.
			res.header = parseHeaders(response);

			StatusLine statusLine = response.getStatusLine();
			FLog.b("statusCode: %s", statusLine.getStatusCode());
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				// Reads the whole body into memory; toString decodes it with the platform's
				// default charset.
				response.getEntity().writeTo(out);
				out.close();

				String responseString = out.toString();
				FLog.b("response: %s", responseString);

				if (!responseString.equals("")) {
					res.data = parseResultBody(responseString, "requestBssGetData");
					res.success = true;
				}
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();

				// Throwing here routes a non-200 status into the same catch as network errors, so
				// res.success stays false.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (Exception e) {
			FLog.m("Error", e);
		}
		return res;
	}

	/**
     *
     * @param request LoadKeyRequest
     * @param reinit boolean
     * @param url String
     * @return ServerResponse
     */
	public ServerResponse requestLoadKey(LoadKeyRequest request, boolean reinit, String url) {
		// Follows the same flow as requestCardData: build the request if needed, post the form,
		// parse the headers, and on 200 with a non-empty body parse the result and set success.
		ServerResponse res = new ServerResponse();

		try {
			if (httpClient == null || postRequest == null) {
				initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
			} else {
				if (reinit) {
					initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
				}
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reqtype", request.requestType));
			params.add(new BasicNameValuePair("user", request.deviceToken));
			// The secret is sent in the form body as given, while the log line below prints only
			// asterisks in its place.
			params.add(new BasicNameValuePair("pass", request.clientSecret));
			params.add(new BasicNameValuePair("uid", request.uid));

			params.add(new BasicNameValuePair("contype", request.networkState));
			params.add(new BasicNameValuePair("iccid", request.simSerialNumber));
			params.add(new BasicNameValuePair("osversion", request.buildDisplay));
			params.add(new BasicNameValuePair("model", request.deviceModel));
			params.add(new BasicNameValuePair("imei", request.deviceId));
			params.add(new BasicNameValuePair("omaverion", request.radioVersion));

			FLog.b("Request parameters:-");
			FLog.b(">> url: %s", url);
			FLog.b(">> reqtype: %s", request.requestType);
			FLog.b(">> user: %s", request.deviceToken);
			FLog.b(">> pass: %s", "****");
			FLog.b(">> uid: %s", request.uid);
			FLog.b(">> contype: %s", request.networkState);
			FLog.b(">> iccid: %s", request.simSerialNumber);
			FLog.b(">> osversion: %s", request.buildDisplay);
			FLog.b(">> model: %s", request.deviceModel);
			FLog.b(">> imei: %s", request.deviceId);
			FLog.b(">> omaversion: %s", request.radioVersion);

			UrlEncodedFormEntity se = new UrlEncodedFormEntity(params);
			se.setContentType("application/vnd.globalplatform.card-content-mgt-response;version=1.0");
			postRequest.setEntity(se);

			// Network failures and non-200 replies only reach the log; res comes back with success
			// false.
			HttpResponse response = httpClient.execute(postRequest);

			res.header = parseHeaders(response);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response.getEntity().writeTo(out);
				out.close();

				String responseString = out.toString();
				FLog.b("response: %s", responseString);

				if (!responseString.equals("")) {
					res.data = parseResultBody(responseString, "requestBssLoadKey");
					res.success = true;
				}
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();

				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (Exception e) {
			FLog.m("Error", e);
		}
		return res;
	}

	/**
     *
     * @param request RecoveryRequest
     * @param reinit boolean
     * @param url String
     * @return ServerResponse
     */
	public ServerResponse requestRecovery(RecoveryRequest request, boolean reinit, String url) throws NoResponseException {
		// Fails in two ways. Any exception while building or sending the request, including a null
		// postRequest, becomes NoResponseException. A failure while reading the reply is only
		// logged, and res is returned unsuccessful.
		try {
			ServerResponse res = new ServerResponse();

			HttpResponse response = null;

			try {
				if (httpClient == null || postRequest == null) {
					initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
				} else {
					if (reinit) {
						initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
					}
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("reqtype", request.requestType));
				params.add(new BasicNameValuePair("user", request.deviceToken));
				params.add(new BasicNameValuePair("pass", request.clientSecret));
				params.add(new BasicNameValuePair("uid", request.uid));
				params.add(new BasicNameValuePair("traceid", request.traceId));
				params.add(new BasicNameValuePair("datetime", request.txDatetime));
				params.add(new BasicNameValuePair("contype", request.networkState));


				params.add(new BasicNameValuePair("iccid", request.simSerialNumber));
				params.add(new BasicNameValuePair("osversion", request.buildDisplay));
				params.add(new BasicNameValuePair("model", request.deviceModel));
				params.add(new BasicNameValuePair("imei", request.deviceId));
				params.add(new BasicNameValuePair("omaversion", request.radioVersion));

				FLog.b("Request parameters:-");
				FLog.b(">> url: %s", url);
				FLog.b(">> reqtype: %s", request.requestType);
				FLog.b(">> user: %s", request.deviceToken);
				FLog.b(">> pass: %s", "****");
				FLog.b(">> uid: %s", request.uid);
				FLog.b(">> traceid: %s", request.traceId);
				FLog.b(">> datetime: %s", request.txDatetime);
				FLog.b(">> contype: %s", request.networkState);
				FLog.b(">> iccid: %s", request.simSerialNumber);
				FLog.b(">> osversion: %s", request.buildDisplay);
				FLog.b(">> model: %s", request.deviceModel);
				FLog.b(">> imei: %s", request.deviceId);
				FLog.b(">> omaversion: %s", request.radioVersion);

				UrlEncodedFormEntity se = new UrlEncodedFormEntity(params);
				se.setContentType("application/vnd.globalplatform.card-content-mgt-response;version=1.0");
				postRequest.setEntity(se);

				// Socket-read and connect timeouts of 10000 ms each. They are set on the shared
				// postRequest's parameters, so they also apply to later form requests until
				// initRequests replaces postRequest.
				postRequest.getParams().setParameter("http.socket.timeout", 10000);
				postRequest.getParams().setParameter("http.connection.timeout", 10000);

				response = httpClient.execute(postRequest);
			}
			catch (Exception ex) {
				FLog.n("Error: %s", ex.toString());
				// A null response is what separates a send failure from a reply that arrived but
				// could not be read.
				response = null;
			}

			if (response == null) {
				throw new NoResponseException();
			}

			try {
				res.header = parseHeaders(response);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					response.getEntity().writeTo(out);
					out.close();

					String responseString = out.toString();
					FLog.b("resposne: %s", responseString);

					if (!responseString.equals("")) {
						res.data = parseResultBody(responseString, "requestBssRecovery");
						res.success = true;
					}
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();

					// Sent to the inner catch, so a non-200 reply gives an unsuccessful res rather
					// than NoResponseException.
					throw new IOException(statusLine.getReasonPhrase());
				}
			}
			catch (Exception ex) {
				FLog.m("Error", ex);
			}

			return res;
		} catch (Throwable t) {
			// NoResponseException reaches the caller unchanged
			throw sneakyThrow(t);
		}
	}

	/**
	 * ขั้น 4 : Topup เงิน
	 * 
	 * @param request
	 *            DesfireTopupRequest
	 * @param reinit
	 *            boolean
	 * @param url
	 *            String
	 * @return ServerResponse
	 */
	public ServerResponse requestTopup(DesfireTopupRequest request, boolean reinit, String url) {
		FLog.b("ENTER");

		ServerResponse res = new ServerResponse();
		BcdUtil util = new BcdUtil();

		try {
			// The URL and reinit rule is the same as in requestCardData: url takes effect only
			// when postRequest is first built or rebuilt.
			if (httpClient == null || postRequest == null) {
				initRequests("",
						"application/vnd.globalplatform.card-content-mgt-response;version=1.0",
						false, true, url);
			} else {
				if (reinit) {
					initRequests(
							"",
							"application/vnd.globalplatform.card-content-mgt-response;version=1.0",
							false, true, url);
				}
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reqtype", request.requestType));
			params.add(new BasicNameValuePair("user", request.deviceToken));
			params.add(new BasicNameValuePair("pass", request.clientSecret));
			params.add(new BasicNameValuePair("sessionid", request.sessionId));
			// The form key "offlinedata" carries request.rawCardId; "sessionid" carries the
			// session ID obtained earlier.
			params.add(new BasicNameValuePair("offlinedata", request.rawCardId));

			params.add(new BasicNameValuePair("datetime", request.txDatetime));
			params.add(new BasicNameValuePair("contype", request.networkState));
			params.add(new BasicNameValuePair("osversion", request.buildDisplay));
			params.add(new BasicNameValuePair("model", request.deviceModel));
			params.add(new BasicNameValuePair("imei", request.deviceId));
			params.add(new BasicNameValuePair("omaversion", request.radioVersion));

			FLog.b("Request parameters:-");
			FLog.b(">> reqtype: %s", request.requestType);
			FLog.b(">> user: %s", request.deviceToken);
			FLog.b(">> pass: %s", "****");
			FLog.b(">> sessionid: %s", request.sessionId);
			FLog.b(">> offlinedata: %s", request.rawCardId);

			FLog.b(">> datetime: %s", request.txDatetime);
			FLog.b(">> contype: %s", request.networkState);
			FLog.b(">> osversion: %s", request.buildDisplay);
			FLog.b(">> model: %s", request.deviceModel);
			FLog.b(">> imei: %s", request.deviceId);
			FLog.b(">> omaversion: %s", request.radioVersion);

			UrlEncodedFormEntity se = new UrlEncodedFormEntity(params);
			se.setContentType("application/vnd.globalplatform.card-content-mgt-response;version=1.0");
			postRequest.setEntity(se);

			// As in the other form methods, exceptions from here on are only logged, and
			// res.success stays false.
			HttpResponse response = httpClient.execute(postRequest);

			res.header = parseHeaders(response);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response.getEntity().writeTo(out);
				out.close();

				String responseString = out.toString();
				FLog.b("response: %s", responseString);

				if (!responseString.equals("")) {
					res.data = parseResultBody(responseString, "requestBssTopup");
					res.success = true;
				}
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();

				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (Exception e) {
			FLog.m("Error", e);
		}

		FLog.b("EXIT");

		return res;
	}

	/**
     *
     * @param request ValidateRequest
     * @param reinit boolean
     * @param url String
     * @return ServerResponse
     */
	public ServerResponse requestValidation(ValidateRequest request, boolean reinit, String url) {
		ServerResponse res = new ServerResponse();

		try {
			if (httpClient == null || postRequest == null) {
				initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
			} else {
				if (reinit) {
					initRequests("", "application/vnd.globalplatform.card-content-mgt-response;version=1.0", false, true, url);
				}
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reqtype", request.requestType));
			params.add(new BasicNameValuePair("user", request.deviceToken));
			params.add(new BasicNameValuePair("pass", request.clientSecret));

			params.add(new BasicNameValuePair("uid", request.uid));
			params.add(new BasicNameValuePair("iccid", request.simSerialNumber));

			// Card fields map to form keys as follows: rawCardId to "cardiddata", cardStatus to
			// "lavdata", cardDetails to "cardvaldata" and balance to "pursedata".
			params.add(new BasicNameValuePair("cardiddata", request.rawCardId));
			params.add(new BasicNameValuePair("lavdata", request.cardStatus));
			params.add(new BasicNameValuePair("cardvaldata", request.cardDetails));
			params.add(new BasicNameValuePair("pursedata", request.balance));

			FLog.b("Request parameters:-");
			FLog.b(">> url: %s", url);
			FLog.b(">> reqtype: %s", request.requestType);
			FLog.b(">> user: %s", request.deviceToken);
			FLog.b(">> pass: %s", "****");
			FLog.b(">> cardiddata: %s", request.rawCardId);

			FLog.b(">> uid: %s", request.uid);
			FLog.b(">> iccid: %s", request.simSerialNumber);

			FLog.b(">> lavdata: %s", request.cardStatus);
			FLog.b(">> cardvaldata: %s", request.cardDetails);
			FLog.b(">> pursedata: %s", request.balance);

			UrlEncodedFormEntity se = new UrlEncodedFormEntity(params);
			se.setContentType("application/vnd.globalplatform.card-content-mgt-response;version=1.0");
			postRequest.setEntity(se);

			// The reply is handled as in requestCardData, with success only for a 200 reply with a
			// non-empty body.
			HttpResponse response = httpClient.execute(postRequest);

			FLog.b("Translate header");
			res.header = parseHeaders(response);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response.getEntity().writeTo(out);
				out.close();

				String responseString = out.toString();
				FLog.b("response: %s", responseString);

				if (!responseString.equals("")) {
					res.data = parseResultBody(responseString, "requestBssValidation");
					res.success = true;
				}
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();

				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (Exception e) {
			FLog.m("Error", e);
		}
		return res;
	}

	/**
	 * ขั้น 2 : ดึง sessionID จาก Rabbit server อีกที
	 * 
	 * @param is3G
	 *            ไม่ได้ใช้
	 * @param roaming
	 *            ไม่ได้ใช้
	 * @param customerId
	 *            string
	 * @param mobileNo
	 *            string
	 * @param rabbitId
	 *            string
	 * @return String Rabbit SessionID
	 */
	public String getRabbitSessionId(boolean is3G, String roaming,
			String customerId, String mobileNo, String rabbitId) {
		FLog.b("ENTER");

		FLog.j("Request parameters:-");
		FLog.j(">> rabbitId: %s", rabbitId);
		FLog.j(">> mobileNo: %s", mobileNo);
		FLog.j(">> customerId: %s", customerId);

		// Stays null when checkRabbitId throws ProtocolException, so callers must treat null as
		// "no session ID".
		String result = null;
		try {
			result = CheckRabbitId.checkRabbitId(rabbitId, mobileNo, customerId);
		} catch (ProtocolException e) { 
			FLog.d("ProtocolException: " + e.getMessage());
		}
		FLog.b("EXIT");

		return result;
	}

	/**
	 * ขั้น 5 : ทำการแจ้ง Rabbit server เพื่อเติม Rabbit Pay
	 * 
	 * @param request
	 *            PaymentInfo
	 * @param is3G
	 *            ไม่ได้ใช้
	 * @param roaming
	 *            ไม่ได้ใช้
	 * @param customerId
	 *            String
	 * @param mobileNo
	 *            String
	 * @param pin
	 *            String
	 * @param favouriteId
	 *            String
	 * @return ServerResponse
	 */
	public ServerResponse requestPaymentInfo(PaymentInfo request,
			boolean is3G, String roaming, String customerId, String mobileNo,
			String pin, String favouriteId) {
		FLog.b("ENTER");

		ServerResponse res = new ServerResponse();

		// The PaymentInfo fields are renamed for the call: cardId becomes rabbitId, transportCode
		// becomes the session ID and transportSerial becomes piSeqNum.
		String rabbitId = request.cardId;
		String sessionId = request.transportCode;
		String piSeqNum = request.transportSerial;

		FLog.b("Request parameters:-");
		FLog.b(">> rabbitId: %s", rabbitId);
		FLog.b(">> customerId: %s", customerId);
		FLog.b(">> mobileNo: %s", mobileNo);
		FLog.b(">> pin: %s", "****");
		FLog.b(">> piSeqNum: %s", piSeqNum);
		FLog.b(">> sessionId: %s", sessionId);
		FLog.b(">> favouriteId: %s", favouriteId);

		try {
			// On ProtocolException res keeps the default ServerResponse created above.
			res = RabbitTopupProtocol.confirmTopup(rabbitId, mobileNo,
					customerId, pin, piSeqNum, sessionId);
		} catch (ProtocolException e) {
			FLog.d("ProtocolException: " + e.getMessage());
		}

		FLog.b("Response:-");
		// res.data is read right after the call; if confirmTopup threw, res is the default new
		// ServerResponse, so these lines rely on ServerResponse creating its data field on
		// construction.
		FLog.b(">> rabbitSessionId: %s", res.data.rabbitSessionId);
		FLog.b(">> packNumber: %s", res.data.packNumber);
		FLog.b(">> simcmd: %s", res.data.simCmd);
		FLog.b(">> traceId: %s", res.data.traceId);
		FLog.b(">> tranId: %s", res.data.tranId);
		FLog.b(">> email: %s", res.data.email);
		FLog.b(">> txnDateTime: %s", res.data.txnDateTime);

		FLog.b("EXIT");

		return res;
	}

	/**
	 * ขั้น 6 : เรียก Servicehub เพื่อ request topup
	 * 
	 * @param request PaymentInfo
	 * @param is3G boolean
	 * @param roaming String
	 * @param customerId String
	 * @param mobileNo String
	 * @return ServerResponse
	 */
	public ServerResponse requestPurchase(PaymentInfo request, boolean is3G,
			String roaming, String customerId, String mobileNo) {
		FLog.b("ENTER");

		ServerResponse res = new ServerResponse();
		String serviceId = "3000000000002921";

		String rabbitId = request.cardId;
		// amount, uid and simSerialNumber come from the request struct; the separate customerId
		// and mobileNo arguments are passed alongside them.
		String amount = request.amount;
		String uid = request.uid;
		String iccid = request.simSerialNumber;

		FLog.b("Request parameters:-");

		FLog.b(">> rabbitId: %s", rabbitId);
		FLog.b(">> customerId: %s", customerId);
		FLog.b(">> mobileNo: %s", mobileNo);
		FLog.b(">> amount: %s", amount);
		FLog.b(">> serviceId: %s", serviceId);

		FLog.b(">> uid: %s", uid);
		FLog.b(">> iccid: %s", iccid);

		try {
			// If requestTopup throws ProtocolException, res keeps the default ServerResponse
			// created above.
			res = RabbitTopupRequest.requestTopup(rabbitId, mobileNo,
					customerId, amount, uid, iccid);
		} catch (ProtocolException e) {
			FLog.d("ProtocolException: " + e.getMessage());
		}

		FLog.b("Response:-");
		// The same rule applies here: if requestTopup failed, these lines log the default res.data
		// values.
		FLog.b(">> session_id: %s", res.data.sessionId);
		FLog.b(">> customer_fee: %s", res.data.incCustomerFee);
		FLog.b(">> product_amount: %s", res.data.productAmount);
		FLog.b(">> total_amount: %s", res.data.totalAmount);
		FLog.b(">> piList: %s", res.data.piList);
		FLog.b(">> tranId: %s", res.data.tranId);

		FLog.b("EXIT");

		return res;
	}

	/**
	 * ขั้น 7 : แจ้งผลการทำ Topup ของรายการนี้กลับไปให้ Rabbit
	 * 
	 * @param is3G
	 *            ไม่ได้ใช้
	 * @param roaming
	 *            ไม่ได้ใช้
	 * @param tranId
	 *            String
	 * @param rabbitCode
	 *            String
	 * @param status
	 *            boolean
	 * @return ServerResponse
	 */
	public ServerResponse notifyTopupResult(boolean is3G, String roaming,
			String tranId, String rabbitCode, boolean status) {
		FLog.j("ENTER");
		ServerResponse res = new ServerResponse();
		String rabbitResult;

		// The boolean becomes one of two literal result codes: true sends "SUCCESS", and false
		// sends "FAILTOPUP".
		if (status == true) {
			rabbitResult = "SUCCESS";
		} else {
			rabbitResult = "FAILTOPUP";
		}

		FLog.j("Request parameters:-");
		FLog.j(">> tranId: %s", tranId);
		FLog.j(">> rabbitCode: %s", rabbitCode);
		FLog.j(">> rabbitResult: %s", rabbitResult);

		try {
			// On ProtocolException the default ServerResponse created above is returned.
			res = RabbitTopupStatusRequest.queryStatus(tranId, rabbitCode,
					rabbitResult);
		} catch (ProtocolException e) {
			FLog.d("ProtocolException: " + e.getMessage());
		}

		FLog.j("EXIT");
		return res;
	}

	/**
	 * ขั้น 8A : เรียก Servicehub เพื่อส่ง Email ใบเสร็จ
	 * 
	 * @param is3G
	 *            ไม่ได้ใช้
	 * @param roaming
	 *            ไม่ได้ใช้
	 * @param customerId
	 *            String
	 * @param mobileNo
	 *            String
	 * @param tranId
	 *            String
	 * @param email
	 *            String
	 * @return boolean
	 */
	public boolean sendReceipt(boolean is3G, String roaming, String customerId,
			String mobileNo, String tranId, String email) {

		FLog.b("ENTER");
		boolean result = false;

		FLog.j("Request parameters:-");
		FLog.j(">> tranId: %s", tranId);
		FLog.j(">> mobileNo: %s", mobileNo);
		FLog.j(">> customerId: %s", customerId);
		FLog.j(">> email: %s", email);

		try {
			// A false result can mean either that sendEmailReceipt returned false or that it threw
			// ProtocolException; the caller cannot tell which.
			result = SendEmailReceipt.sendEmailReceipt(tranId, email);
		} catch (ProtocolException e) {
			FLog.d("ProtocolException: " + e.getMessage());
			result = false;
		}

		FLog.b("EXIT");

		return result;
	}

	/**
	 * parseHeaders
	 * 
	 * @param response
	 *            HttpResponse
	 */
	public BcdUtil parseHeaders(HttpResponse response) {
		// Copies the known response headers into a new BcdUtil. A header not in the chain below is
		// ignored, and any exception is logged with the fields filled so far kept.
		BcdUtil util = new BcdUtil();
		try {
			Header[] headers = response.getAllHeaders();
			for (int i=0; i < headers.length; i++) {
				String headerName = headers[i].getName();
				String headerValue = headers[i].getValue();

				try {
					// Names are compared exactly and case-sensitively, so "content-type" would not
					// match. When a header repeats, as Set-Cookie can, the last value wins.
					if (headerName.equals("Content-Type")) {
						util.contentType = headerValue;
					} else if (headerName.equals("Server")) {
						util.server = headerValue;
					} else if (headerName.equals("Set-Cookie")) {
						util.setCookie = headerValue;
					} else if (headerName.equals("iccid")) {
						util.iccid = headerValue;
					} else if (headerName.equals("X-AspNet-Version")) {
						util.aspNetVersion = headerValue;
					} else if (headerName.equals("X-Powered-By")) {
						util.poweredBy = headerValue;
					} else if (headerName.equals("Date")) {
						util.date = headerValue;
					} else if (headerName.equals("Content-Length")) {
						util.contentLength = headerValue;
					} else if (headerName.equals("Cache-Control")) {
						util.cacheControl = headerValue;
					} else if (headerName.equals("sessionid")) {
						util.sessionId = headerValue;
					} else if (headerName.equals("")) {
					}
				} catch (Exception ex) {
					FLog.m("Error", ex);
				}
			}
		} catch (Exception ex) {
			FLog.m("Error", ex);
		}

		return util;
	}
	
	/**
	 * parseResultBody
	 * @param result String
	 * @param context String
	 */
	public HexUtil parseResultBody(String result, String context) {
		// Turns an &-separated key=value body into a HexUtil holding the result code, session ID,
		// package number, raw SIM command string and parsed command list. Any field the body does
		// not contain keeps HexUtil's initial value.
		ArrayList<ApduCommand> list = new ArrayList<ApduCommand>();
		HexUtil util = new HexUtil();

		try {
			// The whole body is uppercased, so returned values are uppercase too:
			// "resultCode=00&sessionId=ab12" gives resultCode "00" and sessionId "AB12".
			String sresult = ("" + result).trim().toUpperCase();
	
			String[] param = sresult.split("&");
			list.clear();
			// util.simCommands is emptied so the command list holds only commands from this body.
			util.simCommands.clear();
	
			for (int i=0; i < param.length; i++) {
				String line = "" + param[i];
	
				try {
					// Splitting on every '=' keeps only the text up to a second '=' in item[1];
					// "RESULTCODE=A=B" yields "A".
					String[] item = line.split("=");
	
					// Segments without a value, such as "PCKNUM=", split into one item and are
					// skipped, so the field keeps its initial value.
					if (item.length > 1) {
						// Keys are lowercased before comparison, so they match in any case.
						String key = "" + ("" + item[0]).trim().toLowerCase();
	
						if (key.equals("resultcode")) {
							util.resultCode = "" + item[1];
						}
						else if (key.equals("sessionid")) {
							try {
								if (item.length > 1) {
									util.sessionId = "" + item[1];
								}
							} catch (Exception ex) {
								FLog.m("Error", ex);
							}
						}
						else if (key.equals("pcknum")) {
							try {
								util.packageNum = "" + item[1];
							} catch (Exception ex) {
								FLog.m("Error", ex);
							}
						}
						else if (key.equals("simcmd")) {
							try {
								if (item.length > 1) {
									// simCmd keeps the raw text of the last SIMCMD segment, while
									// the commands from every SIMCMD segment pile up in
									// simCommands.
									util.simCmd = "" + item[1];
									// The whole "SIMCMD=..." segment is parsed rather than
									// item[1], because split("=") would cut off any command text
									// after a second '='; the commands are appended to util.simCommands.
									ArrayList<ApduCommand> lll = parseSimCommands(line.replace("SIMCMD=", ""), util.simCommands);
	
									util.simCommands = lll;
	
								}
							} catch (Exception ex) {
								FLog.m("Error", ex);
							}
						}
						else if (util.simCmd.equals("")) {
						}
					}
				} catch (Exception ex) {
					FLog.m("Error", ex);
				}
			}
		} catch (Exception ex) {
			FLog.m("Error", ex);
		}

		return util;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, and T is inferred as RuntimeException at each call site.
		// This lets a checked exception pass without a throws clause or wrapping, and the
		// RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
		// sees that the path ends.
		throw (T) thrown;
	}

}
