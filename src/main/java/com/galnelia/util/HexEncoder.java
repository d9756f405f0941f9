package com.galnelia.util;

/**
 * Hex-encodes a byte array by appending Md5Hasher.toHex for each byte in order, into a builder
 * sized for two characters per byte.
 */
public class HexEncoder {
	/**
	 * Two hex digits per byte, as Md5Hasher.toHex writes them.
	 */
	public static String encode(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(Md5Hasher.toHex(b));
		}
		return builder.toString();
	}
}
