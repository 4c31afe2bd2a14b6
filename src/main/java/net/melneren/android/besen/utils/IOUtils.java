/*
 * Reads a whole byte source (a URL, a raw Android resource or any stream) into memory through one
 * shared 4096-byte copy loop, returning the bytes or a UTF-8 string.
 */
package net.melneren.android.besen.utils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class IOUtils
{
	private static final String TAG = "IOUtils";
    private static final boolean D = false;
    
	/**
	 * Blocks until the whole response body is read into memory, then closes the stream.
	 */
	public static byte[] readFromURL(String spec) throws IOException {
		if (spec == null)
			throw new IllegalArgumentException("spec == null");

		URL url = new URL(spec);
		URLConnection conn = url.openConnection();
		try (InputStream in = conn.getInputStream()) {
			return readFromStream(in);
		}
	}
    
	public static byte[] readRawResource(int rawResID, Resources res) {
		if (res == null)
			throw new IllegalArgumentException("resources = null");
		try (InputStream in = res.openRawResource(rawResID)) {
			return IOUtils.readFromStream(in);
		}
		catch (IOException e) {
			// Wraps the read failure in an unchecked exception, so callers need not declare
			// IOException.
			throw new RuntimeException(e);
		}
	}

	public static byte[] readFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = doReadFromStream(in);
		return buffer.toByteArray();
	}
	
	public static String readStringFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = doReadFromStream(in);
		// Decodes the full buffer at once, so a multi-byte character split across two 4096-byte
		// reads still decodes correctly.
		return buffer.toString("utf-8");
	}
	
	/**
	 * Leaves the stream open; closing it is the caller's job.
	 */
	private static ByteArrayOutputStream doReadFromStream(InputStream in)
																	throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			int len = in.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			if (len <= 0)
				break;
			out.write(buffer, 0, len);
		}
		return out;
	}

}
