/*
 * Sends the app's HTTP POST requests to three kinds of host and turns the replies into response
 * objects: a registration and device server, a cloud file service, and a push-notification server.
 * Each public send method builds query or form parameters, signs them with a hash of request
 * values, gets a new client from getHttpClient, runs the request, reads the status and headers
 * through the getHeader helpers, and then shuts the client's connection manager down. Register,
 * verify, confirm and device replies are trusted only when the Sg header equals a hash of the
 * Request-Id header. Cloud replies are parsed as XML into a TPCloudXMLHandler. Which hosts are
 * used depends on the server field, which setServer changes.
 */
package com.weltero.tpcontrol.web;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.preference.Profile;
import com.weltero.tpcontrol.preference.TPCloudXMLHandler;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.receivers.pushnotification.C2DMReceiver;
import com.weltero.tpcontrol.receivers.pushnotification.GCMHandler;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.NetHelper;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.ToastMaker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Each instance keeps its own server selection, starting at MAIN, so calling setServer on one
 * instance does not change the hosts another instance uses.
 */
public final class RequestHelper {

    /**
     * Sent as the protocolVersion query parameter and also hashed into sg by register, verify and
     * confirm, so changing it changes both the parameter and the signature.
     */
    private static final String PROTOCOL_VERSION = "1.1";
    /**
     * Appended as the last input of the md5 checksum for the cloud hello, get and file requests.
     */
    private static final String BASE_WORD = "DAPARGAL";
    /**
     * Built once, in the static block below, the first time the class is used; createPostRequest
     * sends it as the User-Agent.
     */
    private static final String USER_AGENT;

    static {
	// This runs when the class is first loaded, so Application.getPreferences() must already
	// return usable preferences by then. The result has the form
	// TPControl/version/brand/model/device/product/type/Android-release.
	Preferences prefs = Application.getPreferences();

	String version_name = prefs.getVersion();
	String brand = Build.BRAND;
	String model = Build.MODEL;
	String device = Build.DEVICE;
	String product = Build.PRODUCT;
	String type = Build.TYPE;
	String android_version = Build.VERSION.RELEASE;

	USER_AGENT = "TPControl/" + version_name + "/" + brand + "/" + model + "/"
		+ device + "/" + product + "/" + type + "/Android-" + android_version;
    }

    /**
     * Names of the response headers read by the send methods; each one is looked up with
     * getFirstHeader, so only the first occurrence counts.
     */
    private static final String ERROR_MSG_HEADER = "Message";
    private static final String SG_HEADER = "Sg";
    private static final String CONFIRM_HEADER = "Confirm";
    private static final String TOKEN_HEADER = "TPC_TOKEN";
    private static final String EMAIL_HEADER = "TPC_EMAIL";
    private static final String PROFILE_HEADER = "TPC_PROFILE";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String DEV_TYPE_HEADER = "ANDROID_DEV_TYPE";
    private static final String UID_HEADER = "UID";
    private static final String AMX_ID_HEADER = "AMX_ID";
    private static final String WIPE_HEADER = "wipe-token";
    private static final String REQUEST_ID_HEADER = "Request-Id";
    /**
     * getHeaderBoolValue treats only this value, after trimming, as true; "true", "yes" or "2" all
     * read as false.
     */
    private static final String ONE_LITERAL = "1";

    /**
     * Used for both the connect timeout and the socket read timeout, so a request can wait up to
     * 30 seconds to connect and up to 30 seconds between reads.
     */
    public static final int CONNECTION_TIMEOUT = 30000;// mills
    /**
     * Chooses the host in the three address methods and the SSL setup in getHttpClient; any value
     * other than BETA1 or BETA2 uses the live addresses.
     */
    private Server server = Server.MAIN;
    private final Resources res;
    private final Preferences prefs;

