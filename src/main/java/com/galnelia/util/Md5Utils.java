/*
 * Computes MD5 with the platform MessageDigest over the string's UTF-8 bytes and hex-encodes the
 * digest with HexEncoder. Null input returns "", and any exception is printed and gives null.
 */
package com.galnelia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	public static String md5Hex(String str) {
		String resultStr = null;
		if(str == null) return "";
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		try {
			resultStr = HexEncoder.encode(messageDigest.digest(str.getBytes("utf-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultStr;
	}
}
