package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A document of HTML pages with HTML5 cache manifests: a finished manifest queues the files that it lists.
 * One instance serves one document; a subclass reads its source and gives its pages.
 */
public abstract class HTMLManifestDocumentType {

	private int pageCount;
	private int manifestCount;

	protected Object init() {
		return this;
	}

	/**
	 * Called as the document starts a download.
	 */
	public void documentReset(Document document) {
		pageCount = 0;
		manifestCount = 0;
	}

	public abstract boolean documentDidFinishDownloadingSourceURL(Document document, URL sourceURL, URLResponse response, Dictionary userInfo);

	/**
	 * A finished cache manifest (text/cache-manifest, or a .manifest file) queues the files of its CACHE
	 * section, resolved against it, with the manifest's userInfo.
	 */
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
		String MIMEType = response != null ? response.MIMEType() : null;
		if (!"manifest".equals(URLUtils.URLPathExtension(url))
				&& (MIMEType == null || !MIMEType.startsWith("text/cache-manifest"))) {
			return true;
		}
		byte[] data = document.cache().dataForURL(url);
		if (data == null) {
			return false;
		}
		boolean cacheSection = true;
		for (String line : new String(data).split("[\r\n]+")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("CACHE MANIFEST")) {
				continue;
			}
			if (line.endsWith(":")) {
				cacheSection = line.equals("CACHE:");
			} else if (cacheSection) {
				try {
					document.downloadURL(new URL(url, line), userInfo);
				} catch (MalformedURLException e) {
					Helper.Log("Bad manifest entry %s in %s", line, url);
				}
			}
		}
		return true;
	}

	public abstract void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float fractionComplete);

	public abstract DocumentDataSource dataSourceForDocument(Document document);

	public int pageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int manifestCount() {
		return manifestCount;
	}

	public void setManifestCount(int manifestCount) {
		this.manifestCount = manifestCount;
	}
}
