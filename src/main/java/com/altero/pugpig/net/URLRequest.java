package com.altero.pugpig.net;

import java.net.URL;

public class URLRequest {

	public URLRequest(URL url, boolean useCache, float timeoutSeconds) {
	}

	public void setHTTPHeaderField(String name, String value) {
	}

	public void addHTTPHeaderField(String name, String value) {
	}

	public void setHTTPMethod(String method) {
	}

	public void setHTTPBody(byte[] body) {
	}
}
