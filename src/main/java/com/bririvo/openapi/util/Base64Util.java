/*
 * Base64 helpers over Android's codec with DEFAULT flags; decodeString and encode turn bytes into
 * text with the platform default charset, while decodeBytes reads its input as UTF-8.
 */
package com.bririvo.openapi.util;

import java.nio.charset.Charset;

public final class Base64Util {
	private static Charset charset = Charset.forName("UTF-8");

	public static String decodeString(String src) {
		byte[] bytes = android.util.Base64.decode(src, android.util.Base64.DEFAULT);
		return new String(bytes);
	}

	public static String encode(byte[] src) {
		byte[] bytes = android.util.Base64.encode(src, android.util.Base64.DEFAULT);
		return new String(bytes);
	}

	public static byte[] decodeBytes(String src) {
		byte[] bytes = src.getBytes(charset);
		return android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
	}
}
