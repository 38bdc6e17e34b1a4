/*
 * Base receiver for the C2DM push protocol. It defines the protocol's action, extra and error
 * strings and keeps the registration id and the retry delay in a private SharedPreferences file.
 * registerInC2dm sends a registration request only when no id is stored. The resulting
 * REGISTRATION broadcast reaches handleRegistration, which does one of three things: stores a new
 * id and resets the delay, reports an unregistration, or, on SERVICE_NOT_AVAILABLE, clears the id
 * and sets a RETRY alarm with a doubling delay. onReceive routes the four protocol actions to that
 * handler, to the abstract callbacks, or to a fresh registration attempt.
 */
package com.weltero.tpcontrol.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.Logger;

/**
 * Base class for C2D message receiver. Includes constants for the
 * strings used in the protocol.
 */
public abstract class C2DMReceiver extends BroadcastReceiver {
    public static final String C2DM_PREFERENCE = "com.weltero.tpcontrol" + ".c2dm" + ".PREFS";

    public static final String PREF_REG_ID = "pref_reg_id";
    public static final String PREF_BACKOFF = "pref_backoff";

    /**
     * The app extra carries a PendingIntent that identifies this application to the service; the
     * sender extra carries the sender id from resources.
     */
    private static final String EXTRA_C2DM_APP_NAME = "app", EXTRA_C2DM_SENDER_ID = "sender";

    public static final String ACTION_HAS_REG_ID = "com.google.android.c2dm.intent.HAS_REG_ID";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_RETRY = "com.google.android.c2dm.intent.RETRY";

    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    /**
     * First retry delay, in milliseconds; successive failures wait 3000, 6000, 12000 ms and so on.
     */
    protected static final long DEFAULT_BACKOFF = (long) (3000);



    /**
     * Created at class load, so Application.getContext() must already return a context when any
     * member of this class is first used.
     */
    private static final SharedPreferences prefs =
            Application.getContext().getSharedPreferences(C2DM_PREFERENCE, Context.MODE_PRIVATE);

    /**
     * Initiate c2d messaging registration for the current application
     */
    public static void registerInC2dm() {
        String registrationId = getRegistrationId();
        // isEmpty treats null and "" alike, so a cleared id triggers a new request. With a stored
        // id nothing is sent and no callback fires.
        if (TextUtils.isEmpty(registrationId)) {
            Logger.d("Sending C2DM intent");
            Context context = Application.getContext();

            Intent registrationIntent = new Intent(ACTION_REGISTER);
            // The PendingIntent serves only to identify this app's package to the registration
            // service.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
            registrationIntent.putExtra(EXTRA_C2DM_APP_NAME, pendingIntent);
            registrationIntent.putExtra(EXTRA_C2DM_SENDER_ID, context.getString(R.string.c2dm_sender_id));

            context.startService(registrationIntent);
        }
    }

    /**
     * Unregister from C2DM for this application. Device will stop receiving
     * C2D messages after this call is done.
     */
    public static void unregisterInC2dm()
    {
        Context context = Application.getContext();

        Intent unregistrationIntent = new Intent(ACTION_UNREGISTER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        unregistrationIntent.putExtra(EXTRA_C2DM_APP_NAME, pendingIntent);

        context.startService(unregistrationIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Actions other than the four checked here are ignored.
        if (intent.getAction().equals(ACTION_REGISTRATION)) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals(ACTION_MESSAGE_RECEIVED)) {
            onMessageReceived(context, intent);
        } else if (intent.getAction().equals(ACTION_RETRY)) {
            // RETRY comes from the alarm set in handleRegistration; by then the id has been
            // cleared, so registerInC2dm sends a request.
            registerInC2dm();

        } else if(intent.getAction().equals(ACTION_HAS_REG_ID)) {
            // Reports whatever id is stored, which may be null.
            onRegistered(context, getRegistrationId());
        }
    }

    public abstract void onMessageReceived(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);



    private void handleRegistration(final Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

        // The error is checked first, so an error wins even if the intent also carries an id or an
        // unregistered flag.
        if (error != null) {
            Logger.w("Error: " + error);
            // we are not registered, can try again
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // Registration failed
                // Reset reg id to ensure not registered
                setRegistrationId(null);

                // Retry registration in some time
                long backoff = getBackoff();

                Logger.d("Scheduling registration retry, backoff = " + backoff);
                Intent retryIntent = new Intent(ACTION_RETRY);
                // Using request code 0 with the same action matches the same PendingIntent, so a
                // new retry alarm replaces one that is still pending.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // An RTC alarm does not wake the device; it fires once the device is awake after
                // the time has passed.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + backoff, retryPIntent);
                // double the backoff for the next attempt
                setBackoff(backoff * 2);
            }

            // Only SERVICE_NOT_AVAILABLE schedules a retry; the other known errors are only logged
            // here.
            if (ERR_ACCOUNT_MISSING.equals(error)) {
            } else if (ERR_AUTHENTICATION_FAILED.equals(error)) {
            } else if (ERR_TOO_MANY_REGISTRATIONS.equals(error)) {
                Logger.w("C2DM error: Too many registrations");
            } else if (ERR_INVALID_PARAMETERS.equals(error)) {
                Logger.e("C2DM error: invalid parameters");
            } else if (ERR_INVALID_SENDER.equals(error)) {
                Logger.e("C2DM error: invalid sender");
            } else if (ERR_PHONE_REGISTRATION_ERROR.equals(error)) {
                Logger.e("C2DM error: phone registration");
            }

            // Called for every error, including SERVICE_NOT_AVAILABLE after its retry has been
            // scheduled.
            onError(context, error);
        } else if (removed != null) {
            // we were unregistered !
            Logger.i("Unregistered from C2DM");
            onUnregistered(context);
        } else if (registrationId != null) {
            // get the registration id
            Logger.i("Registered in C2DM with id: " + registrationId);
            // reset the backoff
            setBackoff(DEFAULT_BACKOFF);
            // save it to preferences
            setRegistrationId(registrationId);
            onRegistered(context, registrationId);
        }
    }

    protected static long getBackoff() {
        // Falls back to 3000 ms when no delay has been stored yet.
        return prefs.getLong(PREF_BACKOFF, DEFAULT_BACKOFF);
    }

    protected static void setBackoff(long backoff) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_BACKOFF, backoff);
        // commit writes the value to storage before it returns.
        editor.commit();
    }

    protected static String getRegistrationId() {
        // Returns null when nothing is stored; storing null through setRegistrationId removes the
        // key, so this returns null afterwards.
        return prefs.getString(PREF_REG_ID, null);
    }

    protected static void setRegistrationId(String redId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_REG_ID, redId);
        editor.commit();
    }

    public static void clearPushRegistrationId() {
        setRegistrationId(null);
    }

}
