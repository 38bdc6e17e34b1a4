/*
 * Turns the server's reply to a device verification request into a VerifyDeviceResponseType, and
 * along the way updates stored license data, the PIN dialog and toasts. parse resets the shared
 * static state (result and tab), parses the profile header, then branches on the HTTP status:
 * non-200 replies go to the error-header path, while 200 replies pass through a profile check, the
 * device-type header and the email/token/body parser. The static tab works as a success flag that
 * starts at 100, can only be raised by the device-type header, and is set back to 100 by any
 * failed step. The helpers read and write that shared state, so they are only meant to run inside
 * the synchronized parse; UI work is posted to the main handler.
 */
package com.weltero.tpcontrol.web;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.utils.ToastMaker;
import com.weltero.tpcontrol.utils.ToastType;
import com.weltero.tpcontrol.verifydevice.VerifyDevice;
import com.weltero.tpcontrol.view.CustomDialog;
import com.weltero.tpcontrol.view.CustomDialogType;
import com.weltero.tpcontrol.view.TPCloudPinDialogManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Class to verify returned {@link org.apache.http.HttpResponse} from the server
 * during {@link com.weltero.tpcontrol.verifydevice.VerifyDevice} process.
 */
public final class VerifyDeviceResponse {

    /**
     * Replaced on every parse call. The status values set here are 0 (initial, kept on success and
     * on profile mismatch), 1 (non-200 reply), 2 (no response or status line) and 3 (not
     * verified).
     */
    private static VerifyDeviceResponseType result;    //Verify device result

    /**
     * Reset to 100 at the start of parse. A value above 100 after all parsing means the device is
     * verified, and every failure path writes 100 back.
     */
    private static short tab;    //Flag, which will be set inside a method to initialize

    /**
     * Every lookup goes through getFirstNotNullValueFrom, so only the first non-empty value of a
     * repeated header counts.
     */
    private static final String ANDROID_DEV_HEADERS = "ANDROID_DEV_TYPE";
    private static final String CONTROL_SUM_HEADERS = "Control-Summ";
    private static final String CONTENT_LENGTH_HEADERS = "Content-Length";
    private static final String ST_HEADERS = "St";
    private static final String MESSAGE_HEADERS = "Message";
    private static final String ET_HEADERS = "TPC_ET";
    private static final String EMAIL_HEADERS = "TPC_EMAIL";
    private static final String PROFILE_HEADERS = "TPC_PROFILE";
    private static final String TOKEN_HEADERS = "TPC_TOKEN";
    private static final String TPL_REF_ID_HEADER = "Request-Id";

    // response codes proper actions
    private static final int PIN_EXPIRED_CODE = 547;
    private static final int PIN_IS_NOT_VALID_CODE = 550;


