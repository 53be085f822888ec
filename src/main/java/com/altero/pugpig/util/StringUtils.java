package com.altero.pugpig.util;

import android.content.Context;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class StringUtils {

	/**
	 * The app's string resource of that name, or the fallback when it has none.
	 */
	public static String getLocalizedString(String name, String fallback) {
		Context context = Application.context();
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? fallback : context.getString(id);
	}

	public static byte[] stringDataUsingEncoding(String string, String charset) {
		try {
			return string == null ? null : string.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The integer that the string starts with, as "42px" gives 42; 0 when there is none.
	 */
	public static int stringIntegerValue(String string) {
		if (string == null) {
			return 0;
		}
		String s = string.trim();
		int end = 0;
		if (end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+')) {
			end++;
		}
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		try {
			return Integer.parseInt(s.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String stringByAppendingPathComponent(String path, String component) {
		return new File(path, component).getPath();
	}
}
