package kz.prilano.tumarcsp;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Conversions between Java strings and the zero-terminated byte strings of native calls. Text is
 * encoded in Cp1251, the code page of the CSP, unless a charset is named.
 */
public final class DataConverter
{
	private static final String DEFAULT_CHARSET = "Cp1251";

	private DataConverter()
	{
	}

	/**
	 * Number of bytes from offset up to the first zero byte, or up to the end of the array when
	 * there is none; {0x41, 0x42, 0, 0} gives 2 for offset 0.
	 */
	public static int getSizeWithoutNulls(byte[] data, int offset)
	{
		int i = offset;
		while (i < data.length && data[i] != 0)
			i++;
		return i - offset;
	}

	/**
	 * Decodes the bytes before the first zero byte with the named charset.
	 */
	public static String byteArrayToStringWithoutNulls(byte[] data, String charset)
	{
		return new String(data, 0, getSizeWithoutNulls(data, 0), Charset.forName(charset));
	}

	/**
	 * Decodes a zero-terminated Cp1251 string; the bytes from the first zero byte on are dropped.
	 */
	public static String byteArrayToString(byte[] data)
	{
		return byteArrayToStringWithoutNulls(data, DEFAULT_CHARSET);
	}

	/**
	 * Returns a copy of data with one zero byte appended; null gives the single zero byte.
	 */
	public static byte[] getNullTerminatedArray(byte[] data)
	{
		if (data == null)
			return new byte[1];
		return Arrays.copyOf(data, data.length + 1);
	}

	/**
	 * Encodes text in Cp1251 without a terminating zero byte.
	 */
	public static byte[] stringToByteArray(String text)
	{
		return text.getBytes(Charset.forName(DEFAULT_CHARSET));
	}
}
