/*
 * Builds a public key blob from raw token key bytes, first passing them through
 * UtilCM.reverseParts. When isKZOID is set, the result is encoded as a DER INTEGER. Otherwise a
 * fixed header chosen by the key type is placed in front of the bytes.
 */
package kz.prilano.crypto.pcsc;

import java.io.IOException;

import kz.prilano.asn1.DERInteger;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.params.PcscParam;
import kz.prilano.jce.exception.JCEHardwareException;

public class CreatePublicKeyHelper {

	public static byte[] getBlob(int algID, boolean isKZOID, byte[] publicKey) {
			
		byte[] ret = null;
		if (isKZOID) {
			try {
				DERInteger pKey = new DERInteger(
						UtilCM.reverseParts(publicKey, 0));
				ret = pKey.getEncoded();
			} catch (IOException e) {
				throw new JCEHardwareException("Error convert public key "+e.getMessage());
			}
		} else {
			// algID is ignored when isKZOID is true. Here only the two GOST parameter types are
			// handled, and any other value throws JCEHardwareException.
			switch (algID) 
			{
			case PcscParam.TYPE_GOST_PARAM_A:
				byte[] parama = { 0x06, 0x02, 0x00, 0x00, 0x3a, (byte)0xaa, 0x00, 0x00, 0x00, 0x45, 0x43, 0x31, // GOST												
														0x00, 0x02, 
														0x00, 0x00, 
								};
				ret = UtilCM.concat(parama, UtilCM.reverseParts(publicKey, 0));
				break;
			case PcscParam.TYPE_GOST_PARAM_A_EX:
				// This header differs from the TYPE_GOST_PARAM_A header only in its fifth and
				// sixth bytes.
				byte[] paramexa = { 0x06, 0x02, 0x00, 0x00, 0x45, (byte)0xa0, 0x00, 0x00, 0x00, 0x45, 0x43, 0x31, // GOST												
										0x00, 0x02, 
										0x00, 0x00, 
									};
				ret = UtilCM.concat(paramexa, UtilCM.reverseParts(publicKey, 0));
				break;
			default:
				throw new JCEHardwareException("Error convert public key, algorithm not found");
			}
		}
			
		return ret;
	}

}
