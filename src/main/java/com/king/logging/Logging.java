/*
 * Static pass-throughs to android.util.Log by level. logException always logs at error level under
 * the fixed tag "Exception", with the stack trace.
 */
package com.king.logging;

import android.util.Log;

public class Logging {
	public static void logDebug(String tag, String msg) { Log.d(tag, msg); }
	public static void logInfo(String tag, String msg) { Log.i(tag, msg); }
	public static void logWarning(String tag, String msg) { Log.w(tag, msg); }
	public static void logError(String tag, String msg) { Log.e(tag, msg); }
	public static void logException(String msg, Exception e) { Log.e("Exception", msg, e); }
}
