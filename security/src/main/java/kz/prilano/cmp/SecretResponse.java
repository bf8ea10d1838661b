/*
 * Checks a secret response and, for GET, recovers the secret. Only type 22 passes; ADD, MOD and
 * DEL then need nothing more, while GET swaps handleKey1 for a key imported from the blob stored
 * under the OID and decrypts its ciphertext into usefulData.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class SecretResponse extends CmpResponse{

	@Override
	protected boolean verify(Map params){
		// Any other code throws, even for ADD, MOD and DEL.
		if(responseTypeCode != 22)
			throw new RuntimeCryptoException("Unknown secret response type: "+responseTypeCode);

		String secretOperationOid = (String) params.get("secretOperationOid");
		Integer operationType = (Integer) params.get("operationType");
		if(operationType == null)
			throw new IllegalArgumentException("Operation type must not be null");

		switch(operationType){
		case SecretRequest.ADD:
		case SecretRequest.MOD:
		case SecretRequest.DEL:
			break;

		case SecretRequest.GET:
			if(secretOperationOid == null || secretOperationOid.trim().length() == 0)
				throw new NullPointerException("parameter secretOperationOid is required");

			// The OID must be set in param 90 before param 91 is read.
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 90, secretOperationOid.getBytes(), 0);
			usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,  91, 0);

			// The old key is destroyed before the field is overwritten; the imported key then
			// stays in handleKey1.
			if(handleKey1.longValue() != 0)
				TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);

			// The blob is imported as a key whose params 110 and 111 hold the length and
			// ciphertext written by SecretRequest. A zero length throws before any decryption is
			// attempted.
			handleKey1 = TumarCspFunctions.cpImportKey(handleProv, usefulData, usefulData.length, 0, 0);
			byte[] pkcs7len = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 110, 0);
			int pkcs7lenInt = UtilCM.byteToInt(pkcs7len, 0, 1);

			if(pkcs7lenInt == 0)
				throw new RuntimeCryptoException("CMP_GENERAL_GET_USER_DETAILS. EnvelopedData size is 0");

			byte[] pkcs7 = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, 111, 0);
			// usefulData now holds the decrypted bytes instead of the blob.
			usefulData = TumarCspFunctions.cpDecrypt(handleProv, handleKey1, 0, 1, 0, pkcs7, pkcs7lenInt);
			break;

		default:
			throw new IllegalArgumentException("Unknown operation type: "+operationType);
		}

		// Failures all throw, so verify never returns false.
		return true;
	}
}
