package com.altero.pugpig.net;

import java.net.URL;

/**
 * What a server answered: the final address, the HTTP status and the Content-Type.
 */
public class URLResponse {

	private final URL url;
	private final int statusCode;
	private final String contentType;

	public URLResponse(URL url, int statusCode, String contentType) {
		this.url = url;
		this.statusCode = statusCode;
		this.contentType = contentType;
	}

	public URL URL() {
		return url;
	}

	public int statusCode() {
		return statusCode;
	}

	/**
	 * The Content-Type without its parameters, as "text/xml; charset=utf-8" gives "text/xml"; null when none.
	 */
	public String MIMEType() {
		return contentType == null ? null : contentType.split(";")[0].trim();
	}
}
