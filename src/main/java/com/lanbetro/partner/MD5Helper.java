/*
 * Hashes the UTF-8 bytes of the password and writes each of the 16 digest bytes as two hex digits.
 */
package com.lanbetro.partner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a password, as lower-case hex, for partners whose registration wants it hashed.
 */
public class MD5Helper {

	public static String md5ForRegister(String password) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x prints a byte as unsigned, e.g. -1 as ff and 10 as 0a, so the result is
				// always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
