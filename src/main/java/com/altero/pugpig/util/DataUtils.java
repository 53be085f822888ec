/*
 * Moves bytes to and from files and URLs, converts between bytes and ints or floats, and hashes
 * bytes with MD5. Reads and writes go through FileManager streams, and failures come back as null
 * or false rather than as exceptions. The number conversions use ByteBuffer's default big-endian
 * order.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataUtils {

	/**
	 * Made on first use and reused, since MessageDigest.digest resets the digester after each
	 * call.
	 */
	private static MessageDigest MD5Digester = null;
	private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static byte[] dataWithContentsOfURL (URL url) {
		byte[] data = null;
		if (url != null) {
			InputStream inputStream = FileManager.inputStreamWithURL(url);
			if (inputStream != null) {
				ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
				try {
					// Reads in 16 KB chunks until the end of the stream; an IOException partway
					// through leaves data null.
					byte[] buffer = new byte[16 * 1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
						bufferStream.write(buffer, 0, bytesRead);
					}
					bufferStream.flush();
					data = bufferStream.toByteArray();
				} catch (IOException e) {
				} finally {
					try {
						bufferStream.close();
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return data;
	}
	
	public static byte[] dataWithContentsOfFile (String filePath) {
		return filePath == null ? null : dataWithContentsOfURL(URLUtils.fileURLWithPath(filePath));
	}
	
	public static boolean writeToURL (byte[] data, URL url) {
		boolean written = false;
		if (data != null && url != null) {
			OutputStream outputStream = FileManager.outputStreamWithURL(url);
			if (outputStream != null) {
				try {
					outputStream.write(data);
					written = true;
				} catch (IOException e) {
				} finally {
					try {
						outputStream.close();
					} catch (IOException e) {
						// A failed close turns an otherwise good write into false.
						written = false;
					}
				}
			}
		}
		return written;
	}
	
	public static boolean writeToFile (byte[] data, String filePath) {
		return (data == null || filePath == null) ? false : writeToURL(data, URLUtils.fileURLWithPath(filePath));
	}
	
	public static int[] intArrayFromData (byte[] data) {
		// Bytes beyond a multiple of four are dropped: 10 bytes give 2 ints.
		int[] ints = new int[data.length / 4];
		ByteBuffer buf = ByteBuffer.wrap(data);
		IntBuffer ibuf = buf.asIntBuffer();
		ibuf.get(ints);
		return ints;
	}
	
	public static byte[] dataWithBytes (int[] ints, int length) {
		// length must be at least 4 * ints.length or IntBuffer.put throws; any extra bytes stay
		// zero.
		byte[] data = new byte[length];
		ByteBuffer buf = ByteBuffer.wrap(data);
		IntBuffer ibuf = buf.asIntBuffer();
		ibuf.put(ints);
		return data;
	}
	
	public static byte[] dataWithFloat (float f) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putFloat(f);
		return buf.array();
	}
	
	public static float floatFromData (byte[] data) {
		float result = 0.0f;
		try {
			ByteBuffer buf = ByteBuffer.wrap(data);
			FloatBuffer fbuf = buf.asFloatBuffer();
			// Reads the first four bytes as a big-endian float; fewer than four bytes give 0.0f.
			result = fbuf.get();
		} catch (BufferUnderflowException ex) {
		}
		return result;
	}
	
	public static byte[] MD5Digest (byte[] data) {
		byte[] digest = null;
		try {
			if (MD5Digester == null) {
				MD5Digester = MessageDigest.getInstance("MD5");
			}
			digest = MD5Digester.digest(data);
		} catch (NoSuchAlgorithmException e) {
		}
		return digest;
	}
	
	public static String MD5DigestString (byte[] data) {
		byte[] digest = MD5Digest(data);
		final int digestLength = digest.length;
	    char[] digestChars = new char[digestLength << 1];
	    int j = 0;
	    for (int i = 0; i < digestLength; i++) {
	    	// Each byte becomes two lowercase hex digits, high nibble first, so 0x3A gives "3a"
	    	// and a 16-byte MD5 digest gives 32 characters.
	    	digestChars[j++] = hexDigits[(digest[i] & 0xf0) >>> 4];
	    	digestChars[j++] = hexDigits[digest[i] & 0x0f];
	    }
	    return new String(digestChars);
	}
	
}
