/*
 * initWithRequest starts a thread that sends the request, reads the body and always disconnects,
 * then posts the result to the main queue. send keeps the connection in a field so that cancel, on
 * another thread, can disconnect it. The cancelled flag is read when the posted task runs, not
 * when the thread finishes.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sends one request on a background thread and gives the answer to its handler on the main thread.
 * An HTTP status of 400 or more is a failure. After cancel() the handler is not called.
 */
public class AsynchronousDownloader {

	/**
	 * Volatile: cancel writes it on the caller's thread and the posted task reads it on the main
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Written by send on the worker thread and read by cancel.
	 */
	private volatile HttpURLConnection connection;

	public Object initWithRequest(final URLRequest request, final AsynchronousDownloadCompletionHandler completionHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				URLResponse response = null;
				byte[] data = null;
				Exception error = null;
				try {
					response = send(request);
					// A failure status leaves the body unread and keeps the response next to the
					// error.
					if (response.statusCode() >= 400) {
						throw new IOException("HTTP status " + response.statusCode() + " for " + response.URL());
					}
					data = read(connection.getInputStream());
				} catch (IOException e) {
					error = e;
				} finally {
					// Still null when openConnection failed.
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Runs on success and failure alike: response is null when send failed before a
				// status, and data is null on any error.
				finish(completionHandler, response, data, error);
			}
		}).start();
		return this;
	}

	public AsynchronousDownloader downloadConnection() {
		return this;
	}

	public void cancel() {
		cancelled = true;
		// One read of the volatile field, so the null check and disconnect see the same
		// connection.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	private URLResponse send(URLRequest request) throws IOException {
		connection = (HttpURLConnection) request.URL().openConnection();
		// Seconds to milliseconds, e.g. 30 gives 30000; 0 means no timeout for HttpURLConnection.
		int timeout = (int) (request.timeoutInterval() * 1000);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setUseCaches(request.useCache());
		connection.setRequestMethod(request.HTTPMethod());
		// A header may carry several values; addRequestProperty keeps each one rather than
		// replacing it.
		for (Map.Entry<String, ArrayList<String>> field : request.allHTTPHeaderFields().entrySet()) {
			for (String value : field.getValue()) {
				connection.addRequestProperty(field.getKey(), value);
			}
		}
		if (request.HTTPBody() != null) {
			// Must come before getOutputStream; the body is written before getResponseCode sends
			// the request.
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(request.HTTPBody());
			out.close();
		}
		int status = connection.getResponseCode();
		// getURL gives the address reached after any redirects.
		return new URLResponse(connection.getURL(), status, connection.getContentType());
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}

	private void finish(final AsynchronousDownloadCompletionHandler completionHandler, final URLResponse response,
			final byte[] data, final Exception error) {
		Dispatch.mainQueue().post(new Runnable() {
			@Override
			public void run() {
				// A cancel made before this task runs suppresses the handler.
				if (!cancelled) {
					completionHandler.run(response, data, error);
				}
			}
		});
	}
}
