/*
 * Converts between Java strings and Cp1251 bytes, and between ints and byte arrays via UtilCM.
 */
package kz.prilano.tumarcsp;

import java.nio.charset.Charset;

import kz.prilano.core.UtilCM;

public class StructUtil 
{
	private static final String TEXT_ENCODING_CP1251 = "Cp1251";
	
	public static byte[] getByteArray(String text) {
		return text.getBytes(Charset.forName(TEXT_ENCODING_CP1251));
	}
	
	/**
	 * Treats the buffer as null-terminated: decodes up to the first zero byte, or the whole array
	 * if there is none.
	 */
	public static String getString(byte[] bytes) {
		int i = 0;
		for (; i < bytes.length && bytes[i] != 0; i++);
	
		return new String(bytes, 0, i, Charset.forName(TEXT_ENCODING_CP1251));
	}
	
	public static byte[] intToByte(int x){ 
		return UtilCM.intToByte(x, 0);         
	} 
	  
	public static int  byteToInt(byte[] x){
		return UtilCM.byteToInt(x,0,0);           
	} 
}