    /**
     * Besides storing its arguments, the constructor raises the Apache HTTP wire and header log
     * levels and sets commons-logging system properties. These settings apply to the whole
     * process, so every new instance sets them again for the whole app.
     */
    public RequestHelper(Resources res, Preferences prefs) {
	this.res = res;
	this.prefs = prefs;

	// android logging http trick
	java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(
		java.util.logging.Level.FINEST);
	java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(
		java.util.logging.Level.FINEST);
	System.setProperty("org.apache.commons.logging.Log",
		"org.apache.commons.logging.impl.SimpleLog");
	System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
		"true");
	System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire",
		"debug");
	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http",
		"debug");
	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers",
		"debug");

    }

    /**
     * Base address for register, verify, confirm and device requests; MAIN and any other unlisted
     * value fall to the live address resource.
     */
    public String getWebAddress() {
	switch (server) {
	case BETA1:
	    return res.getString(R.string.beta1_address);
	case BETA2:
	    return res.getString(R.string.beta2_address);
	default:
	    return res.getString(R.string.live_address);
	}
    }

    /**
     * Base address for the cloud hello, get and file requests, chosen with the same switch as
     * getWebAddress.
     */
    public String getCloudWebAddress() {
	switch (server) {
	case BETA1:
	    return res.getString(R.string.tpcloud_url_path_beta);
	case BETA2:
	    return res.getString(R.string.tpcloud_url_path_beta2);
	default:
	    return res.getString(R.string.tpcloud_url_path_live);
	}
    }

    /**
     * Base address for the push token and feedback requests, chosen with the same switch as
     * getWebAddress.
     */
    public String getC2DMAddress() {
	switch (server) {
	case BETA1:
	    return res.getString(R.string.send_c2dm_token_url_path_beta);
	case BETA2:
	    return res.getString(R.string.send_c2dm_token_url_path_beta2);
	default:
	    return res.getString(R.string.send_c2dm_token_url_path_live);
	}
    }

    /**
     * Builds a new client on every call, backed by a single-connection manager. Callers must shut
     * that manager down once they have read all they need from the response. For MAIN the default
     * SSL factory is used. For other servers a MySSLSocketFactory is built over an empty keystore,
     * and the client falls back to the default factory if building it throws.
     */
    private HttpClient getHttpClient() {
	HttpParams httpParams = new BasicHttpParams();

	HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
	HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
	// Each client serves one request here, so a connection is never reused and there is no stale
	// connection to check for.
	HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);

	SSLSocketFactory sslSocketFactory = null;
	if (server != Server.MAIN) {
	    try {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Passing null for both the stream and the password initialises an empty keystore instead
		// of reading one.
		trusted.load(null, null);
		sslSocketFactory = new MySSLSocketFactory(trusted);
	    } catch (KeyStoreException e1) {
		Logger.w(e1);
	    } catch (IOException e) {
		Logger.w(e);
	    } catch (NoSuchAlgorithmException e) {
		Logger.w(e);
	    } catch (CertificateException e) {
		Logger.w(e);
	    } catch (KeyManagementException e) {
		Logger.w(e);
	    } catch (UnrecoverableKeyException e) {
		Logger.w(e);
	    }
	    // sslSocketFactory is still null here only when one of the exceptions above was caught.
	    // The browser-compatible hostname verifier is set only on the custom factory.
	    if (sslSocketFactory == null) {
		sslSocketFactory = SSLSocketFactory.getSocketFactory();
	    } else {
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    }
	} else {
	    sslSocketFactory = SSLSocketFactory.getSocketFactory();
	}

	// Plain http runs on port 80, and https runs on port 443 with the factory chosen above.
	SchemeRegistry schReg = new SchemeRegistry();
	schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	schReg.register(new Scheme("https", sslSocketFactory, 443));

	return new DefaultHttpClient(new SingleClientConnManager(
		httpParams, schReg), httpParams);
    }

    /**
     * Used by register, verify and device only. Confirm, the cloud requests and the push requests
     * create their HttpPost directly, so this User-Agent is not sent on them. If UTF-8 were
     * rejected, the request would go out with no body.
     */
    private HttpPost createPostRequest(String methodUrl, String body) {
	HttpPost postRequest = new HttpPost(methodUrl);
	postRequest.setHeader(USER_AGENT_HEADER, USER_AGENT);
	try {
	    postRequest.setEntity(new StringEntity(body, "utf-8"));
	} catch (UnsupportedEncodingException e) {
	    Logger.w(e);
	}
	return postRequest;
    }

    /**
     * A missing status line gives 0, which every caller handles like any other non-200 code.
     */
    private int getStatusCode(HttpResponse response) {
	final StatusLine statusLine = response.getStatusLine();
	return statusLine != null ? statusLine.getStatusCode() : 0;
    }

    /**
     * Returns null when the header is absent; callers pass that null into the response
     * constructors or into the Sg comparison.
     */
    private String getHeaderValue(HttpResponse response, String headerName) {
	final Header header = response.getFirstHeader(headerName);
	return header == null ? null : header.getValue();
    }

    /**
     * For example, " 1 " gives true, while "0", "yes" or a missing header give false.
     */
    private boolean getHeaderBoolValue(HttpResponse response, String headerName) {
	final String value = getHeaderValue(response, headerName);
	return value != null && value.trim().equals(ONE_LITERAL);
    }

    /**
     * A missing header makes parseInt(null) throw NumberFormatException, so the result is 0. Text
     * such as "abc" or an overflowing "99999999999" also gives 0, so callers cannot tell "absent"
     * from a real 0.
     */
    private int getHeaderIntValue(HttpResponse response, String headerName) {
	final String value = getHeaderValue(response, headerName);
	int intValue = 0;
	try {
	    intValue = Integer.parseInt(value);
	} catch (NumberFormatException e) {

	}

	return intValue;
    }

    /**
     * Reads the body only when its declared length is between 1 and 1023 bytes, and decodes it
     * with the platform's default charset. An unknown length (negative), 0 or 1024 and more
     * returns null after closing the stream. For example, Content-Length 10 reads exactly 10
     * bytes, while a chunked reply reports -1 and yields null.
     */
    private String getContent(HttpResponse response) {
	String content = null;
	final HttpEntity entity = response.getEntity();
	if (entity != null) {
	    final long entityLength = entity.getContentLength(); // negative if
								 // unknown
	    try {
		final DataInputStream dis = new DataInputStream(entity.getContent());
		// currently limit content max length is 1024 symbol
		if (dis != null && entityLength > 0 && entityLength < 1024) {
		    final byte[] contentBytes = new byte[(int) entityLength];
		    try {
			dis.readFully(contentBytes);
			content = new String(contentBytes);
		    } catch (IOException e) {
			Logger.w(e);
		    } finally {
			try {
			    dis.close();
			} catch (IOException e) {
			}
		    }
		} else {
		    // Closes the stream without reading it when the length is out of range.
		    dis.close();
		}
	    } catch (IOException e) {
		Logger.w(e);
	    }
	}
	return content;
    }

    /**
     * Server.parse turns the text into a Server value. Only a real change clears the stored
     * preferences and the push registration id and shows a toast; passing the current server does
     * nothing.
     */
    public void setServer(String server) {
	final Server parsedServer = Server.parse(server);
	if (this.server != parsedServer) {
	    this.server = parsedServer;
	    prefs.clearData();
	    C2DMReceiver.clearPushRegistrationId();
	    ToastMaker.construct("Working with " + this.server.name + " server",
		    ToastMaker.ToastType.INFORMATION, Toast.LENGTH_LONG).show();
	}
    }

    /**
     * The timestamp is in whole seconds; for example 5999 ms gives "5". sg hashes the device id,
     * the token, that timestamp and the protocol version, then upper-cases the hash. The server
     * must derive the same value from the query parameters.
     */
    public RegisterResponse sendRegister(String token, String email) {
	final String utc_date_str = Long.toString(System.currentTimeMillis() / 1000);
	final String dev_id = prefs.getDeviceId();
	final String sg = StringUtils.sha256ForRequests(dev_id, token, utc_date_str,
		PROTOCOL_VERSION).toUpperCase();
	final String methodUrl =
		Uri.parse(res.getString(R.string.register_method_url, getWebAddress())).buildUpon()
			.appendQueryParameter("token", token)
			.appendQueryParameter("s_email", email)
			.appendQueryParameter("tpc", res.getString(R.string.current_version))
			.appendQueryParameter("d", Integer.toString(prefs.getDeviceType()))
			.appendQueryParameter("devid", dev_id)
			.appendQueryParameter("timestamp", utc_date_str)
			.appendQueryParameter("protocolVersion", PROTOCOL_VERSION)
			.appendQueryParameter("sg", sg)
			.appendQueryParameter("apn", GCMHandler.getPushRegistrationId()).build()
			.toString();

	// The body is the profile XML, sent as UTF-8 by createPostRequest.
	final String body = Application.getProfileXml();
	final HttpPost postRequest = createPostRequest(methodUrl, body);

	final HttpClient httpClient = getHttpClient();
	HttpResponse response;
	try {
	    response = httpClient.execute(postRequest);
	} catch (IOException e) {
	    Logger.w(e);
	    // A connection failure is reported with code 100 and the connection-error text; no headers
	    // exist in this case.
	    return new RegisterResponse(100, res.getString(R.string.http_connection_error));
	}

	// Every header and the short body are read before the connection manager is shut down below,
	// because shutting it down releases the connection.
	final int statusCode = getStatusCode(response);

	final int wipeCode = getHeaderIntValue(response, WIPE_HEADER);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final boolean needConfirmation = getHeaderBoolValue(response, CONFIRM_HEADER);
	final String token_str = getHeaderValue(response, TOKEN_HEADER);
	final String email_str = getHeaderValue(response, EMAIL_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final String macMsgId = getHeaderValue(response, REQUEST_ID_HEADER);
	final String content = getContent(response);

	httpClient.getConnectionManager().shutdown();
	RegisterResponse registerResponse = null;

	// The reply is accepted only when the Sg header equals the hash of the Request-Id header,
	// compared with ModelsHelper.areEqual. Only then are the token, email, wipe code and content
	// passed on.
	final String respMac = StringUtils.sha256ForRequests(macMsgId);
	final String respSg = getHeaderValue(response, SG_HEADER);
	if (ModelsHelper.areEqual(respSg, respMac)) {
	    registerResponse =
		    new RegisterResponse(statusCode, devType, needConfirmation, wipeCode, error_msg,
			    token_str, email_str, sg, macMsgId, content);
	} else {
	    // On a mismatch with no Message header, the caller gets the invalid-checksum text. When
	    // the server did send a Message, that text is passed on with the real status code instead.
	    if (TextUtils.isEmpty(error_msg)) {
		registerResponse = new RegisterResponse(devType, res.getString(R.string.invalid_http_checksum));
	    } else {
		registerResponse = new RegisterResponse(statusCode, devType, error_msg);
	    }
	}
	return registerResponse;
    }

    /**
     * Same flow as sendRegister, but it uses the stored token and email, reads the TPC_PROFILE
     * header instead of token and email, and never reads the body. Unlike register and confirm,
     * its sg value is sent without upper-casing.
     */
    public VerifyResponse sendVerify() {

	final String token = prefs.getToken();
	final String utc_date_str = Long.toString(System.currentTimeMillis() / 1000);
	final String dev_id = prefs.getDeviceId();
	final String methodUrl =
		Uri.parse(res.getString(R.string.verify_method_url, getWebAddress())).buildUpon()
			.appendQueryParameter("token", token)
			.appendQueryParameter("s_email", prefs.getEmail())
			.appendQueryParameter("tpc", res.getString(R.string.current_version))
			.appendQueryParameter("d", Integer.toString(prefs.getDeviceType()))
			.appendQueryParameter("devid", dev_id)
			.appendQueryParameter("timestamp", utc_date_str)
			.appendQueryParameter("protocolVersion", PROTOCOL_VERSION)
			.appendQueryParameter("sg",
				StringUtils.sha256ForRequests(dev_id, token, utc_date_str, PROTOCOL_VERSION))
			.appendQueryParameter("apn", GCMHandler.getPushRegistrationId()).build().toString();

	final String body2 = Application.getProfileXml();
	final HttpPost postRequest2 = createPostRequest(methodUrl, body2);

	final HttpClient httpClient = getHttpClient();
	HttpResponse response;
	try {
	    response = httpClient.execute(postRequest2);
	} catch (IOException e) {
	    Logger.w(e);
	    return new VerifyResponse(100, res.getString(R.string.http_connection_error));
	}

	final int statusCode = getStatusCode(response);
	final int wipeCode = getHeaderIntValue(response, WIPE_HEADER);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final String profile_str = getHeaderValue(response, PROFILE_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final String macMsgId = getHeaderValue(response, REQUEST_ID_HEADER);

	httpClient.getConnectionManager().shutdown();
	VerifyResponse verifyResponse = null;

	final String respMac = StringUtils.sha256ForRequests(macMsgId);
	final String respSg = getHeaderValue(response, SG_HEADER);
	// A matching Sg passes the status, device type, message, wipe code and profile header through;
	// otherwise the same invalid-checksum or server-message choice as in sendRegister applies.
	if (ModelsHelper.areEqual(respSg, respMac)) {
	    verifyResponse = new VerifyResponse(statusCode, devType, error_msg, wipeCode, profile_str);
	} else {
	    if (TextUtils.isEmpty(error_msg)) {
		verifyResponse = new VerifyResponse(devType, res.getString(R.string.invalid_http_checksum));
	    } else {
		verifyResponse = new VerifyResponse(statusCode, devType, error_msg);
	    }
	}
	return verifyResponse;
    }

    /**
     * Confirms the stored token with the same signed query parameters as register, minus apn. The
     * POST has no body and no User-Agent header, because it does not go through createPostRequest.
     */
    public ConfirmResponse sendConfirm() {

	final String token = prefs.getToken();
	final String utc_date_str = Long.toString(System.currentTimeMillis() / 1000);
	final String dev_id = prefs.getDeviceId();
	final String sg =
		StringUtils.sha256ForRequests(dev_id, token, utc_date_str, PROTOCOL_VERSION)
			.toUpperCase();
	final String methodUrl =
		Uri.parse(res.getString(R.string.confirm_method_url, getWebAddress())).buildUpon()
			.appendQueryParameter("token", token)
			.appendQueryParameter("s_email", prefs.getEmail())
			.appendQueryParameter("tpc", res.getString(R.string.current_version))
			.appendQueryParameter("d", Integer.toString(prefs.getDeviceType()))
			.appendQueryParameter("devid", dev_id)
			.appendQueryParameter("timestamp", utc_date_str)
			.appendQueryParameter("protocolVersion", PROTOCOL_VERSION)
			.appendQueryParameter("sg", sg).build().toString();

	final HttpPost postRequest2 = new HttpPost(methodUrl);

	final HttpClient httpClient = getHttpClient();
	HttpResponse response;
	try {
	    response = httpClient.execute(postRequest2);
	} catch (IOException e) {
	    Logger.w(e);
	    return new ConfirmResponse(100, res.getString(R.string.http_connection_error));
	}

	final int statusCode = getStatusCode(response);
	final int wipeCode = getHeaderIntValue(response, WIPE_HEADER);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final String token_str = getHeaderValue(response, TOKEN_HEADER);
	final String email_str = getHeaderValue(response, EMAIL_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final String macMsgId = getHeaderValue(response, REQUEST_ID_HEADER);

	httpClient.getConnectionManager().shutdown();
	ConfirmResponse confirmResponse = null;

	final String respMac = StringUtils.sha256ForRequests(macMsgId);
	final String respSg = getHeaderValue(response, SG_HEADER);
	// A matching Sg passes the token and email headers on; a mismatch follows the same two error
	// cases as the other signed requests.
	if (ModelsHelper.areEqual(respSg, respMac)) {
	    confirmResponse =
		    new ConfirmResponse(statusCode, devType, error_msg, wipeCode, token_str, email_str);
	} else {
	    if (TextUtils.isEmpty(error_msg)) {
		confirmResponse = new ConfirmResponse(devType, res.getString(R.string.invalid_http_checksum));
	    } else {
		confirmResponse = new ConfirmResponse(statusCode, devType, error_msg);
	    }
	}
	return confirmResponse;
    }

    /**
     * A null pin is sent as an empty pin parameter. Here sg hashes only the token and the
     * timestamp, and it is also handed to DeviceResponse together with the Request-Id and body.
     */
    public DeviceResponse sendDeviceRequest(String pin) {
	final String correctedPin = pin == null ? "" : pin;
	final String token = prefs.getToken();
	final String methodUrl = res.getString(R.string.device_request_url, getWebAddress());
	final String tpc = res.getString(R.string.current_version);
	final String utc_date_str = Long.toString(System.currentTimeMillis() / 1000);
	final String sg = StringUtils.sha256ForRequests(token, utc_date_str);
	final String fullMethodUrl =
		Uri.parse(methodUrl)
			.buildUpon()
			.appendQueryParameter("d", Integer.toString(prefs.getDeviceType()))
			.appendQueryParameter("uid", Integer.toString(prefs.getUid()))
			.appendQueryParameter("udid", Application.getUdid())
			.appendQueryParameter("tpc", tpc)
			.appendQueryParameter("timestamp", utc_date_str)
			.appendQueryParameter("protocolVersion", PROTOCOL_VERSION)
			.appendQueryParameter("token", token)
			.appendQueryParameter("pin", correctedPin).appendQueryParameter("sg", sg).build()
			.toString();
	// Posts the profile XML as the body, as sendRegister does.
	final String body = Application.getProfileXml();
	final HttpPost postRequest = createPostRequest(fullMethodUrl, body);

	final HttpClient httpClient = getHttpClient();
	HttpResponse response;
	try {
	    response = httpClient.execute(postRequest);
	} catch (IOException e) {
	    Logger.w(e);
	    return new DeviceResponse(100, res.getString(R.string.http_connection_error));
	}
	// All headers and the short body are read before shutdown. A missing UID header yields 0 from
	// getHeaderIntValue.
	DeviceResponse resp = null;
	final int statusCode = getStatusCode(response);
	final int wipeCode = getHeaderIntValue(response, WIPE_HEADER);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final int uid = getHeaderIntValue(response, UID_HEADER);
	getHeaderIntValue(response, AMX_ID_HEADER);
	final String token_str = getHeaderValue(response, TOKEN_HEADER);
	final String email_str = getHeaderValue(response, EMAIL_HEADER);
	final String profile_str = getHeaderValue(response, PROFILE_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final String macMsgId = getHeaderValue(response, REQUEST_ID_HEADER);
	final String content = getContent(response);
	httpClient.getConnectionManager().shutdown();

	final String respMac = StringUtils.sha256ForRequests(macMsgId);
	final String respSg = getHeaderValue(response, SG_HEADER);
	if (ModelsHelper.areEqual(respSg, respMac)) {
	    // The uid from the reply is stored only when Sg matches, and it is stored before the
	    // response object is built. A verified reply without a UID header therefore stores 0.
	    prefs.setUid(uid);
	    resp =
		    new DeviceResponse(statusCode, error_msg, wipeCode, devType, token_str, email_str,
			    profile_str, sg, macMsgId, content);
	} else {
	    if (TextUtils.isEmpty(error_msg)) {
		resp = new DeviceResponse(devType, res.getString(R.string.invalid_http_checksum));
	    } else {
		resp = new DeviceResponse(statusCode, devType, error_msg);
	    }
	}
	return resp;
    }

    /**
     * The main function to init communication with the server
     * 
     * @param parameter
     *            value sent as "getData"
     */
    public CloudResponse sendCloudHello(String parameter) {
	final String uri = res.getString(R.string.hello_request_url, getCloudWebAddress());
	final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	final String udid = Application.getUdid();
	final String deviceId = Integer.toString(AnswerSearchV1.getDeviceID());
	final String token = prefs.getToken();
	final String checksum = StringUtils.md5(String.format("%s%s%s", udid, deviceId, BASE_WORD));

	postParameters.add(new BasicNameValuePair("udid", udid));
	postParameters.add(new BasicNameValuePair("deviceId", deviceId));
	postParameters.add(new BasicNameValuePair("checksum", checksum));
	postParameters.add(new BasicNameValuePair("getData", parameter));
	postParameters.add(new BasicNameValuePair("token", token));

	final HttpPost request = new HttpPost(uri);

	try {
	    request.setEntity(new UrlEncodedFormEntity(postParameters));
	} catch (UnsupportedEncodingException e) {
	    Logger.e(e);
	    return new CloudResponse(100, res.getString(R.string.http_cloud_conn_error));
	}
	final HttpClient httpClient = getHttpClient();
	HttpResponse response = null;
	try {
	    response = httpClient.execute(request);
	} catch (IOException e) {
	    Logger.w(e);
	    return new CloudResponse(100, res.getString(R.string.http_cloud_conn_error));
	}

	CloudResponse cr = null;

	final int statusCode = getStatusCode(response);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final HttpEntity result = response.getEntity();

	// The response always carries the status, device type and message. The body is parsed only for
	// status 200 with an entity present, so other codes return no data.
	cr = new CloudResponse(statusCode, devType, error_msg);
	if (statusCode == 200) {
	    if (result != null) {
		final TPCloudXMLHandler resHandler = new TPCloudXMLHandler();
		// Getting XML
		InputStream is = null;
		try {
		    is = result.getContent();
		} catch (IOException e) {
		    Logger.w(e);
		}
		if (is != null) {
		    XMLReader xr = null;
		    try {
			// The XML is read with the xmlpull SAX2 driver, selected by class name; if it cannot
			// be created, the body is skipped but the stream is still closed.
			xr = XMLReaderFactory.createXMLReader("org.xmlpull.v1.sax2.Driver");
		    } catch (SAXException e) {
			Logger.w(e);
		    }
		    if (xr != null) {
			xr.setContentHandler(resHandler);
			final InputSource inSource = new InputSource();
			inSource.setByteStream(is);
			boolean isXmlParsedNoException = true;
			try {
			    xr.parse(inSource);
			} catch (Exception e) {
			    Logger.w(e);
			    isXmlParsedNoException = false;
			}
			// The transaction id, dict entries and file list are copied only when the whole parse
			// succeeded. After a parse error the response keeps only what the headers gave it.
			if (isXmlParsedNoException) {
			    cr.transactionId = resHandler.transaction_id;
			    if (resHandler.dict != null) {
				cr.data.putAll(resHandler.dict);
			    }
			    if (resHandler.files != null) {
				cr.files.addAll(resHandler.files);
			    }
			}
		    }
		    try {
			is.close();
		    } catch (IOException e) {
		    }
		}
	    }
	}

	// The manager is shut down here only after the body stream has been read and closed. The early
	// returns above skip this step.
	httpClient.getConnectionManager().shutdown();
	return cr;
    }

    /**
     * Asks the cloud for one file, signed with the md5 of udid, transactionId, fileId and
     * BASE_WORD. The reply is parsed like sendCloudHello, with extra handling of a "private"
     * entry.
     */
    public CloudResponse sendCloudGet(TPCloudXMLHandler.TPCloudFile file, String transactionId) {
	final String url = res.getString(R.string.get_request_url, getCloudWebAddress());
	final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	final String udid = Application.getUdid();
	final String fileId = file.getId();
	final String revisionId = file.getRevision();
	final String checksum =
		StringUtils.md5(String.format("%s%s%s%s", udid, transactionId, fileId, BASE_WORD));

	postParameters.add(new BasicNameValuePair("udid", udid));
	postParameters.add(new BasicNameValuePair("transactionId", transactionId));
	postParameters.add(new BasicNameValuePair("fileId", fileId));
	postParameters.add(new BasicNameValuePair("revisionId", revisionId));
	postParameters.add(new BasicNameValuePair("checksum", checksum));

	final HttpPost request = new HttpPost(url);

	try {
	    request.setEntity(new UrlEncodedFormEntity(postParameters));
	} catch (UnsupportedEncodingException e) {
	    Logger.e(e);
	    return new CloudResponse(100, res.getString(R.string.http_cloud_conn_error));
	}

	final HttpClient httpClient = getHttpClient();
	HttpResponse response = null;
	try {
	    response = httpClient.execute(request);
	} catch (IOException e) {
	    Logger.w(e);
	    return new CloudResponse(100, res.getString(R.string.http_cloud_conn_error));
	}

	CloudResponse cr = null;

	final int statusCode = getStatusCode(response);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final HttpEntity result = response.getEntity();

	cr = new CloudResponse(statusCode, devType, error_msg);
	if (statusCode == 200) {
	    if (result != null) {
		InputStream is = null;
		try {
		    is = result.getContent();
		} catch (IOException e) {
		    Logger.w(e);
		}
		if (is != null) {
		    XMLReader xr = null;
		    try {
			xr = XMLReaderFactory.createXMLReader("org.xmlpull.v1.sax2.Driver");
		    } catch (SAXException e) {
			Logger.w(e);
		    }
		    if (xr != null) {
			// The handler is created only once a reader exists, and it is reused below for the
			// second parse of the private content.
			final TPCloudXMLHandler myXMLHandler = new TPCloudXMLHandler();
			xr.setContentHandler(myXMLHandler);
			final InputSource inSource = new InputSource();
			inSource.setByteStream(is);
			boolean isXmlParsedNoException = true;
			try {
			    xr.parse(inSource);
			} catch (Exception e) {
			    Logger.w(e);
			    isXmlParsedNoException = false;
			}
			if (isXmlParsedNoException) {
			    cr.transactionId = myXMLHandler.transaction_id;

			    // dict may contain numerous entries
			    if (myXMLHandler.dict != null) {
				// The "private" value is taken out of dict and its bytes are decoded in place by
				// Bar.cppp. Only the first outEnd characters are then wrapped in an XML dict
				// document. That document is parsed with the same reader, whose content handler is
				// still myXMLHandler, so its results land in that handler. Errors in this second
				// parse are only printed, and processing continues.
				if (myXMLHandler.dict.containsKey("private")) {
				    final String fromServer = (String) myXMLHandler.dict.get("private");
				    byte[] privateBytes = fromServer.getBytes();
				    myXMLHandler.dict.remove("private");
				    // decoded in place, returns the length of the decoded content
				    int outEnd = Bar.cppp(privateBytes);
				    String fileContent = new String(privateBytes);
				    fileContent =
					    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dict>"
						    + fileContent.substring(0, outEnd) + "</dict>";
				    Logger.d("private length=" + outEnd);
				    try {
					xr.parse(new InputSource(new StringReader(fileContent)));
				    } catch (IOException e) {
					e.printStackTrace();
				    } catch (SAXException e) {
					e.printStackTrace();
				    }
				    Logger.d("=====dict=" + myXMLHandler.dict.keySet());
				}
				// keys processing is done in Profile package
				Profile.keysTPCloudToTpcCmd(myXMLHandler.dict);
			    }

			    // The dict is copied after Profile.keysTPCloudToTpcCmd has run on it, so callers
			    // see the converted keys.
			    if (myXMLHandler.dict != null) {
				cr.data.putAll(myXMLHandler.dict);
			    }
			    if (myXMLHandler.files != null) {
				cr.files.addAll(myXMLHandler.files);
			    }
			}
		    }
		    try {
			is.close();
		    } catch (IOException e) {
		    }
		}
	    }
	}

	httpClient.getConnectionManager().shutdown();
	return cr;
    }

    /**
     * Posts the same kind of signed form as sendCloudGet, plus fileName, to the same URL. On
     * status 200 the body stream is handed to the caller unread, so the caller must read and close
     * fileStream. length comes from Content-Length, which is -1 when the server does not send one.
     */
    public CloudFileResponse requestCloudFile(String transactionId, TPCloudXMLHandler.TPCloudFile file) {
	final String url = res.getString(R.string.get_request_url, getCloudWebAddress());
	final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	final String udid = Application.getUdid();
	final String fileId = file.getId();
	final String revisionId = file.getRevision();
	final String checksum =
		StringUtils.md5(String.format("%s%s%s%s", udid, transactionId, fileId, BASE_WORD));

	postParameters.add(new BasicNameValuePair("udid", udid));
	postParameters.add(new BasicNameValuePair("transactionId", transactionId));
	postParameters.add(new BasicNameValuePair("fileId", fileId));
	postParameters.add(new BasicNameValuePair("fileName", file.getName()));
	postParameters.add(new BasicNameValuePair("revisionId", revisionId));
	postParameters.add(new BasicNameValuePair("checksum", checksum));

	final HttpPost request = new HttpPost(url);

	try {
	    request.setEntity(new UrlEncodedFormEntity(postParameters));
	} catch (UnsupportedEncodingException e) {
	    Logger.e(e);
	    return new CloudFileResponse(100, res.getString(R.string.http_cloud_conn_error));
	}

	HttpResponse response = null;
	try {
	    response = getHttpClient().execute(request);
	} catch (IOException e) {
	    Logger.w(e);
	    return new CloudFileResponse(100, res.getString(R.string.http_cloud_conn_error));
	}

	CloudFileResponse cfr = null;

	final int statusCode = getStatusCode(response);
	final int devType = getHeaderIntValue(response, DEV_TYPE_HEADER);
	final String error_msg = getHeaderValue(response, ERROR_MSG_HEADER);
	final HttpEntity result = response.getEntity();

	cfr = new CloudFileResponse(statusCode, devType, error_msg);

	if (statusCode == 200) {
	    if (result != null) {
		cfr.length = (int) result.getContentLength();
		try {
		    cfr.fileStream = result.getContent();
		} catch (IOException e) {
		    Logger.w(e);
		    cfr.fileStream = null;
		}
	    }
	}

	return cfr;
    }

    /**
     * Registers the push id with the push server. It returns silently when there is no push id or
     * no token, or when both udid and device id are empty; a single empty one is sent as "". The
     * checksum is the md5 of udid, devid, push id and salt in that order. Only a 200 reply records
     * the key through GCMHandler.setPushKey, and other outcomes change nothing.
     */
    public void sendC2dmToken() {
	String push_registration_id = GCMHandler.getPushRegistrationId();
	if (TextUtils.isEmpty(push_registration_id)) {
	    return;
	}
	String udid = Application.getUdid();
	String devid = Application.getPreferences().getDeviceId();
	String token = Application.getToken();

	if (TextUtils.isEmpty(token)) {
	    return;
	}

	if (TextUtils.isEmpty(udid) && TextUtils.isEmpty(devid)) {
	    return;
	}

	udid = TextUtils.isEmpty(udid) ? "" : udid;
	devid = TextUtils.isEmpty(devid) ? "" : devid;

	String uri = res.getString(R.string.send_c2dm_token_url, getC2DMAddress());
	String salt = res.getString(R.string.c2dm_salt);

	HttpPost request = new HttpPost(uri);
	Logger.d("C2DM register url:" + uri);

	String userAgentInfo = NetHelper.getHttpHeader();
	request.setHeader(USER_AGENT_HEADER, userAgentInfo);

	List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	postParams.add(new BasicNameValuePair("device_id", devid));
	postParams.add(new BasicNameValuePair("device_udid", udid));
	postParams.add(new BasicNameValuePair("device_key", push_registration_id));
	postParams.add(new BasicNameValuePair("token", token));

	String checksum = udid + devid + push_registration_id + salt;
	checksum = StringUtils.md5(checksum);
	postParams.add(new BasicNameValuePair("checksum", checksum));

	Logger.d("device_id=%s,device_udid=%s", devid, udid);
	Logger.d("device_key: " + push_registration_id);
	Logger.d("checksum: " + checksum);

	HttpEntity entity = null;
	try {
	    entity = new UrlEncodedFormEntity(postParams, "utf-8");
	} catch (UnsupportedEncodingException e) {
	    Logger.w(e.toString());
	}
	if (entity != null) {
	    request.setEntity(entity);
	} else {
	    // No entity found
	    return;
	}

	// A failed request leaves response null, so nothing is recorded, but the connection manager is
	// still shut down.
	final HttpClient httpClient = getHttpClient();
	HttpResponse response = null;
	try {
	    response = httpClient.execute(request);
	} catch (IOException e) {
	    Logger.w(e);
	}

	if (response != null) {
	    final int statusCode = response.getStatusLine().getStatusCode();
	    if (statusCode == 200) {
		// GOOD REGISTRATION RESPONSE
		GCMHandler.setPushKey(push_registration_id, udid, devid);
	    }
	}
	httpClient.getConnectionManager().shutdown();
    }

    /**
     * Reports whether a push message was accepted: status is "2" when accepted and "1" otherwise.
     * device_id and device_key are always sent empty, and the udid is the given pushDeviceId. The
     * checksum is the md5 of udid, mesgId, status and salt; for example, udid "u", mesgId "m" and
     * accepted give md5("um2" + salt).
     */
    public void sendC2dmFeedback(String pushDeviceId, String mesgId, boolean isAccepted) {
	String udid = pushDeviceId;
	String devid = "";
	String push_registration_id = "";
	String uri = res.getString(R.string.send_c2dm_feedback_url, getC2DMAddress());
	String salt = res.getString(R.string.c2dm_salt);

	// Stays 500 when the request throws, so the final log line reports 500 for a connection
	// failure. The result is only logged and never returned.
	int statusCode = 500;
	HttpPost request = new HttpPost(uri);
	Logger.d("C2DM feedback url:" + uri);

	String userAgentInfo = NetHelper.getHttpHeader();
	request.setHeader(USER_AGENT_HEADER, userAgentInfo);

	List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	postParams.add(new BasicNameValuePair("device_id", devid));
	postParams.add(new BasicNameValuePair("device_udid", udid));
	postParams.add(new BasicNameValuePair("device_key", push_registration_id));
	String checksum = udid + mesgId;
	postParams.add(new BasicNameValuePair("mesg_id", mesgId));

	String confirmationType = "1";
	if (isAccepted) {
	    confirmationType = "2";
	}

	postParams.add(new BasicNameValuePair("status", confirmationType));
	checksum += confirmationType + salt;
	checksum = StringUtils.md5(checksum);
	postParams.add(new BasicNameValuePair("checksum", checksum));

	Logger.d("device_id: " + devid);
	Logger.d("device_udid: " + udid);
	Logger.d("device_key: " + push_registration_id);
	Logger.d("mesg_id: " + mesgId);
	Logger.d("status: " + confirmationType);
	Logger.d("checksum: " + checksum);

	HttpEntity entity = null;
	try {
	    entity = new UrlEncodedFormEntity(postParams, "utf-8");
	} catch (UnsupportedEncodingException e) {
	    Logger.w(e.toString());
	}
	if (entity != null) {
	    request.setEntity(entity);
	} else {
	    // No entity found
	    return;
	}

	final HttpClient httpClient = getHttpClient();
	HttpResponse response = null;
	try {
	    response = httpClient.execute(request);
	} catch (IOException e) {
	    Logger.w(e);
	}

	if (response != null) {
	    statusCode = response.getStatusLine().getStatusCode();
	}
	httpClient.getConnectionManager().shutdown();

	Logger.d("C2DM feedback send result: %d", statusCode);
    }

}
