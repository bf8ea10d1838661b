/*
 * Accepts a revocation response only when the inherited response type code is 12, and otherwise
 * throws RuntimeCryptoException.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.crypto.RuntimeCryptoException;

public class RevocationResponse extends CmpResponse{

	@Override
	protected boolean verify(Map params){
		if(responseTypeCode != 12)
			throw new RuntimeCryptoException("Unknown revocation response type: "+responseTypeCode);
		
		return true;
	}
}
