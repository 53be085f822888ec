package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class HTMLManifestDocumentType {

	protected Object init() {
		return this;
	}

	public void documentReset(Document document) {
	}

	public boolean documentDidFinishDownloadingSourceURL(Document document, URL sourceURL, URLResponse response, Dictionary userInfo) {
		return true;
	}

	public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
		return true;
	}

	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float fractionComplete) {
	}

	public DocumentDataSource dataSourceForDocument(Document document) {
		return null;
	}

	public int pageCount() {
		return 0;
	}

	public void setPageCount(int pageCount) {
	}

	public int manifestCount() {
		return 0;
	}

	public void setManifestCount(int manifestCount) {
	}
}
