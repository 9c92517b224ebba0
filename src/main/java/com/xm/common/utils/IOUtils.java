/*
 * Reads a whole stream as text in the given encoding, dropping line breaks, and closes the stream
 * even on failure; "a\nb" gives "ab".
 */
package com.xm.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
	public static String toString(InputStream in,String encoding) throws IOException {
		try{
		StringBuffer sb = new StringBuffer();
		BufferedReader brd = new BufferedReader(new InputStreamReader(in, encoding));
		String line = null;
		while ((line = brd.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
		}finally {
			in.close();
		}
	}
}
