/*
 * Logs a formatted message at debug level under tag "Reader".
 */
package com.altero.pugpig.util;

import android.util.Log;

public class Helper {

	public static void Log(String format, Object... args) {
		Log.d("Reader", String.format(format, args));
	}
}
