/*
 * Reads a stream to its end into one byte array and closes the stream. On IOException it logs
 * through ErrorHandler and returns null.
 */
package com.welvador.mycloud.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	private static final String TAG = "IOUtils";

	public static byte[] getBytesFromStream(InputStream in) {
		byte[] newBytes = null;
		byte[] bytes = null;
		try {
			bytes = new byte[0];
			byte[] tmpBuffer = new byte[512];
			int numRead = 0;
			// Each chunk is appended by copying the old bytes and the new chunk into a fresh
			// array. A read that returns 0 or -1 ends the loop.
			while ((numRead = in.read(tmpBuffer)) > 0) {
				newBytes = new byte[bytes.length + numRead];
				System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
				System.arraycopy(tmpBuffer, 0, newBytes, bytes.length, numRead);
				bytes = newBytes;
			}
			in.close();

			return bytes;
		} catch (IOException ex) {
			ErrorHandler.handleError(TAG, 1, ex);
		}
		return null;
	}
}
