package com.altero.pugpig.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

	public static URL URLWithString(String string) {
		try {
			return string == null ? null : new URL(string);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static URL fileURLWithPath(String path) {
		try {
			return new File(path).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The extension of the URL's last path component, without the dot; null when it has none.
	 */
	public static String URLPathExtension(URL url) {
		String name = new File(url.getPath()).getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? null : name.substring(dot + 1);
	}
}
