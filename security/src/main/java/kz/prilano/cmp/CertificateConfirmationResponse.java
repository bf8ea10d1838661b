/*
 * Accepts a certificate confirmation response only when its type code is 19, "Confirmation" in
 * CmpInfo, and otherwise throws.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.crypto.RuntimeCryptoException;

public class CertificateConfirmationResponse extends CmpResponse {

    protected boolean verify(Map params) {
        if (responseTypeCode != 19)
            throw new RuntimeCryptoException("Unknown certificate confirmation response type: " + responseTypeCode);

        return true;
    }

}