    /**
     * Parse {@code response} to {@link org.apache.http.HttpResponse} to
     * dismiss proper {@link #result}
     * .
     *
     * @param response {@link org.apache.http.HttpResponse}
     * @param params optional initiator of the request
     * @return {@link VerifyDeviceResponseType} with status of process;
     */
    public static synchronized VerifyDeviceResponseType parse(HttpResponse response, Object... params) {
        // Resetting both statics first keeps a previous call's outcome from leaking into this one.
        result = new VerifyDeviceResponseType();
        result.setStatus(0);
        tab = 100;

        VerifyDeviceResponseType outcome;
        // With no status line nothing else is read, and the caller gets status 2.
        if (response == null || response.getStatusLine() == null) {
            result.setStatus(2);
            outcome = result;
        } else {
            // Runs before the status check, so stored license data is refreshed even from error
            // replies.
            parseProfileHeaders(response);
            int statusLineCode = response.getStatusLine().getStatusCode();
            final TPCloudPinDialogManager dialogManager = TPCloudPinDialogManager.getInstance();
            // The sign is set to false only for 547 or 550 with a dialog present; every other
            // code, including 200, sets it to true.
            if ( (statusLineCode == PIN_EXPIRED_CODE || statusLineCode == PIN_IS_NOT_VALID_CODE) &&
                    dialogManager != null) {
                dialogManager.setSign(false);
            } else {
                if (dialogManager != null) {
                    dialogManager.setSign(true);
                }
            }

            // Any code other than 200, redirects included, is treated as an error with status 1.
            if (statusLineCode != HttpStatus.SC_OK) {
                parseErrorHeaders(response, statusLineCode, params);
                outcome = result;
            } else {
                // verify profile in response has proper data onboarded
                if(!isCorrectProfile()) {
                    // The early return skips the device-type, email and push steps, so tab and the
                    // stored data stay untouched and the status stays 0.
                    setTPCloudPINDialogFaultMessage("Incorrect profile returned from server");
                    Application.getHandler().post(new Runnable() {
                        public void run() {
                            ToastMaker.construct("Incorrect profile returned from server",
                                    ToastType.WARNING,Toast.LENGTH_LONG).show();
                        }
                    });
                    Logger.w("Incorrect profile returned from server");
                    result.setStatus(0);
                    return result;
                }

                // Must run before parseEmailHeader, because that parser stores its data only when
                // this step has raised tab above 100.
                parseAndroidDevHeaders(response);

                parseEmailHeader(response);

                // Runs on its own thread so the network call does not block parse. It runs
                // whatever the final outcome is and is skipped when no registration id is stored.
                new Thread(new Runnable() {
                    public void run() {
                        ServiceHelper serviceHelper = ServiceHelper.getInstance();
                        String udid = StartUPActivity.getUdid(Application.getContext());
                        String regId = Application.getContext()
                                .getSharedPreferences("com.weltero.tpcontrol.c2dm.PREFS", 0)
                                .getString("pref_reg_id", null);
                        if (!TextUtils.isEmpty(regId)) {
                            int result = serviceHelper.sendC2dmToken(udid, regId);
                            Logger.d("Device UDID: " + udid);
                            Logger.i("Push registration status: " + result);
                        }
                    }
                }).start();

                // A failure here clears the flag, so the result becomes "not verified".
                try {
                    Bar.bar(true);
                } catch (Exception e) {
                    tab = 100;
                }
                //verification result possible only here
                final String s;

                // This only shows a support dialog quoting the Request-Id header; it does not
                // change the status by itself.
                if (StartUPActivity.getUdid(Application.getContext()).equals("undefudid")) {   //means error
                    final String refId = getFirstNotNullValueFrom( response.getHeaders(TPL_REF_ID_HEADER) );
                    Application.getHandler().post(new Runnable() {
                        public void run() {
                            StartUPActivity.reportLogsActions("Unable to identify device",
                                    "Please contact support@vendor.example quoting reference #" + refId,
                                    "Send logs", "Ok");
                        }
                    });
                }

                // For example, a device-type header of "0x65" decodes to 101, giving the success
                // text with status 0, while an absent header leaves 100, giving status 3.
                if (tab > 100) {

                    // on this step we know that onboarding process was successful
                    s = "Device successfully verified\n(" + StartUPActivity.getUdid(Application.getContext()) + ")";

                } else {
                    result.setStatus(3);
                    s = "Device not verified (" + StartUPActivity.getUdid(Application.getContext()) + ")";
                }

                // s is final so the posted Runnable can capture it; the same text also goes to the
                // PIN dialog below.
                Application.getHandler().post(new Runnable() {
                    public void run() {
                        ToastMaker.construct(s, ToastType.INFORMATION, Toast.LENGTH_LONG).show();
                    }
                });

                if (dialogManager != null) {
                    dialogManager.setStatus(s, true);
                }

                outcome = result;
            }
        }

        return outcome;
    }

    /**
     * Returns false as soon as a key found in the stored raw profile also exists in the verify
     * data with a different value. For raw "<key>id</key><string>A1</string>" and verify data
     * {id=B2} the result is false, while keys missing from the verify data, or no matches at all,
     * leave it true. Values with characters outside word characters, colon and hyphen do not match
     * the pattern and are never compared.
     */
    private static boolean isCorrectProfile() {
        CurrentPreferences preferences = AppContext.getsCurrentPreferences();
        String rawResponse = preferences.getLicenseRawResponse();
        Map<String, String> verifyData = preferences.getLicenseVerifyData();
        Pattern pattern = Pattern.compile("<key>([\\w\\d_:-]*)</key><string>([\\w\\d_:-]*)</string>");
        Matcher matcher = pattern.matcher(rawResponse);
        boolean profileIsCorrect = true;
        while (matcher.find()) {
            if (matcher.groupCount() >= 2) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                if (verifyData.containsKey(key) && !verifyData.get(key).equals(value)) {
                    profileIsCorrect = false;
                    break;
                }
            }
        }

