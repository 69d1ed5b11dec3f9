package com.fenvimex.util;

/**
 * Base64 of the standard alphabet, padded, without line breaks.
 */
public final class Base64
{
	public static String encode(byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException when the text is not Base64.
	 */
	public static byte[] decode(String strText)
	{
		return android.util.Base64.decode(strText, android.util.Base64.DEFAULT);
	}

	private Base64()
	{
	}
}
