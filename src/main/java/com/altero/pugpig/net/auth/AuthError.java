/*
 * Exception that carries an integer code beside its message and cause.
 */
package com.altero.pugpig.net.auth;

public class AuthError extends Exception {

	private final int code;

	public AuthError(int code, String message, Exception cause) {
		super(message, cause);
		this.code = code;
	}

	public int code() {
		return code;
	}
}
