package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A document's files, mirroring their server URLs under its folder: <folder>/<scheme>/<host>/<port>/<path>,
 * so that relative links between cached files still work. A file's last-modified date is its own mtime.
 */
public class DocumentCache {

	private final String folder;

	DocumentCache(String folder) {
		this.folder = folder;
	}

	/**
	 * The server address of a file in a cache, the inverse of cacheURLForURL; null for a file in no cache.
	 */
	public static URL URLForCacheURL(URL cacheURL) {
		String path = cacheURL.getPath();
		for (int start = path.indexOf("/cache/"); start != -1; start = path.indexOf("/cache/", start + 1)) {
			String[] parts = path.substring(start + 7).split("/", 4);
			if (parts.length == 4 && parts[2].matches("\\d+")) {
				try {
					return new URL(parts[0], parts[1], Integer.parseInt(parts[2]), "/" + parts[3]);
				} catch (MalformedURLException e) {
					return null;
				}
			}
		}
		return null;
	}

	public byte[] dataForURL(URL url) {
		return DataUtils.dataWithContentsOfFile(filePathForURL(url));
	}

	public String filePathForURL(URL url) {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return folder + "/" + url.getProtocol() + "/" + url.getHost() + "/" + port + url.getPath();
	}

	public URL cacheURLForURL(URL url) {
		return URLUtils.fileURLWithPath(filePathForURL(url));
	}

	/**
	 * The date stored for the URL's file, null when it is not cached.
	 */
	public Date lastModifiedDateForURL(URL url) {
		File file = new File(filePathForURL(url));
		return file.exists() ? new Date(file.lastModified()) : null;
	}

	public void setLastModifiedDate(Date date, URL url) {
		if (date != null) {
			new File(filePathForURL(url)).setLastModified(date.getTime());
		}
	}

	public void setData(byte[] data, URL url) {
		DataUtils.writeToFile(data, filePathForURL(url));
	}

	public void removeURL(URL url) {
		new File(filePathForURL(url)).delete();
	}

	/**
	 * Unzips the cached zip into its own folder; false when it cannot be read or written.
	 */
	public boolean unzipURL(URL zipURL, Document document) {
		File zipFile = new File(filePathForURL(zipURL));
		byte[] buffer = new byte[16 * 1024];
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
			try {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					File file = new File(zipFile.getParentFile(), entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						for (int read; (read = zip.read(buffer)) != -1; ) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (IOException e) {
			Helper.Log("Could not unzip %s: %s", zipURL, e);
			return false;
		}
	}
}
