/*
 * Sends device-verification and push-registration requests to a remote service over one shared
 * HTTP client, built once when the singleton is first requested. Each public call works the same
 * way. It picks a URL path from the server name ("beta", "beta2", otherwise live), sets the
 * User-Agent header and builds a body. It then sends the request through makeHttpRequest, which
 * returns null on network failure and posts the error to the PIN dialog or an alert.
 * sendVerifyDevice returns a parsed response, sendC2dmToken returns the HTTP status code (500 if
 * nothing arrived), and sendC2dmFeedback only logs the status.
 */
package com.weltero.tpcontrol.web;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.command.TPCSCommandHandler;
import com.weltero.tpcontrol.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.NetHelper;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.utils.ToastType;
import com.weltero.tpcontrol.view.CustomDialog;
import com.weltero.tpcontrol.view.CustomDialogType;
import com.weltero.tpcontrol.view.TPCloudPinDialogManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class ServiceHelper {
	/**
	 * Read once from the application context in the constructor and reused for every URL, salt and
	 * preference key lookup.
	 */
	private final Resources	resources;
	/**
	 * Shared by all calls and backed by a ThreadSafeClientConnManager, so several threads may send
	 * at once. Connections are pooled, so a response body must be consumed before its connection
	 * can be reused.
	 */
	private final HttpClient httpClient;

	/**
	 * Holder-class idiom: the JVM creates the instance on the first call to this method, and class
	 * initialisation makes that creation happen exactly once even under concurrent first calls.
	 */
	public static ServiceHelper getInstance() {
		return Holder.instance;
	}

	private static class Holder {
		public static final ServiceHelper instance = new ServiceHelper();
	}

	/**
	 * The logging settings are process-wide system properties, so they apply to every
	 * commons-logging user in the app, not only this client. After that it builds the connection
	 * pool with 30 s timeouts and registers http on port 80 and https on port 443.
	 */
	private ServiceHelper() {
		java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(java.util.logging.Level.FINEST);
		java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(java.util.logging.Level.FINEST);

		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
		System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");

		resources = Application.getContext().getResources();

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		// The 30000 ms socket timeout bounds each wait for response data, separately from the
		// 30000 ms limit on opening the connection.
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, schemeRegistry), httpParameters);
	}

	/**
	 * Does nothing when AppContext has no instance. The message is resolved on the calling thread,
	 * while the dialog is built and shown inside a Runnable posted to the AppContext handler. Its
	 * positive button only cancels the dialog.
	 */
	private void showAlert(final int stringId) {
		final AppContext appContext = AppContext.getInstance();
		if (appContext != null) {
			final String errorMsg = appContext.getContext().getResources().getString(stringId);
			appContext.getHandler().post(new Runnable() {
				@Override
				public void run() {
					final CustomDialog customDialog = new CustomDialog(appContext.getContext(), 1, CustomDialogType.DEFAULT);
					customDialog.setContentText(errorMsg);
					customDialog.setTitle(R.string.app_name);
					customDialog.setIcon(ToastType.WARNING);

					Button positiveButton = customDialog.getPositiveButton();
					positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.cancel();
						}
					});
					customDialog.show();
				}
			});
		}
	}

	/**
	 * Returns the response, or null when sending throws an IOException; runtime exceptions are not
	 * caught. ConnectTimeoutException is caught first because it is itself an IOException, so it
	 * gets its own timeout message. If the PIN dialog is showing, the error goes into its status
	 * and its send button is re-enabled; otherwise an alert appears only when showAlert is true.
	 */
	private HttpResponse makeHttpRequest(HttpPost request, final boolean showAlert) {
		HttpResponse httpResponse = null;

		try {
			httpResponse = httpClient.execute(request);
			// Logs "null" as the status code when there is no response or status line.
			Logger.d("Http response status code: "
					+ (httpResponse != null && httpResponse.getStatusLine() != null ? httpResponse.getStatusLine().getStatusCode()
							: null));
		} catch (final ConnectTimeoutException cte) {
			Application.getHandler().post(new Runnable() {
				@Override
				public void run() {
					TPCloudPinDialogManager tpCloudPinDialogManager = TPCloudPinDialogManager.getInstance();
					if (tpCloudPinDialogManager != null && tpCloudPinDialogManager.isShowing()) {
						tpCloudPinDialogManager.setStatus("Timeout - TPControl can not connect to the TPCloud server.", false);
						enablePINDialogButton();
					} else if (showAlert) {
						showAlert(R.string.http_connection_error);
					}
				}
			});
			Logger.w(cte.getMessage() == null ? cte.toString() : cte.getMessage());
		} catch (final IOException exception) {
			Application.getHandler().post(new Runnable() {
				@Override
				public void run() {
					TPCloudPinDialogManager tpCloudPinDialogManager = TPCloudPinDialogManager.getInstance();
					if (tpCloudPinDialogManager != null && tpCloudPinDialogManager.isShowing()) {
						tpCloudPinDialogManager.setStatus("Network Error - An Internet connection is required to use TPCloud PIN.",
								false);
						enablePINDialogButton();
					} else if (showAlert) {
						showAlert(R.string.http_connection_error);
					}
				}
			});
			Logger.w(exception.getMessage() == null ? exception.toString() : exception.getMessage());
		}

		return httpResponse;
	}

	/**
	 * Does nothing when no TPCloudPinDialogManager instance exists.
	 */
	private void enablePINDialogButton() {
		TPCloudPinDialogManager tpCloudPinDialogManager = TPCloudPinDialogManager.getInstance();
		if (tpCloudPinDialogManager != null) {
			tpCloudPinDialogManager.enableSendButton();
		}
	}

	/**
	 * Starts from a response with status 0, which is returned unchanged only if the UTF-8 body
	 * cannot be built. In every other case the result comes from VerifyDeviceResponse.parse, which
	 * also receives a null response after a network failure, along with the caller's params.
	 */
	public VerifyDeviceResponseType sendVerifyDevice(short uid, String udid, Object... params) {
		VerifyDeviceResponseType verifyDeviceResponse = new VerifyDeviceResponseType();
		verifyDeviceResponse.setStatus(0);

		String verify_device_url_path = resources.getString(R.string.verify_device_url_path_live);
		// Both checks ignore case and the "beta2" check runs second, so "BETA" selects the beta
		// path, "Beta2" the beta2 path, and any other name, including null, keeps the live path.
		if ("beta".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
			verify_device_url_path = resources.getString(R.string.verify_device_url_path_beta);
		}

		if ("beta2".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
			verify_device_url_path = resources.getString(R.string.verify_device_url_path_beta2);
		}

		// The URL resource is a format string filled with the chosen path, the device type, uid
		// and udid. The query parameters below are appended with "&".
		String url = resources.getString(R.string.verify_device_url, verify_device_url_path, AnswerSearchV1.deviceType, uid, udid);

		try {
			// The token is added only when non-empty, and the version falls back to the default
			// preference value. The timestamp is in whole seconds, so 12345678 ms becomes 12345.
			// Any exception here is only logged, and the request goes out with the URL built so
			// far.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
			String token = pref.getString(resources.getString(R.string.key_token), "");
			if ((token != null) && (token.length() > 0)) {
				url += "&token=" + token;
			}
			token = pref.getString(resources.getString(R.string.key_version), resources.getString(R.string.pref_version_default));
			if (token != null) {
				url += "&tpc=" + token;
			}

			long timestamp = System.currentTimeMillis() / 1000L;
			url += "&timestamp=" + timestamp;

			token = pref.getString(resources.getString(R.string.key_verify_pin), null);
			if (!TextUtils.isEmpty(token)) {
				url += "&pin=" + URLEncoder.encode(token, "utf-8");
				// The stored PIN is cleared right after it is appended, so it is sent with only
				// one verify request. commit writes synchronously.
				pref.edit().putString(resources.getString(R.string.key_verify_pin), null).commit();
			}
		} catch (Exception exception) {
			Logger.d(exception.toString());
		}

		// token and PIN values are masked in the log
		Logger.d("Request url: " + url.replaceAll("([&?](token|pin)=)[^&]*", "$1***"));

		final TPCloudPinDialogManager tpCloudPinDialogManager = TPCloudPinDialogManager.getInstance();
		AppContext appContext = AppContext.getInstance();
		// The "Processing..." status is posted only when both the dialog manager and AppContext
		// exist.
		if ((tpCloudPinDialogManager != null) && (appContext != null)) {
			appContext.getHandler().post(new Runnable() {
				@Override
				public void run() {
					tpCloudPinDialogManager.setStatus("Processing...", true);
				}
			});
		}

		HttpPost request = new HttpPost(url);
		String userAgentInfo = NetHelper.getHttpHeader();
		request.setHeader("User-Agent", userAgentInfo);

		// The XML body comes from AnswerSearchV1 and is sent as a UTF-8 string entity.
		String requestData = AnswerSearchV1.xmlData();

		Logger.d("Request data: " + requestData);

		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(requestData, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			Logger.w(exception.toString());
			return verifyDeviceResponse;
		}
		request.setEntity(stringEntity);

		HttpResponse httpResponse = makeHttpRequest(request, true);

		verifyDeviceResponse = VerifyDeviceResponse.parse(httpResponse, params);

		return verifyDeviceResponse;
	}

	/**
	 * Returns 500 when the form cannot be encoded or no response arrives, and otherwise the real
	 * status code. device_id is always sent empty. The checksum is the MD5 of deviceId,
	 * registrationId and the salt joined with no separator, and it is recomputed for the log line.
	 */
	public int sendC2dmToken(String deviceId, String registrationId) {
		int responseStatusCode = 500;

		String send_c2dm_token_url_path = resources.getString(R.string.send_c2dm_token_url_path_live);
		if ("beta".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
			send_c2dm_token_url_path = resources.getString(R.string.send_c2dm_token_url_path_beta);
		}

		if ("beta2".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
			send_c2dm_token_url_path = resources.getString(R.string.send_c2dm_token_url_path_beta2);
		}

		String url = resources.getString(R.string.send_c2dm_token_url, send_c2dm_token_url_path);
		String salt = resources.getString(R.string.c2dm_salt);

		HttpPost request = new HttpPost(url);
		Logger.d("C2DM register url:" + url);

		String userAgentInfo = NetHelper.getHttpHeader();
		request.setHeader("User-Agent", userAgentInfo);

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("device_id", ""));
		postParameters.add(new BasicNameValuePair("device_udid", deviceId));
		postParameters.add(new BasicNameValuePair("device_key", registrationId));
		postParameters.add(new BasicNameValuePair("checksum", StringUtils.md5(deviceId + registrationId + salt)));
		Logger.d("device_id: ");
		Logger.d("device_udid: " + deviceId);
		Logger.d("device_key: " + registrationId);
		Logger.d("checksum: " + StringUtils.md5(deviceId + registrationId + salt));

		UrlEncodedFormEntity formEntity = null;
		try {
			formEntity = new UrlEncodedFormEntity(postParameters, "utf-8");
		} catch (UnsupportedEncodingException exception) {
			Logger.w(exception.toString());
			return responseStatusCode;
		}

		request.setEntity(formEntity);

		// showAlert is false, so a failure here shows no alert, though it still updates a PIN
		// dialog that is showing.
		HttpResponse httpResponse = makeHttpRequest(request, false);

		if (httpResponse != null) {
			responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			// Reading the body to its end lets the connection go back to the shared pool.
			consumeResponse(httpResponse);
		}

		return responseStatusCode;
	}

	/**
	 * Reads the body to its end, so the pooled connection is released.
	 */
	private static void consumeResponse(HttpResponse httpResponse) {
		try {
			// A response with no entity has nothing to consume.
			if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
		} catch (IOException e) {
			Logger.w(e.toString());
		}
	}

	/**
	 * The URL path comes from the same per-server resources as the token call, filled into the
	 * feedback URL format. The status is "2" when accepted and "1" otherwise, and the checksum is
	 * the MD5 of deviceId, msgId, status and salt concatenated, e.g. ids "d" and "m" accepted hash
	 * "dm2" plus the salt.
	 */
	public void sendC2dmFeedback(String deviceId, String msgId, boolean isAccepted) {
		int responseStatusCode = 500;

		String send_c2dm_feedback_url_path = resources.getString(R.string.send_c2dm_token_url_path_live);
		if ("beta".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
			send_c2dm_feedback_url_path = resources.getString(R.string.send_c2dm_token_url_path_beta);
		}

		if ("beta2".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
			send_c2dm_feedback_url_path = resources.getString(R.string.send_c2dm_token_url_path_beta2);
		}

		String url = resources.getString(R.string.send_c2dm_feedback_url, send_c2dm_feedback_url_path);
		String salt = resources.getString(R.string.c2dm_salt);

		HttpPost request = new HttpPost(url);
		Logger.d("C2DM feedback url:" + url);

		String userAgentInfo = NetHelper.getHttpHeader();
		request.setHeader("User-Agent", userAgentInfo);

		String status_str = isAccepted ? "2" : "1";
		String chkSum = StringUtils.md5(deviceId + msgId + status_str + salt);

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("device_id", ""));
		postParameters.add(new BasicNameValuePair("device_udid", deviceId));
		postParameters.add(new BasicNameValuePair("device_key", ""));
		postParameters.add(new BasicNameValuePair("mesg_id", msgId));
		postParameters.add(new BasicNameValuePair("status", status_str));
		postParameters.add(new BasicNameValuePair("checksum", chkSum));
		Logger.d("device_id: ");
		Logger.d("device_udid: " + deviceId);
		Logger.d("device_key: ");
		Logger.d("mesg_id: " + msgId);
		Logger.d("status: " + status_str);
		Logger.d("checksum: " + chkSum);

		UrlEncodedFormEntity formEntity = null;
		try {
			formEntity = new UrlEncodedFormEntity(postParameters, "utf-8");
		} catch (UnsupportedEncodingException exception) {
			Logger.w(exception.toString());
			// Returns before any request is sent, so nothing is logged about a result.
			return;
		}

		request.setEntity(formEntity);

		HttpResponse httpResponse = makeHttpRequest(request, false);

		if (httpResponse != null) {
			responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			consumeResponse(httpResponse);
		}
		
	  // Logs 500 when no response was received, since the default is kept.
	  Logger.d("C2DM feedback send result: %d", responseStatusCode);
	}

}
