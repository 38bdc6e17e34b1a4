/*
 * Implements the C2DM push protocol for subclasses. Static calls start registration or
 * unregistration with the push service, and onReceive routes replies, incoming messages and retry
 * alarms to the abstract callbacks. The registration id, a separate key and a retry backoff are
 * kept in a private SharedPreferences file, which every accessor reopens through prefs(). When the
 * service is unavailable, a retry alarm is scheduled and the backoff doubles; a successful
 * registration resets it to the default.
 */
package com.weltero.tpcontrol.receivers.pushnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.Logger;

/**
 * Base class for push-notifications.
 */
abstract public class C2DMReceiver extends BroadcastReceiver {

	/**
	 * Intent actions of the push service: incoming messages, registration replies, and the
	 * register and unregister service requests.
	 */
	public static final String ACTION_MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	/** The push service that takes the (un)registration intents: a service intent must name its package. */
	private static final String C2DM_SERVICE_PACKAGE = "com.google.android.gsf";

	// Sent by the retry alarm
	public static final String ACTION_RETRY = "com.google.android.c2dm.intent.RETRY";

	/**
	 * onReceive answers this action by passing the stored registration id to onRegistered.
	 */
	public static final String ACTION_HAS_REG_ID = "com.google.android.c2dm.intent.HAS_REG_ID";

	/**
	 * Error codes the service can return in the error extra of a registration reply; only
	 * SERVICE_NOT_AVAILABLE schedules a retry.
	 */
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";

	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";

	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";

	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";

	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

	/**
	 * Extra keys read from registration replies and written into registration requests.
	 */
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_C2DM_SENDER_ID = "sender";
	private static final String EXTRA_C2DM_APP_NAME = "app";

	/**
	 * Preference keys for the retry delay in milliseconds, the registration id and a separately
	 * stored key.
	 */
	public static final String PREF_BACKOFF = "pref_backoff";
	public static final String PREF_REG_ID = "pref_reg_id";
	public static final String PREF_REG_KEY = "pref_reg_key";
	public static final String C2DM_PREFERENCE = "com.weltero.tpcontrol.c2dm.PREFS";
	/**
	 * Starting retry delay of 3000 ms, doubled after each unavailable-service error.
	 */
	protected static final long DEFAULT_BACKOFF = 3 * 1000l;

	/** Looked up when used, not when the class loads: a host may create the manifest's receiver before Application.onCreate sets the context. */
	private static SharedPreferences prefs() {
		return Application.getContext().getSharedPreferences(C2DM_PREFERENCE, Context.MODE_PRIVATE);
	}

	/**
	 * Register the application for push notifications in C2DM service.
	 */
	public static void registerInC2dm() {
		Logger.d("Sending C2DM intent");
		Context context = Application.getContext();
		Intent registrationIntent = new Intent(C2DMReceiver.ACTION_REGISTER).setPackage(C2DM_SERVICE_PACKAGE);
		// A PendingIntent wrapping an empty intent identifies this app to the push service through
		// the app extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);

		registrationIntent.putExtra(C2DMReceiver.EXTRA_C2DM_APP_NAME, pendingIntent);
		// The sender id comes from resources; the reply arrives later as a REGISTRATION broadcast,
		// which handleRegistration processes.
		registrationIntent.putExtra(C2DMReceiver.EXTRA_C2DM_SENDER_ID, context.getString(R.string.c2dm_sender_id));
		context.startService(registrationIntent);
	}

	/**
	 * Unregister the application for push notifications in C2DM service.
	 */
	public static void unregisterInC2dm() {
		Context context = Application.getContext();
		// Unregistration sends only the app identity; the reply arrives as a REGISTRATION
		// broadcast carrying the unregistered extra.
		Intent unregistrationIntent = new Intent(C2DMReceiver.ACTION_UNREGISTER).setPackage(C2DM_SERVICE_PACKAGE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);

		unregistrationIntent.putExtra(C2DMReceiver.EXTRA_C2DM_APP_NAME, pendingIntent);
		context.startService(unregistrationIntent);
	}

	protected static long getBackoff() {
		return prefs().getLong(PREF_BACKOFF, DEFAULT_BACKOFF);
	}

