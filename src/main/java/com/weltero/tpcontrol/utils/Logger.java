/*
 * Writes to the Android log under one fixed tag and prefixes each text message with the simple
 * class name and line number of the caller. Every public level method funnels into log, which
 * chooses between stack-trace output, a plain message and a String.format message. getLocation
 * finds the caller by walking the current thread's stack to the first frame outside Logger.
 */
package com.weltero.tpcontrol.utils;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {

	public static final String TAG = "TPControl+";

	public static void v(String msg, Object... args) {
		log(Log.VERBOSE, msg, args);
	}

	public static void v(String msg) {
		log(Log.VERBOSE, msg);
	}

	public static void d(String msg, Object... args) {
		log(Log.DEBUG, msg, args);
	}

	public static void d(String msg) {
		log(Log.DEBUG, msg);
	}

	public static void i(String msg, Object... args) {
		log(Log.INFO, msg, args);
	}

	public static void i(String msg) {
		log(Log.INFO, msg);
	}

	public static void w(String msg, Object... args) {
		log(Log.WARN, msg, args);
	}

	public static void w(String msg) {
		log(Log.WARN, msg);
	}

	public static void w(Throwable msg) {
		log(Log.WARN, msg);
	}

	public static void d(Throwable msg) {
		log(Log.DEBUG, msg);
	}

	public static void e(String msg, Object... args) {
		log(Log.ERROR, msg, args);
	}

	public static void e(String msg) {
		log(Log.ERROR, msg);
	}

	public static void e(Throwable msg) {
		log(Log.ERROR, msg);
	}

	/**
	 * A Throwable is printed as its full stack trace with no location prefix. A message with no
	 * args is appended as it is, so a '%' in it is not read as a format specifier.
	 */
	private static void log(int priority, Object msg, Object... args) {
		String message;

		if (msg instanceof Throwable) {
			message = Log.getStackTraceString((Throwable) msg);
			Log.println(priority, TAG, message);
		} else if (args.length == 0) {
			Log.println(priority, TAG, getLocation() + msg);
		} else {
			// With args, a call such as ("x=%d", 5) logs "[Caller:42]: x=5", and a pattern that
			// does not match its arguments throws from String.format.
			Log.println(priority, TAG,
					getLocation() + String.format(msg.toString(), args));
		}
	}

	/**
	 * Frames are skipped until the first Logger frame, since earlier ones belong to the thread and
	 * getStackTrace, and then past any further Logger frames. startsWith also matches Logger's
	 * nested classes. The next frame is the caller; if there is none, "[]: " is returned.
	 */
	private static String getLocation() {
		final String logClassName = Logger.class.getName();
		Boolean found = false;

		StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();
		for (StackTraceElement traceElement : stackTrace) {

			try {
				if (found) {
					if (traceElement.getClassName().startsWith(logClassName)) {
						continue;
					}
					// If a frame's class cannot be loaded, the exception is swallowed and the
					// search moves on to the next frame.
					Class<?> clazz = Class.forName(traceElement.getClassName());
					return "[" + getClassName(clazz) + ":"
							+ traceElement.getLineNumber() + "]: ";
				} else {
					if (traceElement.getClassName().startsWith(logClassName)) {
						found = true;
						continue;
					}
				}

			} catch (ClassNotFoundException e) {
				// skip frames whose class cannot be loaded
			}
		}
		return "[]: ";
	}

	/**
	 * Anonymous classes have an empty simple name, so the method climbs enclosing classes until it
	 * finds a named one. A null class yields "".
	 */
	private static String getClassName(Class<?> clazz) {
		if (clazz != null) {
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}

			return getClassName(clazz.getEnclosingClass());
		}

		return "";
	}
}
