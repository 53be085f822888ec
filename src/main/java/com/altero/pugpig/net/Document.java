package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.panemanagement.PanePartitioning;
import com.altero.pugpig.ui.ImageStore;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.Date;

public class Document {

	public String identifier() {
		return null;
	}

	public String title() {
		return null;
	}

	public URL coverURL() {
		return null;
	}

	public Date updatedDate() {
		return null;
	}

	public void download() {
	}

	public DocumentCache cache() {
		return null;
	}

	public String configurationPath() {
		return null;
	}

	public URL sourceURL() {
		return null;
	}

	public boolean downloadURL(URL url) {
		return downloadURL(url, null);
	}

	public boolean downloadURL(URL url, Dictionary userInfo) {
		return false;
	}

	public void queueDownloadOperation(Runnable operation) {
	}

	public boolean previousDownloadFailed() {
		return false;
	}

	public void setDownloadFailed(boolean failed) {
	}

	public float downloadProgress() {
		return 0;
	}

	public void setDownloadProgress(float progress) {
	}

	public DocumentDataSource dataSource() {
		return null;
	}

	public ImageStore imageStore() {
		return null;
	}

	public PanePartitioning paneManagerWithClass(Class paneManagerClass) {
		return null;
	}
}
