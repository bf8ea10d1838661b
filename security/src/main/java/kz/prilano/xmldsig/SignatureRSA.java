package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures RSA with SHA-1 through the provider's own RSA signer.
 * Each inner class answers one signature URI; SignatureBaseRSA takes the JCA signature name for it
 * from the JCEMapper entries that {@link JCPXMLDSigInit} registers.
 */
public abstract class SignatureRSA extends SignatureBaseRSA {

    public SignatureRSA() throws XMLSignatureException {
        super();
    }

    /**
     * RSA with SHA-1 (JCA name RSAwhisSHA1, an alias of the provider's RSA).
     */
    public static class RSAwhisSHA1 extends SignatureRSA {

        public RSAwhisSHA1() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
        }
    }
}
