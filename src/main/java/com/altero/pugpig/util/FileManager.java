package com.altero.pugpig.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileManager {

	/**
	 * The file's length in bytes, 0 when it does not exist.
	 */
	public static long fileSize(String path) {
		return path == null ? 0 : new File(path).length();
	}

	public static InputStream inputStreamWithURL(URL url) {
		try {
			return url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A stream writing to a file URL, its folders made first; null for other URLs.
	 */
	public static OutputStream outputStreamWithURL(URL url) {
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			File file = new File(url.toURI());
			file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		} catch (Exception e) {
			return null;
		}
	}
}
