/*
 * Hashes the UTF-8 bytes of the text and writes each of the 16 digest bytes as two hex digits, 32
 * characters in all.
 */
package com.elnetec.utils;

import java.security.MessageDigest;

/**
 * MD5 digest as lower-case hex.
 */
public class MD5 {

	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff mask turns the signed byte into 0..255, so the byte -1 prints as
				// 'ff'.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including a null text, returns '' instead of throwing.
			return "";
		}
	}
}
