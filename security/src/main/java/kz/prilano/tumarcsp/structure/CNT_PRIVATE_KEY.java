/*
 * JNA mapping of a native private key record: a key handle pointer, integer fields, two strings
 * read as Cp1251 through ExtendedStructure, and three blobs. Each getter copies its blob's cbData
 * bytes from the pointer, or returns null when the blob is empty.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.List;

public class CNT_PRIVATE_KEY extends ExtendedStructure {
	public Pointer hKey;
	public int algID;
	public int exp;
	public int state;
	public String szOID;
	public String createTime;
	public DATA_BLOB serialNum;
	public DATA_BLOB publicKey;
	public DATA_BLOB certificate;

	@Override
	protected List getFieldOrder() {
		// This order fixes the memory layout and has to match the native record field by field.
		return Arrays.asList("hKey", "algID", "exp", "state", "szOID", "createTime", "serialNum", "publicKey", "certificate");
	}

	public byte[] getSerialNum() {
		if (serialNum.cbData > 0) {
			return serialNum.pbData.getByteArray(0, serialNum.cbData);
		} else {
			return null;
		}
	}

	public byte[] getPublicKey() {
		if (publicKey.cbData > 0) {
			return publicKey.pbData.getByteArray(0, publicKey.cbData);
		} else {
			return null;
		}
	}

	public byte[] getCertificate() {
		if (certificate.cbData > 0) {
			return certificate.pbData.getByteArray(0, certificate.cbData);
		} else {
			return null;
		}
	}
}
