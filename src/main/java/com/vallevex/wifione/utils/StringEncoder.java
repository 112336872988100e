/*
 * Sends a string's UTF-8 bytes to Base64.encode and puts a fixed marker in front; a null input or
 * any exception gives null.
 */
package com.vallevex.wifione.utils;

public final class StringEncoder {
	public static String encode(String text) {
		String encoded = null;
		if (text != null)
			try {
				byte[] bytes = text.getBytes("UTF-8");
				encoded = "@ENC0@" + Base64.encode(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return encoded;
	}
}
