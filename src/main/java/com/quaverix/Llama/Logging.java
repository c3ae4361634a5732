/*
 * Writes reports to the Android log: messages at info level under the Llama tag or a given tag,
 * and exceptions at error level with their stack trace.
 */
package com.quaverix.Llama;

import android.content.Context;
import android.util.Log;

public class Logging {
	private static final String TAG = "Llama";

	public static void Report(String message, Context context) {
		Log.i(TAG, message);
	}

	public static void Report(String tag, String message, Context context) {
		Log.i(tag, message);
	}

	public static void Report(Exception ex, Context context) {
		Log.e(TAG, "Exception", ex);
	}
}
