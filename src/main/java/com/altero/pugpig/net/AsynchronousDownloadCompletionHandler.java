/*
 * Gets a request's response, body, or error once it finishes.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler {
	void run(URLResponse response, byte[] data, Exception error);
}
