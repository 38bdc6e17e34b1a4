/*
 * Checks the device against a remote verification service. sendVerifyDevice builds a POST URL from
 * the uid, the udid and stored preferences, sends an XML body through call, then hands the stored
 * response to parseResponse. Results are shown through toasts or an alert posted to the app's
 * handler, and verification data from the response headers and body is passed to Bar. A static
 * state field blocks overlapping runs, and the response field is shared, so parseResponse depends
 * on a preceding successful call.
 */
package com.weltero.tpcontrol.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.command.TPCSCommandHandler;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.tptransfer.answers.AnswerSearchV1;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServiceHelper {
	/**
	 * Nonzero while a verification is running; a concurrent caller gets this value, 1, back at
	 * once and nothing is sent.
	 */
	private static int state = 0;
	public HttpResponse response;

	/**
	 * Sends the request with 30-second connect and read timeouts and stores the result in
	 * response; every failure is rethrown as a plain Exception that carries only a fixed message.
	 */
	void call(HttpPost httpPost) throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			response = httpClient.execute(httpPost);
			Log.d("TPControl", "Status" + response.getStatusLine().getStatusCode());
		} catch (ClientProtocolException e) {
			Log.e("TPControl", e.getMessage());
			throw new Exception("Device Verifing request error");
		} catch (IOException e) {
			Log.e("TPControl", e.getMessage());
			throw new Exception("Device Verifing request IO error");
		} catch (Exception e) {
			Log.e("TPControl", e.getMessage());
			throw new Exception("Device Verifing request error");
		}

	}

	/**
	 * Returns 0 when the server answers 200 and verification holds, 3 when it answers 200 but
	 * verification fails, and 1 for any other status or when the request or parsing throws.
	 */
	public int sendVerifyDevice(short uid, String udid) {

		// This local shadows the static guard and carries the result.
		int state = 0;
		if (ServiceHelper.state != 0)
			return ServiceHelper.state;
		ServiceHelper.state = 1;

		String serviceAddress = "http://" + TPCSCommandHandler.getBetaPrefix() + "verify.devicehost.example/iph_dir/?m=devicerequest&d="+AnswerSearchV1.deviceType+"&uid=" + (int) uid + "&udid=" + udid;
		
		// A failed preference lookup is only logged, and the request then goes out without the
		// token or version parameters.
		try {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		String s = pref.getString(AppContext.getInstance().getContext().getResources().getString(R.string.key_token), "");
		// An empty stored token is left out of the URL.
		if ((s != null) && (s.length() > 0)) {
			serviceAddress+="&token="+s;
		}	
		
		s = pref.getString(AppContext.getInstance().getContext().getResources().getString(R.string.key_version), AppContext.getInstance().getContext().getResources().getString(R.string.pref_version_default));
		if (s != null) {
			serviceAddress+="&tpc="+s;
		}
		} catch (Exception ex) {
			Log.d("TPControl", Log.getStackTraceString(ex));
		}

		HttpPost httpPost = new HttpPost(serviceAddress);
		String userAgentInfo = NetHelper.getHttpHeader();
		httpPost.setHeader("User-Agent", userAgentInfo);			

		try {
			StringEntity se = new StringEntity(AnswerSearchV1.xmlData(), "UTF-8");
			httpPost.setEntity(se);
		} catch (Exception ex) {
			Log.d("TPControl", Log.getStackTraceString(ex));
		}

		// Stays 1 when call or parseResponse throws.
		state = 1;
		try {
			call(httpPost);
			state = parseResponse();
		} catch (Exception e) {
			try {
				AppContext.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							ToastMaker.construct("Touch Panel Control verification servers could not be reached.\nPlease ensure you have internet access available for your device", ToastType.INFORMATION, 1).show();
						} catch (Exception ex) {
							Log.d("TPControl", Log.getStackTraceString(ex));
						}	
					}
				});
			} catch (Exception ex) {
			}
			
		}
		// Reset on every path past the guard so the next verification can run.
		ServiceHelper.state = 0;
		return state;
	}

	/**
	 * Reads response and returns 0 or 3 for a 200 answer, or 1 for any other status; any failure
	 * inside is logged and rethrown as a generic Exception.
	 */
	int parseResponse() throws Exception {
		try {
			int state = 0;
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					short deviceTab = 0;
					try {
						// Short.decode accepts decimal, or hex with a 0x or # prefix; only values
						// above 100 count as verified, and 100 marks the not-verified case
						// throughout.
						deviceTab = Short.decode(response.getHeaders("ANDROID_DEV_TYPE")[0].getValue());
						if (deviceTab > 100) {
							Bar.setDeviceTab(deviceTab);
						} else {
							deviceTab = 100;
						}
						Header[] hh = response.getHeaders("TPC_EMAIL");
						if (hh != null) {
							String email = hh[0].getValue();
							hh = response.getHeaders("TPC_TOKEN");
							email += ";"+hh[0].getValue();
							String et = response.getHeaders("TPC_ET")[0].getValue();
							// Bodies of 10 bytes or less are rejected. Otherwise the first byte is
							// skipped and the remaining contentLength - 1 bytes are read, so 42
							// declared bytes yield a 41-byte array.
							int contentLength = Integer.decode(response.getHeaders("Content-Length")[0].getValue());
							if (contentLength > 10) {
								DataInputStream in = new DataInputStream(response.getEntity().getContent());
								in.read();
								byte[] array = new byte[contentLength - 1];
								in.readFully(array);
								String contentSum = null;
								Header[] h = response.getHeaders("Control-Summ");
								if (h != null) {
									contentSum = h[0].getValue();
								}
								// reject the payload when its salted hash does not match the header
								if (contentSum != null) {
									// The hash input is the declared length, the fixed text in the
									// format string, and the body bytes decoded with the default
									// charset.
									String s = md5(String.format("%dLAGRAPAD%s", contentLength, new String(array)));
									if ((s == null) || (!contentSum.equals(s))) {
										deviceTab = 100;
									}
								}	
								// Bar receives the payload, the email;token pair and the et value
								// only when every check passed.
								if (deviceTab != 100) {
								  Bar.set(array);
								  Bar.setET(email.getBytes());
								  Bar.setScname(et.getBytes());
								}
							} else {										
								deviceTab = 100;
							}
						}
					} catch (Exception ex) {
						// A failure while reading headers or body marks the device as not verified
						// instead of failing the whole parse.
						deviceTab = 100;
						Log.d("TPControl", Log.getStackTraceString(ex));
					}
					try {
						// Bar.bar runs whatever the earlier outcome was, and a failure there also
						// marks the device as not verified.
						Bar.bar(true);
					} catch (Exception ex) {
						deviceTab = 100;
					}
					String text = "";
					if (deviceTab > 100) {
						text = "Device successfully verified\n("+AnswerSearchV1.getUdidString()+")";
					} else {
						state = 3;
						text = "Device not verified ("+AnswerSearchV1.getUdidString()+")";
					}		
					// Copied to a final local so the posted Runnable can capture it.
					final String fText = text;
					try {					
						AppContext.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									ToastMaker.construct(fText, ToastType.INFORMATION, 1).show();
								} catch (Exception ex) {
								}
							}
						});
					} catch (Exception ex) {
					}
					
				} catch (Exception exInt) {
					throw exInt;
			    }
			} else {
				// Any status other than 200 returns 1.
				state = 1;
				Header[] h = response.getHeaders("St");
				String s = null;
				if (h != null) {
					s = h[0].getValue();
				}
				// a matching salted UDID hash suppresses the error dialog
				if (s != null) {
					String t = md5(String.format("%sLAGRAPAD", AnswerSearchV1.getUdidString()));
					if ((t != null) && (s.equals(t)) && (Bar.getSccolor() != 1002)) {
						Bar.setPacket(513);
						return state;
					}
				}
				// Shown in a dialog that cannot be cancelled and whose only button just closes it;
				// it is created inside the posted Runnable so it runs on the handler's thread.
				final String errorMsg = response.getHeaders("Message")[0].getValue();
				AppContext.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dialog = new AlertDialog.Builder(AppContext.getInstance().getContext());
						dialog.setTitle(AppContext.getInstance().getContext().getString(R.string.app_name))
						.setMessage(errorMsg)
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					    AlertDialog alert = dialog.create();
					    alert.show();
					}
				});
			}
			return state;
		} catch (Exception e) {
			Log.d("TPControl", Log.getStackTraceString(e));
			throw new Exception("Device Verifing response error");
		}
	}

	/**
	 * Reads the stream line by line and ends each line with a newline, so CRLF endings become LF
	 * and a final newline is always added; a read error returns an empty string instead of partial
	 * text, and the stream is closed in every case.
	 */
	public static String GetText(InputStream in) {
		String text = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			text = sb.toString();
		} catch (Exception ex) {
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
		return text;

	}

	/**
	 * Returns the MD5 of the default-charset bytes of s as 32 lowercase hex digits, or an empty
	 * string if MD5 is unavailable; the 0xFF mask turns each signed byte into 0 to 255 so it
	 * prints as exactly two digits.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.d("TPControl", Log.getStackTraceString(e));
		}
		return "";
	}

}