	protected static void setBackoff(long backoff) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putLong(PREF_BACKOFF, backoff);
		editor.commit();
	}

	protected static String getRegistrationId() {
		// Returns an empty string when no id is stored, including after setRegistrationId(null),
		// because putting null removes the key.
		return prefs().getString(PREF_REG_ID, "");
	}

	protected static void setRegistrationId(String redId) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(PREF_REG_ID, redId);
		editor.commit();
	}

	protected static String getRegistredKey() {
		// Unlike the registration id, this value defaults to null when nothing is stored.
		String s = prefs().getString(PREF_REG_KEY, null);
		Logger.d("getRegistredKey=" + s);
		return s;
	}

	protected static void setRegistredKey(String key) {
		Logger.d("setRegistredKey=" + key);
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(PREF_REG_KEY, key);
		editor.commit();
	}

	/**
	 * Clear the saved registration ID.
	 */
	public static void clearPushRegistrationId() {
		// Stores an empty string rather than removing the key; getRegistrationId returns an empty
		// string either way.
		setRegistrationId("");
	}

	/**
	 * Called when a push message is received.
	 */
	abstract public void onMessageReceived(Context context, Intent intent);

	/**
	 * Called on registration error.
	 */
	abstract public void onError(Context context, String errorId);

	/**
	 * Called when a registration ID has been received.
	 */
	abstract public void onRegistered(Context context, final String registrationId);

	/**
	 * Called when the application has been unregistered.
	 */
	abstract public void onUnregistered(Context context);

	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.d("onReceive " + intent);
		// Actions are compared in turn, and an unmatched action is ignored.
		if (intent.getAction().equals(ACTION_REGISTRATION)) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals(ACTION_MESSAGE_RECEIVED)) {
			onMessageReceived(context, intent);
		} else if (intent.getAction().equals(ACTION_RETRY)) {
			// after a while retry registration.
			registerInC2dm();
		} else if (intent.getAction().equals(ACTION_HAS_REG_ID)) {
			// Reports the stored id, which is empty when none has been saved.
			onRegistered(context, getRegistrationId());
		}
	}

	/**
	 * Processes the result of a registration or unregistration request.
	 */
	private void handleRegistration(final Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);

		// An error extra takes precedence over any registration id in the same reply.
		if (error != null) {
			Logger.w("Error: " + error);

			// we are not registered, can try again
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				setRegistrationId(null);
				long backoffTimeMs = getBackoff();

				Logger.d("Scheduling registration retry, backoff = " + backoffTimeMs);

				Intent retryIntent = new Intent(ACTION_RETRY);
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);

				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP fires at the current wall-clock time plus the backoff even while the
				// device sleeps. It delivers ACTION_RETRY, which onReceive turns into a new
				// registerInC2dm call.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backoffTimeMs, retryPIntent);

				// Next retry should wait longer.
				backoffTimeMs *= 2;
				// Doubling gives delays of 3000, 6000, 12000 ms and so on, until a successful
				// registration resets the delay.
				setBackoff(backoffTimeMs);
			} else if (ERR_ACCOUNT_MISSING.equals(error)) {}
			else if (ERR_AUTHENTICATION_FAILED.equals(error)) {
			} else if (ERR_TOO_MANY_REGISTRATIONS.equals(error)) {
				Logger.w("C2DM error: Too many registrations");
			} else if (ERR_INVALID_PARAMETERS.equals(error)) {
				Logger.e("C2DM error: invalid parameters");
			} else if (ERR_INVALID_SENDER.equals(error)) {
				Logger.e("C2DM error: invalid sender");
			} else if (ERR_PHONE_REGISTRATION_ERROR.equals(error)) {
				Logger.e("C2DM error: phone registration");
			}
			// Called for every error, including codes not listed above.
			onError(context, error);
		} else {
			// The unregistered extra is checked before the id, and a reply with neither extra
			// triggers no callback.
			if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				Logger.i("Unregistered from C2DM");
				onUnregistered(context);
			} else if (registrationId != null) {
				Logger.i("Registered in C2DM with id: " + registrationId);
				// Success resets the retry delay, so a later failure starts again at 3000 ms.
				setBackoff(DEFAULT_BACKOFF);
				setRegistrationId(registrationId);
				onRegistered(context, registrationId);
			}
		}
	}

}
