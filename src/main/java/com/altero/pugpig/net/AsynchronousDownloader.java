package com.altero.pugpig.net;

public class AsynchronousDownloader {

	public Object initWithRequest(URLRequest request, AsynchronousDownloadCompletionHandler completionHandler) {
		return this;
	}

	public AsynchronousDownloader downloadConnection() {
		return this;
	}

	public void cancel() {
	}
}
