package com.altero.pugpig.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * What to send: the address, method (GET unless set), header fields and body.
 */
public class URLRequest {

	private final URL url;
	private final boolean useCache;
	private final float timeoutSeconds;
	private String method = "GET";
	private byte[] body;
	private final LinkedHashMap<String, ArrayList<String>> headers = new LinkedHashMap<String, ArrayList<String>>();

	public URLRequest(URL url, boolean useCache, float timeoutSeconds) {
		this.url = url;
		this.useCache = useCache;
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Replaces the field's values with this one.
	 */
	public void setHTTPHeaderField(String name, String value) {
		headers.remove(name);
		addHTTPHeaderField(name, value);
	}

	/**
	 * Adds another value to the field.
	 */
	public void addHTTPHeaderField(String name, String value) {
		if (!headers.containsKey(name)) {
			headers.put(name, new ArrayList<String>());
		}
		headers.get(name).add(value);
	}

	public void setHTTPMethod(String method) {
		this.method = method;
	}

	public void setHTTPBody(byte[] body) {
		this.body = body;
	}

	public URL URL() {
		return url;
	}

	public boolean useCache() {
		return useCache;
	}

	public float timeoutInterval() {
		return timeoutSeconds;
	}

	public String HTTPMethod() {
		return method;
	}

	public byte[] HTTPBody() {
		return body;
	}

	/**
	 * Each field's name and its values, in the order they were set.
	 */
	public LinkedHashMap<String, ArrayList<String>> allHTTPHeaderFields() {
		return headers;
	}
}