        return profileIsCorrect;
    }

    /**
     * Sets status 1 and reads the Message header as the error text, which may be null. When the St
     * header equals the MD5 of the device UDID followed by a fixed suffix, and Bar.getSccolor() is
     * not 1002, it stores the status code through Bar.setPacket and closes the PIN dialog. The
     * error goes into the PIN dialog if one is showing; otherwise a modal dialog is posted, unless
     * params[0] is the string "TPCloud".
     */
    private static void parseErrorHeaders(HttpResponse response, int statusLineCode, Object... params) {
        result.setStatus(1);

        final String cs1 = getFirstNotNullValueFrom(response.getHeaders(ST_HEADERS));
        Logger.d("cs1=" + cs1);
        if (cs1 != null) {
            String cs2 = StringUtils.md5(String.format("%sLAGRAPAD", StartUPActivity.getUdid(Application.getContext())));
            Logger.d("cs2=" + cs2);
            if (cs2 != null && cs1.equals(cs2)) {
                if (Bar.getSccolor() != 1002) {
                    Bar.setPacket(statusLineCode);
                    final TPCloudPinDialogManager dialogManager = TPCloudPinDialogManager.getInstance();
                    if (dialogManager != null) {
                        dialogManager.dismissDialog();
                        VerifyDevice.setHideUpdateCancelled(true);
                    }
                }
            }
        }

        final String errorMsg = getFirstNotNullValueFrom(response.getHeaders(MESSAGE_HEADERS));
        result.setErrorMessage(errorMsg);

        boolean isDialogIsShown = setTPCloudPINDialogFaultMessage(errorMsg);
        if (!isDialogIsShown) {
            boolean showDialog = true;
            if (params.length > 0 && params[0] instanceof String) {
                String initiator = (String)params[0];
                if (initiator.equals("TPCloud")) {
                    showDialog = false;
                }
            }

            if (showDialog) {
                // When no AppContext instance exists, no dialog is shown at all.
                final AppContext appContext = AppContext.getInstance();
                if (appContext != null) {
                    appContext.getHandler().post(new Runnable() {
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
        }
    }

    /**
     * Returns true only when a PIN dialog exists and is showing. In that case the message is shown
     * as a failure status and the send button is re-enabled so the user can retry.
     */
    private static boolean setTPCloudPINDialogFaultMessage(String errorMessage) {
        boolean res = false;
        TPCloudPinDialogManager dialogManager = TPCloudPinDialogManager.getInstance();
        if (dialogManager != null && dialogManager.isShowing()) {
            dialogManager.setStatus(errorMessage, false);
            enablePINDialogButton();
            res = true;
        }

        return res;
    }

    private static void enablePINDialogButton() {
        final TPCloudPinDialogManager dialogManager = TPCloudPinDialogManager.getInstance();
        if (dialogManager != null) {
            dialogManager.enableSendButton();
        }
    }

    /**
     * Needs all of these in a chain: email, token, a Content-Length above 10 and a readable body.
     * Each missing or bad link sets tab to 100, but an absent email header returns without
     * touching tab. For Content-Length "20" (Integer.decode also accepts "0x14"), one byte is
     * skipped and 19 are read. A body shorter than that makes readFully throw EOFException, an
     * IOException, which resets the flag.
     */
    private static void parseEmailHeader(HttpResponse response) {
        String valueHeader = getFirstNotNullValueFrom(response.getHeaders(EMAIL_HEADERS));
        if (valueHeader != null) {
            String email = valueHeader;

            valueHeader = getFirstNotNullValueFrom(response.getHeaders(TOKEN_HEADERS));
            if (valueHeader == null) {
                tab = 100;
            } else {
                // Email and token are joined as "email;token" before storage.
                email += ";" + valueHeader;

                String et = getFirstNotNullValueFrom(response.getHeaders(ET_HEADERS));

                valueHeader = getFirstNotNullValueFrom(response.getHeaders(CONTENT_LENGTH_HEADERS));
                if (valueHeader == null) {
                    tab = 100;
                } else {
                    int l;
                    try {
                        l = Integer.decode(valueHeader);
                    } catch (NumberFormatException e) {
                        Logger.w(e.toString());
                        tab = 100;
                        return;
                    }

                    if (l > 10) {
                        DataInputStream dataInputStream;
                        byte[] val;
                        try {
                            dataInputStream = new DataInputStream(response.getEntity().getContent());
                            long skippedBites = dataInputStream.skip(1);
                            Logger.v("bytes skipped: " + skippedBites);
                            val = new byte[l - 1];
                            dataInputStream.readFully(val);
                        } catch (IOException e) {
                            Logger.w(e.toString());
                            tab = 100;
                            return;
                        }

                        // The check compares the header with the MD5 of the length, a fixed text
                        // and the body decoded in the platform default charset. When Control-Summ
                        // is absent, no comparison is made.
                        valueHeader = getFirstNotNullValueFrom( response.getHeaders(CONTROL_SUM_HEADERS) );
                        if (valueHeader != null) {
                            String cs = StringUtils.md5(String.format("%dLAGRAPAD%s", l, new String(val)));
                            Logger.d("cs=" + valueHeader);
                            if (cs == null || !valueHeader.equals(cs)) {
                                tab = 100;
                            }
                        }

                        // Nothing is stored unless the device-type step raised tab above 100 and
                        // no later check reset it.
                        if (tab != 100) {
                            Bar.set(val);
                            Bar.setET(email.getBytes());
                            Bar.setScname(et.getBytes());
                        }
                    } else {
                        tab = 100;
                    }
                }
            }
        }
    }

    /**
     * Short.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "150", "0x96" and
     * "0226" all give 150. An unparsable value, or one beyond 32767, is logged and leaves tab
     * unchanged.
     */
    private static void parseAndroidDevHeaders(HttpResponse response) {
        String valueHeader = getFirstNotNullValueFrom(response.getHeaders(ANDROID_DEV_HEADERS));

        Logger.d( "Server send dev type [%s]",  valueHeader );
        if ( !TextUtils.isEmpty(valueHeader) ) {
            try {
                tab = Short.decode( valueHeader );
            } catch (NumberFormatException e) {
                Logger.w( e.toString() );
            }
        }

        // Values of 100 or less never reach Bar.setDeviceTab. A failure there drops the device
        // back to unverified.
        if ( tab > 100 ) {
            try {
                Bar.setDeviceTab(tab);
            } catch(Exception e) {
                Logger.w(e.toString());
                tab = 100;
            }
        }
    }

    /**
     * Stores the decoded header as the raw license response only when it starts with "<key>", and
     * that raw text is later read by isCorrectProfile. From
     * "<key>id</key><string>abc</string><key>devId</key><string>12-34</string>" it stores udid
     * "abc" and devId "12-34". If the id pair is not directly followed by the devId pair, only the
     * raw response is updated.
     */
    private static void parseProfileHeaders(HttpResponse response) {
        String valueHeader = getFirstNotNullValueFrom(response.getHeaders(PROFILE_HEADERS));

        if (!TextUtils.isEmpty(valueHeader)) {
            valueHeader = Bar.decodeDes(valueHeader);
            Logger.d("Profile header: " + valueHeader);
            if (valueHeader.startsWith("<key>")) {
                AppContext.getsCurrentPreferences().setLicenseRawResponse(valueHeader);
                Pattern pattern = Pattern.compile("<key>id</key><string>([\\w\\d]*)</string><key>devId</key><string>([\\w\\d-]*)</string>.*");
                Matcher matcher = pattern.matcher(valueHeader);
                if (matcher.find() && matcher.groupCount() > 0) {
                    AppContext.getsCurrentPreferences().setLicenseUdid(matcher.group(1));
                    if (matcher.groupCount() > 1) {
                        AppContext.getsCurrentPreferences().setLicenseDevId(matcher.group(2));
                    }
                }
            }
        }
    }

    /**
     * Skips empty values as well as null ones. It returns null for a null array, an empty array,
     * or an array whose values are all empty.
     */
    private static String getFirstNotNullValueFrom(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                String result = header.getValue();
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
        }

        return null;
    }

}
