package com.altero.pugpig.net;

public class URLResponse {

	public String MIMEType() {
		return null;
	}
}
