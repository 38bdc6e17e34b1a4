/*
 * Sends device-verification and push-notification requests as HTTP POSTs to a backend, through one
 * shared Apache HttpClient that has 30-second timeouts. The single instance is created lazily
 * through a holder class. Each public method picks the live, beta or beta2 URL path from the
 * server name, builds the URL or form body with an md5 checksum, and passes the POST to
 * makeHttpRequest. makeHttpRequest returns null on I/O failure and records the failure in the
 * verify response if one was given. Responses are then parsed into a VerifyDeviceResponseType or
 * read only for their status code.
 */
package com.weltero.tpcontrol.net.web;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.receivers.pushnotification.GCMHandler;
import com.weltero.tpcontrol.tp4.command.TPCSCommandHandler;
import com.weltero.tpcontrol.utils.NetHelper;
import com.weltero.tpcontrol.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
     * Built on a thread-safe connection manager, so calls from several threads share one pool of
     * connections.
     */
    private final HttpClient httpClient;
    private final Resources resources;

    /**
     * Holder is loaded only on the first call, and class initialization builds the instance
     * exactly once.
     */
    public static ServiceHelper getInstance() {
        return Holder.instance;
    }

    private ServiceHelper() {
        // Sets verbose wire and header logging for the HTTP client, then points commons-logging at
        // SimpleLog at debug level.
        Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
        Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");


        resources = Application.getContext().getResources();
        final HttpParams httpParameters = new BasicHttpParams();
        // 30 * 1000 = 30000 ms, used both to open the connection and to wait for data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);
        // With stale checking off, a pooled connection is not tested before reuse.
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sslSocketFactory, 443));
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, registry), httpParameters);
    }

    /**
     * Returns null when the request fails with an IOException. ConnectTimeoutException is caught
     * first because it is a subclass, so timeouts get their own status. response may be null, as
     * in the push calls, and then only a log entry is written. Runtime exceptions are not caught.
     */
    private HttpResponse makeHttpRequest(HttpPost httpPost, VerifyDeviceResponseType response) {
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpPost);
            com.weltero.tpcontrol.utils.Logger.d("Http response status code: " + (httpResponse != null && httpResponse.getStatusLine() != null ? httpResponse.getStatusLine().getStatusCode() : null));
        } catch (ConnectTimeoutException cte) {
            com.weltero.tpcontrol.utils.Logger.w( cte );
            if (response != null) {
                response.setStatus(VerifyDeviceResponseType.VerifyDeviceStatus.CONNECTION_TIMEOUT);
                response.setErrorMessage(resources.getString(R.string.http_connection_error));
            }
        } catch (IOException exception) {
            com.weltero.tpcontrol.utils.Logger.w( exception );
            if (response != null) {
                response.setStatus(VerifyDeviceResponseType.VerifyDeviceStatus.CONNECTION_ERROR);
                response.setErrorMessage(resources.getString(R.string.http_connection_error));
            }
        }
        return httpResponse;
    }

    /**
     * Send device info to server and parse response
     *
     * @param response
     */
    public void sendVerifyDevice(VerifyDeviceResponseType response, String PIN) {
        // The case-insensitive server name picks the path: "BETA" selects the beta path, "beta2"
        // the beta2 path, and anything else keeps the live one.
        String verify_device_url_path_live;
        verify_device_url_path_live = resources.getString(R.string.verify_device_url_path_live);

        if ("beta".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
            verify_device_url_path_live = resources.getString(R.string.verify_device_url_path_beta);
        }
        if ("beta2".equalsIgnoreCase(TPCSCommandHandler.getServerName())) {
            verify_device_url_path_live = resources.getString(R.string.verify_device_url_path_beta2);
        }
        com.weltero.tpcontrol.utils.Logger.d("Bar.getDeviceUid(), AnswerSearchV1.getUdidString()" + Bar.getDeviceUid() + ":" + AnswerSearchV1.getUdidString());
        // The URL resource is a format string filled with the path, device type, device UID and
        // UDID.
        String requestUrl = resources.getString(R.string.verify_device_url,
                verify_device_url_path_live,
                AnswerSearchV1.deviceType,
                Bar.getDeviceUid(),
                AnswerSearchV1.getUdidString());
        // An exception here stops adding parameters, but the request is still sent with whatever
        // was appended so far.
        try {
            String token = ""; //default value
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            final String key_token = resources.getString(R.string.key_token);
            token = preferences.getString(key_token, "");
            // The token parameter is added only when a non-empty token is stored.
            if ((token != null) && (token.length() > 0)) {
                requestUrl += "&token=" + token;
            }

            final String key_version = resources.getString(R.string.key_version);
            // When no version is stored, the current_version resource is sent.
            final String versionName = preferences.getString(key_version, resources.getString(R.string.current_version)); // set to current version if otherwise unknown
            if (versionName != null) {
                requestUrl += "&tpc=" + versionName;
            }

            if (!TextUtils.isEmpty(PIN)) {
                // Only the PIN is URL-encoded; the other values are appended as they are.
                requestUrl += "&pin=" + URLEncoder.encode(PIN, "utf-8");
            }
            // &timestamp={present time in seconds}&sg={md5(token + timestamp + salt)}
            long timestamp = System.currentTimeMillis() / 1000;
            // Seconds since the epoch; for example 12345678 ms divided by 1000 gives 12345.
            requestUrl += "&timestamp=" + timestamp;
            // The token variable is reused to hold the signature: an md5 over the token, then the
            // timestamp digits, then the fixed suffix in the format string.
            token = StringUtils.md5(String.format("%s%dSALT_PLACEHOLDER", token, timestamp));
            requestUrl += "&sg=" + token;
        } catch (Exception exc) {
            com.weltero.tpcontrol.utils.Logger.d(exc.toString());
        }
        // The token value is masked in the log; for example "&token=abc&tpc=1" is logged as
        // "&token=***&tpc=1".
        com.weltero.tpcontrol.utils.Logger.d("Request url: " + requestUrl.replaceAll("([&?]token=)[^&]*", "$1***"));

        final HttpPost httpPost = new HttpPost(requestUrl);

        final String userAgentInfo = NetHelper.getHttpHeader();
        httpPost.setHeader("User-Agent", userAgentInfo);
        // The body is the XML built by AnswerSearchV1, sent as UTF-8.
        String data = AnswerSearchV1.xmlData();
        com.weltero.tpcontrol.utils.Logger.d("Request data: " + data);
        try {
            HttpEntity entity = new StringEntity(data, "UTF-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException exception) {
            com.weltero.tpcontrol.utils.Logger.w( exception.toString());
        }

        final HttpResponse httpResponse = makeHttpRequest(httpPost, response);
        // On a failed request httpResponse is null here, and response already carries the error
        // status set by makeHttpRequest.
        VerifyDeviceResponse.parse(httpResponse, response);
    }

    /**
     * Send C2DM registration ID to back-end and save it only if the request succeeded.
     */
    public int sendC2dmToken() {
        // 500 is returned whenever no response status is obtained: no push id, no token, neither
        // device id, an encoding failure or an I/O failure.
        int code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        final String deviceKey = GCMHandler.getPushRegistrationId();
        if (TextUtils.isEmpty(deviceKey)) {
            return code;
        }

        String deviceUdid = com.weltero.tpcontrol.Application.getUdid();
        String deviceId = com.weltero.tpcontrol.Application.getDevId();
        final String token = com.weltero.tpcontrol.Application.getToken();
        // A token and at least one of the two device identifiers are required.
        if (TextUtils.isEmpty(token) || (TextUtils.isEmpty(deviceUdid) && TextUtils.isEmpty(deviceId))) {
            return code;
        }

        String path = resources.getString(R.string.send_c2dm_token_url_path_live);
        if ("beta".equalsIgnoreCase(com.weltero.tpcontrol.tp4.command.TPCSCommandHandler.
                getServerName())) {
            path = resources.getString(R.string.send_c2dm_token_url_path_beta);
        }
        if ("beta2".equalsIgnoreCase(com.weltero.tpcontrol.tp4.command.TPCSCommandHandler.
                getServerName())) {
            path = resources.getString(R.string.send_c2dm_token_url_path_beta2);
        }

        // A null identifier becomes "", so neither the form nor the checksum contains the text
        // "null".
        if (TextUtils.isEmpty(deviceUdid)) {
            deviceUdid = "";
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }

        final String requestUrl = resources.getString(R.string.send_c2dm_token_url, path);
        final String salt = resources.getString(R.string.c2dm_salt);

        final HttpPost httpPost = new HttpPost(requestUrl);
        com.weltero.tpcontrol.utils.Logger.d("C2DM register url:" + requestUrl);
        final String userAgentInfo = NetHelper.getHttpHeader();
        httpPost.setHeader("User-Agent", userAgentInfo);

        final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("device_id", deviceId));
        postParams.add(new BasicNameValuePair("device_udid", deviceUdid));
        postParams.add(new BasicNameValuePair("device_key", deviceKey));
        postParams.add(new BasicNameValuePair("token", token));
        // The checksum covers udid, id, push key and salt in this order, so the receiver must join
        // them in the same order.
        postParams.add(new BasicNameValuePair("checksum", StringUtils.md5(deviceUdid + deviceId + deviceKey + salt)));


        com.weltero.tpcontrol.utils.Logger.d( "device_id=%s,device_udid=%s",deviceId ,deviceUdid);
        com.weltero.tpcontrol.utils.Logger.d( "device_key: " + deviceKey);
        com.weltero.tpcontrol.utils.Logger.d( "checksum: " + StringUtils.md5(deviceUdid + deviceId + deviceKey + salt));

        try {
            final HttpEntity entity = new UrlEncodedFormEntity(postParams, "utf-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException exception) {
            com.weltero.tpcontrol.utils.Logger.w( exception.toString() );
            return code;
        }

        final HttpResponse httpResponse = makeHttpRequest(httpPost, null);
        if (httpResponse != null) {
            code = httpResponse.getStatusLine().getStatusCode();
            // Reading the rest of the body lets the connection go back to the pool.
            consumeResponse(httpResponse);
        }

        // The push key is stored locally only on HTTP 200; any other code, including the default
        // 500, leaves the stored key unchanged.
        if (code == HttpStatus.SC_OK) {//Success register
            GCMHandler.setPushKey(deviceKey, deviceUdid, deviceId);
        }

        return code;
    }

    private static void consumeResponse(HttpResponse httpResponse) {
        final HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException exception) {
                com.weltero.tpcontrol.utils.Logger.w( exception );
            }
        }
    }

    private static class Holder {
        public static final ServiceHelper instance = new ServiceHelper();
    }

    /**
     * Send C2DM feedback
     *
     * @param deviceUdid
     * @param messageId
     * @param status     true accepted, false otherwise
     */
    public void sendC2dmFeedback(String deviceUdid, String messageId,
                                 boolean status) {
        // The resulting code is only logged, never returned to the caller.
        int code = HttpStatus.SC_INTERNAL_SERVER_ERROR;

        String path = resources.getString(R.string.send_c2dm_token_url_path_live);
        if ("beta".equalsIgnoreCase(com.weltero.tpcontrol.tp4.command.TPCSCommandHandler.
                getServerName())) {
            path = resources.getString(R.string.send_c2dm_token_url_path_beta);
        }
        if ("beta2".equalsIgnoreCase(com.weltero.tpcontrol.tp4.command.TPCSCommandHandler.
                getServerName())) {
            path = resources.getString(R.string.send_c2dm_token_url_path_beta2);
        }

        final String requestUrl = resources.getString(R.string.send_c2dm_feedback_url, path);
        final String salt = resources.getString(R.string.c2dm_salt);

        final HttpPost httpPost = new HttpPost(requestUrl);
        com.weltero.tpcontrol.utils.Logger.d("C2DM feedback url:" + requestUrl);

        final String userAgentInfo = NetHelper.getHttpHeader();
        httpPost.setHeader("User-Agent", userAgentInfo);

        // device_id and device_key are always sent empty and are part of the checksum as empty
        // strings.
        String deviceId_ = "";
        String deviceToken = "";
        // An accepted message is reported as "2" and any other outcome as "1".
        String status_ = status ? "2" : "1";
        // The checksum joins id, udid, key, message id, status and salt in this order; for
        // example, an accepted message with udid "u" and id "m" hashes "u" + "m" + "2" + salt.
        String checkSum = StringUtils.md5(deviceId_ + deviceUdid + deviceToken + messageId + status_ + salt);

        final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("device_id", deviceId_));
        postParams.add(new BasicNameValuePair("device_udid", deviceUdid));
        postParams.add(new BasicNameValuePair("device_key", deviceToken));
        postParams.add(new BasicNameValuePair("mesg_id", messageId));
        postParams.add(new BasicNameValuePair("status", status_));
        postParams.add(new BasicNameValuePair("checksum", checkSum));

        com.weltero.tpcontrol.utils.Logger.d("device_id: " + deviceId_);
        com.weltero.tpcontrol.utils.Logger.d("device_udid: " + deviceUdid);
        com.weltero.tpcontrol.utils.Logger.d("device_key: " + deviceToken);
        com.weltero.tpcontrol.utils.Logger.d("mesg_id: " + messageId);
        com.weltero.tpcontrol.utils.Logger.d("status: " + status_);
        com.weltero.tpcontrol.utils.Logger.d("checksum: " + checkSum);

        try {
            final HttpEntity entity = new UrlEncodedFormEntity(postParams, "utf-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException exception) {
            com.weltero.tpcontrol.utils.Logger.w( exception.toString());
            // On an encoding failure nothing is sent and nothing is logged as a result code.
            return;
        }

        final HttpResponse httpResponse = makeHttpRequest(httpPost, null);
        if (httpResponse != null) {
            code = httpResponse.getStatusLine().getStatusCode();
            consumeResponse(httpResponse);
        }

        com.weltero.tpcontrol.utils.Logger.d("C2DM feedback send result: %d", code);
    }

}
