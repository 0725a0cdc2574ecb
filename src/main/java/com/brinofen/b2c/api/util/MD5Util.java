/*
 * Computes SHA-1 digests as lowercase hex strings; text is encoded as UTF-8 before hashing.
 */
package com.brinofen.b2c.api.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class MD5Util {

	/**
	 * 字符串（UTF-8）的SHA-1摘要，十六进制
	 */
	public static String sha1(String text) throws NoSuchAlgorithmException {
		return sha1(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * SHA-1摘要，十六进制
	 */
	public static String sha1(byte[] data) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			// %02x prints each signed byte as two lowercase digits (-1 gives ff), so the 20-byte
			// digest yields 40 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
