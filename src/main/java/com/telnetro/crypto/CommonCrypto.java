/*
 * Hashes UTF-8 text with MD5 or SHA-1 through one helper, and returns 32 lower-case hex digits or
 * 28 Base64 characters without a line break.
 */
package com.telnetro.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonCrypto {

	/**
	 * Lower-case hex digest, safe as a file name.
	 */
	public static String MD5(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : _digest("MD5", text)) {
			// Byte -1 prints "ff" and 10 prints "0a", so every byte gives exactly two digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Base64 digest, as the webservice's ClientSignature.
	 */
	public static String SHA1(String text) {
		return Base64.encodeToString(_digest("SHA-1", text), Base64.NO_WRAP);
	}

	private static byte[] _digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
