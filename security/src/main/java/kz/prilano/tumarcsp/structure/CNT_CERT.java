/*
 * JNA mapping of a native record holding an algorithm ID, a serial number blob and a certificate
 * blob. Fields lie in memory in the order getFieldOrder lists them, and the getters copy blob
 * bytes into Java arrays.
 */
package kz.prilano.tumarcsp.structure;

import java.util.Arrays;
import java.util.List;

public class CNT_CERT extends ExtendedStructure {
	public int algID;
	public DATA_BLOB serialNum;
	public DATA_BLOB certificate;

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("algID", "serialNum", "certificate");
	}

	public byte[] getSerialNum() {
		// An empty blob (cbData 0) yields null instead of an empty array.
		if (serialNum.cbData > 0) {
			return serialNum.pbData.getByteArray(0, serialNum.cbData);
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
