package com.altero.pugpig.net;

import java.net.URL;
import java.util.Date;

public class DocumentCache {

	/**
	 * The server address of a file in a cache, the inverse of cacheURLForURL.
	 */
	public static URL URLForCacheURL(URL cacheURL) {
		return null;
	}

	public byte[] dataForURL(URL url) {
		return null;
	}

	public String filePathForURL(URL url) {
		return null;
	}

	public URL cacheURLForURL(URL url) {
		return null;
	}

	public Date lastModifiedDateForURL(URL url) {
		return null;
	}

	public void setLastModifiedDate(Date date, URL url) {
	}

	public void setData(byte[] data, URL url) {
	}

	public void removeURL(URL url) {
	}

	public boolean unzipURL(URL zipURL, Document document) {
		return false;
	}
}
