package com.welledor.avertinoo.classes;

import java.security.MessageDigest;

/**
 * MD5 digest.
 */
public class Md5
{
	/**
	 * Returns the lowercase hex MD5 of a string's UTF-8 bytes.
	 * @param text
	 * @return digest
	 */
	public static String encode(String text)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception exception)
		{
			// MD5 and UTF-8 are always present on Android.
			throw new RuntimeException(exception);
		}
	}
}
