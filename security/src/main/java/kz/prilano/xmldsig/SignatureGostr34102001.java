package kz.prilano.xmldsig;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML signatures GOST R 34.10-2001 with GOST R 34.11-94 (CryptoPro keys).
 * Each inner class answers one signature URI; SignatureBaseRSA takes the JCA signature name for it
 * from the JCEMapper entries that {@link JCPXMLDSigInit} registers.
 */
public abstract class SignatureGostr34102001 extends SignatureBaseRSA {

    public SignatureGostr34102001() throws XMLSignatureException {
        super();
    }

    /**
     * GOST R 34.10-2001 with GOST R 34.11-94 (JCA name CRYPTOPRO).
     */
    public static class Gostr34102001Gostr3411 extends SignatureGostr34102001 {

        public Gostr34102001Gostr3411() throws XMLSignatureException {
            super();
        }

        @Override
        public String engineGetURI() {
            return "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
        }
    }
}
