package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures GOST 34.310 with GOST 34.11 (Kazakhstan, Gamma keys).
 * Each inner class answers one signature URI; SignatureBaseRSA takes the JCA signature name for it
 * from the JCEMapper entries that {@link JCPXMLDSigInit} registers.
 */
public abstract class SignatureGost34310 extends SignatureBaseRSA {

    public SignatureGost34310() throws XMLSignatureException {
        super();
    }

    /**
     * GOST 34.310 with GOST 34.11 (JCA name ECGOST34310).
     */
    public static class Gost34310Gost34311 extends SignatureGost34310 {

        public Gost34310Gost34311() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
        }
    }
}
